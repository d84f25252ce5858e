/*
 * Builds a rule tree and several indexes from a rules XML file. addFunctions copies rules.xml into
 * a temporary file and appends each function definition from the functions directory, rewritten as
 * a rule. collectText then records the raw text of every rule from that file, before the SAX parse
 * reads the same file. During the parse, startElement builds one RuleTree per rule and writes each
 * finished tree to AST.xml when the next rule begins; it also validates every element path and
 * indexes paths, attributes and attribute values by rule number and line. endDocument writes the
 * last tree, the birdseye report, the rules-text script and, if extract.txt exists, the extracted
 * rules.
 */
package org.torneren.panini;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A single instance serves as the SAX handler for its own parse() call; the element stack, buffers
 * and locator come from SAXParserAdapter.
 */
public class ParserRules extends SAXParserAdapter {
	/**
	 * Cleared only by parse() when preprocessing or parsing throws; endDocument writes nothing
	 * while it is false.
	 */
	public boolean parsed = true;
	/**
	 * Captures the name attribute of a function element, in single or double quotes, when it is
	 * made only of letters, digits, underscores and hyphens.
	 */
	private static final String pattern = "name\\s*=\\s*['\"]([A-Za-z0-9_-]+)['\"]";
	private static final Regex reFunction = new Regex("", pattern);
	/**
	 * Values of attributes with these names are never indexed by requiresParsing.
	 */
	private static final Hashtable<String,Boolean> ignoreAttribute = new Hashtable<String,Boolean>();
	static Hashtable debug;
	
	static {
		ignoreAttribute.put("s", true);
		ignoreAttribute.put("comment", true);
		ignoreAttribute.put("n", true);
		ignoreAttribute.put("from", true);
		ignoreAttribute.put("to", true);
		ignoreAttribute.put("pratizidDa", true);
		ignoreAttribute.put("apodita", true);
		ignoreAttribute.put("SezaTo", true);
		ignoreAttribute.put("niyata", true);
		ignoreAttribute.put("rule", true);
		debug =  null;
	}
	/**
	 * Root of the rule currently being built; it is written to AST.xml only once the next rule
	 * starts, or in endDocument.
	 */
	RuleTree treeRoot = null;
	Hashtable<String,Boolean> elementNames = new Hashtable<String,Boolean>();
	/**
	 * The open tree nodes, from the current rule down to the innermost open element; it is empty
	 * outside a rule.
	 */
	ArrayList<RuleTree> treeStack = new ArrayList<RuleTree>();
	/**
	 * Empty before the first tree is written and a newline afterwards, so only trees after the
	 * first are preceded by a separator.
	 */
	private String ruleDelim = "";
	private boolean inRules = false;
	private Hashtable<String,Macro> macros = new Hashtable<String,Macro>();
	private String paniniDB, localDirectory;
	private Validator validator;
	/**
	 * Each of these three maps holds a list with one rule number and line for every occurrence of
	 * its key, so repeated occurrences give repeated entries.
	 */
	private Hashtable<String, ArrayList<PathInfo>> allPaths = new Hashtable<String, ArrayList<PathInfo>>();
	private Hashtable<String, ArrayList<PathInfo>> allAttributes = new Hashtable<String, ArrayList<PathInfo>>();
	private Hashtable<String, ArrayList<PathInfo>> allAttributeValues = new Hashtable<String, ArrayList<PathInfo>>();
	private ArrayList<String> parameters = new ArrayList<String>();
	/**
	 * Rule number to that rule's source lines, with any javascript blocks left out.
	 */
	private Hashtable<String,String> textOfRules = new Hashtable<String,String>();
	private String currentRuleNumber;
	private String filename;
	private String filenameBirdsEye = "birdseye.txt";
	private String filenameJS;
	private String filenameXML;
	private String filenameRulesText;
	private String functionsDirectory;
	private String filenamePreprocessed;
	private BufferedWriter fBirdsEye;
	private BufferedWriter fXML;
	private BufferedWriter fRulesText;
	/**
	 * First line of extract.txt, or null; it selects the path key whose rules extractRules writes.
	 */
	String pathQuery;
	
