/*
 * Reads each XML rule-set file in the ruleSets directory under paniniDB and writes all of them out
 * twice: as a JavaScript object literal in scripts/rulesets.js and as XML in tables/rulesets.xml
 * under localDirectory. parseRuleSets drives the work and writes a fixed "test" set first. For
 * each .xml file it runs a SAX parse with this object as the handler. The startElement, endElement
 * and characters callbacks append rule strings to the shared rules list, which toJSON and toXML
 * then write out before it is cleared. Element text is gathered in buffers, keyed by buildPath(),
 * so a rule element's text can be read at its end tag.
 */
package org.torneren.panini;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ParserRuleSet extends SAXParserAdapter {
	/**
	 * Set to false whenever a parse or output step throws; nothing sets it back to true.
	 */
	public boolean parsed = true;
	String paniniDB;
	String localDirectory;
	Regex reAtt = new Regex("", "\\{name:'([^']+)', value:([^']+)'");
	BufferedWriter fJS;
	BufferedWriter fXML;
	Hashtable<String, StringBuilder> buffers = new Hashtable<String, StringBuilder>();
	ArrayList<String> rules = new ArrayList<String>();
	/**
	 * Number of sutras in each pada, indexed (dhyayi-1)*4+(pada-1) over 32 entries; it gives the
	 * last sutra when a scope range runs through a whole pada.
	 */
	int[] padaCounts = {
			75, 73, 93, 110, 72, 38, 73, 85,
			150, 188, 176, 117, 178, 145, 168, 144,
			136, 140, 119, 160, 223, 199, 139, 175,
			103, 118, 120, 97, 74, 108, 117, 68 };
	Regex reRuleNumber = new Regex("", "^A([^.]+)\\.([^.]+)\\.(.*)$");
	File workingFile = null;

	public ParserRuleSet(String paniniDB, String localDirectory) {
		this.paniniDB = paniniDB;
		this.localDirectory = localDirectory;
	}

	public void parseRuleSets() throws Exception {
		try {
			File fdir = new File(paniniDB+"ruleSets");
			File[] files = fdir.listFiles();
			// listFiles returns null when the path is not a readable directory.
			if (files == null) {
				System.out.format("No files found in %s\n", paniniDB+"ruleSets");
				throw new Exception("Program terminated");
			}
			System.out.format("Reading rulesets from %s\n", paniniDB+"ruleSets");
			File f;
			f = new File(localDirectory+"scripts");
			f.mkdirs();
			f = new File(localDirectory+"tables");
			f.mkdirs();
			String rulesetsJS = localDirectory+"scripts/rulesets.js";
			String rulesetsXML = localDirectory+"tables/rulesets.xml";
			fJS = IOAssistance.openWriter(rulesetsJS);
			fXML = IOAssistance.openWriter(rulesetsXML);
			// built-in test rule set
			fJS.write("var ruleSets = {\n");
			fJS.write("test: [\n");
			fJS.write("'A1.3.1',\n");
			fJS.write("'A3.2.115',\n");
			fJS.write("'A3.2.107',\n");
			fJS.write("'A7.2.67.1',\n");
			fJS.write("'A6.4.98',\n");
			fJS.write("'A1.1.59',\n");
			fJS.write("'A6.1.8',\n");
			fJS.write("'A7.4.60',\n");
			fJS.write("'A7.4.62',\n");
			fJS.write("'A7.2.67.2'],\n");
			fXML.write("<ruleSets>\n");
			fXML.write(" <ruleSet name=\"test\">\n");
			fXML.write("  <rule n=\"A1.3.1\"/>\n");
			fXML.write("  <rule n=\"A3.2.115\"/>\n");
			fXML.write("  <rule n=\"A3.2.107\"/>\n");
			fXML.write("  <rule n=\"A7.2.67.1\"/>\n");
			fXML.write("  <rule n=\"A6.4.98\"/>\n");
			fXML.write("  <rule n=\"A1.1.59\"/>\n");
			fXML.write("  <rule n=\"A6.1.8\"/>\n");
			fXML.write("  <rule n=\"A7.4.60\"/>\n");
			fXML.write("  <rule n=\"A7.4.62\"/>\n");
			fXML.write("  <rule n=\"A7.2.67.2\"/>\n");
			fXML.write(" </ruleSet>\n");
			// The test entry already ends with a comma, so the first real set needs no separator.
			String delim="";
			// process real rule sets
			for (File file : files) {
				workingFile = file;
				if (file.getName().endsWith(".xml")) {
					System.out.format("Parsing %s\n", file.getAbsolutePath());
					// parse catches and reports its own errors, so the loop goes on and writes
					// whatever rules were collected before a failure.
					parse(file.getAbsolutePath());
					fJS.write(delim);
					toJSON(file.getName());
					toXML(file.getName());
					delim = ",\n";
				}
				// Runs for every file, including skipped non-XML ones, so one set's rules never
				// leak into the next.
				rules.clear();
			}
			fJS.write("};\n");
			fXML.write("</ruleSets>\n");
			fJS.close();
			fXML.close();
		} catch (Exception ex) {
			parsed = false;
			System.out.format("%d. %s:%s\n", locator.getLineNumber(),
					(workingFile != null ? workingFile.getName() : "some ruleset"),
					ex.toString());
			// Writers are closed on failure, leaving both output files cut off at the point of the
			// error.
			if (fJS != null) fJS.close();
			if (fXML != null) fXML.close();
		}

	}

	/**
	 * Emits e.g. "name: [    'A1.1.1',\n    'A1.1.2' ]", where name is the file name minus ".xml".
	 * Entries starting with '{' come from att elements, are already object literals, and so are
	 * left unquoted.
	 */
	private void toJSON(String filename) throws Exception {
		String name = filename.substring(0, filename.length()-4);
		fJS.write(String.format("%s: [", name));
		String delim = "";
		for (String rule : rules) {
			fJS.write(delim);
			if (rule.charAt(0) == '{')
				fJS.write(String.format("    %s", rule));
			else
				fJS.write(String.format("    '%s'", rule));
			delim = ",\n";
		}
		fJS.write(" ]");
	}

	private void toXML(String filename) throws Exception {
		String name = filename.substring(0, filename.length()-4);
		fXML.write(String.format(" <ruleSet name=\"%s\">\n", name));
		for (String rule : rules) {
			fXML.write(String.format("  <rule n=\"%s\"/>\n", rule));
		}
		fXML.write(" </ruleSet>\n");
	}

	
    /**
     * A new parser is built for each file; passing this as handler routes every callback into the
     * shared rules list.
     */
    public void parse(String filename) throws Exception {
    	SAXParserFactory factory = SAXParserFactory.newInstance();
    	SAXParser saxParser = factory.newSAXParser();
    	try {
    		saxParser.parse(new File(filename), this);
    	} catch (Exception ex) {
    		parsed = false;
    		System.out.format("%d. %s:%s\n", 
    				locator.getLineNumber(),
    				filename, 
    				ex.toString());
        }
    }
    
	@Override
	public void startDocument() throws SAXException {
	}
	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,	Attributes atts) throws SAXException {
		// Paired with pop in endElement, so buildPath in characters reflects the current element.
		push(qName, atts);
		// hook for a debugger breakpoint
		if (workingFile.getName().contains("initializepratyayas") && locator.getLineNumber() == 12)
			localName = null;
		if (qName.equals("scope")) {
			int startDhyayi = 0;
			int startPada = 0;
			int startSutra = 0;
			int endDhyayi = 0;
			int endPada = 0;
			int endSutra = 0;
			String from = atts.getValue("from");
			String to = atts.getValue("to");
			// Without a to attribute, from is added as it stands, with no check of its form.
			if (to == null)
				rules.add(from);	// scope is single rule
			else {
				// scope is range of rules
				reRuleNumber.reset(from);
				boolean startPeterRule = false;
				if (reRuleNumber.find()) {
					startDhyayi = Integer.parseInt(reRuleNumber.getGroup(1));
					startPada = Integer.parseInt(reRuleNumber.getGroup(2));
					try {
						startSutra = Integer.parseInt(reRuleNumber.getGroup(3));
					} catch (Exception ex) {
						String s = reRuleNumber.getGroup(3);
						startSutra = Integer.parseInt(s.substring(0, s.length()-1));
						startPeterRule = true;
					}
				}
				reRuleNumber.reset(to);
				boolean endPeterRule = false;
				if (reRuleNumber.find()) {
					endDhyayi = Integer.parseInt(reRuleNumber.getGroup(1));
					endPada = Integer.parseInt(reRuleNumber.getGroup(2));
					try {
						endSutra = Integer.parseInt(reRuleNumber.getGroup(3));
					} catch (Exception ex) {
						String s = reRuleNumber.getGroup(3);
						endSutra = Integer.parseInt(s.substring(0, s.length()-1));
						endPeterRule = true;
					}
				}
				// E.g. A3.2 gives (3-1)*4+2-1 = 9.
				int startIdx = (startDhyayi-1)*4+startPada-1;			// pada index
				int endIdx = (endDhyayi-1)*4+endPada-1;
				if (startPeterRule)
					System.out.println("In RuleSetParser, startPeterRule==true");
				int sutraNumber = 0;
				// From A1.4.110 to A2.1.3: startIdx 3, endIdx 4; pada 3 yields A1.4.110
				// (padaCounts[3] is 110), then startPada wraps from 5 to 1 and startDhyayi becomes
				// 2, giving A2.1.1 to A2.1.3.
				for (int i=startIdx; i<=endIdx; i++) {
					int firstSutra;
					int lastSutra = padaCounts[i];
					firstSutra = (i==startIdx ? startSutra : 1);
					if (i==endIdx)
						lastSutra = endSutra;
					for (sutraNumber=firstSutra; sutraNumber<=lastSutra; sutraNumber++) {
						rules.add(String.format("A%d.%d.%d", startDhyayi, startPada, sutraNumber));
					}
					// Stops advancing on the last pada, so startDhyayi and startPada still name
					// the end pada for the suffixed rule below.
					if (i == endIdx)
						continue;
					startPada++;
					if (startPada == 5) {
						startPada = 1;
						startDhyayi++;
					}
				}
				if (endPeterRule) {
					// The loop leaves sutraNumber at endSutra+1; for to="A6.1.8p" this adds
					// A6.1.8p after A6.1.8.
					sutraNumber--;
					rules.add(String.format("A%d.%d.%dp", startDhyayi, startPada, sutraNumber));
				}
			}
		} else if (qName.equals("range")) {
			// aDyAya and pAda are inserted verbatim, while from and to must parse as integers.
			String aDyAya = atts.getValue("aDyAya");
			String pAda = atts.getValue("pAda");
			int first = Integer.parseInt(atts.getValue("from"));
			int last = Integer.parseInt(atts.getValue("to"));
			for (int i=first; i<=last; i++) {
				rules.add(String.format("A%s.%s.%d", aDyAya, pAda, i));
			}
		} else if (qName.equals("att")) {
			int len = atts.getLength();
			for (int i=0; i<len; i++) {
				String name = atts.getQName(i);
				String value = atts.getValue(i);
				// Each attribute becomes a JS object literal. The value goes through
				// Node.escapeBackSlashes, and its single quotes are escaped so it stays inside the
				// quotes.
				rules.add(String.format("{name:'%s', value:'%s'}", name, Node.escapeBackSlashes(value, 1).replace("'", "\\'")));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName.equals("rule")) {
			String path = buildPath();
			StringBuilder sb = buffers.get(path);
			if (sb != null) {
				// E.g. text " 3.2.115 " becomes A3.2.115; blank text adds nothing.
				String value = sb.toString().trim();
				if (value.length() > 0)
					rules.add("A"+value);
				// Emptied so a later rule at the same path starts fresh.
				sb.setLength(0);
			}
		}
		// Runs after the buffer is read, so buildPath above still names the rule element.
		pop();				
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// A parser may deliver one element's text in several chunks, so chunks are appended rather
		// than replaced.
		String path = buildPath();
		StringBuilder buffer = buffers.get(path);
		if (buffer == null) {
			buffer = new StringBuilder();
			buffers.put(path, buffer);
		}
		buffer.append(new String(ch, start, length));
	}
}
