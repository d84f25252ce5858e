/*
 * Reads an OCR transcription XML with SAX and writes a regrouped copy to outputXMLFile.
 * startElement builds ManuscriptInfo, ImageInfo and LineInfo objects as it meets manuscript, image
 * and line elements. characters collects text per element path, and endElement stores the trimmed
 * text as a line's transcription or a manuscript's condition. Images are matched by name across
 * the whole document, so repeated image elements merge into one object. endDocument writes the
 * collected tree in one go, sorting each image's lines by number and flagging lines that share a
 * number as duplicates.
 */
package qnd;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.SAXParserHandler;
import org.torneren.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Serves as its own SAX handler. One instance handles one parse, since manuscripts, hDuplicate and
 * the buffers are never cleared.
 */
public class FixupOCRXML extends DefaultHandler2 implements SAXParserHandler, Serializable {
	// Let the XML parser add a Locator for us
	transient Locator           locator;

	// For tracking the element stack
	transient ArrayList<String> pathStack   = new ArrayList<String>();

	// For accumulating the text in elements
	transient Hashtable<String,StringBuilder> buffers = new Hashtable<String,StringBuilder>();

	transient Regex re = new Regex("", "/(.*)\\.jpg$"); 

	private   String            inputXMLFile;
	private   String            outputXMLFile;
	private   String            currentJPG;
	private   LineInfo          currentLineInfo;
	private   int               currentCropNumber = 0;
	StringBuilder badLines = new StringBuilder();
	/**
	 * The manuscript most recently opened. New images attach to it, so an image element must come
	 * after a manuscript element.
	 */
	ManuscriptInfo currentManuscript;
	ArrayList<ManuscriptInfo> manuscripts = new ArrayList<ManuscriptInfo>();
	ImageInfo currentImage;
	/**
	 * Maps image name to its ImageInfo for the whole document. A later image element with the same
	 * name adds its lines to the first object and is not listed again, even under another
	 * manuscript.
	 */
	private Hashtable<String,ImageInfo> hDuplicate = new Hashtable<String,ImageInfo>();

	public FixupOCRXML(String inputXMLFile, String outputXMLFile) throws Exception {
		this.inputXMLFile = inputXMLFile;
		this.outputXMLFile = outputXMLFile;
	}

	public void parse() throws Exception {
		SAXParserFactory factory;
		SAXParser saxParser;

		factory = SAXParserFactory.newInstance();

		saxParser = factory.newSAXParser();

		try {
			File file = new File(inputXMLFile);
			InputStream inputStream= new FileInputStream(file);

			// look for the < in <manucripts>
			int count = 0;
			// Scans byte by byte for the first '<', counting the bytes before it. For example, two
			// stray bytes then '<' gives count 2, and the reopened stream skips exactly those two
			// so the parser starts at the '<'.
			for (;;) {
				int b = inputStream.read();
				if (b == -1)
					break; // no '<' in the file; let the parser report it
				if (b == '<') { 
					inputStream.close();
					inputStream = new FileInputStream(file);
					for (int i=0; i < count; i++)
						inputStream.read();
					break;
				}
				count++;
			}
			saxParser.parse(inputStream, this);
		} 
		catch (Exception ex) { throw ex; } // trouble
	}

	// stack handling

	private void push(String qName) { 
		pathStack.add(qName);
	}

	/**
	 * Returns and removes the innermost open element name, or null when the stack is empty.
	 */
	private String pop() { 
		String top = null;
		int last = pathStack.size()-1;
		if (last >= 0) {
			top = pathStack.get(last);
			pathStack.remove(last);
		}
		return top;
	}

	private String peek() { 
		String top = null;
		int last = pathStack.size()-1;
		if (last >= 0) 
			top = pathStack.get(last);
		return top;
	}

	// path building and associated actions