	/**
	 * Paths are built by plain concatenation, so paniniDB and localDirectory must end with a path
	 * separator.
	 */
	public ParserRules(String paniniDB, String localDirectory, Validator validator) {
		super();
		this.paniniDB = paniniDB;
		this.localDirectory = localDirectory;
		this.validator = validator;
		this.filename = paniniDB + "rules.xml";
		this.filenameXML = localDirectory + "tables/AST.xml";
		this.filenameRulesText = localDirectory + "scripts/rulestext.js";
		this.filenamePreprocessed = localDirectory + "rules.temp.xml";
		this.functionsDirectory = paniniDB + "functions";
	}
	
	public void parse() throws Exception {
		File f = new File(localDirectory + "extract.txt");
		if(f.exists() ) {
			BufferedReader br = IOAssistance.openReader(f.getPath());
			pathQuery = br.readLine();
			br.close();
		}
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		try {
			// addFunctions must run first, because it writes the preprocessed file that both
			// collectText and the parser read.
			addFunctions();
		    collectText(this.filenamePreprocessed);
			saxParser.parse(new File(this.filenamePreprocessed), this);			
		}
		catch(Exception ex) {
			parsed = false;
			System.out.format("%d. %s: %s\n", locator.getLineNumber(), paniniDB, ex.toString());
			if(fXML != null)
				fXML.close();
		}
	}
	
	/**
	 * The preprocessed file holds every rules.xml line up to the first line whose trimmed text is
	 * exactly </rules>, then the function rules, then the closing tags written at the end. For
	 * example, <function name="f1"> becomes <rule n="f1" s="function"> and </function> becomes
	 * </rule>.
	 */
	private void addFunctions() throws Exception {
		BufferedReader br = IOAssistance.openReader(this.filename);
		BufferedWriter bw = IOAssistance.openWriter(filenamePreprocessed);
		String line;
		while((line = br.readLine()) != null) {
			String s = line.trim();
			if(s.equals("</rules>"))
				break;
			if(s.startsWith("<!DOCTYPE")) {
				// The DOCTYPE line is replaced by a comment, so the parser sees no DOCTYPE in the
				// copy.
				bw.write("<!-- DOCTYPE removed -->\n");
			}
			else {
				bw.write(line);
				bw.write("\n");
			}
		}
		br.close();
		
		File dir = new File(this.functionsDirectory);
		File[] files = dir.listFiles();
		if(files == null)
			files = new File[0];	// no functions directory: no functions
		// Only .xml files are read, and the <functions> and </functions> wrapper lines are
		// dropped.
		for(File file : files) {
			if(file.getName().endsWith(".xml") ) {
				String fname = file.getAbsolutePath();
				br = IOAssistance.openReader(fname);
				while((line = br.readLine()) != null) {
					String s = line.trim();
					if(s.equals("<functions>") || s.equals("</functions>") ) {
						// wrapper elements are dropped
					}
					else {
						if(s.startsWith("<function") ) {
							reFunction.reset(s);
							if(reFunction.find() )
								s = String.format(" <rule n=\"%s\" s=\"function\">", reFunction.getGroup(1));
							else
								System.out.format("Unexpected function element: %s\n", s);
						}
						else if(s.startsWith("</function")) 
							s = " </rule>";
						else
							s = line;
						bw.write(s);
						bw.write("\n");
					}
				}
				br.close();
			}
		}
		// Restores the </rules> line that stopped the copy and closes the grammar root that
		// rules.xml is expected to open.
		bw.write(" </rules>\n</grammar>\n");
		bw.close();
	}
	
	
	/**
	 * A line that starts with <rule n="..." begins a new rule and stores the text collected for
	 * the previous one. Lines before the first rule are collected but discarded when the first
	 * rule clears the buffer.
	 */
	private void collectText(String filename) throws SAXException {
		try {
			String line;
			Regex re = new Regex("", "^\\s*<rule n=\"([^\"]+)");
			BufferedReader br = IOAssistance.openReader(filename);
			String ruleNumber = null;
			StringBuilder sb = new StringBuilder();
			boolean inJavascript = false;
			while((line = br.readLine()) != null) {
				if(line.trim().equals("</rules>"))
					break;
				re.reset(line);
				if(re.find() ) {
					if(ruleNumber != null) {
						textOfRules.put(ruleNumber, sb.toString());
					}
					sb.setLength(0);
					ruleNumber = re.getGroup(1);
				}
				// The opening line is skipped too, because the flag is set before the line is
				// appended; the closing line is skipped by the continue.
				if(line.contains("<javascript>")) 
					inJavascript = true;
				if(line.contains("</javascript>")) {
					inJavascript = false;
					continue;
				}
				if(!inJavascript) {
					sb.append(line);
					sb.append("\n");
				}
			}
			// Stores the last rule, which no following rule line flushes. With no rule line at
			// all, ruleNumber is still null and Hashtable rejects the null key, which surfaces as
			// a SAXException.
			textOfRules.put(ruleNumber, sb.toString());
			br.close();
		}
		catch(Exception ex) {
			throw new SAXException(ex);
		}
	}
	
