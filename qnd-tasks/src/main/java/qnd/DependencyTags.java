/*
 * Loads a text once, in a static initializer, into a table of verses. Each instance then parses
 * one verse's dependency file, echoing its links, relations and refs structure to an optional
 * writer. Leaf elements named with r supply relation labels, which are counted in tagCounts; those
 * named with t supply word references. endDocument turns the pairs into HTML lines of the form
 * word --relation--> target. html and tagCounts are static, so they accumulate across instances,
 * and getHTML and getTags read the combined result.
 */
package qnd;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DependencyTags extends SAXParserAdapter
{
	private static StringBuilder html = new StringBuilder();
	private static Hashtable<String,Integer> tagCounts = new Hashtable<String,Integer>();
	/**
	 * Keyed by the verse number, the first whitespace-separated token of each verse. The remaining
	 * tokens are the words, so a ref value n names padas[n].
	 */
	private static final Hashtable<String,String[]> versePadas = new Hashtable<String, String[]>();
	private BufferedWriter out;
	private String[] padas;
	private ArrayList<String> relations = new ArrayList<String>();
	private ArrayList<Integer> refs = new ArrayList<Integer>();
	private String versenum;
	
	static 
	{
		html.append("<html><head><title>Ramopakhyana</title></head><body>");
		String ramo = "/Users/someuser/TorneRen/data/texts/rAmopAKyAna.slp1";
		try {
		
		String text = IOAssistance.readEntireFile(ramo);
		// Verses are separated by carriage returns. If reading fails the table stays empty, and
		// every constructor then reports its verse as not found.
		String[] verses = text.split("\r");
		for (String verse : verses) {
			String[] padas = verse.split("\\s+");
			versePadas.put (padas[0], padas);
		}
		}
		catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}
	
	public DependencyTags(String filename, String versenum, BufferedWriter out)
	throws Exception 
	{
		this.out = out;
		this.versenum = versenum;
		padas = versePadas.get(versenum);
		// Without the verse's words nothing is parsed, so endDocument never runs and no HTML is
		// added.
		if (padas == null) {
			System.out.format("%s not found\n", versenum);
			return;
		}
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		try {
			saxParser.parse(new File (filename), this);
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	public static ArrayList<String> getTags()
	{
		ArrayList<String> a = new ArrayList<String>();
		Enumeration<String> keys = tagCounts.keys();
		while (keys.hasMoreElements()) {
			a.add (keys.nextElement());
		}
		Collections.sort(a);
		return a;
	}
	
	public static String getHTML()
	{
		return html.toString();
	}
	
	/**
	 * With a null writer, the XML echo is skipped while the HTML and the counts are still built.
	 */
	private void write (String s)
	throws Exception
	{
		if (out != null) {
			out.write (s);
		}
	}
	
	@Override
	public void endDocument()
	{
		// Requires one relation per word; for example, padas of three entries need two relations.
		// A mismatch only prints the verse number and adds nothing but the trailing break.
		if ((padas.length - 1) != relations.size()) {
			System.out.println(versenum);
		}
		else {
			int len = padas.length;
			html.append ("<p>");
			for (int i = 0; i < len; ++i) {
				html.append (padas[i]);
				html.append(" ");
			}
			html.append("</p>\n");
			len -= 1;
			for (int i = 0; i < len; ++i) {
				// refs are one-based word positions. With padas [v, a, b] and refs [2, 0], word a
				// points to b, while b's 0 (also used for unparsable values) shows it in red with
				// no target.
				int n = refs.get(i);
				if (n == 0) {
					html.append ("<span style='color:red'>");
				}
				html.append (padas[i+1]);
				html.append (" --");
				html.append(relations.get(i));
				html.append ("--> ");
				if (n != 0) {
					html.append(padas[n]);
				}
				if (n == 0) {
					html.append("</span>");
				}
				html.append ("<br/>\n");
			}
		}
		html.append("<br/>");
	}
	
	@Override
	public void startElement (String uri, String localName, String qName, Attributes atts)
	throws SAXException
	{
		try {
			push (qName, atts);
			if (qName.equals("links")) {
				write (String.format("<links>\n"));
			}
			else if (qName.equals("relations")) {
				write (String.format("\t<relations>\n"));
			}
			else if (qName.equals("refs")) {
				write (String.format("\t<refs>\n"));
			}
		}
		catch (Exception ex) {
			throw new SAXException(ex);
		}
	}
	
	
	@Override
	public void endElement (String uri, String localName, String qName)
	throws SAXException
	{
		try {
			if (qName.equals("links")) {
				write (String.format("</links>\n"));
			}
			else if (qName.equals("relations")) {
				write (String.format("\t</relations>\n"));
			}
			else if (qName.equals("refs")) {
				write (String.format("\t</refs>\n"));
			}
			else {
				// Any other element is a leaf. Its text is read from the path buffer before pop,
				// and the buffer is cleared so the next element with the same path starts empty.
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
				
				// Relations and refs are paired by position in endDocument, so their order of
				// arrival matters.
				if (qName.startsWith("r")) {
					Integer count = tagCounts.get(value);
					if (count == null) {
						count = 0;
					}
					tagCounts.put (value, count + 1);
				}
				write (String.format ("\t\t<%s>%s</%s>\n", qName, value, qName));
				if (qName.startsWith("r")) {
					relations.add(value);
				}
				else if (qName.startsWith("t")) {
					try {
						refs.add(Integer.parseInt(value));
					}
					catch (Exception ex) {
						refs.add(0);
					}
				}
			}
			pop();
		}
		catch (Exception ex) {
			throw new SAXException(ex);
		}
	}
	
	
	@Override
	public void characters (char[] ch, int start, int length)
	{
		// Text may arrive in several chunks, so it is appended to the current path's buffer until
		// endElement reads it.
		String path = buildPath();
		StringBuilder buffer = buffers.get (path);
		if (buffer == null) {
			buffer = new StringBuilder();
			buffers.put (path, buffer);
		}
		buffer.append (new String (ch, start, length));
	}
}
