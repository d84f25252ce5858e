package org.torneren.panini;

import java.util.Hashtable;

import org.xml.sax.Attributes;

/*------------------------------------------------------------------------------------------------
 * One element: its name, a copy of its attributes, its text and the line it starts on.
 */
public class Node
{
	public String										qName;

	/**
	 * Keyed by qualified name; the values are copied because SAX Attributes are valid only during
	 * startElement.
	 */
	public Hashtable<String, String>	atthash	= new Hashtable<String, String>();

	/**
	 * Stays null until an end tag stores non-blank text.
	 */
	public String										content;

	public int											lineNumber;

	public Node(String qName, Attributes atts, int lineNumber)
	{
		this.qName = qName;
		this.lineNumber = lineNumber;
		for (int i = 0; i < atts.getLength(); ++i)
			atthash.put(atts.getQName(i), atts.getValue(i));
	}
	/*--------------------------------------------------------------------------------------------
	 * Each backslash escaped n times over, for a JavaScript string literal.
	 *------------------------------------------------------------------------------------------*/
	public static String escapeBackSlashes(String text, int n)
	{
		// Each pass doubles every backslash: n = 2 turns one into four.
		for (int i = 0; i < n; ++i)
			text = text.replace("\\", "\\\\");
		return text;
	}
}
