/*
 * Holds an element of a rule as a tree node and writes the subtree back out as XML text. Each
 * element goes on its own line, indented one space more than its parent. prettyPrintXML re-indents
 * a finished file through XMLUtils, reading and writing the same file.
 */
package org.torneren.panini;

import java.util.ArrayList;
import java.util.Collections;

import org.torneren.XMLUtils;

/*------------------------------------------------------------------------------------------------
 * An element of a rule with its parent and children.
 */
public class RuleTree
{
	public Node								node;

	public RuleTree						parent		= null;

	public ArrayList<RuleTree>	children	= new ArrayList<RuleTree>();

	public RuleTree(Node node)
	{
		this.node = node;
	}
	/*--------------------------------------------------------------------------------------------
	 * Append delim, then this subtree as XML.
	 *------------------------------------------------------------------------------------------*/
	public void toString(StringBuilder sb, String delim, String indent)
	{
		sb.append(delim);
		sb.append(String.format("%s<%s", indent, node.qName));
		ArrayList<String> names = new ArrayList<String>(node.atthash.keySet());
		// Attributes are written in name order because Hashtable iteration order is unspecified;
		// this keeps the output the same from run to run.
		Collections.sort(names);
		for (String name : names)
			sb.append(String.format(" %s=\"%s\"", name, XMLUtils.escape(node.atthash.get(name))));
		// With neither text nor children, the element is written as a self-closing tag such as
		// <pUrva phone="a|A"/>.
		if (node.content == null && children.isEmpty())
		{
			sb.append("/>");
			return;
		}
		sb.append(">");
		if (node.content != null)
			sb.append(XMLUtils.escape(node.content));
		for (RuleTree child : children)
			child.toString(sb, "\n", indent + " ");
		// The closing tag goes on its own indented line only after children; an element with only
		// text closes on the same line.
		if (!children.isEmpty())
			sb.append("\n" + indent);
		sb.append(String.format("</%s>", node.qName));
	}

	/*--------------------------------------------------------------------------------------------
	 * Re-indent the file in place.
	 *------------------------------------------------------------------------------------------*/
	public static void prettyPrintXML(String filename) throws Exception
	{
		new XMLUtils(XMLUtils.Types.FORMAT, filename, filename).parse();
	}
}
