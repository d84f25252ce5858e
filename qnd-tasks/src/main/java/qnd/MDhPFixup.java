package qnd;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.SAXParserAdapter;
import org.torneren.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Works in two passes over one file. parse(null) collects per-sutra entry data; parse with that
 * map then copies the file to temp.xml, adds an slp attribute to each fullDAtu, and formats
 * temp.xml into out.xml.
 */
public class MDhPFixup  extends SAXParserAdapter {

	private String filename;
	private Hashtable<String, ArrayList<SLPInfo>> slpsByID = new Hashtable<String, ArrayList<SLPInfo>>();
	private Hashtable<String, ArrayList<SLPInfo>> slpInfo = null;
	private SLPInfo currentSLP;
	private BufferedWriter out;
	private String currentSID;
	private int    currentFullDAtu = 0;
	private String sutraPreds;

	MDhPFixup(String filename) { this.filename = filename; }

	public void parse(Hashtable<String, ArrayList<SLPInfo>> slpInfo) throws Exception {
		
		// With no slpInfo this is the gathering pass; otherwise the rewriting pass
		
		SAXParserFactory factory;
		SAXParser saxParser;
		factory = SAXParserFactory.newInstance();
		this.slpInfo = slpInfo;
		if (slpInfo != null) 
			out = IOAssistance.openWriter("temp.xml");
		saxParser = factory.newSAXParser();
		try {
			saxParser.parse(new File(filename), this);
		} catch (Exception ex) {
			// Parse failures are printed, not rethrown. In the rewriting pass temp.xml is still
			// closed, so its partial content is kept.
			System.out.format("%d. %s: %s\n", locator.getLineNumber(), filename, ex.toString());
			if (slpInfo != null) out.close();
		}
	}

	public Hashtable<String, ArrayList<SLPInfo>> getSLPInfo() { return slpsByID; }

	public void startDocument() throws SAXException { }

	public void endDocument() throws SAXException {
		try {
			if (slpInfo != null) {
				out.close();
				// out.xml is produced only when the rewriting pass reaches the end of the
				// document.
				XMLUtils xu = new XMLUtils(XMLUtils.Types.FORMAT, "temp.xml", "out.xml");
				xu.parse();
			}
		}
		catch (Throwable ex) {
			throw new SAXException(ex.getMessage());
		}
	}

	public void startElement(String namespaceURI, String sName, String qName, Attributes atts) throws SAXException {
		push(qName, atts);
		
		
		if (locator.getLineNumber() == 438)
			sName = null;
		
		if (slpInfo == null) {
			// Gather the slp1 in the first pass
			if (qName.equals("sUtra")) {
				currentSID = atts.getValue("sid");
				sutraPreds = atts.getValue("preds");
				// A repeated sid is reported, and its earlier entry list is replaced by an empty
				// one.
				if (slpsByID.get(currentSID) != null)
					System.out.format("Duplicate sid: %s\n", currentSID);
				slpsByID.put(currentSID, new ArrayList<SLPInfo>());
			}
			else if (qName.equals("entry")) {
				String preds = atts.getValue("preds");
				if (preds == null) {
					// Warn only if this is not an old-style sutra: if there are not other preds on a sutra
					if (sutraPreds == null || sutraPreds.equals("none")) 
						; // new style sutra
					else {
						// if we are not pAWAntara then warn here
						String path = buildPath();
						if (path.contains("pAWAntara")) 
							; // doesn't get inherited from the sutra they are in
						else
							System.out.format("sutraPreds=%s\n", sutraPreds);
					}
					preds = "none";
				}
				currentSLP = new SLPInfo();
				String entryID = atts.getValue("id");
				// Each entry is named after its sutra: sid 1.1 with id 3 gives "1.1[3]". Entries
				// must lie inside a sUtra that has a sid, because the list for currentSID is used
				// without a check.
				currentSLP.sid = String.format("%s[%s]", currentSID, entryID);
				currentSLP.preds = preds;
				
				ArrayList<SLPInfo> sutraSLPs = slpsByID.get(currentSID);
				sutraSLPs.add(currentSLP);
			}
		}
		else {
			// Have the slp1 now so add them into the second pass
			try {
				out.write(String.format("<%s ", qName));
				int numatts = atts.getLength();
				for (int i=0; i < numatts; i++) {
					String name = atts.getQName(i);
					String value = atts.getValue(i);
					if (qName.equals("sUtra") && name.equals("sid")) {
						currentSID = value;
						currentFullDAtu = 0;
					}
					out.write(String.format("%s=\"%s\" ", name, XMLUtils.escape(value)));
				}
				// The nth fullDAtu inside a sutra gets the slp of the nth entry gathered for that
				// sid, and the counter restarts at each sUtra's sid. Extra fullDAtu beyond the
				// entry count get slp="*". Both passes must read the same file, because a sid
				// absent from the map leaves sutraSLPs null.
				if (qName.equals("fullDAtu")) {
					ArrayList<SLPInfo> sutraSLPs = slpInfo.get(currentSID);
					if (currentFullDAtu < sutraSLPs.size()) {
						SLPInfo si = sutraSLPs.get(currentFullDAtu++);
						if (si != null)
							out.write(String.format("slp=\"%s\"", si.slp));
					}
					else
						out.write("slp=\"*\"");
				}
				out.write(">");
			}
			catch (Exception ex) {
				throw new SAXException(ex);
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

		if (slpInfo == null) {
			// Gather the slp1 in the first pass
			
			if (currentSLP == null) {
				// we are not in an entry
			}
			else {
				if (qName.equals("root")) currentSLP.root = bufferString;
				else if (qName.equals("marker")) currentSLP.marker = bufferString;
				else if (qName.equals("premarker")) currentSLP.premarker = bufferString;
				else if (qName.equals("entry")) {
					// Only root, marker and premarker inside an entry are kept. Closing the entry
					// computes its slp and ends it, so elements outside entries are ignored.
					currentSLP.computeSLP();
					currentSLP = null;
				}
			}
		}
		else {
			// Have the slp1 now so add them into the second pass
			try {
				out.write(bufferString);
				out.write(String.format("</%s>", qName));
			}
			catch (Exception ex) {
				throw new SAXException(ex);
			}
		}
		pop();
	}

	public void characters(char[] buf, int offset, int len) throws SAXException {
		if (slpInfo != null) {
			// The second pass copies the text where it stands, so none is left for endElement
			try { out.write(XMLUtils.escape(new String(buf, offset, len))); }
			catch (Exception ex) { throw new SAXException(ex); }
			return;
		}
		String path = buildPath();
		StringBuilder buffer = buffers.get(path);
		if (buffer == null) 
		{ buffer = new StringBuilder(); buffers.put(path, buffer); }
		buffer.append(new String(buf, offset, len));
	}

}
