/*
 * Drives QnD tasks through QnD.main, with the task name as the first argument and System.out
 * captured, then checks the console text and the files written. Inputs go into a JUnit temporary
 * directory, but several tasks read or write fixed names in the working directory, such as
 * godaddy.txt, lifecycle.txt, tags.txt, points.js and results.html. The last tests call QnD
 * instance methods directly.
 */
package qnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QnDTest {

	@TempDir
	Path tmp;

	interface Task {
		void run() throws Exception;
	}

	private static String capture(Task task) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			task.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	/**
	 * An empty argument list runs the same job as "godaddy", as the first test shows.
	 */
	private static String run(String... args) throws Exception {
		return capture(() -> QnD.main(args));
	}

	private Path write(String name, String text) throws Exception {
		Path p = tmp.resolve(name);
		Files.createDirectories(p.getParent());
		Files.writeString(p, text);
		return p;
	}

	@Test
	void godaddyTurnsTreeIntoPathsAndStopsAtBadIndent() throws Exception {
		Path in = Path.of("godaddy.txt"), out = Path.of("godaddy.txtx");
		// tree itself indents with no-break spaces
		Files.writeString(in, ".\n├── a\n│\u00a0\u00a0 ├── b.txt\n│   └── c\n│       └── d.txt\n└── e.txt\n");
		assertEquals("", run());
		assertEquals("\n/a\n/a/b.txt\n/a/c\n/a/c/d.txt\n/e.txt\n", Files.readString(out));

		Files.writeString(in, "├── a\n│   └── b\n│  └── bad\n└── e\n");
		// The "bad" line is indented one column short of four, so the run stops there: it prints
		// that line's number, 3, and writes only the paths before it.
		assertEquals("3\n", run("godaddy"));
		assertEquals("/a\n/a/b\n", Files.readString(out));
	}

	@Test
	void pdfFixupWritesMovesAndReportsBadLines() throws Exception {
		Path dir = write("split.txt", "acsamDat_habc_p003.pdf\nacsamDat_habc_p004.pdf\nacsamDat_habc_p005.pdf\n");
		// the last line sends a second source page onto target p02
		Path in = write("fix.txt", "0001\tp1-2\tabc.pdf\tp3-4\tcjm\n0002\tp1\txyz.pdf\tp5\tdep\n0003\tp1-3\tabc.pdf\tp7\ttlk\n"
				+ "0001\tp2\tabc.pdf\tp5\tcjm\n");
		Path out = tmp.resolve("fix.sh");
		String printed = run("pdfFixup", in.toString(), out.toString(), dir.toString());
		// Source names are built from the split list's pattern, using the file stem and a
		// three-digit page. Target names use the first column and a two-digit page.
		assertEquals("mv OldName/acsamDat_habc_p003.pdf NewName/h0001acsamdat_p01.pdf\n"
				+ "mv OldName/acsamDat_habc_p004.pdf NewName/h0001acsamdat_p02.pdf\n", Files.readString(out));
		// The numbers in parentheses are request lines: 2 for the page missing from the split
		// list, 1 and 4 for the clash on target p02.
		assertEquals("Not in list of split pdfs: acsamDat_hxyz_p005.pdf (2)\n"
				+ "Bad line: 0003\tp1-3\tabc.pdf\tp7\ttlk\n"
				+ "Skipping duplicate output (1 and 4): NewName/h0001acsamdat_p02.pdf\n", printed);
	}

	@Test
	void pdfFixup2MarksDuplicateTargetsAndSources() throws Exception {
		// Ranges expand to one line per page, each tagged in brackets with its request line.
		// Request 2 stars the second line aiming at a target already taken (H1 p2). Request 3,
		// ordered by source, marks with ! the second use of page 11 of f.pdf.
		Path in = write("fix2.txt", "H1\tp1-2\tf.pdf\tp10-11\tcjm\nH1\tp2\tg.pdf\tp5\tdep\tnote\nH2\tp1\tf.pdf\tp11\ttlk\n");
		Path out = tmp.resolve("fix2.out");
		assertEquals("", run("pdfFixup2", in.toString(), out.toString()));
		assertEquals("Request 2.\n"
				+ " H1\tp1\tf.pdf\tp10\tcjm[1]\n"
				+ " H1\tp2\tf.pdf\tp11\tcjm[1]\n"
				+ "*H1\tp2\tg.pdf\tp5\tdep\tnote[2]\n"
				+ " H2\tp1\tf.pdf\tp11\ttlk[3]\n"
				+ "\n\nRequest 3.\n"
				+ " H1\tp1\tf.pdf\tp10\tcjm[1]\n"
				+ " H1\tp2\tf.pdf\tp11\tcjm[1]\n"
				+ "!H2\tp1\tf.pdf\tp11\ttlk[3]\n"
				+ " H1\tp2\tg.pdf\tp5\tdep\tnote[2]\n", Files.readString(out));
	}

	@Test
	void foreignLinksListsEachLinkOnceUnderFirstFile() throws Exception {
		write("a.html", "<a href=\"http://x.org/\">x</a>\n<a href='http://a.org/'>a</a> <a href='http://y.org/'>y</a>\n<a href='http://x.org/'>again</a>\n");
		write("sub/b.html", "<a href='http://x.org/'>x</a>\n<a href='http://b.org/'>b</a>\n");
		write("c.txt", "'http://c.org/'\n");
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw);
		ForeignLinks fl = new ForeignLinks(bw);
		// home and prefixLength are set by hand so that file names print relative to the temporary
		// directory.
		fl.home = tmp + "/";
		fl.prefixLength = fl.home.length();
		fl.parse();
		bw.close();
		String a = "a.html\nhttp://x.org/\nhttp://a.org/\nhttp://y.org/\n\n";
		String b = "sub/b.html\nhttp://x.org/\nhttp://b.org/\n\n";
		// File.list order is not defined, so the expected text follows whichever of a.html and sub
		// comes first. A link is listed only under the first file that has it, a repeat within a
		// file is dropped, and the link in c.txt is not listed.
		List<String> order = Arrays.asList(tmp.toFile().list());
		boolean aFirst = order.indexOf("a.html") < order.indexOf("sub");
		String expected = aFirst ? a + "sub/b.html\nhttp://b.org/\n\n" : b + "a.html\nhttp://a.org/\nhttp://y.org/\n\n";
		assertEquals(expected, sw.toString());
	}

	@Test
	void alphawordsPrintsOrderedFiveLetterWords() throws Exception {
		Path in = write("words.txt", "abcde\nabdce\nabc\n  beefy \nalmost\n");
		// After trimming, only five-letter words whose letters never go backwards in the alphabet
		// are kept. abdce fails at d before c; beefy passes because equal letters are allowed;
		// almost has six letters.
		assertEquals("abcde\nbeefy\n", run("alphawords", in.toString()));
	}

	@Test
	void updateZonesReplacesSurfacesInEveryZoneOfThePlan() throws Exception {
		Path resplit = tmp.resolve("resplit"), xml = tmp.resolve("xml");
		String zone1 = "<zones>\n<surface>\n <graphic url='img1.jpg'/>\n <zone old='1'/>\n</surface>\n"
				+ "<surface>\n <graphic url='img2.jpg'/>\n</surface>\n</zones>\n";
		String zone2 = "<zones>\n<surface>\n <graphic url='img3.jpg'/>\n <zone old='3'/>\n</surface>\n</zones>\n";
		String corr1 = "<surface>\n <graphic url='img1.jpg'/>\n <zone new='1'/>\n</surface>\n";
		String corr3 = "<surface>\n <graphic url='img3.jpg'/>\n <zone new='3'/>\n</surface>";
		write("xml/zone1.xml", zone1);
		write("xml/zone2.xml", zone2);
		write("resplit/c1.xml", corr1);
		write("resplit/c3.xml", corr3);
		// Each block starts with a zone file on a line beginning with ">", then the corrected
		// surface files for it; a blank line separates blocks.
		write("resplit/xml.txt", ">zone1.xml\nc1.xml\n\n>zone2.xml\nc3.xml");
		assertEquals("", run("updateZones", resplit.toString(), xml.toString()));
		String note = "<!-- Following surface was recropped. -->\n";
		// The img1.jpg surface gives way to c1.xml behind the comment, while the img2.jpg surface
		// stays as it was.
		assertEquals("<zones>\n" + note + corr1 + "<surface>\n <graphic url='img2.jpg'/>\n</surface>\n</zones>\n",
				Files.readString(xml.resolve("zone1.xml")));
		assertEquals("<zones>\n" + note + corr3 + "\n</zones>\n", Files.readString(xml.resolve("zone2.xml")));
		// The text each file had before the change is kept in a .bak beside it.
		assertEquals(zone1, Files.readString(xml.resolve("zone1.xml.bak")));
		assertEquals(zone2, Files.readString(xml.resolve("zone2.xml.bak")));

		String missing = tmp.resolve("missing").toString();
		assertEquals("The xmlDirectory:" + missing + " does not exist.\n", run("updateZones", resplit.toString(), missing));
	}

	@Test
	void extractImageNamesPrintsCopyCommands() throws Exception {
		Path in = write("images.txt", "title: x\nimage: /Users/asmith/Documents/Cittasaya/TorneRen/NEHManuscriptProject/mss/images/UPennCropped/p1.jpg\n"
				+ "image: Unknown\nimage: other/p2.jpg\n");
		// Lines beginning "image: " become cp commands into the current directory. The first
		// path's long absolute prefix is swapped for another directory, other/p2.jpg is kept as it
		// is, and the title line and the Unknown image are skipped.
		assertEquals("cp /Users/jdoe/RobinZones/UPenn_s/p1.jpg .\ncp other/p2.jpg .\n", run("extractImageNames", in.toString()));
	}

	@Test
	void findLifecycleFilesListsLifecycleMethods() throws Exception {
		StringBuilder src = new StringBuilder("class A {\n\tvoid onStart() {}\n\tvoid onPause() {}\n");
		for (int i = 1; i <= 12; ++i)
			src.append("\tint f").append(i).append(";\n");
		src.append("}\n");
		Path java = write("src/sub/A.java", src.toString());
		write("src/B.java", "class B {\n\tvoid start() {}\n}\n");
		write("src/notes.txt", "void onStop()\n");
		assertEquals("", run("findLifecycleFiles", tmp.resolve("src").toString()));
		String header = "---------------\n" + java + "\n";
		StringBuilder expected = new StringBuilder(header + "\tvoid onStart() {}\n" + header + "\tvoid onPause() {}\n");
		for (int i = 1; i <= 9; ++i)
			expected.append("\tint f").append(i).append(";\n");
		// Each match prints a dashed line, the file path and the matched line, then following
		// lines. onStart's block ends where onPause matches, and onPause's block stops after f9.
		// B.java's start() and the .txt file give nothing.
		assertEquals(expected.toString(), Files.readString(Path.of("lifecycle.txt")));
	}

	@Test
	void studentListWritesXml() throws Exception {
		Path in = write("students.csv", "1,S100,Ann,Lee\n2,S200,Bo,Ng\n");
		Path out = tmp.resolve("students.xml");
		run("studentList", in.toString(), out.toString());
		// resourceName is the first and last name, lowercased and joined by an underscore; entry
		// and country stay empty.
		assertEquals("<students>\n"
				+ " <student id=\"1\" sid=\"S100\" firstName=\"Ann\" lastName=\"Lee\" resourceName=\"ann_lee\" entry=\"\" country=\"\"/>\n"
				+ " <student id=\"2\" sid=\"S200\" firstName=\"Bo\" lastName=\"Ng\" resourceName=\"bo_ng\" entry=\"\" country=\"\"/>\n"
				+ "</students>\n", Files.readString(out));
	}

	@Test
	void addTagsWritesAnchorsAndReplacesBangIds() throws Exception {
		Path page = write("page.html", "<p>intro</p>\n<span id=\"s1\">text</span>\n<p>see #t2# here</p>\n<p>#t3# and #t4#</p>\n");
		run("addTags", page.toString());
		// Each span id gets an anchor block in tags.txt, and every #word# marker becomes an empty
		// span with that id. The page is rewritten in place, and no temporary file is left behind.
		assertEquals("<a name=\"s1\"/>\n<div id=\"s1\">\n<p>s1</p>\n</div>\n\n", Files.readString(Path.of("tags.txt")));
		assertEquals("<p>intro</p>\n<span id=\"s1\">text</span>\n<p>see <span id=\"t2\"></span> here</p>\n"
				+ "<p><span id=\"t3\"></span> and <span id=\"t4\"></span></p>\n", Files.readString(page));
		assertFalse(Files.exists(tmp.resolve("page.temp.html")));
	}

	@Test
	void wordLadderPrintsLaddersAndCount() throws Exception {
		List<String> lines = run("wordLadder").lines().toList();
		assertEquals(List.of("WARM", "CARM", "CORM", "COLM", "COLD", "----------"), lines.subList(0, 6));
		// Twenty-four ladders of five words, each followed by a dashed separator, then the count
		// on the last line: 24 × 6 + 1 lines.
		assertEquals(24 * 6 + 1, lines.size());
		assertEquals(24, lines.stream().filter(l -> l.equals("----------")).count());
		assertEquals("24", lines.get(lines.size() - 1));
	}

	@Test
	void toJSONWritesPoints() throws Exception {
		Path in = write("pts.csv", "1,10.5,20.5,30\n2,11,21,31\n");
		run("toJSON", in.toString());
		// The first CSV column is dropped, the second becomes y and the third x; the last entry
		// closes with "];".
		assertEquals("var points=[\n{x:20.5, y:10.5, z:30},\n{x:21, y:11, z:31}];", Files.readString(Path.of("points.js")));
	}

	@Test
	void convertCoordinatesWritesXcsv() throws Exception {
		Path in = write("my.data/coords.csv", "1,10.5,20.5,30\n2,11,21,31\n");
		run("convertCoordinates", in.toString());
		// The output goes beside the input as coordsX.csv, and the dot in my.data shows that only
		// the file's own name is changed. Each row gets the fixed 1402, then the third and second
		// columns with ftUS.
		assertEquals("Position\n1402 20.5ftUS 10.5ftUS\n1402 21ftUS 11ftUS\n", Files.readString(tmp.resolve("my.data/coordsX.csv")));
	}

	@Test
	void collectDependencyTagsSkipsVerseMissingFromText() throws Exception {
		// the fixed verse file is not here, so no verse is in the text
		write("links/3.257.099.txt", "<relations><r1>nsubj</r1></relations><refs><t1>0</t1></refs>");
		// The verse missing from the text is reported as not found, and results.html is still
		// written, with an empty body.
		assertTrue(run("collectDependencyTags", tmp.resolve("links").toString()).endsWith("3.257.099 not found\n"));
		assertEquals("<html><head><title>Ramopakhyana</title></head><body></body></html>", Files.readString(Path.of("results.html")));
	}

	@Test
	void extractSentencesPicksLoadedSentences() throws Exception {
		write("Text/t.slp", "first\nsecond\nthird\n");
		Path sentences = write("int.txt", "\uFEFFmbh01_2.xml\nxx_1.xml\nbad line\nmbh01_3.xml\n");
		Path out = tmp.resolve("out.txt");
		QnD qnd = new QnD();
		Hashtable<String, String[]> fh = new Hashtable<String, String[]>();
		qnd.load(tmp.resolve("Text") + "/", "t.slp", "mbh01_", fh);
		String printed = capture(() -> qnd.doExtraction(sentences.toString(), fh, "", out.toString()));
		// The BOM before the first name does not stop it from matching. The unknown prefix xx_ and
		// the line not shaped like a file name are reported, and the remaining sentences are
		// written in order.
		assertEquals("key xx_ not found\nMalformed line: bad line\n", printed);
		assertEquals("second\nthird\n", Files.readString(out));
	}

	@Test
	void renamingFilesGeneratesConfigAndRenames() throws Exception {
		QnD qnd = new QnD();
		Path config = tmp.resolve("config.txt");
		qnd.gen(config.toString());
		List<String> lines = Files.readAllLines(config);
		// One line for each number from 13886 to 26175 inclusive.
		assertEquals(26175 - 13886 + 1, lines.size());
		assertEquals("13886,mbh12_,13886", lines.get(0));
		assertEquals("26175,mbh12_,26175", lines.get(lines.size() - 1));

		write("in/sentence5.xml", "<solution sentenceNo='5' a='b'>\n<x/>\n</solution>\n");
		Files.createDirectories(tmp.resolve("out"));
		Path small = write("small.txt", "5,pt_,7,3\n9,pt_\n");
		qnd.rename(small.toString(), tmp.resolve("in") + "/", tmp.resolve("out") + "/");
		assertEquals("<solution prefix='pt_' sentenceNo='10' a='b'>\n<x/>\n</solution>\n",
				Files.readString(tmp.resolve("out/pt_10.xml")));
		assertEquals(1, tmp.resolve("out").toFile().list().length);
	}

	@Test
	void ocrPageSelectionChoosesSegmentsOfFullManuscript() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int line = 1; line <= 3001; ++line) {
			if (line >= 2948)
				sb.append("kra pra bra ga\n");
			else if (line >= 503 && line <= 567)
				sb.append("ka gi\n"); // "i" only ends a line
			else
				sb.append("ka ga\n");
		}
		Path in = write("ms.slp", sb.toString());
		List<String> lines = run("ocrPageSelection", in.toString(), "2").lines().toList();
		int at = lines.size() - 3;
		assertTrue(lines.get(at).startsWith("#iteration:2, "), lines.get(at));
		assertTrue(lines.get(at).endsWith(" #lines:119"), lines.get(at));
		assertEquals(List.of("\t0010: 503-567", "\t0058: 2948-3001"), lines.subList(at + 1, lines.size()));
	}

	@Test
	void trailPrintsDirections() throws Exception {
		// Comment and blank lines are skipped, and only trail points get directions, so parking
		// (point 2) drops out. 1->3 goes from north 100, east 200 to 130, 260: 60 east and 30
		// north. The heights, 8 to 15, are taken over the trail points.
		Path in = write("trail.csv", "# number,north,east,height,kind\n1,100,200,10,trail start\n\n2,150,180,12,parking\n"
				+ "3,130,260,15,trail marker\n4,90,240,8,trail restroom\n");
		assertEquals("1->3. Go 60 feet east and 30 feet north\n3->4. Go 20 feet west and 40 feet south\n"
				+ (40 / 5280.0) + "\n" + (60 / 5280.0) + "\nminheight=8, maxheight=15\n", run("trail", in.toString()));
	}

	@Test
	void unknownTaskIsReported() throws Exception {
		assertEquals("Unknown task: nope\n", run("nope"));
	}
}
