/*
 * Wraps a JNI binding to the Canna kana-kanji conversion library. A constructed instance owns one
 * native context: it turns the romaji input into hiragana, splits it into clauses, and lets
 * callers read candidates for the current clause and move between clauses. Static helpers convert
 * romaji, hiragana and katakana by encoding Strings as EUCJP bytes, calling the native method and
 * decoding the result. main exercises both paths and loads the native library first.
 */
package org.tortator.input.canna;

import org.tortator.core.util.Logger;

public class Canna {
    String inputString;
    /**
     * Native context id from newContext, passed to every per-instance native call and closed in
     * finalize.
     */
    int    context;
    int    clauses;   // clause count 
    /**
     * Instance field, so it is false in every new object and init() runs on each construction.
     */
    boolean initDone = false;

    public void finalize() {
        closeContext(context);
    }

    public String getString() {
        return inputString;
    }

    public boolean loadDict(String dict) {
        return loadDict(context, dict);
    }

    public int getClauseCount() {
        return clauses;
    }

    public void setNextClause() {
        nextClause(context);
    }

    public void setPreviousClause() {
        previousClause(context);
    }

    public String [] getCandidates() {
        try {
            int i, j;
            int start = 0, count = 0;
            // The native result holds several EUCJP strings separated by zero bytes.
            byte [] res = getCandidates0(context);
            String [] sres = null;
            // Segments are separators plus one; for bytes {a,b,0,c,d}, count is 2.
            count = (res.length > 0)?1:0;
            for (i = 0; i < res.length; i++)
                if (res[i] == 0) count++;
            System.out.println("got "+count);
            sres = new String[count];
            j = 0;
            // In {a,b,0,c,d}, the zero at index 2 yields bytes 0..1, and start becomes 3.
            for (i = 0, start = 0; i < res.length; i++) {
                if (res[i] == 0) {
                    sres[j] = new String(res, start, i-start, "EUCJP");
                    j++;
                    // the byte following a separator is not checked
                    start = ++i;
                }
            }
            // Stores the tail after the last separator, bytes 3..4 in the example above.
            sres[j] = new String(res, start, i-start, "EUCJP");
            return sres;
        } catch (Exception e) {
            Logger.log(Canna.class, e);
            return null;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // native code JNI interface to canna
    ////////////////////////////////////////////////////////////////////////////////
    private static native boolean init();
    /**
     * A negative id means failure; the constructor checks for it.
     */
    private static native int     newContext();    // returns context id
    private static native void    closeContext(int context);
    private static native byte [] getCandidates0(int context);
    private static native boolean loadDict(int context, String dict);
    /**
     * Takes hiragana as EUCJP bytes and returns the clause count that the constructor keeps in
     * clauses.
     */
    private static native int     setWord(int context, byte [] word);
    private static native int     nextClause(int context);
    private static native int     previousClause(int context);
    private static native byte [] romaToKata0(byte [] roma);
    private static native byte [] romaToHira0(byte [] roma);
    private static native byte [] hiraToKata0(byte [] hira);

    ////////////////////////////////////////////////////////////////////////////////
    // static convenience methods, converted through EUCJP, romaji is ascii
    ////////////////////////////////////////////////////////////////////////////////

    public static String romaToKata(String roma) {
        try {
            // If the JVM lacks EUCJP, the input is returned unconverted after logging.
            byte [] res = romaToKata0(roma.getBytes("EUCJP"));
            return new String(res, "EUCJP");
        } catch (java.io.UnsupportedEncodingException e) {
            Logger.log(Canna.class, e);
            return roma;
        }
    }
    
    public static String romaToHira(String roma) {
        try {
            byte [] res = romaToHira0(roma.getBytes("EUCJP"));
            return new String(res, "EUCJP");
        } catch (java.io.UnsupportedEncodingException e) {
            Logger.log(Canna.class, e);
            return roma;
        }
    }

    public static String hiraToKata(String hira) {
        try {
            byte [] res = hiraToKata0(hira.getBytes("EUCJP"));
            return new String(res, "EUCJP");
        } catch (java.io.UnsupportedEncodingException e) {
            Logger.log(Canna.class, e);
            return hira;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // testing methods
    ////////////////////////////////////////////////////////////////////////////////

    public static void main(String [] args) throws Exception {
        Canna c;
        int count;
        if (args.length != 1) {
            System.err.println("please pass in some romaji (ascii) text");
            java.lang.System.exit(1);
        }

        // The native library must be loaded before any native method runs, including the static
        // conversions below.
        System.loadLibrary("canna");
        String hstr = Canna.romaToHira(args[0]);
        String kstr = Canna.romaToKata(args[0]);
        System.out.println("Roma : "+args[0]);
        System.out.print("roma->hira : ");
        // Writes raw EUCJP bytes so the console shows them without the platform default encoding.
        System.out.write(hstr.getBytes("EUCJP"));
        System.out.println("");
        System.out.print("roma->kata : ");
        System.out.write(kstr.getBytes("EUCJP"));
        System.out.println("");
        hstr = Canna.hiraToKata(hstr);
        System.out.print("hira->kata : ");
        System.out.write(hstr.getBytes("EUCJP"));
        System.out.println("");

        c = new Canna(args[0]);
        count = c.getClauseCount();
        
        System.out.println("We got "+count+" clauses in "+args[0]);
        
        // getCandidates reads the current clause, so it must come before setNextClause on each
        // pass.
        for (int i = 0; i < count; i++) {
            System.out.println("clause : " + i);
            String [] cand = c.getCandidates();
            for (int j = 0; j < cand.length; j++) {
                System.out.print("cand "+j+" : ");
                System.out.write(cand[j].getBytes("EUCJP"));
                System.out.println();
            }
            c.setNextClause();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // public constructor
    ////////////////////////////////////////////////////////////////////////////////
    public Canna(String str) throws InstantiationException {
        // Setup order matters: library init, then a context, then dictionaries, then the word,
        // since each step needs the one before it.
        inputString = str;
        if (!initDone) {
            if (!init()) {
                throw new InstantiationException("failed to initialize Canna libraries");
            }
            initDone = true;
        }
        // The context is assigned before the check, so the id is stored only if this test passes.
        if ((context = newContext()) < 0)
            throw new InstantiationException("failed to initialize Canna libraries");
        // The || chain stops at the first dictionary that fails to load.
        if (  !loadDict("iroha")
            || !loadDict("fuzokugo")
            || !loadDict("hojomwd")
            )
            throw new InstantiationException("error loading canna dictionaries");
        try {
            // The native hiragana bytes go straight to setWord without decoding, so they stay
            // EUCJP.
            byte [] hira = romaToHira0(str.getBytes("EUCJP"));
            clauses = setWord(context, hira); 
        } catch (java.io.UnsupportedEncodingException e) {
            throw new InstantiationException("Canna required EUCJP support");
        }
    }
    
}
