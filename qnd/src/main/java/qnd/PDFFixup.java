/*
 * Tools for reorganising per-page PDF files from tab-separated mapping lines, where field 0 is a
 * prefix, field 1 a target page range, field 2 a source file name and field 3 a source page range.
 * pdfFixup turns the mappings into mv commands. pdfFixup2 expands them into one PDFInfo per page
 * and writes two sorted listings that flag repeated pages. sortScript adds a hand column to two
 * image indexes and then has createScript write cp commands. The class is its own Comparator, so
 * sortType must be set before each Collections.sort.
 */
package qnd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.TextFormatter;

public class PDFFixup implements Comparator<PDFFixup.PDFInfo>
{

	/**
	 * 0 orders by prefix then target page; any other value orders by file name then source page.
	 */
	int		sortType			= 0;

	String	oldDirectoryName	= "OldName/";

	int		lengthOldDirectoryName= oldDirectoryName.length();

	String	newDirectoryName	= "NewName/";

	/**
	 * Used to strip the directory from output names when reporting a source that was already
	 * mapped.
	 */
	int		lengthNewDirectoryName= newDirectoryName.length();

	/**
	 * re1 reads a single page such as "p12"; re2 reads a span such as "p3-7" or "p3-p7".
	 */
	Regex		re1				= new Regex("", "p(\\d+)");

	Regex		re2				= new Regex("", "p(\\d+)-p?(\\d+)");

