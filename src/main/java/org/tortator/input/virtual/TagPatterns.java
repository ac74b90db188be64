/*
 * Maps the integer stroke codes built by Tag to characters, using switch tables chosen by input
 * area. Tag.end calls recognizeCharacter first with its selected area and then with COMMON, so an
 * area table takes priority over the common editing strokes, and a result of 0 means no match. A
 * code is a leading 1 bit followed by one two-bit direction per turn, negated when the stroke
 * ended near where it began.
 */
package org.tortator.input.virtual;

public class TagPatterns {
	/** the symbols */
	public static final int SYMBOLS = 0;
	/** the Arabic numbers */
	public static final int NUMBERS = 1;
	/** all uppercase letters */
	public static final int UPPERCASE = 2;
	/** all lowercase letters */
	public static final int LOWERCASE = 3;
	/** space, enter, backspace */
	public static final int COMMON = 4;
	
	/**
	 * Direction codes fit in two bits, so Tag ORs them into patternval after a left shift by 2.
	 * Starting from 1, a stroke going north then east gives (1<<2)|0 = 4, then (4<<2)|1 = 17; the
	 * leading 1 keeps a first NORTH (0) from vanishing, so the bits after it give the turns in
	 * order.
	 */
	static final byte NORTH = 0;
	static final byte EAST = 1;
	static final byte SOUTH = 2;
	static final byte WEST = 3;
	
