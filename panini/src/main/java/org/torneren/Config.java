/*
 * Reads two directory settings from an XML file once, at construction, into public fields. Each is
 * the trimmed text of the first element with that tag name anywhere in the document.
 */
package org.torneren;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/*------------------------------------------------------------------------------------------------
 * The directories named in config.xml.
 */
public class Config
{
	public String	catalogEntriesWithFacsimiles;

	public String	imagesCropped;

	public Config(String filename) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename));
		catalogEntriesWithFacsimiles = value(doc, "catalogEntriesWithFacsimiles");
		imagesCropped = value(doc, "imagesCropped");
	}

	private String value(Document doc, String name)
	{
		// item(0) is null when no element has the tag, so a missing setting fails with a
		// NullPointerException rather than giving an empty value.
		return doc.getElementsByTagName(name).item(0).getTextContent().trim();
	}
}
