/*
 * Starts a cannaserver of the test's own, links its socket where the client library looks, and
 * then checks the Canna class. The checks cover main's printed clauses, moving between clauses,
 * and the romaji and kana converters.
 */
package org.tortator.input.canna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Conversion by a cannaserver of the test's own (number 57, as CANNAHOST names it in the pom).
 * With -p, Debian's cannaserver makes its socket ":57" in its working folder; the client looks
 * for it as /tmp/.iroha_unix/IROHA:57, a link to it here.
 */
public class CannaTest {
	static Process server;
	static Path link = Paths.get("/tmp/.iroha_unix/IROHA:57");

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = Files.createTempDirectory("canna").toFile();
		// Output is discarded, so the process can never stall on a full pipe.
		server = new ProcessBuilder("/usr/sbin/cannaserver", "-d", "-p", "57").directory(dir)
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		Path socket = new File(dir, ":57").toPath();
		// Waits at most 100 × 100 ms = 10 s; if the socket never appears, the link is still made
		// and the conversions fail.
		for (int i = 0; i < 100 && !Files.exists(socket); i++)
			Thread.sleep(100);
		Files.createDirectories(link.getParent());
		// createSymbolicLink throws if the path exists, for example one left by an earlier run.
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, socket);
		System.loadLibrary("canna");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		Files.deleteIfExists(link);
	}

	@Test
	public void mainPrintsTheClausesAndTheCandidatesOfEach() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// stdout is captured and then restored in finally, even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			Canna.main(new String[] { "watashihanihongowohanasu" });
		} finally {
			System.setOut(stdout);
		}
		// The bytes are decoded as EUC-JP so that the kana and kanji compare as Java strings.
		String printed = out.toString("EUC-JP");
		assertTrue(printed, printed.contains("roma->hira : わたしはにほんごをはなす\n"));
		assertTrue(printed, printed.contains("We got 3 clauses"));
		// (?s) lets .* cross newlines, so clauses 0, 1 and 2 must appear in order, each followed
		// by its candidate.
		assertTrue(printed, printed.matches("(?s).*clause : 0\n.*私は\n.*clause : 1\n.*日本語を\n.*clause : 2\n.*話す\n.*"));
	}

	@Test
	public void theCurrentClauseMovesOnAndBack() throws Exception {
		Canna c = new Canna("watashihanihongowohanasu");
		assertEquals(3, c.getClauseCount());
		assertEquals("私は", c.getCandidates()[0]);
		c.setNextClause();
		assertEquals("日本語を", c.getCandidates()[0]);
		// Back at clause 0, all four candidates come out in order.
		c.setPreviousClause();
		assertEquals(Arrays.asList("私は", "渡しは", "わたしは", "ワタシハ"), Arrays.asList(c.getCandidates()));
	}

	@Test
	public void romajiBecomesKana() {
		assertEquals("きって", Canna.romaToHira("kitte"));
		assertEquals("キッテ", Canna.romaToKata("kitte"));
		assertEquals("ニホンゴ", Canna.hiraToKata("にほんご"));
	}
}
