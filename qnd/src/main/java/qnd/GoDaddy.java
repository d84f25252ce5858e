/*
 * Turns an indented tree listing into one full path per line, written to a file named like the
 * input with "x" appended. Indentation is made of the characters in skip, four per level. Each
 * line's name is stored in directories at its level, and the path is rebuilt from levels 1 up to
 * that level. A line whose indent is not a multiple of four prints its line number and ends the
 * loop early, but both files are still closed.
 */
package qnd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.Hashtable;

import org.torneren.IOAssistance;
import org.torneren.Regex;

public class GoDaddy
{
	String									filename;

	Hashtable<Character, Boolean>	skip	= new Hashtable<Character, Boolean>();

	/*--------------------------------------------------------------------------------------------
	 * Constructor.
	 *------------------------------------------------------------------------------------------*/
	public GoDaddy(String filename)
	{
		this.filename = filename;
		skip.put('│', true);
		skip.put('|', true);
		skip.put(' ', true);
		skip.put('├', true);
		skip.put('─', true);
		skip.put('└', true);
		skip.put('\u00a0', true);
	}

	/*--------------------------------------------------------------------------------------------
	 * Do everything.
	 *------------------------------------------------------------------------------------------*/
	public void parse() throws Exception
	{
		
		Regex re = new Regex("", "^(.+?)\\b");
		BufferedReader br = IOAssistance.openReader(filename);
		String line;
		BufferedWriter bw = IOAssistance.openWriter(filename + "x");
		String[] directories = new String[24];
		directories[0] = "/";
		int i, lineno = 0, level, maxlevel = 0, length;
		while ((line = br.readLine()) != null)
		{
			++lineno;
			if (lineno == 2649)
				lineno = 2649;
			length = line.length();
			for (i = 0; i < length; ++i)
				if (skip.get(line.charAt(i)) != null)
					continue;
				else
					break;
			// Example: "│   ├── docs" starts with eight skip characters, so i is 8, level is 2,
			// and the output is "/" + directories[1] + "/docs".
			level = i / 4;
			if ((i % 4) != 0)
			{
				System.out.println(lineno);
				break;
			}
			directories[level] = line.substring(i);
			String delim = "/";
			StringBuilder b = new StringBuilder();
			// Entries deeper than level may be stale from earlier lines, but only 1 through level
			// are read; level 0 gives an empty line because directories[0] is never appended.
			for (i = 1; i <= level; ++i)
			{
				b.append(delim);
				b.append(directories[i]);
				delim = "/";
			}
			b.append("\n");
			bw.write(b.toString());
			if (level > maxlevel)
				maxlevel = level;
		}
		br.close();
		bw.close();
	}
}
