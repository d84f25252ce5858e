/*
 * Scans rules.xml with SAX and records each rule number as a key of completedManually; only start
 * tags are examined. A parse error is printed with the locator's current line and swallowed, so
 * parse() returns normally with whatever rules were seen before the error.
 */
package org.torneren.panini;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*------------------------------------------------------------------------------------------------
 * The rules already written in rules.xml, by number without the leading "A" (1.1.1).
 */
public class XMLRulesCompleted extends SAXParserAdapter
{
	public Hashtable<String, Boolean>	completedManually	= new Hashtable<String, Boolean>();

	String										filename;

	public XMLRulesCompleted(String filename)
	{
		this.filename = filename;
	}

	public void parse() throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		try
		{
			saxParser.parse(new File(filename), this);
		}
		catch (Exception ex)
		{
			System.out.format("%d. %s: %s\n", locator.getLineNumber(), filename, ex.toString());
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		String n = atts.getValue("n");
		if (qName.equals("rule") && n != null)
			completedManually.put(n.startsWith("A") ? n.substring(1) : n, true);
	}
}
