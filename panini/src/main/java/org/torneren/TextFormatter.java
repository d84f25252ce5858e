/*
 * Formats numbers as fixed-width text. The width goes into the format string, so (42, 1) still
 * gives every digit, "42".
 */
package org.torneren;

public class TextFormatter
{
	/*--------------------------------------------------------------------------------------------
	 * n zero-padded to width digits: (7, 3) gives "007".
	 *------------------------------------------------------------------------------------------*/
	public static String intToString(int n, int width)
	{
		return String.format("%0" + width + "d", n);
	}
}