	public void startDocument() throws SAXException {
		try {
			// Opens the AST file with its root element; the trees are appended later by
			// startElement and endDocument.
			this.fXML = IOAssistance.openWriter(this.filenameXML);
			this.fXML.write("<rules>\n");
		}
		catch(Exception ex) {
			throw new SAXException(ex);
		}
	}
	
	public void endDocument() throws SAXException {
		try {
			if(!parsed) 
				return;
			StringBuilder sb = new StringBuilder();
			// The final rule's tree has not been written yet, because no later rule start flushed
			// it.
			treeRoot.toString(sb, ruleDelim, "");
			this.fXML.write(sb.toString());
			this.fXML.write("</rules>\n");
			this.fXML.close();
			RuleTree.prettyPrintXML(this.filenameXML);
			
			// The validator has now seen every element through validate().
			this.validator.reportUnused();
			this.validator.createDeltaFile();
		
			// Writes four sections: element names, then paths, attribute paths and attribute
			// values, each sorted and followed by its rule and line occurrences.
			fBirdsEye = IOAssistance.openWriter(this.localDirectory + this.filenameBirdsEye);
			fBirdsEye.write("******Element names******\n");
			Enumeration<String> en = elementNames.keys();
			ArrayList<String> keys = new ArrayList<String>();
			while(en.hasMoreElements() ) {
				keys.add(en.nextElement());
			}
			Collections.sort(keys);
			for(String name : keys) {
				this.fBirdsEye.write(name);
				this.fBirdsEye.write("\n");
			}
			en = allPaths.keys();
			keys = new ArrayList<String>();
			while(en.hasMoreElements() ) {
				keys.add(en.nextElement());
			}
			
			this.fBirdsEye.write("******Paths******\n");
			boolean forXML = false;
			Collections.sort(keys);
			for(String path : keys ) {
				if(forXML)
					this.fBirdsEye.write(String.format("\t\t<path>%s</path>\n", path));
				else {
					this.fBirdsEye.write(String.format("%s ", path));
					ArrayList<PathInfo> pis = allPaths.get(path);
					if(pis != null) {
						String delim = "";
						for(PathInfo pi:pis ) {
							this.fBirdsEye.write(String.format("%s%s", delim, pi.toString()));
							delim = ", ";
						}
					}
					this.fBirdsEye.write("\n\n");
				}
			}
			this.fBirdsEye.write("******Attribute names******\n");
			en = allAttributes.keys();
			keys = new ArrayList<String>();
			while(en.hasMoreElements() ) {
				keys.add(en.nextElement());
			}
			Collections.sort(keys);
			for(String attpath : keys) {
				if(forXML)
					this.fBirdsEye.write(String.format("\t\t<attribute>%s</attribute>\n", attpath));
				else {
					this.fBirdsEye.write(String.format("%s ", attpath));
					ArrayList<PathInfo> pis = allAttributes.get(attpath);
					if(pis != null) {
						String delim = "";
						for(PathInfo pi : pis) {
							this.fBirdsEye.write(String.format("%s%s", delim, pi.toString()));
							delim = ", ";
						}
					}
					this.fBirdsEye.write("\n\n");
				}
			}
			this.fBirdsEye.write("******Attribute values******\n");
			en = allAttributeValues.keys();
			keys = new ArrayList<String>();
			while(en.hasMoreElements() ) {
				keys.add(en.nextElement());
			}
			Collections.sort(keys);
			for(String attvalue : keys) {
				if(forXML)
					this.fBirdsEye.write(String.format("\t\t<value>%s</value>\n", attvalue));
				else {
					this.fBirdsEye.write(String.format("%s ", attvalue));
					ArrayList<PathInfo> pis = allAttributeValues.get(attvalue);
					if(pis != null) {
						String delim = "";
						for(PathInfo pi : pis) {
							this.fBirdsEye.write(String.format("%s%s", delim, pi.toString()));
							delim = ", ";
						}
						this.fBirdsEye.write("\n\n");
					}
				}
			}
			this.fBirdsEye.close();

			textOfRulesToJSON();
			
			extractRules();
		}
		catch(Exception ex) {
			throw new SAXException(ex);
		}
	}
	