	/*--------------------------------------------------------------------------------------------
	 * Do everything.
	 *------------------------------------------------------------------------------------------*/
	void pdfFixup(String infile, String outfile, String directory) throws Exception
	{
		// Maps each source file already scheduled to its output name, so each source is moved at
		// most once.
		Hashtable<String, String> inputHash = new Hashtable<String, String>();
		Hashtable<String, HandSortInfo> handHash = new Hashtable<String, HandSortInfo>();
		// Listed names are stored with 0, and assigned output names get the 1-based input line
		// number, so a nonzero lookup means the output is already taken.
		Hashtable<String, Integer> directoryHash = new Hashtable<String, Integer>();
		String directoryFiles[] = IOAssistance.readEntireFile(directory).split("\n");
		for (String directoryFile : directoryFiles)
			directoryHash.put(directoryFile.trim(), 0);
		String input = IOAssistance.readEntireFile(infile);
		BufferedWriter bw = IOAssistance.openWriter(outfile);
		int result[] = new int[2], targetStart, targetEnd, sourceStart, sourceEnd;
		String[] lines = input.split("\n"), fields;
		int lineNumber = 0, i, j;
		String in, out;
		for (String line : lines)
		{
			++lineNumber;
			line = line.trim();
			fields = line.split("\t");
			// Lines with fewer than five fields are echoed if non-blank and skipped.
			if (fields.length < 5)
			{
				if (line.length() != 0)
					System.out.println(line);
				continue;
			}
			// result is reused by both calls, so its values are copied out before the second call
			// overwrites them.
			parseRange(fields[1], result);
			targetStart = result[0];
			targetEnd = result[1];
			parseRange(fields[3], result);
			sourceStart = result[0];
			sourceEnd = result[1];
			// Both spans must cover the same number of pages; e.g. target p3-5 with source p10-12
			// maps 10 to 3, 11 to 4 and 12 to 5.
			if ((sourceEnd - sourceStart) != (targetEnd - targetStart))
				System.out.format("Bad line: %s\n", line);
			else
			{
				String harvardPrefix = fields[0];
				// Drops the last four characters of field 2 before building the source name.
				String filename = fields[2].substring(0, fields[2].length() - 4);
				for (i = sourceStart, j = targetStart; i <= sourceEnd; ++i, ++j)
				{
					in = String.format("acsamDat_h%s_p%s.pdf", filename, TextFormatter.intToString(i, 3));
					out = String.format("%sh%sacsamdat_p%s.pdf", newDirectoryName, harvardPrefix, TextFormatter.intToString(
							j, 2));
					// A source already mapped is not moved again; the report names the earlier
					// output without its directory and its last four characters.
					if (inputHash.get(in) == null)
					{
						Integer lineNo = directoryHash.get(in);
						// The source must appear in the directory listing, and its output must not
						// be claimed by an earlier line; otherwise only a message is printed.
						if (lineNo == null)
							System.out.format("Not in list of split pdfs: %s (%d)\n", in, lineNumber);
						else if ((lineNo = directoryHash.getOrDefault(out, 0)) != 0)
							System.out.format("Skipping duplicate output (%d and %d): %s\n", lineNo, lineNumber, out);
						else
						{
							directoryHash.put(out, lineNumber);
							inputHash.put(in, out);
							// The source is read from oldDirectoryName, while out already carries
							// newDirectoryName.
							bw.write(String.format("mv %s%s %s\n", oldDirectoryName, in, out));
						}
					}
					else
					{
						String abbreviatedName = out.substring(lengthNewDirectoryName);
						abbreviatedName = abbreviatedName.substring(0, abbreviatedName.length() - 4);
						System.out.format("%s shown in %s\n", abbreviatedName, inputHash.get(in).substring(lengthNewDirectoryName));
					}
				}
			}
		}
		bw.close();
	}
	/*-------------------------------------------------------------------------------------------
	 * Write the page mappings sorted by Harvard prefix and page, then by source file and page,
	 * marking duplicates.
	 *-----------------------------------------------------------------------------------------*/
	void pdfFixup2(String infile, String outfile) throws Exception
	{
		String input = IOAssistance.readEntireFile(infile);
		BufferedWriter bw = IOAssistance.openWriter(outfile);
		int result[] = new int[2], sourceStart, sourceEnd, targetStart, targetEnd;
		String[] lines = input.split("\n"), fields;
		ArrayList<PDFInfo> pdfInfo = new ArrayList<PDFInfo>();
		int lineNumber = 0, i, j;
		for (String line : lines)
		{
			++lineNumber;
			line = line.trim();
			fields = line.split("\t");
			if (fields.length < 5)
			{
				if (line.length() != 0)
					System.out.println(line);
			}
			else
			{
				parseRange(fields[1], result);
				targetStart = result[0];
				targetEnd = result[1];
				parseRange(fields[3], result);
				sourceStart = result[0];
				sourceEnd = result[1];
				if ((sourceEnd - sourceStart) != (targetEnd - targetStart))
					System.out.format("Bad line: %s\n", line);
				else
				{
					String harvardPrefix = fields[0];
					String filename = fields[2];
					String author = "none";
					if (fields.length > 4)
						author = fields[4];
					String comment = "";
					if (fields.length > 5)
						comment = fields[5];
					// Each page of the span becomes one record that remembers the input line it
					// came from.
					for (i = targetStart, j = sourceStart; i <= targetEnd; ++i, ++j)
					{
						PDFInfo pi = new PDFInfo();
						pdfInfo.add(pi);
						pi.harvard = harvardPrefix;
						pi.targetPage = i;
						pi.filename = filename;
						pi.sourcePage = j;
						pi.author = author;
						pi.comment = comment;
						pi.originalLine = lineNumber;
					}
				}
			}
		}
		bw.write("Request 2.\n");
		sortType = 0;
		// Collections.sort is stable, so records with equal keys keep their input order.
		Collections.sort(pdfInfo, this);
		// These starting values match no real record, so the first record is never marked; "*"
		// then flags each record with the same prefix and target page as the one before it.
		String lastHarvard = "xxx";
		int lastTarget = -1;
		for (PDFInfo pi : pdfInfo)
		{
			if (pi.harvard.equals(lastHarvard) && pi.targetPage == lastTarget)
				bw.write("*");
			else
				bw.write(" ");
			lastHarvard = pi.harvard;
			lastTarget = pi.targetPage;
			bw.write(pi.toString());
			bw.write("\n");
		}
		bw.write("\n\nRequest 3.\n");
		sortType = 1;
		Collections.sort(pdfInfo, this);
		String lastFilename = "xxx";
		int lastSource = -1;
		// "!" flags a source page of a file that is used by more than one record.
		for (PDFInfo pi : pdfInfo)
		{
			if (pi.filename.equals(lastFilename) && pi.sourcePage == lastSource)
				bw.write("!");
			else
				bw.write(" ");
			lastFilename = pi.filename;
			lastSource = pi.sourcePage;
			bw.write(pi.toString());
			bw.write("\n");
		}
		bw.close();
	}
	/*-------------------------------------------------------------------------------------------
	 * Read the hand-sorted index, add a hand column to the image indexes and write a copy script.
	 *-----------------------------------------------------------------------------------------*/
	void sortScript() throws Exception
	{
		String sortedByHand = "/Users/jdoe/Downloads/SortByHand2/indexSortedByHand.txt";
		BufferedReader br = IOAssistance.openReader(sortedByHand);
		Hashtable<String, HandSortInfo> h = new Hashtable<String, HandSortInfo>();
		int lineNumber = 0;
		String line;
		while ((line = br.readLine()) != null)
		{
			++lineNumber;
			if (lineNumber == 1175)
				lineNumber = 1175;
			// Blank lines and lines starting with '#' are skipped.
			if (line.length() == 0 || line.charAt(0) == '#')
				continue;
			String[] fields = line.split("\t");
			HandSortInfo hsi = new HandSortInfo(fields, lineNumber);
			// A repeated key only adds its page range; the hand from the key's first line is kept.
			HandSortInfo sofar = h.get(hsi.key);
			if (sofar == null)
				h.put(hsi.key, hsi);
			else
				sofar.addPages(fields[1]);
		}
		br.close();
		// Order matters: createScript reads the file that this second addColumn call writes.
		addColumn(h, "/Users/jdoe/Downloads/SortByHand2/dataSheetImagesIndex.txt");
		addColumn(h, "/Users/jdoe/Downloads/SortByHand2/dataSheetImagesIndexMalten.txt");
		createScript("/Users/jdoe/Downloads/SortByHand2/dataSheetImagesIndexMaltenWithHand.txt", "/Users/jdoe/Downloads/SortByHand2/sortbyhand.sh");
	}
	/**
	 * Example: "h0123tlkacsamdat_p07.pdf" gives key "0123tlk" and page "07"; the suffix after the
	 * four digits may also be empty.
	 */
	static Regex	reHand	= new Regex("", "^h(\\d{4}(?:cjm|czm|dep|klp|tlk|[etnabAB]|v1|v2|))acsamdat_p(\\d{2})\\.pdf$");

