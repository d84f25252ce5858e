package org.torneren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/*------------------------------------------------------------------------------------------------
 * Opens, reads and writes text files: UTF-8 unless a charset is given, whatever the locale.
 */
public class IOAssistance
{
	/**
	 * Only the first charset name is used, and an unknown name throws from Charset.forName.
	 */
	public static BufferedReader openReader(String filename, String... charsetName) throws Exception
	{
		Charset charset = charsetName.length > 0 ? Charset.forName(charsetName[0]) : StandardCharsets.UTF_8;
		return new BufferedReader(new InputStreamReader(new FileInputStream(filename), charset));
	}

	/**
	 * An existing file is overwritten from the start; only the first charset given is used.
	 */
	public static BufferedWriter openWriter(String filename, Charset... charset) throws Exception
	{
		Charset cs = charset.length > 0 ? charset[0] : StandardCharsets.UTF_8;
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), cs));
	}
	/*--------------------------------------------------------------------------------------------
	 * The file's exact text: line endings and a leading BOM stay as they are.
	 *------------------------------------------------------------------------------------------*/
	public static String readEntireFile(String filename) throws Exception
	{
		// Always decoded as UTF-8, unlike openReader, which can be given another charset.
		return new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
	}
}
