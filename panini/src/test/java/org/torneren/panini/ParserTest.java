/*
 * Runs the whole compiler end to end with System.out captured, then checks the console report and
 * the files written under a temporary local directory. The grammar fixture is read from the test
 * classpath. extractedRules.xml is read from the working directory, so the test deletes it first
 * to avoid passing on a stale copy.
 */
package org.torneren.panini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/*------------------------------------------------------------------------------------------------
 * Compiles the grammar of src/test/resources/grammar through the start, Parser.main.
 */
class ParserTest
{
	@TempDir
	Path				local;

	private XPath	xpath	= XPathFactory.newInstance().newXPath();

	private String run(String paniniDB) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush and UTF-8 on both sides, so the captured bytes decode back into the exact text
		// printed.
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try
		{
			// The trailing "/" is needed because the code under test appends file names directly
			// to the directory string.
			Parser.main(new String[] { paniniDB, local + "/" });
		}
		finally
		{
			// Restored in finally, so a failing compile does not leave later tests printing into
			// this buffer.
			System.setOut(out);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private String read(String name) throws Exception
	{
		return Files.readString(local.resolve(name));
	}

	private Document parse(String name) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(local.resolve(name).toFile());
	}

	// the values the expression selects, joined by spaces
	private String values(Document doc, String expression) throws Exception
	{
		NodeList ns = (NodeList) xpath.evaluate(expression, doc, XPathConstants.NODESET);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ns.getLength(); ++i)
			sb.append(i > 0 ? " " : "").append(ns.item(i).getNodeValue());
		return sb.toString();
	}

	@Test
	void compilesTheGrammar() throws Exception
	{
		String grammar = new File(ParserTest.class.getResource("/grammar").toURI()).getPath() + "/";
		// The run expects extract.txt in the local directory, so the fixture's copy is placed
		// there first.
		Files.copy(Path.of(grammar, "extract.txt"), local.resolve("extract.txt"));
		File extracted = new File("extractedRules.xml");
		extracted.delete();
		String console = run(grammar);

		// A1.1.74 to A1.2.2 goes past the end of pada 1.1 (75 sutras) into pada 1.2
		String js = read("scripts/rulesets.js");
		// The exact layout is fixed: four spaces before each entry and ",\n" between entries.
		assertTrue(js.contains("padaEnd: [    'A1.1.74',\n    'A1.1.75',\n    'A1.2.1',\n    'A1.2.2',\n    'A8.2.1' ]"), js);
		assertTrue(js.contains("sandhi: [    {name:'type', value:'sandhi'},\n    'A6.1.77',\n    'A6.1.87',\n"
				+ "    'A6.1.88',\n    'A6.1.89',\n    'A6.1.109' ]"), js);
		Document sets = parse("tables/rulesets.xml");
		assertEquals("A1.1.74 A1.1.75 A1.2.1 A1.2.2 A8.2.1", values(sets, "//ruleSet[@name='padaEnd']/rule/@n"));
		// A non-rule item such as the {name:'type', value:'sandhi'} object keeps its place in both
		// the script and the XML table.
		assertEquals("{name:'type', value:'sandhi'} A6.1.77 A6.1.87 A6.1.88 A6.1.89 A6.1.109", values(sets, "//ruleSet[@name='sandhi']/rule/@n"));

		// the function is a rule of the AST
		Document ast = parse("tables/AST.xml");
		assertEquals("A1.1.1 A1.1.2 A6.1.77 A6.1.87 A6.1.109 isVowel", values(ast, "/rules/rule/@n"));
		assertEquals("isVowel", values(ast, "/rules/rule[@s='function']/@n"));
		assertEquals("[aAiIuUfFxXeEoO]", xpath.evaluate("/rules/rule[@n='isVowel']/para/@phone", ast));

		String text = read("scripts/rulestext.js");
		assertTrue(text.contains("&lt;pUrva phone=\"[eo]\\\\b\"/&gt;"), text);
		assertTrue(text.contains("te atra: te \\'tra"), text);	// after A6.1.87's one-line javascript
		assertTrue(text.endsWith("  &lt;para phone=\"[aAiIuUfFxXeEoO]\"/&gt;<br/> &lt;/rule&gt;<br/>'};"), text);

		String birdseye = read("birdseye.txt");
		// birdseye.txt lists each short path with every rule and line where it occurs, written as
		// rule(line) in the PathInfo format.
		assertTrue(birdseye.contains("\nrule.pUrva A6.1.87(19), A6.1.109(25), isVowel(30)\n"), birdseye);
		assertTrue(birdseye.contains("\nrules.rule A1.1.1(5), A1.1.2(9), A6.1.77(13), A6.1.87(18), A6.1.109(24), isVowel("), birdseye);

		// rule.saMjYA, used on lines 6 and 10, is missing from validPaths.xml; rule.nimitta is never used
		assertTrue(console.contains("6. Unknown path: rule.saMjYA\n"), console);
		// The first and last index being equal means exactly one Unknown line, so rule.saMjYA is
		// reported once although it is used twice, and no attribute is unknown.
		assertEquals(console.indexOf("Unknown"), console.lastIndexOf("Unknown"), console);
		assertTrue(console.contains("Never used: rule.nimitta\n"), console);
		// The delta file holds only the unknown path, in Validator's tab-indented format.
		assertEquals("<validPaths>\n\t\t<path>rule.saMjYA</path>\n</validPaths>\n", read("validPathsDelta.xml"));

		String rules = Files.readString(extracted.toPath());
		assertTrue(rules.startsWith("<extractedRules>\n  <rule n=\"A6.1.87\" s=\"Ad guRaH\">\n   <pUrva phone=\"a|A\"/>"), rules);
		// the last rule, the function, ends with its own </rule>
		Document extractedDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(extracted);
		assertEquals("A6.1.87 A6.1.109 isVowel", values(extractedDoc, "/extractedRules/rule/@n"));
	}

	@Test
	void reportsMissingRuleSets(@TempDir Path paniniDB) throws Exception
	{
		String console = run(paniniDB + "/");
		// An empty paniniDB has no ruleSets directory; the run reports this and writes no
		// rulesets.js.
		assertTrue(console.contains("No files found in " + paniniDB + "/ruleSets\n"), console);
		assertFalse(Files.exists(local.resolve("scripts/rulesets.js")));
	}
}
