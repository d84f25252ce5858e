package qnd;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.TextFormatter;

/**
 * Builds page rename scripts and duplicate reports from a tab-separated list. The order compare
 * gives depends on sortType, which must be set before each sort.
 */
public class PDFFixup implements Comparator<PDFFixup.PDFInfo> {

  int sortType = 0;
  String oldDirectoryName = "OldName/";
  int lengthOldDirectoryName = oldDirectoryName.length();
  String newDirectoryName = "NewName/";
  int lengthNewDirectoryName = newDirectoryName.length();
  /**
   * re1 reads "p7" as 7. re2 reads "p12-15" or "p12-p15" as 12 and 15.
   */
  Regex re1 = new Regex("", "p(\\d+)");
  Regex re2 = new Regex("", "p(\\d+)-p?(\\d+)");

  /**
   * directory lists the split PDF names, one per line. Each row with at least 5 fields maps the
   * source pages of sa[2] onto target pages and writes one mv per page.
   */
  void pdfFixup(String infile, String outfile, String directory) throws Exception {
    String line, in, out;
    Hashtable<String, String> inputHash = new Hashtable<String, String>();
    String[] sa, saa;
    String s, harvard, filename;

    Hashtable<String, Integer> directoryHash = new Hashtable<String, Integer>();
    s = IOAssistance.readEntireFile(directory);
    sa = s.split("\n");
    for (String s2: sa) {
      // Listed names map to 0. Outputs claimed later map to their row number, which starts at 1,
      // so a non-zero value marks an output already used.
      directoryHash.put(s2.trim(), 0);
    }

    s = IOAssistance.readEntireFile(infile);
    BufferedWriter bw = IOAssistance.openWriter(outfile);
    int i, j, lineNo;
    int[] source = new int[2];
    int[] target = new int[2];
    saa = s.split("\n");
    lineNo = 0;
    for (String sz : saa) {
      lineNo++;
      line = sz.trim();
      sa = line.split("\t");
      // Rows with fewer than 5 fields are echoed and skipped; blank rows are skipped silently.
      if (sa.length < 5) {
        if (line.length() != 0) {
          System.out.println(line);
        }
        continue;
      }
      // 0: harvard 1: target pages 2: file name 3: source pages 4: author
      parseRange(sa[1], target);
      int ptarget = target[0];
      int ptend = target[1];
      parseRange(sa[3], source);
      int psource = source[0];
      int pend = source[1];

      // Both ranges must hold the same number of pages, so p3-p5 against p10-p11 is rejected.
      if (pend - psource != ptend - ptarget) {
        System.out.format("Bad line: %s\n", line);
        continue;
      }
      harvard = sa[0];
      // Drops a 4-character extension from the file name.
      filename = sa[2].substring(0, sa[2].length() - 4);
      for (i = psource, j = ptarget; i <= pend; i++, j++) {
        in = String.format("acsamDat_h%s_p%s.pdf", filename,
                TextFormatter.intToString(i, 3));
        out = String.format("%sh%sacsamdat_p%s.pdf", newDirectoryName,
                harvard, TextFormatter.intToString(j, 2));
        // An input page is moved at most once. A second mapping of it is reported along with the
        // output it already went to.
        if (inputHash.get(in) == null) {
          Integer directoryLine = directoryHash.get(in);
          if (directoryLine == null) {
            System.out.format("Not in list of split pdfs: %s (%d)\n", in, lineNo);
            // continue skips only this page, not the rest of the row.
            continue;
          } else if ((directoryLine = directoryHash.getOrDefault(out, 0)) != 0) {
            System.out.format("Skipping duplicate output (%d and %d): %s\n",
                    directoryLine, lineNo, out);
            continue;
          }
          directoryHash.put(out, lineNo);
          inputHash.put(in, out);
          bw.write(String.format("mv %s%s %s\n", oldDirectoryName, in, out));
        } else {
          // Strips the directory prefix and ".pdf" for the message.
          s = out.substring(lengthNewDirectoryName);
          s = s.substring(0, s.length() - 4);
          System.out.format("%s shown in %s\n", s, inputHash.get(in).substring(lengthNewDirectoryName));
        }
      }
    }
    bw.close();
  }