	private String buildPath() {
		// Joins the open element names with dots, so the stack manuscripts, manuscript, condition
		// gives "manuscripts.manuscript.condition". This string keys the text buffers.
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String name : pathStack) {
			sb.append(String.format("%s%s", delim, name));
			delim = ".";
		}
		return sb.toString();
	}

	private void displayError(String msg) {
		// Relies on locator, which the parser supplies through setDocumentLocator before it
		// reports anything.
		System.out.format("Line %d: %s\n", locator.getLineNumber(), msg);
	}

	// SAXParserHandler Methods

	public void warning(SAXParseException exception) throws SAXException { displayError(exception.getMessage()); }
	public void  error(SAXParseException exception) throws SAXException  { displayError(exception.getMessage()); }
	public void fatalError(SAXParseException exception) throws SAXException { displayError(exception.getMessage()); }

	// ContentHandler Methods

	public void setDocumentLocator(Locator l) {
		locator = l; // Save to find the current line number
	}

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {

		// Write the results
		try {
			// Output is written only here, after the whole input has been read, with manuscripts
			// in the order they appeared.
			BufferedWriter bw = IOAssistance.openWriter(outputXMLFile);
			bw.write("<manuscripts>\n");
			for (ManuscriptInfo mi : manuscripts) {
				mi.format(bw);
			}
			bw.write("</manuscripts>\n");
			bw.close();
		} catch (Exception ex) {
			throw new SAXException(ex);
		}

	}

	public void startPrefixMapping(String prefix, String url) throws SAXException { }

	public void endPrefixMapping(String prefix) throws SAXException { }

	public void startElement(String namespaceURI, String sName, String qName, Attributes atts) throws SAXException {

		// set up the element
		push(qName);

		// initialise any record data we are accumulating
		if (qName.equals("manuscript")) { 
			currentManuscript = new ManuscriptInfo();
			currentManuscript.catalog = atts.getValue("catalog");
			manuscripts.add(currentManuscript);
		}
		else if (qName.equals("image")) { 
			currentJPG = atts.getValue("name");
			ImageInfo ii = hDuplicate.get(currentJPG);
			if (ii != null)
				currentImage = ii;
			else {
				currentImage = new ImageInfo(currentJPG);
				hDuplicate.put(currentJPG, currentImage);
				currentManuscript.images.add(currentImage);
			}
		}
		else if (qName.equals("line")) { 
			// Integer.parseInt throws NumberFormatException if the n attribute is absent or not
			// numeric. The line joins the current image before its text arrives.
			currentLineInfo = new LineInfo(atts.getValue("n"));
			currentImage.lines.add(currentLineInfo);
			// The presence of the attribute alone sets the flag, whatever its value; format writes
			// it back as yes.
			currentLineInfo.corrected = atts.getValue("corrected") != null;
			currentLineInfo.incomplete = atts.getValue("incomplete") != null;
		}
	}

	public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
		try {
			String path = buildPath();
			StringBuilder buffer = buffers.get(path);
			String bufferString = "";
			if (buffer != null) {
				// Trims the text and empties the buffer so the next element with the same path
				// starts fresh. Text of child elements sits under their own paths, so only this
				// element's direct text is here.
				bufferString = buffer.toString().trim();
				buffer.setLength(0);
			}

			if (qName.equals("line"))
				currentLineInfo.transcription = bufferString;
			else if (qName.equals("image"))
				;
			else if (qName.equals("condition"))
				currentManuscript.condition = bufferString;
			else if (qName.equals("manuscript"))
				;
		}
		catch (Exception ex) {
			throw new SAXException(ex.getMessage());
		}
		finally {
			// Pops in finally so the element stack keeps matching the document even when storing
			// the text fails.
			pop(); // element
		}
	} 

	private String buildID(String type, int i) {
		return String.format("image.%s.%s%s", currentCropNumber,  type, i+1);
	}

	public void characters(char[] buf, int offset, int len) throws SAXException {
		String path = buildPath();
		StringBuilder sb = buffers.get(path);
		if (sb == null) 
			{ sb = new StringBuilder(); buffers.put(path, sb); }
		// The parser may split one element's text over several calls, so each call appends to the
		// buffer for the current path.
		sb.append(new String(buf, offset, len));
	}

	public void comment(char[] buf, int offset, int len) throws SAXException { }

	/**
	 * Also serves as the comparator that orders an image's lines by ascending number.
	 */
	class ManuscriptInfo implements Comparator<LineInfo> {
		String condition;
		String catalog;
		ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
		
		void format(BufferedWriter bw) throws Exception {
			boolean hasImages = false;
			for (ImageInfo ii : images) { 
				// A manuscript is written only if at least one image name, ignoring case, lacks
				// "unknown". Images whose names contain it are skipped as well.
				if (!ii.jpgName.toLowerCase().contains("unknown")) {
					hasImages = true;
					break;
				}
			}
			
			if (hasImages) {
				if (condition == null) condition = "Condition not written down in TEI file";
				bw.write(String.format(" <manuscript catalog=\"%s\">\n", catalog));
				bw.write(String.format(" <condition>%s</condition>\n", XMLUtils.escape(condition)));
				bw.write(" <images>\n");
				for (ImageInfo ii : images) {
					if (!ii.jpgName.toLowerCase().contains("unknown")) {
						Collections.sort(ii.lines, this);
						LineInfo prev = null;
						for (LineInfo li : ii.lines) {
							if (prev != null && prev.n == li.n) {
								prev.duplicate = true;
								li.duplicate = true;
								System.out.format("%s has duplicate line %d\n", ii.jpgName, li.n);
							}
							prev = li;
						}
						ii.format(bw);
					}
				}
				bw.write(" </images>\n");
				bw.write(" </manuscript>\n");
			}
		}
		
		public int compare(LineInfo li1, LineInfo li2) {
			return li1.n - li2.n;
		}
	}

	class ImageInfo {
		String jpgName;
		ArrayList<LineInfo> lines = new ArrayList<LineInfo>();
		
		ImageInfo(String jpgName) { this.jpgName = jpgName; }
		
		void format(BufferedWriter bw) throws Exception {
			bw.write(String.format("  <image name=\"%s\">\n", jpgName));
			for (LineInfo line : lines)
				line.format(bw);
			bw.write("  </image>\n");
		}
	}
	
	class LineInfo {
		int n;
		boolean corrected = false;
		boolean incomplete = false;
		boolean duplicate = false;
		String transcription;
		
		LineInfo(String n) { this.n = Integer.parseInt(n); }
		
		void format(BufferedWriter bw) throws Exception {
			// A line with no transcription is left out of the output.
			if (transcription != null) {
				bw.write(String.format("   <line n=\"%d\"", n));
				if (incomplete) bw.write(" incomplete=\"yes\"");
				if (corrected) bw.write(" corrected=\"yes\"");
				if (duplicate) bw.write(" duplicate=\"yes\"");
				bw.write(String.format(">%s</line>\n", XMLUtils.escape(transcription)));
			}
		}
	}

}
