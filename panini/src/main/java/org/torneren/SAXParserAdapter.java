package org.torneren;

import java.util.ArrayList;
import java.util.Hashtable;

import org.torneren.panini.Node;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.LocatorImpl;

/*------------------------------------------------------------------------------------------------
 * Base class of the parsers: keeps the locator, the element stack and a text buffer per path.
 */
public class SAXParserAdapter extends DefaultHandler2 implements SAXParserHandler
{
	// never null: line 0 until a document starts
	protected Locator													locator	= new LocatorImpl();

	/**
	 * Keyed by buildPath(), so elements at the same path share one buffer until someone clears it.
	 */
	protected Hashtable<String, StringBuilder>	buffers	= new Hashtable<String, StringBuilder>();

	private ArrayList<Node>										stack		= new ArrayList<Node>();

	@Override
	public void setDocumentLocator(Locator locator)
	{
		this.locator = locator;
	}

	public void push(String qName, Attributes atts)
	{
		push(qName, atts, locator.getLineNumber());
	}

	public void push(String qName, Attributes atts, int lineNumber)
	{
		stack.add(new Node(qName, atts, lineNumber));
	}

	public Node pop()
	{
		// pop and peek give null on an empty stack instead of throwing.
		return stack.isEmpty() ? null : stack.remove(stack.size() - 1);
	}

	public Node peek()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}
	/*--------------------------------------------------------------------------------------------
	 * The qNames on the stack joined by ".", such as TEI.facsimile.surface.
	 *------------------------------------------------------------------------------------------*/
	public String buildPath()
	{
		// Root first; an empty stack gives "".
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (Node node : stack)
		{
			sb.append(delim);
			sb.append(node.qName);
			delim = ".";
		}
		return sb.toString();
	}
}
