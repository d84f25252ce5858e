/*
 * Exercises command-line tasks by calling QnD.main with a task name and arguments, then checks
 * what they print and the files they write in the working directory. Each test writes its inputs
 * with write, runs one task through run, and reads the outputs back with read to assert on
 * substrings or exact content. All tests share the working directory and the static
 * ConvertXMLRuleFormat.rules list, and no test deletes the files it creates.
 */
package qnd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.torneren.panini.XMLRulesCompleted;

class QnDXMLTasksTest
{
	/**
	 * Swaps System.out for an autoflushing UTF-8 buffer so that everything QnD.main prints is
	 * captured, then returns that text decoded as UTF-8.
	 */
	private static String run(String... args) throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			QnD.main(args);
		}
		finally {
			// Restoring in finally keeps later output on the real console even when main throws.
			System.setOut(old);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	private static void write(String name, String text) throws Exception
	{
		Path p = Path.of(name);
		// A bare file name has no parent, so directories are created only for paths such as
		// "ocrCatalog/other.xml".
		if (p.getParent() != null)
			Files.createDirectories(p.getParent());
		// writeString encodes as UTF-8 and replaces any existing file, so a rerun starts from
		// exactly this text.
		Files.writeString(p, text);
	}

	private static String read(String name) throws Exception
	{
		return Files.readString(Path.of(name));
	}

	@Test
	void convertXMLRulesMergesBothFilesIntoResult() throws Exception
	{
		// The list is static, so clearing it keeps rules left by an earlier run in the same JVM
		// out of this conversion.
		ConvertXMLRuleFormat.rules.clear();
		write("PaniniConversion/Participle2010Oct26.xml", "<rulesets>\n"
				+ "<ruleset name=\"endings_changes\">\n"
				+ " <rule c=\"1.1.1 vfdDirAdEc\" source=\"a\" target=\"A\" lcontext=\"k\" root=\"BU\" affix=\"ta\"/>\n"
				+ "</ruleset>\n"
				+ "<ruleset name=\"root_replacements\">\n"
				+ " <rule c=\"1.1.2 adeN guRaH\" source=\"i\" target=\"e\" root=\"gam\" affix=\"ya\"/>\n"
				+ " <rule c=\"1.1.2 adeN guRaH\" source=\"u\" target=\"o\"/>\n"
				+ "</ruleset>\n"
				+ "</rulesets>\n");
		write("PaniniConversion/Conj2004June2.xml", "<ruleset name=\"root_modifications\">\n"
				+ " <rule c=\"1.1.1 vfdDirAdEc\" source=\"e\" target=\"E\" root=\"kf\"/>\n"
				+ " <rule c=\"1.1.10 nAjJalO\" source=\"s\" root=\"as\"/>\n"
				+ "</ruleset>\n");
		// The task is expected to print a rules path as it runs.
		String out = run("convertXMLRules");
		assertTrue(out.contains("/Users/Jdoe/PaniniDB/rules.xml"), out);

		String converted = read("convertedRules.xml");
		// Rule numbers must sort part by part: 1.1.2 comes before 1.1.10, the reverse of a plain
		// string sort.
		assertTrue(converted.indexOf("n=\"1.1.2\"") < converted.indexOf("n=\"1.1.10\""), converted);
		// Rule 1.1.1 occurs in both input files, and the converted entry is expected to carry
		// both="true".
		assertTrue(converted.contains("<rule n=\"1.1.1\" both=\"true\" s=\"vfdDirAdEc\">"), converted);
		// Rule 1.1.2 occurs twice within one ruleset, and the converted entry is expected to carry
		// cases="true?".
		assertTrue(converted.contains("<rule n=\"1.1.2\" cases=\"true?\" s=\"adeN guRaH\">"), converted);

		String result = read("result.xml");
		// The lcontext value becomes the phone of the leading element, while root and affix become
		// saYjYA labels of the form name[slp=value].
		String expected1 = " <rule n=\"1.1.1\" s=\"vfdDirAdEc\">\n"
				+ "  <pUrva phone=\"k\" saYjYA=\"DAtu[slp=BU]\"/>\n"
				+ "  <sTAnin phone=\"a\" saYjYA=\"pratyaya[slp=ta]\"/>\n"
				+ "  <AdeSa phone=\"A\"/>\n"
				+ " </rule>\n";
		// The two 1.1.2 rules are merged into separate case elements; without an lcontext, the
		// affix label moves to its own para element.
		String expected2 = " <rule n=\"1.1.2\" s=\"adeN guRaH\">\n"
				+ "  <cases>\n"
				+ "   <case>\n"
				+ "    <sTAnin phone=\"i\" saYjYA=\"DAtu[slp=gam]\"/>\n"
				+ "    <para saYjYA=\"pratyaya[slp=ya]\"/>\n"
				+ "    <AdeSa phone=\"e\"/>\n"
				+ "   </case>\n"
				+ "   <case>\n"
				+ "    <sTAnin phone=\"u\"/>\n"
				+ "    <AdeSa phone=\"o\"/>\n"
				+ "   </case>\n"
				+ "  </cases>\n"
				+ " </rule>\n";
		// A root given with no target gets an error element in place of a root placement.
		String expected3 = " <rule n=\"1.1.10\" s=\"nAjJalO\">\n"
				+ "  <sTAnin phone=\"s\"/>\n"
				+ "  <error>Where to put root?</error>\n"
				+ " </rule>\n";
		assertTrue(result.contains(expected1), result);
		assertTrue(result.contains(expected2), result);
		assertTrue(result.contains(expected3), result);
		// The second file's 1.1.1 rule, with root kf, must not reach result.xml.
		assertFalse(result.contains("kf"), result);
	}

	@Test
	void completedRuleIsLeftOutOfResult() throws Exception
	{
		// The stored rule number "A1.1.1" is expected to be looked up as "1.1.1", without its
		// leading A.
		write("rulesDone.xml", "<rules><rule n=\"A1.1.1\"/></rules>");
		XMLRulesCompleted xrc = new XMLRulesCompleted("rulesDone.xml");
		xrc.parse();
		assertEquals(Boolean.TRUE, xrc.completedManually.get("1.1.1"));

		// Adds the completed attribute the same way a caller would, only when the lookup finds the
		// rule.
		String done = xrc.completedManually.get("1.1.1") != null ? " completed=\"true\"" : "";
		write("convertedDone.xml", "<rules>\n"
				+ " <rule n=\"1.1.1\"" + done + " s=\"first\">\n"
				+ "  <description tag=\"par\" ruleset=\"endings_changes\" source=\"a\"/>\n"
				+ " </rule>\n"
				+ " <rule n=\"1.1.2\" s=\"second\">\n"
				+ "  <description tag=\"par\" ruleset=\"endings_changes\" source=\"i\"/>\n"
				+ " </rule>\n"
				+ "</rules>");
		new ConvertIntermediateXML("convertedDone.xml", null).parse();
		// Rule 1.1.1 is dropped and 1.1.2 keeps its source as a phone; the expected text includes
		// the blank line before the closing tag.
		assertEquals("<rules>\n <rule n=\"1.1.2\" s=\"second\">\n  <sTAnin phone=\"i\"/>\n </rule>\n\n</rules>",
				read("result.xml"));
	}

	@Test
	void pratipadikaMarksCellsAndListsConflicts() throws Exception
	{
		// The 26-letter compound should be cut to its first 20 letters plus "...", and row3
		// repeats agni with a different marker.
		String row1 = "1\t1\t1\tagni\tabcdefghijklmnopqrstuvwxyz\tL1\tS1\t[a, i]\t\tT";
		String row3 = "1\t2\t1\tagni\tx\tL1\tS1\ti\t\tT";
		write("pratIn.tsv", "f\tPN\tPratN\tPratipadika\tCompound\tLexId\tSubLexId\tMarker\tPronunciation\tTapara\n"
				+ row1 + "\n"
				+ "1\t1\t2\tvAyu\tx\tL2\tS2\tu\t\tT\n"
				+ row3 + "\n"
				+ "1\t2\t2\tdevI\tx\tL3\tS3\t\tI\tT\n"
				+ "1\t3\t1\tnadI\tx\tL4\tS4\t\t\tT\n"
				+ "1\t3\t2\tvana\tx\tL5\tS5\t\t\t\n");
		run("pratipadika", "pratIn.tsv");

		String html = read("pratipadika.html");
		// A slp column is inserted after PratN in the header.
		assertTrue(html.contains("<tr><td>f</td><td>PN</td><td>PratN</td><td>slp</td><td>Pratipadika</td>"), html);
		assertTrue(html.contains("<tr><td>1</td><td>1</td><td>1</td><td>a~gni~</td><td>agni</td>"
				+ "<td>abcdefghijklmnopqrst...</td><td>L1</td><td>S1</td><td>[a, i]</td><td></td></tr>"), html);
		assertTrue(html.contains("<td>vAyu~</td>"), html);
		assertTrue(html.contains("<td>dev<span class='red'>I</span></td>"), html);
		// nadI, with neither marker nor pronunciation, must not appear in the HTML, and no Tapara
		// value may appear as a cell.
		assertFalse(html.contains("nadI") || html.contains("<td>T</td>"), html);

		String slp = read("pratipadikaSLP.txt");
		assertTrue(slp.startsWith("f\tPN\tPratN\tSLP\tPratipadika\t"), slp);
		assertTrue(slp.contains("\n1\t1\t1\ta~gni~\tagni\t"), slp);
		assertTrue(slp.contains("\n1\t1\t2\tvAyu~\tvAyu\t"), slp);
		assertTrue(slp.contains("\n1\t3\t1\tnadI\tnadI\t"), slp);
		// Trailing empty columns must survive as tabs.
		assertTrue(slp.endsWith("\n1\t3\t2\tvana\tvana\tx\tL5\tS5\t\t\t\n"), slp);	// empty last columns

		// Both agni rows are expected in errors.txt, followed by a row of single-space cells.
		assertEquals(row1 + "\n" + row3 + "\n \t \t \t \t \t \t \t \t \t \t \n", read("errors.txt"));
	}

	@Test
	void ocrPrepDescribesCatalogEntries() throws Exception
	{
		String catalog = new File("ocrCatalog").getAbsolutePath() + "/";
		String images = new File("ocrImages").getAbsolutePath() + "/";
		write("config.xml", "<config><catalogEntriesWithFacsimiles>" + catalog + "</catalogEntriesWithFacsimiles>"
				+ "<imagesCropped>" + images + "</imagesCropped></config>");
		write("ocrCatalog/penn0349.xml", "<TEI>\n"
				+ "<teiHeader><fileDesc><sourceDesc><msDesc><physDesc>\n"
				+ "<objectDesc><supportDesc><condition>worn edges</condition></supportDesc></objectDesc>\n"
				+ "<handDesc><handNote><persName> Rama </persName></handNote></handDesc>\n"
				+ "</physDesc></msDesc></sourceDesc></fileDesc></teiHeader>\n"
				+ "<facsimile><surface><zone><graphic xml:id=\"f1\" url=\"p1.jpg\"/></zone>"
				+ "<zone><graphic xml:id=\"f2\" url=\"p2.jpg\"/></zone></surface></facsimile>\n"
				+ "<text><body>\n"
				+ "<pb facs=\"#f1\"/><lb n=\"1\"/>first line<lb n=\"2\"/>second <gap/> line <note>hidden</note>\n"
				+ "<pb facs=\"#f2\"/><lb n=\"1\"/>page two\n"
				+ "</body></text>\n"
				+ "</TEI>\n");
		// A catalog file with an empty TEI root sits beside the full one; only penn0349 is
		// asserted on.
		write("ocrCatalog/other.xml", "<TEI/>");
		String out = run("ocrPrep");

		// The expected image path adds a directory built from the catalog number 349 to the
		// cropped-images root, then the graphic url.
		String image = images + "UPennCropped/mscoll390_item349_wk1/p1.jpg";
		// The persName is trimmed, gap becomes "..", and the note text is left out of the line.
		assertTrue(read("ocrprep.txt").contains("penn0349.xml\ncondition: worn edges\nscribe name: Rama\n\nimage: "
				+ image + "\n\nLine 1: first line\nLine 2: second..line\n\nimage: " + image.replace("p1", "p2")
				+ "\n\nLine 1: page two\n\n"), read("ocrprep.txt"));
		assertTrue(read("copypages.sh").contains("cp " + image + " .\n"));
		String html = read("images.html");
		assertTrue(html.contains("<h3>penn0349</h3>\n<a target='_blank' href='file://" + image + "'>p1.jpg</a><br/>\n"), html);
		assertTrue(html.endsWith("</body></html>"));
		assertTrue(out.contains("note: penn0349:"), out);
	}

	@Test
	void convertToXMLSortsAndFlagsLines() throws Exception
	{
		// The input mixes out-of-order and duplicate lines, * and x prefixes, XML special
		// characters, a stray remark and an Unknown image.
		write("ocrIn.txt", "penn0349.xml\n"
				+ "condition: worn\n"
				+ "image: a.jpg\n"
				+ "Line 2: second\n"
				+ "Line 1: first\n"
				+ "*Line 3: fixed\n"
				+ "xLine 4: partial\n"
				+ "*xLine 5: both\n"
				+ "Line 2: again\n"
				+ "Line 6: a & b < c\n"
				+ "a stray remark\n"
				+ "penn0351.xml\n"
				+ "image: b.jpg\n"
				+ "Line 1: only\n"
				+ "penn0375.xml\n"
				+ "condition: lost\n"
				+ "image: Unknown\n"
				+ "Line 1: nowhere\n");
		String out = run("convertToXML", "ocrIn.txt", "ocrTemp.xml", "ocrOut.xml");
		assertTrue(out.contains("a.jpg has duplicate line 2"), out);
		// A line that matches no known form is kept as a comment in the intermediate file.
		assertTrue(read("ocrTemp.xml").contains("<comment>a stray remark</comment>"));
		// Lines are sorted by number, * marks corrected, x marks incomplete, a missing condition
		// reads "Not specified", & and < are escaped, and the manuscript whose image is Unknown is
		// left out.
		assertEquals("<manuscripts>\n"
				+ " <manuscript catalog=\"penn0349.xml\">\n"
				+ " <condition>worn</condition>\n"
				+ " <images>\n"
				+ "  <image name=\"a.jpg\">\n"
				+ "   <line n=\"1\">first</line>\n"
				+ "   <line n=\"2\" duplicate=\"yes\">second</line>\n"
				+ "   <line n=\"2\" duplicate=\"yes\">again</line>\n"
				+ "   <line n=\"3\" corrected=\"yes\">fixed</line>\n"
				+ "   <line n=\"4\" incomplete=\"yes\">partial</line>\n"
				+ "   <line n=\"5\" incomplete=\"yes\" corrected=\"yes\">both</line>\n"
				+ "   <line n=\"6\">a &amp; b &lt; c</line>\n"
				+ "  </image>\n"
				+ " </images>\n"
				+ " </manuscript>\n"
				+ " <manuscript catalog=\"penn0351.xml\">\n"
				+ " <condition>Not specified</condition>\n"
				+ " <images>\n"
				+ "  <image name=\"b.jpg\">\n"
				+ "   <line n=\"1\">only</line>\n"
				+ "  </image>\n"
				+ " </images>\n"
				+ " </manuscript>\n"
				+ "</manuscripts>\n", read("ocrOut.xml"));
	}
}