  /**
   * Expands every row into one PDFInfo per page. It then writes two listings: one by sa[0] and
   * target page, one by file and source page.
   */
  void pdfFixup2(String infile, String outfile) throws Exception {
    String line;
    String[] sa, saa;
    String s, harvard, filename;

    s = IOAssistance.readEntireFile(infile);
    BufferedWriter bw = IOAssistance.openWriter(outfile);
    int i, lineNo;
    int[] source = new int[2];
    int[] target = new int[2];
    saa = s.split("\n");
    lineNo = 0;
    ArrayList<PDFInfo> al = new ArrayList<PDFInfo>();
    for (String sz : saa) {
      lineNo++;
      line = sz.trim();
      sa = line.split("\t");
      if (sa.length < 5) {
        if (line.length() != 0) {
          System.out.println(line);
        }
        continue;
      }
      // 0: harvard 1: target pages 2: file name 3: source pages 4: author 5: comment
      parseRange(sa[1], target);
      int ptarget = target[0];
      int ptend = target[1];
      parseRange(sa[3], source);
      int psource = source[0];
      int pend = source[1];

      if (pend - psource != ptend - ptarget) {
        System.out.format("Bad line: %s\n", line);
        continue;
      }
      harvard = sa[0];
      filename = sa[2];
      String author = "none";
      // Always true after the length check above, so author always comes from sa[4].
      if (sa.length > 4) {
        author = sa[4];
      }
      String comment = "";
      if (sa.length > 5) {
        comment = sa[5];
      }


      for (i = ptarget; i <= ptend; i++, psource++) {
        PDFInfo pi = new PDFInfo();
        al.add(pi);
        pi.harvard = harvard;
        pi.targetPage = i;
        pi.filename = filename;
        pi.sourcePage = psource;
        pi.author = author;
        pi.comment = comment;
        pi.originalLine = lineNo;
      }
    }

    bw.write("Request 2.\n");
    sortType = 0;
    // Collections.sort is stable, so rows with equal keys keep their input order.
    Collections.sort(al, this);
    // These sentinels keep the first row unmarked; parseRange never yields page -1.
    String lastHarvard = "xxx";
    int lastTarget = -1;
    for (PDFInfo pi : al) {
      // "*" marks a row with the same key and target page as the one before it.
      if (pi.harvard.equals(lastHarvard) && (pi.targetPage == lastTarget)) {
        bw.write("*");
      } else {
        bw.write(" ");
      }
      lastHarvard = pi.harvard;
      lastTarget = pi.targetPage;
      bw.write(pi.toString());
      bw.write("\n");
    }
    bw.write("\n\nRequest 3.\n");
    sortType = 1;
    Collections.sort(al, this);
    String lastFilename = "xxx";
    int lastSource = -1;
    for (PDFInfo pi : al) {
      // "!" marks a further row for the same source page.
      if (pi.filename.equals(lastFilename) && (pi.sourcePage == lastSource)) {
        bw.write("!");
      } else {
        bw.write(" ");
      }
      lastFilename = pi.filename;
      lastSource = pi.sourcePage;
      bw.write(pi.toString());
      bw.write("\n");
    }
    bw.close();
  }

  /**
   * A range containing '-' must match re2, and one without must match re1. Otherwise it throws,
   * and since neither caller catches it, the whole run ends. find is unanchored, so text around
   * the match is ignored. A range whose end is before its start is accepted.
   */
  void parseRange(String range, int[] result) throws Exception {
    if (range.contains("-")) {
      re2.reset(range);
      if (!re2.find()) {
        throw new Exception(String.format("Bad range: %s", range));
      }
      result[0] = Integer.parseInt(re2.getGroup(1));
      result[1] = Integer.parseInt(re2.getGroup(2));
    } else {
      re1.reset(range);
      if (!re1.find()) {
        throw new Exception(String.format("Bad range: %s", range));
      }
      result[0] = Integer.parseInt(re1.getGroup(1));
      result[1] = result[0];
    }
  }

  /**
   * This is a non-static inner class, so each instance needs an enclosing PDFFixup.
   */
  public class PDFInfo {

    String harvard;
    int targetPage;
    String filename;
    int sourcePage;
    String author;
    String comment;
    int originalLine;

    @Override
    public String toString() {
      String s;

      s = String.format("%s\tp%d\t%s\tp%d\t%s",
              harvard, targetPage, filename, sourcePage, author);
      if (comment.length() > 0) {
        s += "\t" + comment;
      }
      // The row number follows the last field directly, with no tab.
      s += String.format("[%s]", originalLine);
      return s;
    }
  }

  /**
   * Pages come from \d+ and are non-negative, so the subtraction cannot overflow.
   */
  public int compare(PDFInfo pi1, PDFInfo pi2) {
    int comp = 0;

    if (sortType == 0) {
      comp = pi1.harvard.compareTo(pi2.harvard);
      if (comp == 0) {
        comp = pi1.targetPage - pi2.targetPage;
      }
    } else {
      comp = pi1.filename.compareTo(pi2.filename);
      if (comp == 0) {
        comp = pi1.sourcePage - pi2.sourcePage;
      }
    }
    return comp;
  }
}
