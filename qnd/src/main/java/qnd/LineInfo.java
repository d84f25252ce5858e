/*
 * Parses a key made of five digits, a number and another number, separated by tabs, and numbers
 * each key that parses in order.
 */
package qnd;

import org.torneren.Regex;

public class LineInfo
{
	/**
	 * Shared by all instances and advanced only on a match, so n is the zero-based position among
	 * keys that parsed.
	 */
	private static int											lineNumber				= 0;

	private static Regex										reKey							= new Regex("", "(\\d{5})\t(\\d+)\t(\\d+)");

	int																			n;

	String																	sutraNumber;

	int																			padaNumber;

	String																	pratiNumber;
	/*--------------------------------------------------------------------------------------------
	 * Constructor.
	 *------------------------------------------------------------------------------------------*/
	public LineInfo(String lineKey)
	{
		reKey.reset(lineKey);
		if (reKey.find())
		{
			this.sutraNumber = reKey.getGroup(1);
			this.padaNumber = Integer.parseInt(reKey.getGroup(2));
			this.pratiNumber = reKey.getGroup(3);
			n = lineNumber++;
		}
		else
		{
			// On no match the fields stay null or zero and the counter is not advanced.
			System.out.println("Why? In LineInfo");
		}
	}
}
