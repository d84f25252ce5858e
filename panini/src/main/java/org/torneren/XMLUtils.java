/*
 * Re-indents an XML file. parse() loads the input into a DOM, strips the text nodes that hold only
 * whitespace, and writes the tree back out indented; escape() is a separate static helper for
 * building XML text by hand. Input and output may name the same file, because the whole input is
 * parsed before the output stream is opened.
 */
package org.torneren;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*------------------------------------------------------------------------------------------------
 * Writes an XML document to another file (or the same), indented.
 */
public class XMLUtils
{
	public enum Types
	{
		FORMAT
	}

	Types		type;

	String	input;

	String	output;

	public XMLUtils(Types type, String input, String output)
	{
		this.type = type;
		this.input = input;
		this.output = output;
	}

	/*--------------------------------------------------------------------------------------------
	 * Text or an attribute value with the characters that XML reserves escaped.
	 *------------------------------------------------------------------------------------------*/
	public static String escape(String s)
	{
		// The ampersand must go first: replacing it after the others would turn the "&lt;" just
		// produced into "&amp;lt;". Single quotes are left as they are, so escaped values belong
		// inside double quotes.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public void parse() throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(input));
		// the old indentation goes, so that it is not added to the new
		NodeList blanks = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//text()[normalize-space()='']", doc,
				XPathConstants.NODESET);
		for (int i = 0; i < blanks.getLength(); ++i)
		{
			Node blank = blanks.item(i);
			blank.getParentNode().removeChild(blank);
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// One space per level, the same step RuleTree.toString adds for each child.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "1");
		try (FileOutputStream out = new FileOutputStream(output))
		{
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		}
	}
}
