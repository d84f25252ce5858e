/*
 * Tests several task classes by writing small input files, running a task with System.out
 * captured, and comparing the console text and the files written. Names are relative, so every
 * file is read and written in the working directory. The first test chains three classes:
 * MDhPFixup writes out.xml, which MDhPNew then reads, so those steps must run in that order.
 */
package qnd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

class TaskClassesTest
{
	private static void write(String name, String text) throws Exception
	{
		Files.writeString(Path.of(name), text);
	}

	private interface Task
	{
		void run() throws Exception;
	}

	private static String capture(Task task) throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			task.run();
		}
		finally {
			System.setOut(old);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	@Test
	void mdhpAddsAccentedSlpAndCompareFindsDifferingId() throws Exception
	{
		write("mdhpIn.xml", "<DAtupATa>\n"
				+ "<sUtra sid=\"0\"><fullDAtu>none</fullDAtu></sUtra>\n"
				+ "<sUtra sid=\"1\" preds=\"uuu\">\n"
				+ " <entry id=\"e1\" preds=\"uua\"><root>BU</root><marker>a</marker><fullDAtu>BU</fullDAtu></entry>\n"
				+ " <entry id=\"e2\" preds=\"sau\"><premarker>Yipi</premarker><root>eD</root><marker>f</marker>"
				+ "<fullDAtu>eD</fullDAtu></entry>\n"
				+ "</sUtra>\n"
				+ "<sUtra sid=\"2\" preds=\"uuu\">\n"
				+ " <entry id=\"e3\"><root>kf</root><marker>a</marker><fullDAtu>kf</fullDAtu></entry>\n"
				+ "</sUtra>\n"
				+ "<sUtra sid=\"3\"><note>a &amp; <b>b</b> &lt; c</note><fullDAtu>x</fullDAtu></sUtra>\n"
				+ "</DAtupATa>\n");
		MDhPFixup mf = new MDhPFixup("mdhpIn.xml");
		String printed = capture(() -> {
			// The first pass takes null and the second takes getSLPInfo(), which is read only
			// after the first pass has run.
			mf.parse(null);
			mf.parse(mf.getSLPInfo());
		});
		assertTrue(printed.contains("sutraPreds=uuu"), printed);
		// For e2 the trace joins premarker, root and marker with " + " and shows the accented form
		// after the arrow; the preds shown, sau, are the entry's own, not the sutra's uuu.
		assertTrue(printed.contains("1[e2](sau): Yipi + eD + f --> Yipi~e^Df/~"), printed);

		String out = Files.readString(Path.of("out.xml"));
		// The sutra without entries (sid 0) gets slp="*". Depth shows in the indent: two spaces at
		// sutra level, three inside an entry.
		assertTrue(out.contains("\n  <fullDAtu slp=\"*\">none</fullDAtu>"), out);
		assertTrue(out.contains("\n   <fullDAtu slp=\"BU/a\\~\">BU</fullDAtu>"), out);
		assertTrue(out.contains("<fullDAtu slp=\"Yipi~e^Df/~\">eD</fullDAtu>"), out);
		assertTrue(out.contains("<fullDAtu slp=\"kfa~\">kf</fullDAtu>"), out);
		String temp = Files.readString(Path.of("temp.xml"));	// text stays where it stands
		// Entities and inline markup in text come through as written in the input; the space
		// before ">" is the form temp.xml uses for start tags.
		assertTrue(temp.contains("<note >a &amp; <b >b</b> &lt; c</note>"), temp);

		write("pawanIn.xml", "<dhatus>\n"
				+ "<entry xml:id=\"e1\"><slp1>BU/a\\~</slp1></entry>\n"
				+ "<entry xml:id=\"e2\"><slp1>eDf/~</slp1></entry>\n"
				+ "<entry xml:id=\"e3\"><slp1>kfa~</slp1></entry>\n"
				+ "</dhatus>\n");
		MDhPNew mdhpNew = new MDhPNew("out.xml");
		mdhpNew.parse();
		MDhPPawan mdhpPawan = new MDhPPawan("pawanIn.xml");
		mdhpPawan.parse();
		Hashtable<String, String> hnew = mdhpNew.getSLPs();
		Hashtable<String, String> hpawan = mdhpPawan.getSLPs();
		List<String> keys = new ArrayList<String>(hnew.keySet());
		Collections.sort(keys);
		// Keys are the entry ids. Only e2, whose accented form takes in its premarker, differs
		// between the two sources.
		assertEquals(List.of("e1", "e2", "e3"), keys);
		List<String> diffs = new ArrayList<String>();
		for (String key : keys)
			if (!hnew.get(key).equals(hpawan.get(key)))
				diffs.add(String.format("%s(%s): new=%s, lee=%s", key, mdhpNew.getPreds().get(key), hnew.get(key),
						hpawan.get(key)));
		assertEquals(List.of("e2(sau): new=Yipi~e^Df/~, lee=eDf/~"), diffs);
	}

	@Test
	void pdfFixupSkipsSecondPageForSameOutput() throws Exception
	{
		write("split.txt", "acsamDat_habc_p003.pdf\nacsamDat_habc_p004.pdf\n");
		// Both requests name target page p1, so they map to the same output name; only the first
		// is written.
		write("fix.txt", "0001\tp1\tabc.pdf\tp3\tcjm\n0001\tp1\tabc.pdf\tp4\tcjm\n");
		String printed = capture(() -> new PDFFixup().pdfFixup("fix.txt", "fix.sh", "split.txt"));
		assertEquals("mv OldName/acsamDat_habc_p003.pdf NewName/h0001acsamdat_p01.pdf\n", Files.readString(Path.of("fix.sh")));
		// The duplicate is reported with the 1-based line numbers of both requests.
		assertEquals("Skipping duplicate output (1 and 2): NewName/h0001acsamdat_p01.pdf\n", printed);
	}

	@Test
	void missingFileIsReportedAtLineZero() throws Exception
	{
		MDhPPawan pawan = new MDhPPawan("noSuchDhatus.xml");
		String printed = capture(pawan::parse);
		assertTrue(printed.startsWith("0. noSuchDhatus.xml: java.io.FileNotFoundException"), printed);
		assertTrue(pawan.getSLPs().isEmpty());
	}

	@Test
	void dependencyTemplateHasRecordPerBcvnum() throws Exception
	{
		write("depIn.xml", "<body>\n"
				+ "<r><bcvnum>1.1.1</bcvnum><pnum>1</pnum><form>rAmaH</form></r>\n"
				+ "<r><bcvnum>1.1.1</bcvnum><pnum>1.1</pnum><form>rAma</form></r>\n"
				+ "<r><bcvnum>1.1.1</bcvnum><pnum>2</pnum><form>gacCati</form></r>\n"
				+ "<r><bcvnum>1.1.2</bcvnum><pnum>1</pnum><form>saH</form></r>\n"
				+ "</body>\n");
		String doc = new DependencyTemplate("depIn.xml").getDocument();
		// Rows sharing a bcvnum form one record. Its comment lists the rows by pnum, and the row
		// with pnum 1.1 (rAma) is left out.
		assertTrue(doc.startsWith("<?xml version='1.0' encoding='UTF-8'?>\n<body>\n<rec>\n"
				+ "<!--1. rAmaH 2. gacCati -->\n\t<bcvnum>1.1.1</bcvnum>\n\t<virtualNode id='' type=''>\n"), doc);
		// a record of one row keeps its own number
		assertTrue(doc.contains("<rec>\n<!--1. saH -->\n\t<bcvnum>1.1.2</bcvnum>\n"), doc);
		assertEquals(2, doc.split("<rec>", -1).length - 1);
		assertEquals(10, doc.split("<arrow source", -1).length - 1);
		assertTrue(doc.endsWith("</rec>\n\n</body>\n"));
	}

	@Test
	void transcoderPairsSortsPathsAndCollectsAttributeValues() throws Exception
	{
		write("tpIn.xml", "<TEI>\n<text n=\"a\">\n<l n=\"2\" rend=\"x\">one</l>\n<l n=\"1\">two</l>\n<l n=\"2\">three</l>\n</text>\n</TEI>\n");
		TranscoderPairs tp = new TranscoderPairs("tpIn.xml");
		List<String> paths = new ArrayList<String>();
		for (TranscoderPairs.ElementInfo ei : tp.getPaths())
			paths.add(ei.qName + ": " + ei.lineNumber);
		// Paths come out in string order, so TEI.text.l precedes TEI.text@n ('.' sorts before
		// '@'). Each path keeps the line where it first appears.
		assertEquals(List.of("TEI: 1", "TEI.text: 2", "TEI.text.l: 3", "TEI.text.l@n: 3", "TEI.text.l@rend: 3",
				"TEI.text@n: 2"), paths);
		// Values are collected once each and sorted: n="2" occurs twice but is listed once.
		assertEquals(List.of("1", "2"), tp.getAttValues("TEI.text.l@n"));
	}
}