	/**
	 * Writes the stored text of the rule for every occurrence of pathQuery in allPaths, so a rule
	 * with three matching elements appears three times. The output file name is relative, so it
	 * lands in the working directory rather than in localDirectory.
	 */
	private void extractRules() throws Exception {
		if(pathQuery != null) {
			BufferedWriter bw = IOAssistance.openWriter("extractedRules.xml");
			bw.write("<extractedRules>\n");
			ArrayList<PathInfo> infos = allPaths.get(pathQuery);
			if(infos != null) {
				for(PathInfo pi : infos) {
					bw.write(textOfRules.get(pi.ruleNumber));
					bw.write("\n");
				}
			}
			bw.write("</extractedRules>\n");
			bw.close();
		}
	}
		 
 	/**
 	 * Rule numbers are sorted as strings, so A1.10 comes before A1.2.
 	 */
 	private void textOfRulesToJSON() throws Exception {
		Enumeration<String> en = this.textOfRules.keys();
		ArrayList<String> ruleNumbers = new ArrayList<String>();
		while(en.hasMoreElements() )
			ruleNumbers.add(en.nextElement());
		Collections.sort(ruleNumbers);
		this.fRulesText = IOAssistance.openWriter(this.filenameRulesText);
		this.fRulesText.write("var textOfRules = {\n");
		String delim = "";
		for(String ruleNumber : ruleNumbers) {
			String text = this.textOfRules.get(ruleNumber);			
			// The angle brackets are escaped before newlines become <br/>, so the break tags
			// themselves stay unescaped.
			text = text.replaceAll("<", "&lt;");
			text = text.replaceAll(">", "&gt;");
			text = text.replaceAll("\n", "<br/>");
			if(ruleNumber.equals("A1.2.20") )
				ruleNumber = "A1.1.2.20";
			text = Node.escapeBackSlashes(text, 1);
			// The text is placed in a single-quoted script string, so each ' becomes \', for
			// example it's becomes it\'s.
			text = text.replaceAll("'", "\\\\'");
			this.fRulesText.write(String.format("%s  '%s': '%s'", delim, ruleNumber, text));
			delim = ",\n";
		}
		this.fRulesText.write("};");
		this.fRulesText.close();

	}
	