	private void addColumn(Hashtable<String, HandSortInfo> h, String filename) throws Exception
	{
		int n = 0;
		BufferedReader br = IOAssistance.openReader(filename);
		String line, out;
		// Every ".txt" in the path is replaced, so the output is written beside the input.
		out = filename.replace(".txt", "WithHand.txt");
		System.out.format("%s: Adding hand column to create %s\n", new File(filename).getName(), new File(out).getName());
		BufferedWriter bw = IOAssistance.openWriter(out);
		int numFound = 0;

		while ((line = br.readLine()) != null)
		{
			++n;
			boolean found = false;
			reHand.reset(line);
			if (reHand.find())
			{
				String hand = reHand.getGroup(1);
				HandSortInfo hsi = h.get(hand);
				if (hsi != null)
				{
					String page = reHand.getGroup(2);
					// Pages are compared as strings, which is why HandSortInfo stores them
					// zero-padded to two digits.
					if (hsi.pages.contains(page))
					{
						found = true;
						++numFound;
						bw.write(String.format("%s\t%s\n", line, hsi.hand));
					}
					else
						System.out.format("%d. %s: key %s found in indexSortedByHand.txt but only pages %s were found for this key.\n", n, line,
								hand, stringify(hsi.pages));
				}
				else
					System.out.format("%d. %s: key %s not found in indexSortedByHand.txt\n", n, line, hand);
			}
			else
				System.out.format("%d. %s: no match\n", n, line);
			// Every input line is written exactly once, with "?" as the hand when no match was
			// made.
			if (!found)
				bw.write(String.format("%s\t?\n", line));
		}
		System.out.format("%d of %d found\n", numFound, n);
		br.close();
		bw.close();
	}

