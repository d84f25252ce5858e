package qnd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.Hashtable;

import org.torneren.IOAssistance;
import org.torneren.Regex;

/*------------------------------------------------------------------------------------------------
 * Lists the external http links found in the HTML files under home, each link once.
 */
public class ForeignLinks
{
	/*--------------------------------------------------------------------------------------------
	 * Members.
	 *------------------------------------------------------------------------------------------*/
	String						home				= "/Users/jdoe/TorneRenHTML/";

	/**
	 * Assumes every absolute path found starts with home, so cutting off this many characters
	 * leaves the relative path.
	 */
	int								prefixLength= home.length();

	BufferedWriter			bw					= null;
	
	Regex							reHTTP			= new Regex("", "['\"](http://[^'\"]+?)['\"]");

	Hashtable<String, Boolean>	h					= new Hashtable<String, Boolean>();
	/*--------------------------------------------------------------------------------------------
	 * Constructor.
	 *------------------------------------------------------------------------------------------*/
	public ForeignLinks(BufferedWriter bw) throws Exception
	{
		// The writer belongs to the caller; nothing here flushes or closes it.
		this.bw = bw;
	}
	/*--------------------------------------------------------------------------------------------
	 * Do everything.
	 *------------------------------------------------------------------------------------------*/
	public void parse() throws Exception
	{
		File dir = new File(home);
		search(dir);
	}
	/*--------------------------------------------------------------------------------------------
	 * Recursively scan a directory's .html files for links not seen before.
	 *------------------------------------------------------------------------------------------*/
	public void search(File dir) throws Exception
	{
		BufferedReader br = null;
		String line;
		File[] files = dir.listFiles();
		boolean filenameWritten;
		for (File f : files)
		{
			if (f.isDirectory())
				search(f);
			else if (f.getName().endsWith(".html"))
			{
				br = IOAssistance.openReader(f.getAbsolutePath());
				// Reset for each file so the header is written lazily, only once the file yields
				// its first new URL.
				filenameWritten = false;
				while ((line = br.readLine()) != null)
				{
					reHTTP.reset(line);
					while (reHTTP.find())
					{
						String url = reHTTP.getGroup(1);
						if (h.get(url) == null)
						{
							h.put(url, true);
							if (!filenameWritten)
							{
								bw.write(f.getAbsolutePath().substring(prefixLength));
								bw.write("\n");
								filenameWritten = true;
							}
							bw.write(reHTTP.getGroup(1));
							bw.write("\n");
						}
					}
				}
				if (filenameWritten)
					bw.write("\n");
				br.close();
			}
		}
	}
}
