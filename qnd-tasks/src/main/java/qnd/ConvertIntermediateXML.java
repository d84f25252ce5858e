/*
 * Converts a rule file into result.xml, wrapping the converted rules in a rules element. parse
 * opens the writer, drives the SAX callbacks (which write straight into it) and then closes it.
 * Each rule without a completed attribute becomes a rule element carrying its n and s values. Each
 * description inside such a rule becomes pUrva, sTAnin, para and AdeSa elements built from its
 * source, target, lcontext, root and affix attributes, placed according to the description's tag
 * and ruleset. The fields margin, cases, both and ignore carry the current rule's state from its
 * start tag, through its descriptions, to its end tag.
 */
package qnd;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.SAXParserAdapter;
import org.torneren.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ConvertIntermediateXML extends SAXParserAdapter 
{
	/**
	 * Column count handed to indent, so it must stay between 0 and 6. A rule opens at 1, and a
	 * rule with cases raises it to 3, which puts case wrappers at three spaces and their children
	 * at four.
	 */
	int margin = 1;
	String filename;
	String tagName;
	ArrayList<String> conj = new ArrayList<String>();
	ArrayList<String> part = new ArrayList<String>();
	/**
	 * convert is false only for rules carrying a completed attribute. cases records whether the
	 * current rule has a cases attribute, which wraps each description in case elements and the
	 * whole set in one cases element.
	 */
	boolean convert, cases;
	BufferedWriter bw;

	String 	ruleNumber,
			sutra;
	
	/**
	 * ignore stays set from a completed rule's start tag until its end tag, so every description
	 * inside it is skipped. both limits a rule's output to descriptions whose tag is par.
	 */
	boolean	ignore = false,
			both = false;
	
	String currentTag;
	
	public ConvertIntermediateXML(String filename, String tag) 
	{
		this.filename = filename;
		tagName = tag;
	}

	public void parse()
	throws Exception
	{
        // The writer is opened and the root tag written before parsing, and closed after it, so
        // every callback writes in between; each instance's parse should run only once.
        bw = IOAssistance.openWriter("result.xml");
        bw.write("<rules>\n");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		try {
			saxParser.parse(new File(filename), this);
		}
		catch (Exception ex) {
			// A parse failure is reported with the line the locator had reached. The closing root
			// tag is still written afterwards, so result.xml keeps the rules converted up to that
			// point.
			System.out.format ("%d. %s: %s\n", locator.getLineNumber(), filename, ex.toString());
		}
        bw.write("</rules>");
        bw.close();
	}

	@Override
	public void startDocument() throws SAXException 
	{
	}

	@Override
	public void endDocument() throws SAXException 
	{
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) 
	throws SAXException 
	{
		// The element is pushed before the ignore check so that endElement's unconditional pop
		// stays balanced, even for skipped elements.
		push (qName, atts);
		if (ignore) {
			return;
		}
		try {
			if (qName.equals("rule")) {
				// Each rule restarts at the outer margin and clears both, so the previous rule's
				// settings do not carry over.
				margin = 1;
				both = false;
				if (atts.getValue("completed") != null) {
					convert = false;
				}
				else if (atts.getValue("both") != null) {
					both = true;
					convert = true;
				}
				else {
					convert = true;
				}
				if (!convert) {
					ignore = true;
					return;
				}
				cases = (atts.getValue("cases") != null);
				if (convert) {
					ruleNumber = atts.getValue("n");
					sutra = atts.getValue("s");
					// For n=1.2.3 and s=abc, margin 1 gives one space followed by <rule n="1.2.3"
					// s="abc">.
					bw.write (String.format(indent ("<rule n=\"%s\" s=\"%s\">\n", margin), ruleNumber, sutra));
					if (cases) {
						++margin;
						bw.write (String.format (indent ("<cases>\n", margin)));
						++margin;
					}
				}
			}
			else if (qName.equals("description")) {
				String tag = atts.getValue("tag");
				// A rule marked both yields only its par descriptions; any other description is
				// dropped before anything is written.
				if (both && !tag.equals("par")) {
					return;
				}
				if (cases) {
					bw.write(indent ("<case>\n", margin));
				}
				// Each list collects attribute strings for one output element: pUrva gets the left
				// context, sTAnin the source, AdeSa the target, and para only an affix. A list
				// left empty produces no element.
				ArrayList<String> pUrva = new ArrayList<String>();
				ArrayList<String> sTAnin = new ArrayList<String>();
				ArrayList<String> para = new ArrayList<String>();
				ArrayList<String> AdeSa = new ArrayList<String>();
				ArrayList<String> errors = new ArrayList<String>();
				String 	ruleset = atts.getValue("ruleset"),
						source = atts.getValue("source"),
						target = atts.getValue("target"),
						lcontext = atts.getValue("lcontext"),
						rcontext = atts.getValue("rcontext"),
						optional = atts.getValue("optional"),
						root = atts.getValue("root"),
						affix = atts.getValue("affix");
				
				boolean rootPlaced = false;
				boolean affixPlaced = false;

				if (source != null) {
					sTAnin.add (String.format ("phone=\"%s\"", source));
				}
				if (target != null) {
					AdeSa.add(String.format ("phone=\"%s\"", target));
				}
				if (lcontext != null) {
					pUrva.add (String.format ("phone=\"%s\"", lcontext));
				}
				// Handle root
				if (root != null) {
					// The root goes to pUrva for endings_changes, and also for affix_modifications
					// when the tag is par. Otherwise the root-oriented rulesets put it in sTAnin,
					// with root_modifications and reduplication accepted only for par.
					if (tag.equals("par")) {
						if (ruleset.equals("endings_changes") || ruleset.equals("affix_modifications")) {
							pUrva.add (String.format ("saYjYA=\"DAtu[slp=%s]\"", root));
							rootPlaced = true;
						}
					}
					else {
						if (ruleset.equals("endings_changes")) {
							pUrva.add(String.format ("saYjYA=\"DAtu[slp=%s]\"", root));
							rootPlaced = true;
						}
					}
					if (!rootPlaced) {
						if (tag.equals("par")) {
							if (ruleset.equals("root_replacements") || 
								ruleset.equals("root_modifications") ||
								ruleset.equals("reduplication") ||
								ruleset.equals("stem_changes") ||
								ruleset.equals("consonant-stem_changes")) {
								sTAnin.add(String.format ("saYjYA=\"DAtu[slp=%s]\"", root));
								rootPlaced = true;
							}
						}
						else {
							if (ruleset.equals("root_replacements") ||
								ruleset.equals("stem_changes") ||
								ruleset.equals("consonant-stem_changes")) {
								sTAnin.add(String.format ("saYjYA=\"DAtu[slp=%s]\"", root));
								rootPlaced = true;
							}
						}
					}
				}
				// Handle affix
				if (affix != null) {
					// Affix placement mirrors the root: the rulesets that put the root in pUrva
					// put the affix in sTAnin, and those that put the root in sTAnin put the affix
					// in para.
					if (tag.equals("par")) {
						if (ruleset.equals("endings_changes") ||
								ruleset.equals("affix_modifications")) {
							sTAnin.add(String.format ("saYjYA=\"pratyaya[slp=%s]\"", affix));
							affixPlaced = true;
						}
					}
					else {
						if (ruleset.equals("endings_changes")) {
							sTAnin.add(String.format ("saYjYA=\"pratyaya[slp=%s]\"", affix));
							affixPlaced = true;
						}
					}
					if (!affixPlaced) {
						if (tag.equals("par")) {
							if (ruleset.equals("root_replacements") ||
								ruleset.equals("root_modifications") ||
								ruleset.equals("reduplication") ||
								ruleset.equals("stem_changes") ||
								ruleset.equals("consonant-stem_changes")) {
								para.add(String.format ("saYjYA=\"pratyaya[slp=%s]\"", affix));
								affixPlaced = true;
							}
						}
						else {
							if (ruleset.equals("root_replacements") ||
								ruleset.equals("stem_changes") ||
								ruleset.equals("consonant-stem_changes")) {
								para.add(String.format ("saYjYA=\"pratyaya[slp=%s]\"", affix));
								affixPlaced = true;
							}
						}
					}
				}
				// A root or affix whose ruleset matched none of the branches above is reported as
				// an error element under the description.
				if (!rootPlaced && root != null) {
					errors.add ("Where to put root?");
				}
				if (!affixPlaced && affix != null) {
					errors.add ("Where to put affix?");
				}
				// Output order is fixed: pUrva, sTAnin, para, AdeSa, then errors. Each of the
				// first four is one empty element whose attributes are its list entries passed
				// through fixup.
				if (pUrva.size() > 0) {
					bw.write(indent("<pUrva", margin+1));
					for (String s : pUrva) {
						bw.write (String.format (" %s", fixup (s)));
					}
					bw.write ("/>\n");
				}
				if (sTAnin.size() > 0) {
					bw.write(indent("<sTAnin", margin+1));
					for (String s : sTAnin) {
						bw.write (String.format (" %s", fixup (s)));
					}
					bw.write ("/>\n");
				}
				if (para.size() > 0) {
					bw.write(indent("<para", margin+1));
					for (String s : para) {
						bw.write (String.format (" %s", fixup (s)));
					}
					bw.write ("/>\n");
				}
				if (AdeSa.size() > 0) {
					bw.write(indent("<AdeSa", margin+1));
					for (String s : AdeSa) {
						bw.write (String.format (" %s", fixup (s)));
					}
					bw.write ("/>\n");
				}
				if (errors.size() > 0) {
					for (String s : errors) {
						bw.write (String.format (indent("<error>%s</error>\n", margin+1), s));
					}
				}
				if (cases) {
					bw.write(indent("</case>\n", margin));
				}
			}
		}
		catch (Exception ex) {
			
		}
	}

	
	/**
	 * margin selects a prefix of a six-space string, so margin 3 gives three spaces; a margin
	 * above 6 or below 0 throws StringIndexOutOfBoundsException.
	 */
	private String indent (String s, int margin) {
		return "      ".substring(0, margin) + s;
	}
	
	
	private String fixup (String s) {
		// s is name="value": escape the value
		int start = s.indexOf ("=\"") + 2;
		return s.substring (0, start) + XMLUtils.escape (s.substring (start, s.length () - 1)) + "\"";
	}
	
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		try {
			if (qName.equals("rule")) {
				if (!ignore) {
					// The cases wrapper was opened one level below the description margin, so
					// closing it at margin-1 lines it up with its opening tag. Only converted
					// rules get closing tags, matching startElement.
					if (cases) {
						bw.write(indent("</cases>\n", margin-1));
					}
					margin = 1;
					bw.write(indent("</rule>\n\n", margin));
				}
				// Clearing ignore here ends the skip started by a completed rule, so the next rule
				// is examined normally.
				ignore = false;
			}
		}
		catch (Exception ex) {
		}
		// pop sits outside the try, so the element stack stays balanced even if a write fails.
		pop();
	}

	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text is gathered per element path in the adapter's buffers; nothing in this class reads
		// it back.
		String path = buildPath();
		StringBuilder buffer = buffers.get (path);
		if (buffer == null) {
			buffer = new StringBuilder();
			buffers.put (path, buffer);
		}
		buffer.append (new String (ch, start, length));
	}
	
}