	/**
	 * Joins with ", "; an empty list gives an empty string.
	 */
	private String stringify(ArrayList<String> a)
	{
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String s : a)
		{
			sb.append(delim);
			delim = ", ";
			sb.append(s);
		}
		return sb.toString();
	}
	/*-------------------------------------------------------------------------------------------
	 * Write cp commands that copy each image into the directory of its hand.
	 *-----------------------------------------------------------------------------------------*/
	private void createScript(String filename, String scriptname) throws Exception
	{
		BufferedReader br = IOAssistance.openReader(filename);
		BufferedWriter bw = IOAssistance.openWriter(scriptname);
		Hashtable<String, ArrayList<String>> h = new Hashtable<String, ArrayList<String>>();
		String line, key;
		int n = 0;
		System.out.format("Creating script from %s\n", new File(filename).getName());
		while ((line = br.readLine()) != null)
		{
			String[] columns = line.split("\t");
			// Only lines with exactly two columns are grouped; lines with hand "?" are grouped but
			// never written, since only the five named hands are emitted.
			if (columns.length == 2)
			{
				key = columns[1];
				ArrayList<String> a = h.get(key);
				if (a == null)
				{
					a = new ArrayList<String>();
					h.put(key, a);
				}
				a.add(columns[0]);
			}
		}
		// Commands are written hand by hand in this fixed order, and within a hand in input order.
		for (String hand : new String[] { "cjm", "czm", "dep", "klp", "tlk" })
		{
			ArrayList<String> a = h.getOrDefault(hand, new ArrayList<String>());
			for (String s : a)
				bw.write(String.format("cp DataSheetImagesMalten/%s DataSheetImagesSortedByHand/%s\n", s, hand));
		}
		br.close();
		bw.close();
	}
	/*-------------------------------------------------------------------------------------------
	 * Parse "pN" or "pN-M" (or "pN-pM") into result[0] and result[1].
	 *-----------------------------------------------------------------------------------------*/
	void parseRange(String range, int[] result) throws Exception
	{
		// A dash selects the span pattern; either way, the method throws when the chosen pattern
		// finds no match.
		if (range.contains("-"))
		{
			re2.reset(range);
			if (!re2.find())
				throw new Exception(String.format("Bad range: %s", range));
			result[0] = Integer.parseInt(re2.getGroup(1));
			result[1] = Integer.parseInt(re2.getGroup(2));
		}
		else
		{
			re1.reset(range);
			if (!re1.find())
				throw new Exception(String.format("Bad range: %s", range));
			result[0] = Integer.parseInt(re1.getGroup(1));
			// A single page gives the same start and end, e.g. "p12" gives 12 and 12.
			result[1] = result[0];
		}
	}
	/*-------------------------------------------------------------------------------------------
	 * Order by Harvard prefix and target page, or by file name and source page.
	 *-----------------------------------------------------------------------------------------*/
	public int compare(PDFInfo pi1, PDFInfo pi2)
	{
		int comp = 0;
		if (sortType == 0)
		{
			comp = pi1.harvard.compareTo(pi2.harvard);
			if (comp == 0)
				comp = pi1.targetPage - pi2.targetPage;
		}
		else
		{
			comp = pi1.filename.compareTo(pi2.filename);
			if (comp == 0)
				comp = pi1.sourcePage - pi2.sourcePage;
		}
		return comp;
	}

	public class PDFInfo
	{
		String	harvard;

		int		targetPage;

		String	filename;

		int		sourcePage;

		String	author;

		String	comment;

		int		originalLine;

		public String toString()
		{
			// Layout: prefix, pN, file name, pM, author, an optional tab and comment, then the
			// source line number in brackets with no tab before it.
			String s = String.format("%s\tp%d\t%s\tp%d\t%s", harvard, targetPage, filename, sourcePage, author);
			if (this.comment.length() > 0)
				s += "\t" + comment;
			s += String.format("[%s]", originalLine);
			return s;
		}
	}

	/**
	 * Unlike re2, this pattern does not accept a "p" before the second number.
	 */
	static Regex	reSorted	= new Regex("", "p(\\d+)-(\\d+)");

	public class HandSortInfo
	{
		String						key;

		/**
		 * Two-digit strings built by fixup, so they compare equal to the page group of reHand.
		 */
		ArrayList<String>	pages	= new ArrayList<String>();

		String						hand;

		int							lineNumber;

		void addPages(String additionalPages)
		{
			int first, last;
			reSorted.reset(additionalPages);
			if (reSorted.find())
			{
				first = Integer.parseInt(reSorted.getGroup(1));
				last = Integer.parseInt(reSorted.getGroup(2));
			}
			else
				first = last = Integer.parseInt(additionalPages.substring(1));
			for (int i = first; i <= last; ++i)
				pages.add(fixup(i));
		}

		String fixup(int n)
		{
			// 7 becomes "07"; values of 10 and above are unchanged.
			if (n < 10)
				return "0" + n;
			return "" + n;
		}

		/**
		 * Needs at least five fields; the hand is field 4 up to its first comma, e.g. "klp,tlk"
		 * gives "klp".
		 */
		HandSortInfo(String[] fields, int lineNumber)
		{
			key = fields[0];
			addPages(fields[1]);
			this.hand = fields[4];
			int idx = hand.indexOf(",");
			if (idx != -1)
				hand = hand.substring(0, idx);
			this.lineNumber = lineNumber;
		}
	}
}