	/**
	 * Lookup for LOWERCASE, and for UPPERCASE before upper-casing. Several codes yield the same
	 * letter, so one letter can be drawn with different turn sequences; any code not listed
	 * returns 0.
	 */
	private static char recognizeLowercase(int v) {
		// The switch compares the full signed code, so a closed stroke and the same turns left
		// open are different keys.
		switch(v) {
		// Negative entries are only reached for strokes Tag marked as closed; if none match, Tag
		// retries with the positive value.
		case -124444: return 'o';
		case -124435: return 'o';
		case -31299: return 'o';
		case -31111: return 'o';
		case -6990: return 'o';
		case -1939: return 'o';
		case -1747: return 'o';
		case -484: return 'o';
		// Positive entries serve open strokes and also the retry Tag makes when a closed stroke's
		// negative code finds nothing.
		case 6: return 'i';
		case 17: return 'r';
		case 22: return 't';
		case 25: return 'l';
		case 26: return 'i';
		case 30: return 'f';
		case 65: return 'r';
		case 69: return 'r';
		case 90: return 't';
		case 100: return 'v';
		case 102: return 'i';
		case 105: return 'l';
		case 107: return 'j';
		case 108: return 'j';
		case 110: return 'i';
		case 121: return 'c';
		case 122: return 'f';
		case 281: return 'a';
		case 283: return 'p';
		case 292: return 'n';
		case 346: return 't';
		case 365: return 'z';
		case 390: return 'h';
		case 401: return 'v';
		case 421: return 'l';
		case 428: return 'j';
		case 435: return 'j';
		case 438: return 'k';
		case 440: return 'j';
		case 481: return 'd';
		case 485: return 'c';
		case 486: return 'c';
		case 1051: return 'p';
		case 1060: return 'n';
		case 1097: return 'a';
		case 1099: return 'p';
		case 1121: return 'n';
		case 1124: return 'n';
		case 1126: return 'a';
		case 1127: return 'd';
		case 1128: return 'n';
		case 1134: return 'd';
		case 1255: return 's';
		case 1337: return 'e';
		case 1390: return 't';
		case 1465: return 'z';
		case 1561: return 'h';
		case 1563: return 'y';
		case 1604: return 'v';
		case 1606: return 'u';
		case 1611: return 'y';
		case 1614: return 'b';
		case 1633: return 'u';
		case 1670: return 'h';
		case 1715: return 'j';
		case 1734: return 'h';
		case 1737: return 'k';
		case 1763: return 'j';
		case 1831: return 's';
		case 1889: return 'q';
		case 1924: return 'd';
		case 1926: return 'd';
		case 1936: return 'd';
		case 1938: return 'd';
		case 1947: return 's';
		case 1974: return 'c';
		case 4196: return 'n';
		case 4199: return 'p';
		case 4248: return 'n';
		case 4388: return 'n';
		case 4390: return 'a';
		case 4391: return 'p';
		case 4496: return 'n';
		case 4497: return 'n';
		case 4504: return 'n';
		case 4510: return 'd';
		case 4512: return 'n';
		case 4534: return 'r';
		case 4678: return 'm';
		case 4705: return 'n';
		case 5020: return 's';
		case 5044: return 'd';
		case 5350: return 'e';
		case 5861: return 'z';
		case 5862: return 'z';
		case 5869: return 'z';
		case 6425: return 'u';
		case 6427: return 'y';
		case 6430: return 'x';
		case 6444: return 'y';
		case 6446: return 'x';
		case 6459: return 'x';
		case 6532: return 'v';
		case 6681: return 'h';
		case 6727: return 'b';
		case 6734: return 'b';
		case 6937: return 'k';
		case 6966: return 'k';
		case 7313: return 'd';
		case 7324: return 's';
		case 7698: return 'd';
		case 7755: return 'g';
		case 7758: return 'g';
		case 7777: return 'd';
		case 7779: return 'g';
		case 7788: return 's';
		case 7790: return 's';
		case 7897: return 'c';
		case 16750: return 'd';
		case 16784: return 'n';
		case 16785: return 'n';
		case 16792: return 'n';
		case 16795: return 'd';
		case 16798: return 'd';
		case 16822: return 'r';
		case 16992: return 'n';
		case 17566: return 'd';
		case 17590: return 'r';
		case 17990: return 'm';
		case 18016: return 'n';
		case 18017: return 'n';
		case 18038: return 'r';
		case 18139: return 'b';
		case 18150: return 'r';
		case 18820: return 'n';
		case 20036: return 'd';
		case 20176: return 'd';
		case 21293: return 'e';
		case 22246: return 'z';
		case 22253: return 'z';
		case 23477: return 'z';
		case 24977: return 'w';
		case 25697: return 'w';
		case 25708: return 'y';
		case 25710: return 'y';
		case 25723: return 'x';
		case 25745: return 'w';
		case 25779: return 'y';
		case 25915: return 'x';
		case 26137: return 'u';
		case 26142: return 'b';
		case 26171: return 'b';
		case 26910: return 'b';
		case 27865: return 'k';
		case 29252: return 'd';
		case 29281: return 'q';
		case 29392: return 'd';
		case 30404: return 'q';
		case 30433: return 'q';
		case 31009: return 'q';
		case 31012: return 'q';
		case 31015: return 'g';
		case 31020: return 'g';
		case 31153: return 'q';
		case 67168: return 'n';
		case 67169: return 'n';
		case 67182: return 'd';
		case 67195: return 'd';
		case 67291: return 'b';
		case 67972: return 'n';
		case 70070: return 'r';
		case 70214: return 'm';
		case 70241: return 'n';
		case 70267: return 'd';
		case 70363: return 'b';
		case 71961: return 'm';
		case 71962: return 'm';
		case 72068: return 'n';
		case 72155: return 'b';
		case 72166: return 'r';
		case 72475: return 'b';
		case 72558: return 'b';
		case 79590: return 'r';
		case 80172: return 'g';
		case 80312: return 's';
		case 85174: return 'e';
		case 89013: return 'z';
		case 89014: return 'z';
		case 90598: return 'e';
		case 91062: return 'e';
		case 93913: return 'z';
		case 102801: return 'w';
		case 102812: return 'y';
		case 102828: return 'y';
		case 102835: return 'y';
		case 102840: return 'y';
		case 102886: return 'e';
		case 103091: return 'y';
		case 103350: return 'e';
		case 117601: return 'c';
		case 117612: return 's';
		case 123313: return 'q';
		case 124049: return 'q';
		case 124060: return 'g';
		case 124065: return 'q';
		case 124076: return 'g';
		case 124081: return 'q';
		case 124083: return 'g';
		case 124084: return 'q';
		case 124641: return 'q';
		case 268676: return 'n';
		case 268678: return 'm';
		case 268763: return 'b';
		case 280283: return 'b';
		case 281051: return 'b';
		case 281062: return 'r';
		case 288622: return 'b';
		case 320609: return 'q';
		case 320620: return 'g';
		case 320691: return 'g';
		case 322849: return 'q';
		case 322860: return 'g';
		case 356057: return 'z';
		case 362285: return 'e';
		case 411204: return 'w';
		case 411244: return 'y';
		case 411315: return 'y';
		case 411363: return 'y';
		case 413400: return 'e';
		case 418193: return 'w';
		case 418251: return 'b';
		case 430539: return 'b';
		case 468065: return 'q';
		case 468076: return 'g';
		case 468147: return 'g';
		case 470305: return 'q';
		case 470316: return 'g';
		case 496353: return 'q';
		case 496355: return 'g';
		case 501278: return 'g';
		case 501307: return 'g';
		case 1074278: return 'm';
		case 1075099: return 'b';
		case 1123430: return 'm';
		case 1153129: return 'm';
		case 1282449: return 'q';
		case 1282460: return 'g';
		case 1282465: return 'q';
		case 1282484: return 'q';
		case 1291409: return 'q';
		case 1291436: return 'g';
		case 1291441: return 'q';
		case 1291443: return 'g';
		case 1291444: return 'q';
		case 1645027: return 'y';
		case 1645750: return 'e';
		case 1721953: return 'w';
		case 1881827: return 's';
		case 1984995: return 'g';
		case 4496824: return 'b';
		case 5167201: return 'q';
		case 7525091: return 'g';
		// Entries are sorted by value; since a code with n turns lies between 4^n and 2·4^n−1, the
		// last entries come from the strokes with the most turns.
		case 20519395: return 'g';
		}
		
		return 0;
	}
	
