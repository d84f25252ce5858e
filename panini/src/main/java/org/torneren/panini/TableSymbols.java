package org.torneren.panini;

import java.util.ArrayList;

public class TableSymbols
{
	/*--------------------------------------------------------------------------------------------
	 * The project defines no table of symbols, so a pattern resolves to itself.
	 *------------------------------------------------------------------------------------------*/
	public static String resolve(String pattern, ArrayList<String> parameters)
	{
		// The parameters are ignored and the pattern comes back unchanged, null included.
		return pattern;
	}
}
