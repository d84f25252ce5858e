/*
 * Tallies, over one run, which known short paths were used and which unknown ones appeared.
 * validate is called once per element; reportUnused and createDeltaFile read the tallies, so they
 * belong after every validation call. Without validPaths.xml nothing is known, and every path and
 * attribute is reported as unknown.
 */
package org.torneren.panini;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.torneren.IOAssistance;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/*------------------------------------------------------------------------------------------------
 * Checks the short paths of the rules' elements and attributes against the list of known ones
 * in paniniDB/validPaths.xml (<path> and <attribute> elements, as birdseye.txt writes them).
 * Unknown ones go to localDirectory/validPathsDelta.xml, from which the list can be extended.
 */
public class Validator
{
	// known entry -> seen
	private Hashtable<String, Boolean>	known		= new Hashtable<String, Boolean>();

	// unknown entry -> "path" or "attribute"
	private Hashtable<String, String>	unknown	= new Hashtable<String, String>();

	private String									filenameDelta;

	public Validator(String paniniDB, String localDirectory) throws Exception
	{
		// Directory and file name are joined by plain concatenation, so both directory arguments
		// must end with a separator, as in the usage line.
		this.filenameDelta = localDirectory + "validPathsDelta.xml";
		File f = new File(paniniDB + "validPaths.xml");
		if (f.exists())
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
			for (String kind : new String[] { "path", "attribute" })
			{
				// Both kinds share one table, so a path entry and an attribute entry with the same
				// text are a single key.
				NodeList entries = doc.getElementsByTagName(kind);
				for (int i = 0; i < entries.getLength(); ++i)
					known.put(entries.item(i).getTextContent().trim(), false);
			}
		}
	}
	/*--------------------------------------------------------------------------------------------
	 * The last n dot-separated names of a path: (grammar.rules.rule.pUrva, 2) gives rule.pUrva.
	 *------------------------------------------------------------------------------------------*/
	public String createShortPath(String path, int n)
	{
		String[] names = path.split("\\.");
		// Math.max keeps the start at zero when the path has fewer than n names, so ("rule", 2)
		// gives "rule".
		int first = Math.max(0, names.length - n);
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (int i = first; i < names.length; ++i)
		{
			sb.append(delim);
			sb.append(names[i]);
			delim = ".";
		}
		return sb.toString();
	}

	public void validate(int lineNumber, String path, Attributes atts)
	{
		// Elements are checked by their last two names, attributes by their last name. For
		// "grammar.rules.rule" with attribute n, the attribute key is "rule@n", because splitting
		// on dots keeps "rule@n" together as one name.
		check(lineNumber, createShortPath(path, 2), "path");
		for (int i = 0; i < atts.getLength(); ++i)
			check(lineNumber, createShortPath(path + "@" + atts.getQName(i), 1), "attribute");
	}

	private void check(int lineNumber, String shortPath, String kind)
	{
		// A known entry is only marked as seen. An unknown one is printed on its first appearance
		// alone, with the line where it was first met; later occurrences stay silent.
		if (known.get(shortPath) != null)
			known.put(shortPath, true);
		else if (unknown.get(shortPath) == null)
		{
			unknown.put(shortPath, kind);
			System.out.format("%d. Unknown %s: %s\n", lineNumber, kind, shortPath);
		}
	}

	public void reportUnused()
	{
		for (String entry : sorted(known.keySet()))
			if (!known.get(entry))
				System.out.format("Never used: %s\n", entry);
	}

	public void createDeltaFile() throws Exception
	{
		BufferedWriter bw = IOAssistance.openWriter(filenameDelta);
		bw.write("<validPaths>\n");
		for (String entry : sorted(unknown.keySet()))
			bw.write(String.format("\t\t<%s>%s</%s>\n", unknown.get(entry), entry, unknown.get(entry)));
		bw.write("</validPaths>\n");
		bw.close();
	}

	private static ArrayList<String> sorted(Set<String> keys)
	{
		ArrayList<String> a = new ArrayList<String>(keys);
		Collections.sort(a);
		return a;
	}
}
