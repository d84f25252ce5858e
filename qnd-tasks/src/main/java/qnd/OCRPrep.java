/*
 * Parses one TEI manuscript file with SAX and turns it into a plain-text description, then offers
 * a static converter that turns such descriptions into XML. The constructor first looks up the
 * manuscript's short name in dirmap to find its image directory, and only then runs the parse.
 * During the parse, facsimile zone graphics record image urls by id. Page breaks in the text
 * resolve those ids to image paths, and text is kept only when every enclosing element is allowed
 * by perm, as tracked in permStack. copyScript, htmlScript and textElements are static, so they
 * gather output from every instance parsed in the same run. convertToXML reads a text file made of
 * these descriptions, writes a manuscripts XML document to a temporary file, and then hands that
 * file to FixupOCRXML.
 */
package qnd;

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
import org.torneren.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OCRPrep
    extends SAXParserAdapter {
    /**
     * Description for this manuscript. It holds condition and scribe lines from the header,
     * "image:" lines for page breaks, "Line n:" prefixes for line breaks, and the permitted text
     * between them.
     */
    StringBuilder sb = new StringBuilder();
    static Regex reLine = new Regex("", "^([*x]{0,2})Line\\s+(\\d+):(.*)");
    /**
     * Static buffers are shared by all instances and never reset, so each parse appends to what
     * earlier parses left.
     */
    static StringBuilder copyScript = new StringBuilder();
    static StringBuilder htmlScript = new StringBuilder("<html><head><title>Images</title></head><body>\n");
    static StringBuilder errors = new StringBuilder();
    /**
     * Element name mapped to the "shortName:line" where it was first seen under TEI.text, across
     * all parsed files.
     */
    static Hashtable<String, String> textElements = new Hashtable<String, String>();
    /**
     * Per-file map from a zone graphic's xml:id to its url. It is filled while parsing, so a page
     * break can only resolve ids whose graphic has already been read.
     */
    Hashtable<String, String> folios = new Hashtable<String, String>();
    /**
     * Action per text element name. "allow" lets its text through and "break" starts a new
     * numbered line. Any other value is written literally into the description and hides the
     * element's content. Names missing from the map are hidden too.
     */
    static final Hashtable<String, String> perm = new Hashtable<String, String>();
    String filename, shortName;
    String manuscriptDirectory = "/Users/jdoe/TorneRen/data/mss/";
    /**
     * One entry per open element under TEI.text (and per page break), TRUE when its text may pass.
     * isPermitted reads it and endElement pops it.
     */
    ArrayList<Boolean> permStack = new ArrayList<Boolean>();
    /**
     * Manuscript short name (file name without ".xml") mapped to the image subdirectory appended
     * to manuscriptDirectory.
     */
    static final Hashtable<String, String> dirmap = new Hashtable<String, String>();

    static {
        // text element processing
        perm.put("ab", "allow");
        perm.put("body", "allow");
        // Writes "??" at this point in the text and hides the element's own content, so a reader
        // sees that something was left out.
        perm.put("choice", "??"); // check content
        perm.put("del", "allow");
        perm.put("div", "allow");
        // A gap shows as ".." in the description and has no text of its own.
        perm.put("gap", "..");
        perm.put("head", "allow");
        perm.put("l", "allow");
        // A line break does not hide later text. It starts a new "Line n: " line instead, and its
        // own stack entry is FALSE only because the element is empty.
        perm.put("lb", "break");
        perm.put("lg", "allow");
        perm.put("p", "allow");
        perm.put("quote", "allow");
        perm.put("s", "allow");
        perm.put("seg", "allow");
        perm.put("sp", "allow");
        perm.put("speaker", "allow");
        perm.put("text", "allow");
        perm.put("title", "allow");
        perm.put("trailer", "allow");
        perm.put("unclear", "??"); // check content
        
        // Keys must equal the input file name minus its last four characters, or the constructor
        // prints "not found" and skips the parse.
        dirmap.put("br32", "BrownCropped/32");
        dirmap.put("br33", "BrownCropped/09.34_item_33_TIFF");
        dirmap.put("br34", "BrownCropped/09.34_item_34_TIFF");
        dirmap.put("br35", "BrownCropped/09.34_item_35_TIFF");
        dirmap.put("br36", "BrownCropped/36");
        dirmap.put("br37", "BrownCropped/37");
        dirmap.put("br38", "BrownCropped/38");
        dirmap.put("br44", "BrownCropped/44");
        dirmap.put("br45", "BrownCropped/45");
        dirmap.put("br46", "BrownCropped/46");
        dirmap.put("br47", "BrownCropped/47");
        dirmap.put("br49", "BrownCropped/49");
        dirmap.put("br50", "BrownCropped/50");
        dirmap.put("br52", "BrownCropped/52");

        dirmap.put("penn0349", "UPennCropped/mscoll390_item349_wk1");
        dirmap.put("penn0351", "UPennCropped/mscoll390_item351");
        dirmap.put("penn0375", "UPennCropped/mscoll390_item375");
        dirmap.put("penn0388", "UPennCropped/mscoll390_item388");
        dirmap.put("penn0390", "UPennCropped/mscoll390_item390");
        dirmap.put("penn0391", "UPennCropped/mscoll390_item391_wk1");
        dirmap.put("penn0398", "UPennCropped/mscoll390_item398");
        dirmap.put("penn0401", "UPennCropped/mscoll390_item401");
        dirmap.put("penn0426", "UPennCropped/mscoll390_item426");
        dirmap.put("penn0448", "UPennCropped/mscoll390_item448");
        dirmap.put("penn0452", "UPennCropped/mscoll390_item452_wk1"); 
        dirmap.put("penn0488", "UPennCropped/mscoll390_item488");
        dirmap.put("penn0489", "UPennCropped/mscoll390_item489");
        dirmap.put("penn0490", "UPennCropped/mscoll390_item490");
        dirmap.put("penn0491", "UPennCropped/mscoll390_item491");
        dirmap.put("penn0492", "UPennCropped/mscoll390_item492_wk1");
        dirmap.put("penn0515", "UPennCropped/mscoll390_item515_wk1");
        dirmap.put("penn0555", "UPennCropped/mscoll390_item555_wk1");
        dirmap.put("penn0559", "UPennCropped/mscoll390_item559");
        dirmap.put("penn0569", "UPennCropped/mscoll390_item569");
        dirmap.put("penn0749", "UPennCropped/mscoll390_item749_wk1");
        dirmap.put("penn0773", "UPennCropped/mscoll390_item773");
        dirmap.put("penn0906", "UPennCropped/mscoll390_item906");
        dirmap.put("penn1975", "UPennCropped/mscoll390_item1975_wk1");
        dirmap.put("penn2173", "UPennCropped/mscoll390_item2173");
        dirmap.put("penn2174", "UPennCropped/mscoll390_item2174_wk1");
        dirmap.put("penn2175", "UPennCropped/mscoll390_item2175");
        dirmap.put("penn2180", "UPennCropped/mscoll390_item2180_wk1");
        dirmap.put("penn2182", "UPennCropped/mscoll390_item2182");
        dirmap.put("penn2184", "UPennCropped/mscoll390_item2184_wk1");
        dirmap.put("penn2186", "UPennCropped/mscoll390_item2186");
        dirmap.put("penn2197", "UPennCropped/mscoll390_item2197_wk1");
        dirmap.put("penn2198", "UPennCropped/mscoll390_item2198_wk1");
        dirmap.put("penn2199", "UPennCropped/mscoll390_item2199");
        dirmap.put("penn2202", "UPennCropped/mscoll390_item2202_wk1");
        dirmap.put("penn2222", "UPennCropped/mscoll390_item2222");
        dirmap.put("penn2228", "UPennCropped/mscoll390_item2228_wk1");
        dirmap.put("penn2231", "UPennCropped/mscoll390_item2231");
        dirmap.put("penn2233", "UPennCropped/mscoll390_item2233");
        dirmap.put("penn2239", "UPennCropped/mscoll390_item2239_wk1");
        dirmap.put("penn2241", "UPennCropped/mscoll390_item2241_wk1");
        dirmap.put("penn2242", "UPennCropped/mscoll390_item2242_wk1");
        dirmap.put("penn2247", "UPennCropped/mscoll390_item2247");
        dirmap.put("penn2248", "UPennCropped/mscoll390_item2248_wk1");
        dirmap.put("penn2249", "UPennCropped/mscoll390_item2249");
        dirmap.put("penn2250", "UPennCropped/mscoll390_item2250_wk1");
        dirmap.put("penn2251", "UPennCropped/mscoll390_item2251");
        dirmap.put("penn2252", "UPennCropped/mscoll390_item2252_wk1");
        dirmap.put("penn2253", "UPennCropped/mscoll390_item2253_wk1");
        dirmap.put("penn2254", "UPennCropped/mscoll390_item2254_wk1");
        dirmap.put("penn2259", "UPennCropped/mscoll390_item2259_wk1");
        dirmap.put("penn2260", "UPennCropped/mscoll390_item2260_wk1");
        dirmap.put("penn2279", "UPennCropped/mscoll390_item2279");
        dirmap.put("penn2298", "UPennCropped/mscoll390_item2298_wk1");
        dirmap.put("penn2299", "UPennCropped/mscoll390_item2299_wk1");
        dirmap.put("penn2300", "UPennCropped/mscoll390_item2300_wk1");
        dirmap.put("penn2301", "UPennCropped/mscoll390_item2301_wk1");
        dirmap.put("penn2302", "UPennCropped/mscoll390_item2302_wk1");
        dirmap.put("penn2303", "UPennCropped/mscoll390_item2303");
        dirmap.put("penn2304", "UPennCropped/mscoll390_item2304_wk1");
        dirmap.put("penn2305", "UPennCropped/mscoll390_item2305");
        dirmap.put("penn2310", "UPennCropped/mscoll390_item2310_wk1");
        dirmap.put("penn2311", "UPennCropped/mscoll390_item2311");
        dirmap.put("penn2326", "UPennCropped/mscoll390_item2326");
        dirmap.put("penn2327", "UPennCropped/mscoll390_item2327");
        dirmap.put("penn2330", "UPennCropped/mscoll390_item2330");
        dirmap.put("penn2334", "UPennCropped/mscoll390_item2334");
        dirmap.put("penn2335", "UPennCropped/mscoll390_item2335_wk1");
        dirmap.put("penn2336", "UPennCropped/mscoll390_item2336");
        dirmap.put("penn2339", "UPennCropped/mscoll390_item2339");
        dirmap.put("penn2340", "UPennCropped/mscoll390_item2340_wk1");
        dirmap.put("penn2341", "UPennCropped/mscoll390_item2341_wk1");
        dirmap.put("penn2343", "UPennCropped/mscoll390_item2343");
        dirmap.put("penn2348", "UPennCropped/mscoll390_item2348");
        dirmap.put("penn2352", "UPennCropped/mscoll390_item2352_wk1");
        dirmap.put("penn2363", "UPennCropped/mscoll390_item2363");
        dirmap.put("penn2366", "UPennCropped/mscoll390_item2366_wk1");
        dirmap.put("penn2367", "UPennCropped/mscoll390_item2367_wk1");
        dirmap.put("penn2368", "UPennCropped/mscoll390_item2368_wk1");
        dirmap.put("penn2369", "UPennCropped/mscoll390_item2369_wk1");
        dirmap.put("penn2370", "UPennCropped/mscoll390_item2370");
        dirmap.put("penn2372", "UPennCropped/mscoll390_item2372_wk1");
        dirmap.put("penn2373", "UPennCropped/mscoll390_item2373_wk1");
        dirmap.put("penn2374", "UPennCropped/mscoll390_item2374_wk1");
        dirmap.put("penn2375", "UPennCropped/mscoll390_item2375_wk1");
        dirmap.put("penn2376", "UPennCropped/mscoll390_item2376_wk1");
        dirmap.put("penn2377", "UPennCropped/mscoll390_item2377_wk1");
        dirmap.put("penn2378", "UPennCropped/mscoll390_item2378_wk1");
        dirmap.put("penn2379", "UPennCropped/mscoll390_item2379_wk1");
        dirmap.put("penn2380", "UPennCropped/mscoll390_item2380_wk1");
        dirmap.put("penn2381", "UPennCropped/mscoll390_item2381_wk1");
        dirmap.put("penn2382", "UPennCropped/mscoll390_item2382_wk1");
        dirmap.put("penn2383", "UPennCropped/mscoll390_item2383_wk1");
        dirmap.put("penn2384", "UPennCropped/mscoll390_item2384_wk1");
        dirmap.put("penn2385", "UPennCropped/mscoll390_item2385_wk1");
        dirmap.put("penn2388", "UPennCropped/mscoll390_item2388");
        dirmap.put("penn2390", "UPennCropped/mscoll390_item2390_wk1");
        dirmap.put("penn2396", "UPennCropped/mscoll390_item2396_wk1");
        dirmap.put("penn2397", "UPennCropped/mscoll390_item2397_wk1");
        dirmap.put("penn2398", "UPennCropped/mscoll390_item2398");
        dirmap.put("penn2402", "UPennCropped/mscoll390_item2402_wk1");
        dirmap.put("penn2408", "UPennCropped/mscoll390_item2408");
        dirmap.put("penn2412", "UPennCropped/mscoll390_item2412");
        dirmap.put("penn2437", "UPennCropped/mscoll390_item2437_wk1");
        dirmap.put("penn2445", "UPennCropped/mscoll390_item2445");
        dirmap.put("penn2453", "UPennCropped/mscoll390_item2453");
        dirmap.put("penn2462", "UPennCropped/mscoll390_item2462");
        dirmap.put("penn2463", "UPennCropped/mscoll390_item2463");
        dirmap.put("penn2464", "UPennCropped/mscoll390_item2464_wk1");
        dirmap.put("penn2469", "UPennCropped/mscoll390_item2469_wk1");
        dirmap.put("penn2475", "UPennCropped/mscoll390_item2475");
        dirmap.put("penn2476", "UPennCropped/mscoll390_item2476");
        dirmap.put("penn2486", "UPennCropped/mscoll390_item2486");
        dirmap.put("penn2487", "UPennCropped/mscoll390_item2487");
        dirmap.put("penn2491", "UPennCropped/mscoll390_item2491");
        dirmap.put("penn2496", "UPennCropped/mscoll390_item2496_wk1");
        dirmap.put("penn2514", "UPennCropped/mscoll390_item2514");
        dirmap.put("penn2563", "UPennCropped/mscoll390_item2563_wk1");
        dirmap.put("penn2574", "UPennCropped/mscoll390_item2574");
        dirmap.put("penn2579", "UPennCropped/mscoll390_item2579_wk1");
        dirmap.put("penn2609", "UPennCropped/mscoll390_item2609_wk1");
        dirmap.put("penn2617", "UPennCropped/mscoll390_item2617_wk1");
        dirmap.put("penn2618", "UPennCropped/mscoll390_item2618_wk1");
        dirmap.put("penn2619", "UPennCropped/mscoll390_item2619");
        dirmap.put("penn2620", "UPennCropped/mscoll390_item2620");
        dirmap.put("penn2621", "UPennCropped/mscoll390_item2621");
        dirmap.put("penn2622", "UPennCropped/mscoll390_item2622_wk1");
        dirmap.put("penn2623", "UPennCropped/mscoll390_item2623");
        dirmap.put("penn2624", "UPennCropped/mscoll390_item2624_wk1");
        dirmap.put("penn2625", "UPennCropped/mscoll390_item2625");
        dirmap.put("penn2626", "UPennCropped/mscoll390_item2626_wk1");
        dirmap.put("penn2627", "UPennCropped/mscoll390_item2627");
        dirmap.put("penn2628", "UPennCropped/mscoll390_item2628");
        dirmap.put("penn2629", "UPennCropped/mscoll390_item2629");
        dirmap.put("penn2639", "UPennCropped/mscoll390_item2639_wk1");
        dirmap.put("penn2654", "UPennCropped/mscoll390_item2654_wk1");
        dirmap.put("penn2664", "UPennCropped/mscoll390_item2664_wk1");
        dirmap.put("penn2666", "UPennCropped/mscoll390_item2666_wk1");
        dirmap.put("penn2669", "UPennCropped/mscoll390_item2669");
        dirmap.put("penn2688", "UPennCropped/mscoll390_item2688_wk1");
        dirmap.put("penn2780", "UPennCropped/mscoll390_item2780");
        dirmap.put("penn2788", "UPennCropped/mscoll390_item2788");
        dirmap.put("penn2814", "UPennCropped/mscoll390_item2814_wk1");
        dirmap.put("penn2815", "UPennCropped/mscoll390_item2815_wk1");
        
        dirmap.put("msindic5", "UPennCropped/msindic5");
    }

    /**
     * Parsing happens inside the constructor, so getDescription is only meaningful once
     * construction returns. If the short name has no dirmap entry, nothing is parsed, no script
     * output is added for this file, and the description stays empty. The passed directory gets
     * the subdirectory appended with no separator, so it must end with '/'. For example, "/d/"
     * plus subdirectory "A/1" gives "/d/A/1".
     */
    OCRPrep(String manuscriptDirectory, String filename, String shortName)
        throws Exception {
            this.filename = filename;
            // drop the ".xml" extension
            this.shortName = shortName.substring(0, shortName.length() - 4);
            this.manuscriptDirectory = manuscriptDirectory;
            // Lookup uses the short name after the extension is dropped, so "br32.xml" is looked
            // up as "br32".
            String subdir = dirmap.get(this.shortName);
            if (subdir == null)
            {
                // No newline is printed, so several misses in a run share one console line.
                System.out.format("%s not found.", this.shortName);
            }
            else
            {
                this.manuscriptDirectory += String.format("%s", subdir);
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser saxParser = factory.newSAXParser();
                try {
                    // This instance is the handler, so the overridden callbacks below fill sb,
                    // folios and the static buffers during this call.
                    saxParser.parse(new File(filename), this);
                }
                catch (Exception ex) {
                    throw ex;
                }
            }
    }
    
    public String getDescription() {
        return sb.toString();
    }
    
    /**
     * Holds one "cp <image> ." line per resolved page break across every parsed file, with a blank
     * line before each file's group.
     */
    public static String getCopyScript() {
        return copyScript.toString();
    }
    
    /**
     * The HTML is never closed with end tags here. Each file adds a heading and one link per
     * resolved page break.
     */
    public static String getHTMLScript() {
        return htmlScript.toString();
    }
    
    @Override
    public void startDocument() {
        // Runs once per parse, before any element, so each file's copies and links are grouped
        // under its own separator and heading.
        copyScript.append("\n");
        htmlScript.append(String.format("<h3>%s</h3>\n", shortName));
    }
    
    /**
     * Hashtable keys come back in no set order, so they are copied to a list and sorted to print
     * element names alphabetically with their first location.
     */
    public static void dumpElements() {
        ArrayList<String> keys = new ArrayList<String>();
        Enumeration<String> enumeration = textElements.keys();
        String key;
        while (enumeration.hasMoreElements()) {
            key = enumeration.nextElement();
            keys.add(key);
        }
        Collections.sort(keys);
        for (String s : keys) {
            System.out.format("%s: %s\n", s, textElements.get(s));
        }
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {
        try {
            // push and buildPath come from SAXParserAdapter. The path is the dotted chain of open
            // element names, including this one, as the comparisons below show.
            push(qName, atts);
            String path = buildPath();
            // This test comes before the general TEI.text branch, so pb is never looked up in perm
            // or recorded in textElements. It pushes FALSE, which keeps the stack balanced with
            // its endElement.
            if (path.startsWith("TEI.text") && qName.equals("pb")) {
                permStack.add(Boolean.FALSE);
                // Ends the current text line before the image line. Together with the leading "\n"
                // below, an image line is always preceded by a blank line, or by a single newline
                // when sb was empty.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                    sb.append("\n");
                }
                String value = atts.getValue("facs");
                if (value == null) {
                    System.out.format("***%s:%d missing facs attribute on pb\n", filename, locator
                        .getLineNumber());
                    sb.append("\nimage: Unknown\n");
                } else {
                    // remove hash mark
                    String facs = value.substring(1);
                    // The lookup only succeeds if the facsimile section came before this page
                    // break in the file, because folios is filled as zone graphics are read.
                    String url = folios.get(facs);
                    if (url == null) {
                        System.out.format("***%s:%d <pb facs=%s ...> does not map to a url\n", filename, locator
                            .getLineNumber(), facs);
                        sb.append("\nimage: Unknown\n");
                    } else {
                        // Example: directory "/d/A/1" and url "f1.jpg" give "/d/A/1/f1.jpg". This
                        // one path goes into the copy script, the HTML link and the description.
                        String imagefile = String.format("%s/%s", manuscriptDirectory, url);
                        copyScript.append(String.format("cp %s .\n", imagefile));
                        htmlScript.append(String.format("<a target='_blank' href='file://%s'>%s</a><br/>\n", imagefile,
                            url));
                        sb.append(String.format("\nimage: %s\n", imagefile));
                    }
                }
            } else if (path.equals("TEI.facsimile.surface.zone.graphic")) {
                String id = atts.getValue("xml:id");
                if (id == null) {
                    System.out.format("+++%s:%d missing xml:id attribute on zone.graphic\n", filename, locator
                        .getLineNumber());
                } else {
                    String url = atts.getValue("url");
                    if (url == null) {
                        System.out.format("+++%s:%d missing url attribute on zone.graphic\n", filename, locator
                            .getLineNumber());
                    } else {
                        folios.put(id, url);
                    }
                }
            } else if (path.startsWith("TEI.text")) {
                // remember where each text element was first seen
                if (textElements.get(qName) == null) {
                    textElements.put(qName, String.format("%s:%d", shortName, locator.getLineNumber()));
                }
                String action = perm.get(qName);
                if (action != null) {
                    if (action.equals("allow")) {
                        permStack.add(Boolean.TRUE);
                    } else if (action.equals("break")) {
                        sb.append("\n");
                        String n = atts.getValue("n");
                        if (n == null) {
                            n = "Unknown";
                        }
                        sb.append(String.format("Line %s: ", n));
                        permStack.add(Boolean.FALSE);
                    } else {
                        // Covers the "??" and ".." values. The marker text is written and the
                        // element's content is hidden.
                        sb.append(action);
                        permStack.add(Boolean.FALSE);
                    }
                } else {
                    permStack.add(Boolean.FALSE);
                }
            }
        }
        catch (Exception ex) {
            // Errors are printed with the current input line and swallowed, so one bad element
            // does not stop the parse.
            System.out.format("%d. %s\n", locator.getLineNumber(), ex.toString());
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException {
        String path = buildPath();
        // buffers is filled by characters under the same path. Clearing it after reading means a
        // later sibling with the same path starts empty instead of getting this element's text as
        // well.
        StringBuilder buffer = buffers.get(path);
        String value = null;
        if (buffer != null) {
            value = buffer.toString();
            buffer.setLength(0);
        } else {
            value = "";
        }
        // Elements with only whitespace add nothing. Only values under handNote are trimmed, so
        // condition text keeps its surrounding whitespace.
        if (value.trim().length() > 0) {
            if (path.contains("handNote")) {
                value = value.trim();
            }
            if (path.equals("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.objectDesc.supportDesc.condition")) {
                sb.append(String.format("condition: %s\n", value));
            } else if (path.equals("TEI.teiHeader.fileDesc.sourceDesc.msDesc.physDesc.handDesc.handNote.persName")) {
                sb.append(String.format("scribe name: %s\n", value));
            }
        }
        // pop runs after the path-based lookups above, because they need this element still on the
        // path.
        pop();
        // Elements outside TEI.text push nothing, and the size check stops their end tags from
        // failing on an empty stack.
        if (permStack.size() > 0) {
            permStack.remove(permStack.size() - 1);
        }
    }
    
    /**
     * True only if the stack is non-empty and every entry is TRUE. For text, body, p the result is
     * true. For text, body, p, gap it is false, and scanning stops at the first FALSE found from
     * the top. An empty stack means no text element is open, so the text is not used.
     */
    private boolean isPermitted() {
        boolean rc = true;
        if (permStack.size() > 0) {
            for (int i = permStack.size() - 1; i >= 0; i--) {
                if (!permStack.get(i).booleanValue()) {
                    rc = false;
                    break;
                }
            }
        } else {
            rc = false;
        }
        return rc;
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
        // Each chunk is always added to its path's buffer, even when hidden from the description,
        // because endElement reads header values from these buffers.
        String path = buildPath();
        StringBuilder buffer = buffers.get(path);
        if (buffer == null) {
            buffer = new StringBuilder();
            buffers.put(path, buffer);
        }
        String s = new String(ch, start, length);
        buffer.append(s);
        // Chunks are trimmed and appended with no separator, so whitespace at chunk edges does not
        // reach the description. Whitespace-only chunks add nothing.
        s = s.trim();
        if (s.length() > 0 && isPermitted()) {
            sb.append(s);
        }
    }
    
    /**
     * Convert input text to XML markup
     * @param input Input text file to convert
     * @param tempOutput Temporary output text file to write converted markup
     * @param output Output XML file - the input file after cleanup.
     * @throws Exception
     */
    public static void convertToXML(String input, String tempOutput, String output)
        throws Exception {
        // Output nests manuscript > condition, images > image > line or comment. The flags below
        // track which elements are still open so they can be closed before the next sibling or at
        // the end.
        BufferedReader br = IOAssistance.openReader(input);
        BufferedWriter bw = IOAssistance.openWriter(tempOutput);
        String line;
        int lineno = 0;
        boolean closeManuscriptElement = false;
        boolean closeImageElement = false;
        bw.write("<manuscripts>\n");
        // Set by a manuscript file-name line, so the next non-blank line can be checked for a
        // condition.
        boolean conditionNext = false;
        while ((line = br.readLine()) != null) {
            // Input is trimmed first, so indentation does not affect which kind of line is
            // detected, and blank lines are skipped but still counted in lineno.
            line = line.trim();
            lineno++;
            if (line.length() == 0) {
                continue;
            }
            if (line.equals("penn0388.xml"))
                line = "penn0388.xml";
            // When a manuscript line is not followed by a condition, a default condition is
            // written and images is opened here. That keeps each manuscript's condition before its
            // images.
            if (conditionNext) {
                conditionNext = false;
                if (!line.startsWith("condition")) {
                    bw.write(" <condition>Not specified</condition>\n");
                    bw.write("  <images>\n");
                }
            }
            // A line ending in ".xml" starts a new manuscript. Every manuscript after the first
            // closes the previous one's open image, images and manuscript elements first.
            if (line.endsWith(".xml")) {
                conditionNext = true;
                // next token is condition
                if (closeManuscriptElement) {
                    if (closeImageElement)
                        bw.write("  </image>\n");
                    bw.write(" </images>\n");
                    bw.write("</manuscript>\n");
                    closeImageElement = false;
                } else {
                    closeManuscriptElement = true;
                }
                bw.write(String.format("<manuscript catalog=\"%s\">\n", line));
            } else if (line.startsWith("condition:")) {
                // Ten is the length of "condition:", so only the text after the prefix is escaped
                // and written.
                bw.write(String.format(" <condition>%s</condition>\n", XMLUtils.escape(line.substring(10).trim())));
                bw.write("  <images>\n");
            } else if (line.startsWith("image:")) {
                // An image element stays open to collect the line and comment elements that
                // follow. The next image line or manuscript line, or the end of input, closes it.
                if (closeImageElement) {
                    bw.write("  </image>\n");
                } else {
                    closeImageElement = true;
                }
                // Six is the length of "image:".
                bw.write(String.format("  <image name=\"%s\">\n", line.substring(6).trim()));
            } else {
                reLine.reset(line);
                if (reLine.find()) {
                    bw.write(String.format("   <line n=\"%s\"", reLine.getGroup(2)));
                    String flags = reLine.getGroup(1);
                    if (flags.equals("*")) {
                        bw.write(" corrected=\"yes\">");
                    } else if (flags.equals("x")) {
                        bw.write(" incomplete=\"yes\">");
                    } else if (flags.length() == 2) {
                        bw.write(String.format("%s%s>", flags.contains("x") ? " incomplete=\"yes\"" : "", flags.contains("*") ? " corrected=\"yes\"" : ""));
                    } else {
                        bw.write(">");
                    }
                    bw.write(XMLUtils.escape(reLine.getGroup(3).trim()));
                    bw.write("</line>\n");
                } else {
                    // Lines that match nothing else are kept as escaped comments inside the
                    // current image.
                    bw.write(String.format("   <comment>%s</comment>\n", XMLUtils.escape(line)));
                }
            }
        }
        // Closes the last manuscript, which the loop never closes because no manuscript line
        // follows it.
        if (closeImageElement)
            bw.write("  </image>\n");
        bw.write(" </images>\n");
        bw.write("</manuscript>\n");
        bw.write("</manuscripts>\n");
        br.close();
        bw.close();
        
        // The temporary file is fully written and closed before FixupOCRXML reads it and writes
        // the final output file.
        FixupOCRXML fixup = new FixupOCRXML(tempOutput, output);
        fixup.parse();
    }
}