	/**
	 * Lookup for NUMBERS. It shares many codes with the lowercase table but can map them
	 * differently, for example 365 gives 'z' there and '2' here, so the area chosen by
	 * Tag.selectArea decides the result.
	 */
	private static char recognizeNumbers(int v) {
		switch(v) {
		// Several of these closed-stroke codes match lowercase 'o' entries, so the same loop reads
		// as '0' in the NUMBERS area.
		case -501276: return '0';
		case -497740: return '0';
		case -124444: return '0';
		case -31308: return '0';
		case -6990: return '0';
		case -1939: return '0';
		case -1747: return '0';
		case 6: return '1';
		case 26: return '1';
		case 91: return '7';
		case 118: return '9';
		case 301: return '4';
		case 365: return '2';
		case 366: return '7';
		case 439: return '6';
		case 1069: return '4';
		case 1133: return '2';
		case 1205: return '4';
		case 1465: return '2';
		case 1611: return '6';
		case 1926: return '9';
		case 1931: return '6';
		case 1938: return '9';
		case 1939: return '6';
		case 1947: return '5';
		case 4537: return '2';
		case 5045: return '4';
		case 5851: return '3';
		case 6043: return '3';
		case 6459: return '6';
		case 6942: return '6';
		case 7059: return '6';
		case 7314: return '9';
		case 7707: return '5';
		case 7754: return '9';
		case 7758: return '6';
		case 7779: return '6';
		case 7790: return '5';
		case 7827: return '6';
		case 18139: return '3';
		case 20038: return '9';
		case 20178: return '9';
		case 21211: return '3';
		case 23406: return '3';
		case 23451: return '3';
		case 28235: return '6';
		case 28238: return '6';
		case 29254: return '9';
		case 29394: return '9';
		case 31110: return '9';
		case 31111: return '6';
		case 31118: return '6';
		case 31310: return '6';
		case 31563: return '6';
		case 72556: return '3';
		case 84846: return '3';
		case 93804: return '3';
		case 93806: return '3';
		case 112324: return '8';
		case 124107: return '6';
		case 124446: return '6';
		case 124475: return '6';
		case 124612: return '8';
		case 125234: return '6';
		case 125319: return '6';
		case 498451: return '8';
		case 501278: return '6';
		case 517907: return '8';
		case 1154670: return '3';
		case 1991115: return '6';
		case 1993804: return '8';
		case 2005106: return '6';
		} // switch
		
		
		return 0;
	}
	
	/**
	 * Has no entries: every code returns 0, so in the SYMBOLS area only Tag's COMMON fallback can
	 * produce a character.
	 */
	private static char recognizeSymbols(int v) {
		return 0;
	}
	
	/**
	 * Editing strokes: space, backspace and newline. Tag consults this table only after the area
	 * table fails, so a code listed in both, such as 107 ('j' in lowercase, newline here) or 30
	 * ('f' in lowercase, backspace here), yields the letter in the LOWERCASE area and the editing
	 * key in NUMBERS.
	 */
	private static char recognizeCommon(int v) {
		switch(v) {
		case 5: return ' ';
		case 7: return '\b';
		case 21: return ' ';
		case 27: return '\n';
		case 28: return '\b';
		case 30: return '\b';
		case 31: return '\b';
		case 107: return '\n';
		case 111: return '\n';
		case 431: return '\n';
		case 443: return '\n';
		}
		return 0;
	}
	
	/**
	 * Dispatches on area; an area outside 0 to 4 returns 0, as does a code missing from the chosen
	 * table, and callers treat 0 as no match.
	 */
	public static char recognizeCharacter(int value, int area) {
		switch (area) {
		case SYMBOLS:
			return recognizeSymbols(value);
		case NUMBERS:
			return recognizeNumbers(value);
		case UPPERCASE:
			// UPPERCASE has no table of its own: it reuses the lowercase codes and upper-cases a
			// hit, leaving 0 alone so the no-match signal survives.
			char r = recognizeLowercase(value);
			if (r != 0) 
				r = Character.toUpperCase(r);
			return r;
		case LOWERCASE:
			return recognizeLowercase(value);
		case COMMON:
			return recognizeCommon(value);
		}
		return 0;
	}
}
