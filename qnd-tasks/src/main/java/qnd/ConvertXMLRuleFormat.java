/*
 * Parses one rule file and adds its entries to the shared rules table; parse is called after
 * construction, once per file. Several files, each labelled with its own tag, therefore accumulate
 * into the same static table. startElement remembers the name of the latest ruleset element. For
 * each rule below it whose c attribute begins with a rule number, it stores a RuleInfo under that
 * number.
 */
package qnd;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.Regex;
import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a grammar rule file and collects the rule entries,
 * keyed by rule number, into a shared table.
 */
public class ConvertXMLRuleFormat extends SAXParserAdapter
{
	String filename;
	String tag;
	String currentRuleset;
	/**
	 * Static, so entries from every instance land here. Rules sharing a number, whether from one
	 * file or several, share one list in the order they were met.
	 */
	public static Hashtable<String, ArrayList<RuleInfo>> rules = 
			new Hashtable<String, ArrayList<RuleInfo>>();
	/**
	 * For c="1.2.34 text", group 1 is 1.2.34 and group 2 is text. The space is optional, and the
	 * first two parts must be single digits, so 12.1.1 does not match and that rule is skipped.
	 */
	Regex reNumber = new Regex ("", "^(\\d\\.\\d\\.\\d+) ?(.*)");
	
	public ConvertXMLRuleFormat (String filename, String tag) 
	{
		this.filename = filename;
		this.tag = tag;
	}

	public void parse()
	throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		try {
			saxParser.parse(new File(filename), this);
		}
		catch (Exception ex) {
			// Failures are printed with the locator's line and the file name instead of
			// propagating, so entries stored before the failure stay in the table.
			System.out.format ("%d. %s: %s\n", locator.getLineNumber(), filename, ex.toString());
		}
	}
	
	@Override
	public void startDocument() throws SAXException 
	{
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) 
	throws SAXException 
	{
		push (qName, atts);
		if (qName.equals("ruleset")) {
			currentRuleset = atts.getValue("name");
		}
		else if (qName.equals("rule") && currentRuleset != null) {
			String c = atts.getValue("c");
			if (c != null) {
				reNumber.reset(c);
				if (reNumber.find()) {
					String ruleNumber = reNumber.getGroup(1);
					String sutra = reNumber.getGroup(2);
					String source = atts.getValue("source");
					String target = atts.getValue("target");
					String lcontext = atts.getValue("lcontext");
					String rcontext = atts.getValue("rcontext");
					String root = atts.getValue("root");
					String affix = atts.getValue("affix");
					String optional = atts.getValue("optional");
					ArrayList<RuleInfo> ruleList = rules.get(ruleNumber);
					if (ruleList == null) {
						ruleList = new ArrayList<RuleInfo>();
						rules.put(ruleNumber, ruleList);
					}
					ruleList.add(new RuleInfo(sutra, tag, currentRuleset, source, target, lcontext, rcontext, root, affix, optional));
				}
			}
		}
	}

	
	/**
	 * Writes name=value followed by a space, spelling a missing value as null.
	 */
	private void add (StringBuilder sb, String value, String name) {
		if (value == null) {
			value = "null";
		}
		sb.append (String.format ("%s=%s ", name, value));
	}

	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		pop();
	}

	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String path = buildPath();
		StringBuilder buffer = buffers.get (path);
		if (buffer == null) {
			buffer = new StringBuilder();
			buffers.put (path, buffer);
		}
		buffer.append (new String (ch, start, length));
	}
	
}
