/*
 * Parses an XML file with SAX inside the constructor and records each distinct element path, and
 * each path joined with an attribute name, together with the line number where it first appears.
 * Up to 20 distinct values are kept per attribute key. When the document ends, endDocument copies
 * the recorded paths into a list sorted by path and sorts each value list. As a result, getPaths
 * and getAttValues return ordered results once the constructor has returned.
 */
package qnd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TranscoderPairs extends SAXParserAdapter {

  private Hashtable<String, Integer> pathsHashed = new Hashtable<String, Integer>();
  private Hashtable<String,ArrayList<String>> attvalues = new Hashtable<String,ArrayList<String>>();
  private ArrayList<ElementInfo> pathsSorted = new ArrayList<ElementInfo>();

  public TranscoderPairs(String filename) throws Exception {
    SAXParser saxParser;
    SAXParserFactory factory;

    factory = SAXParserFactory.newInstance();
    // do not resolve external entities
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    saxParser = factory.newSAXParser();
    try {
      saxParser.parse(new File(filename), this);
    } catch (Exception ex) {
      throw ex;
    }
  }

  public ArrayList<ElementInfo> getPaths() {
    return pathsSorted;
  }
  
  /**
   * Keys have the form path@attName. An unknown key returns null.
   */
  public ArrayList<String> getAttValues(String att) {
    return attvalues.get(att);
  }

  public void endDocument() {
    String key;

    Enumeration<String> en = pathsHashed.keys();
    while (en.hasMoreElements()) {
      key = en.nextElement();
      pathsSorted.add(new ElementInfo(key, pathsHashed.get(key)));
    }
    Collections.sort(pathsSorted, new ElementInfo("", 0));
    en = attvalues.keys();
    while (en.hasMoreElements()) {
      key = en.nextElement();
      ArrayList<String> values = attvalues.get(key);
      Collections.sort(values);
    }
  }

  public void startElement(String uri, String localName, String qName,
          Attributes atts) throws SAXException {
    int len;

    // The push here is paired with the pop in endElement.
    push(qName, atts);
    String path = buildPath();
    if (pathsHashed.get(path) == null) {
      pathsHashed.put(path, locator.getLineNumber());
    }
    len = atts.getLength();
    for (int i = 0; i < len; i++) {
      String attName = atts.getQName(i);
      String key = String.format("%s@%s", path, attName);
      if (pathsHashed.get(key) == null) {
        pathsHashed.put(key, locator.getLineNumber());
        attvalues.put(key,new ArrayList<String>());
      }
      ArrayList<String> values = attvalues.get(key);
      // Once a key holds 20 values, further new values are dropped. A value already in the list is
      // never added twice.
      if (values.size() < 20) {
        String value = atts.getValue(i);
        if (!values.contains(value)) values.add(value);
      }
    }
  }

  public void endElement(String uri, String localName, String qName)
          throws SAXException {
    pop();
  }

  /**
   * Serves both as a path record and as the comparator. The instance built with an empty name in
   * endDocument is used only for comparing, which orders entries by qName alone.
   */
  public class ElementInfo implements Comparator<ElementInfo> {

    public String qName;
    public int lineNumber;

    public ElementInfo(String qName, int lineNumber) {
      this.qName = qName;
      this.lineNumber = lineNumber;
    }

    public int compare(ElementInfo ei, ElementInfo ei2) {
      return ei.qName.compareTo(ei2.qName);
    }
  }
}
