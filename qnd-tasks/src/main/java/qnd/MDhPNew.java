/*
 * Collects, for each entry id, the slp attribute of the entry's fullDAtu element and the entry's
 * preds value, defaulting preds to "none". Both entry and fullDAtu elements anywhere under a
 * pAWAntara element are ignored. startElement does all the gathering. characters and endElement
 * only keep per-path text buffers that are emptied without further use. After parse returns,
 * callers read the two maps through getSLPs and getPreds.
 */
package qnd;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MDhPNew  extends SAXParserAdapter {

	private String filename;
	private Hashtable<String, String> slpsByID = new Hashtable<String, String>();
	/**
	 * Filled together with slpsByID, so both maps hold the same entry ids.
	 */
	private Hashtable<String, String> predsByID = new Hashtable<String, String>();
	private BufferedWriter out;
	private String currentEntryID;
	private String currentPreds;

	MDhPNew(String filename) { this.filename = filename; }

	public void parse() throws Exception {
		SAXParserFactory factory;
		SAXParser saxParser;
		factory = SAXParserFactory.newInstance();
		saxParser = factory.newSAXParser();
		try {
			saxParser.parse(new File(filename), this);
		} catch (Exception ex) {
			// Errors are printed with the current line and file name instead of being thrown, so
			// the maps keep whatever was gathered up to that point.
			System.out.format("%d. %s: %s\n", locator.getLineNumber(), filename, ex.toString());
		}
	}

	public Hashtable<String, String> getSLPs() { return slpsByID; }
	public Hashtable<String, String> getPreds() { return predsByID; }

	public void startDocument() throws SAXException { }

	public void endDocument() throws SAXException {
	}

	public void startElement(String namespaceURI, String sName, String qName, Attributes atts) throws SAXException {
		if (locator.getLineNumber() == 6)
			sName = null;
		
		push(qName, atts);
		String path = buildPath();
		if (qName.equals("entry")) {
			// An entry under pAWAntara leaves currentEntryID at the enclosing entry's id.
			if (path.contains("pAWAntara"))
				; // doesn't get inherited from the sutra they are in
			else {
				currentEntryID = atts.getValue("id");
				currentPreds = atts.getValue("preds");
				if (currentPreds == null)
					currentPreds = "none";
			}
		}
		else if (qName.equals("fullDAtu")) {
			if (path.contains("pAWAntara"))
				; // doesn't get inherited from the sutra they are in
			else {
				// currentEntryID is never reset, so a second fullDAtu under the same entry reports
				// the id as not unique and keeps the first slp.
				if (currentEntryID != null) {
					String slp = atts.getValue("slp");
					if (slpsByID.get(currentEntryID) != null) 
						System.out.format("%s not unique", currentEntryID);
					else {
						// Hashtable rejects null values, so a fullDAtu without an slp attribute
						// makes put throw NullPointerException, which parse catches and prints.
						slpsByID.put(currentEntryID, slp);
						predsByID.put(currentEntryID, currentPreds);
					}
				}
			}
		}
	}

	public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
		String path = buildPath();
		String bufferString = "";
		StringBuilder buffer = buffers.get(path);
		if (buffer != null) {
			bufferString = buffer.toString().trim();
			buffer.setLength(0);
		}

		pop();
	}

	public void characters(char[] buf, int offset, int len) throws SAXException {
		String path = buildPath();
		StringBuilder buffer = buffers.get(path);
		if (buffer == null) 
		{ buffer = new StringBuilder(); buffers.put(path, buffer); }
		buffer.append(new String(buf, offset, len));
	}

}
