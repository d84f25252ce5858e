/*
 * Turns a dependency file into a blank annotation template, built entirely inside the constructor
 * so that getDocument can be read straight after. endElement reads each element's text from its
 * path buffer. A change in the bcvnum value, or the end of body, emits a rec for the record just
 * finished. Each rec holds a comment made from the dotless pnum values and the first form after
 * each, plus empty virtualNode and arrow slots to fill in.
 */
package qnd;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DependencyTemplate extends SAXParserAdapter
{
	private StringBuilder	sb = new StringBuilder();
	private StringBuilder	comment = new StringBuilder ("<!--");
	/**
	 * Starts true, so a form before any pnum is also taken. Each dotless pnum re-arms it, and the
	 * next form disarms it.
	 */
	private boolean			appendForm = true;
	private String 			currentRecord = null;
	private String			previousRecord = null;
	
	public DependencyTemplate (String filename)
	throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		try {
			saxParser.parse(new File (filename), this);
		}
		catch (Exception ex) {
			throw ex;
		}
	}
	
	public String getDocument()
	{
		return sb.toString();
	}
	
	@Override
	public void endDocument()
	{
	}
	
	@Override
	public void startElement (String uri, String localName, String qName, Attributes atts)
	throws SAXException
	{
		push (qName, atts);
		if (qName.equals("body")) {
			sb.append ("<?xml version='1.0' encoding='UTF-8'?>\n");
			sb.append ("<body>\n");
		}
	}
	
	@Override
	public void endElement (String uri, String localName, String qName)
	throws SAXException
	{
		String path = buildPath();
		StringBuilder buffer = buffers.get (path);
		String value = null;
		if (buffer != null) {
			value = buffer.toString();
			buffer.setLength(0);
		}
		else {
			value = "";
		}
		if (qName.equals("body")) {
			generateRec();
			sb.append ("</body>\n");
		}
		else if (qName.equals("bcvnum")) {
			// The rec is emitted before currentRecord moves to the new value, so it carries the
			// bcvnum just finished. Repeated values in a row do not start a new rec.
			if (currentRecord != null && !currentRecord.equals(value)) {
				generateRec();
			}
			previousRecord = currentRecord;
			currentRecord = value;
		}
		else if (qName.equals("pnum")) {
			// A pnum such as 3 adds "3. " and lets the next form follow it, giving for example "3.
			// word "; a pnum such as 3.1 adds nothing.
			if (!value.contains(".")) {
				comment.append(value);
				comment.append(". ");
				appendForm = true;
			}
		}
		else if (qName.equals("form") && appendForm) {
			appendForm = false;
			comment.append(value);
			comment.append(" ");
		}
		pop();
	}
	
	private void generateRec()
	{
		sb.append("<rec>\n");
		// The collected comment is closed and copied into the output, then reset to its opening so
		// the next rec starts a fresh comment.
		comment.append("-->");
		sb.append(comment);
		comment.setLength(0);
		comment.append("<!--");
		sb.append(String.format("\n\t<bcvnum>%s</bcvnum>\n", currentRecord));
		sb.append("\t<virtualNode id='' type=''>\n");
		sb.append("\t\t<node id=''/>\n");
		sb.append("\t</virtualNode>\n");
		sb.append("\t<arrows>\n");
		// Every rec gets exactly five blank arrow slots, whatever the record contains.
		for (int i = 0; i < 5; ++i) {
			sb.append("\t\t<arrow source='' target='' type=''/>\n");
		}
		sb.append("\t</arrows>\n");
		sb.append("</rec>\n\n");
	}

	@Override
	public void characters (char[] ch, int start, int length)
	{
		String path = buildPath();
		StringBuilder buffer = buffers.get (path);
		if (buffer == null) {
			buffer = new StringBuilder();
			buffers.put (path, buffer);
		}
		buffer.append (new String (ch, start, length));
	}
}