	private void prettyPrintAST() {
		try {
			BufferedReader br = IOAssistance.openReader(this.filenameJS);
			BufferedWriter bw = IOAssistance.openWriter(this.filenameJS + ".temp");
			String line;
			while((line = br.readLine()) != null) {
				line = line.replaceAll(",\\}", "}");
				line = line.replaceAll("\\}\\{", "},{");
				line = formatLine(line);
				bw.write(line);
				bw.write("\n");
			}
			br.close();
			bw.close();
			File f = new File(this.filenameJS);
			f.delete();
			File ff = new File(this.filenameJS + ".temp");
			ff.renameTo(f);
		}
		catch(Exception ex) {
			;
		}
	}
	
	private String formatLine(String line) {
		StringBuilder sb = new StringBuilder();
		
		return sb.toString();
	}
	
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		try {
		    if(locator.getLineNumber() == 20960)
		    	localName = null;
			// The element is pushed before buildPath, so the path includes the current element.
			this.push(qName, atts, locator.getLineNumber());
			elementNames.put(qName, true);
			if(this.inRules) {
				RuleTree parent = null;
				// A rule element starts a new tree. Any other element inside rules is attached
				// under the innermost open node, so the first element inside rules must be a rule,
				// or the stack lookup fails.
				if(!qName.equals("rule") )
					parent = treeStack.get(treeStack.size() - 1);
				else
					this.currentRuleNumber = atts.getValue("n");
				RuleTree ri = new RuleTree(this.peek());
				if(locator.getLineNumber() == 10832) {
					localName = null;
					debug = ri.node.atthash;
				}
				if(parent != null) {
					ri.parent = parent;
					parent.children.add(ri);
					treeStack.add(ri);
				}
				else {
					if(treeRoot != null) {
						StringBuilder sb = new StringBuilder();
						if(currentRuleNumber.equals("A1.4.14") )
							this.currentRuleNumber = "A1.4.14";
						// The previous rule's tree is complete once a new rule starts, so it is
						// written now.
						treeRoot.toString(sb, this.ruleDelim, "");
						this.ruleDelim = "\n";
						this.fXML.write(sb.toString());
						this.fXML.write("\n");
					}
					treeStack.clear();
					treeStack.add(ri);
					treeRoot = ri;
				}
			}
			String path = this.buildPath(); 
			validator.validate(locator.getLineNumber(), path, atts);
			
			// This is set only after the tree step, so the rules element itself never becomes a
			// tree node.
			if(qName.equals("rules") )
				this.inRules = true;
			
			// These indexes record nothing until the first rule has set currentRuleNumber.
			collectPaths(path);
			collectAttributes(path, atts);
			collectAttributeValues(path, atts);
		}
		catch(Exception ex) {
			throw new SAXException(ex);
		}
	}
	 
	
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			// The path is built before the pop, so it matches the key that characters() used for
			// this element's text.
			String path = this.buildPath(); 

			String value = "";
			StringBuilder sb = this.buffers.get(path);
			if(sb != null) {
				value = sb.toString().trim();
				// The buffer is cleared so that a later element with the same path starts with no
				// text.
				sb.setLength(0);
			}
			if(qName.equals("rules") ) {
				this.inRules = false;
			}
			else if(qName.equals("rule") ) {
			}
			// Outside rules the stack is empty; inside rules its top is this element's node, which
			// gets the trimmed text and is then closed.
			int top = treeStack.size() - 1;
			if(top >= 0) {
				if(value.length() > 0) {
					treeStack.get(top).node.content = value;
				}
				treeStack.remove(top);
			}
		}
		catch(Exception ex) {
			// The element stack is popped on both the failure and the normal path, so it stays
			// balanced.
			this.pop();
			throw new SAXException(ex);
		}
		this.pop();
	}
	
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		String path = this.buildPath();
		
		StringBuilder buffer = this.buffers.get(path);
		if(buffer == null) {
			buffer = new StringBuilder();
			this.buffers.put(path, buffer);
		}
		// SAX may deliver one element's text in several calls, so the text is appended to a buffer
		// keyed by the current path.
		buffer.append(new String(ch, start, length));
	}
	
	
	private boolean checkForGroupCompleteness(String qName, Attributes atts) {
		int len,i, last;
		boolean insideGroup = false, insideNonMatchingGroup = false;
		char ch;
		String re = atts.getValue("phone");
		if(re != null) {
			re = TableSymbols.resolve(re, this.parameters);
			len = re.length();
			last = len - 1;
			for(i = 0; i < len; i++) {
				ch = re.charAt(i);
				if(ch == '(') {
					if(i == 0 || re.charAt(i - 1) != '\\') {
						char nextchar = re.charAt(i + 1);
						if(nextchar != '?') {
							if(insideGroup) {
								System.out.format("%d. %s: nested matching groups are not allowed.\n", locator.getLineNumber(), re);
								return false;
							}
							insideGroup = true;
						}
						else  
							insideNonMatchingGroup = true;
					}
				}
				else if(ch == ')') {
					if(insideNonMatchingGroup)
						insideNonMatchingGroup = false;
					else if(insideGroup)
						insideGroup = false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Adds one occurrence under the path as shortened by validator.createShortPath with level 2.
	 */
	private void collectPaths(String path) {
		if(this.currentRuleNumber != null) {
			ArrayList<PathInfo> infos;
			String shortPath = validator.createShortPath(path, 2);
			infos = this.allPaths.get(shortPath);
			if(infos == null) {
				infos = new ArrayList<PathInfo>();
				this.allPaths.put(shortPath, infos);
			}
			infos.add(new PathInfo(this.currentRuleNumber == null ? "N/A" : this.currentRuleNumber, this.locator.getLineNumber()));
		}
	}
	
	private void collectAttributes(String path, Attributes atts) {
		if(this.currentRuleNumber != null) {
			PathInfo pi;
			int length = atts.getLength();
			for(int i = 0; i < length; i++) {
				// The key is the element path plus @ and the attribute name; it is shortened with
				// level 1 before it is used.
				String key = String.format("%s@%s", path, atts.getQName(i));

				String shortPath = validator.createShortPath(key, 1);
				ArrayList<PathInfo> infos = this.allAttributes.get(shortPath);
				if(infos == null) {
					infos = new ArrayList<PathInfo>();
					this.allAttributes.put(shortPath, infos);
				}
				pi = new PathInfo(this.currentRuleNumber, this.locator.getLineNumber());
				infos.add(pi);
			}
		}
	}
	
	/**
	 * These entries are keyed by the raw value alone, so the same value under different attributes
	 * shares one list.
	 */
	private void collectAttributeValues(String path, Attributes atts) {
		if(this.currentRuleNumber != null) {
			int i;
			PathInfo pi;
			int length = atts.getLength();
			for(i = 0; i < length; i++) {
				String value = atts.getValue(i);
				String name = atts.getQName(i);
				if(this.requiresParsing(name, value)) {
					ArrayList<PathInfo> infos = this.allAttributeValues.get(value);
					if(infos == null) {
						infos = new ArrayList<PathInfo>();
						this.allAttributeValues.put(value, infos);
					}
					pi = new PathInfo(this.currentRuleNumber, this.locator.getLineNumber());
					infos.add(pi);
				}
			}	
		}
	}

	/**
	 * Returns false for an attribute named in ignoreAttribute. Otherwise it returns true as soon
	 * as any character is not a letter, space, backslash or slash. For example, "ab cd" gives
	 * false, "a+b" gives true at '+', "x1" gives true at '1', and an empty value gives false.
	 */
	private boolean requiresParsing(String name, String value) {
		int len = value.length();
		if(this.locator.getLineNumber() == 365) {
			len = value.length();
		}
		if(ignoreAttribute.get(name) != null) 
			return false;
		for(int i = 0; i < len; i++) {
			char ch = value.charAt(i);
			if(!Character.isLetter(ch) && ch != ' ' && ch != '\\' && ch != '/' && ch != ' ' ) 
				return true;
		}
		return false;
	}

}
