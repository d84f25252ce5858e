/*
 * Assembles an accented string from a verb's premarker, root and marker using the codes in preds,
 * stores it in slp and prints a trace line. computeSLP processes each part on its own and
 * concatenates the results. applyAccent appends an accent mark after vowels, and addNasalization
 * appends ~ to vowels not already followed by a mark. Both helpers reuse the shared re and renasal
 * matchers and reset them before each use.
 */
package qnd;

import org.torneren.Regex;

public class SLPInfo {

  String sid; // like phi,i or inca etc
  String preds; // like uuu
  String root; // original root
  String premarker; // addition string during making of verb
  String marker;
  String slp; // generated slp

  Regex re = new Regex("", "([aAiIuUfFxXeEoO])");
  /**
   * Matches a vowel that is not already followed by a backslash, slash, caret or tilde.
   */
  Regex renasal = new Regex("", "([aAiIuUfFxXeEoO])(?![\\\\/^~])");

  public void computeSLP() {
    String _premarker = "";
    String _root = "";
    String _marker = "";
    if (premarker != null) {
      String s1 = premarker;
      String prefix = "";
      // A leading two-letter Yi, wu or qu is kept out of accenting and nasalization and put back
      // in front afterwards.
      if (premarker.startsWith("Yi") || premarker.startsWith("wu") || premarker.startsWith("qu")) {
        s1 = premarker.substring(2);
        prefix = premarker.substring(0, 2);
      }

      _premarker = applyAccent(s1, '*', "~");
      _premarker = addNasalization(_premarker);
      _premarker = prefix + _premarker;
    }
    if (root != null) {
      re.reset(root);
      int offset = 0;
      int cnt = 0;
      // Keeps the offset of the last vowel match, so only the part of the root from that vowel on
      // gets the first preds code.
      while (re.find()) {
        offset = re.getOffset(1);
        cnt++;
      }
      if (cnt > 1) {
        cnt = 0;
      }
      String prefix = root.substring(0, offset);
      String remainder = root.substring(offset);
      // preds must be non-null and at least three characters long whenever root or marker is set.
      // Its first character accents the root and its third accents the marker.
      _root = prefix + applyAccent(remainder, preds.charAt(0), "");
    }
    if (marker != null) {
      _marker = applyAccent(marker, preds.charAt(2), "~");
      _marker = addNasalization(_marker);
    }
    slp = _premarker + _root + _marker;
    if (slp.length() == 0) {
      slp = "???";
    }
    System.out.format("%s(%s): %s + %s + %s --> %s\n", sid, preds,
            fixup(premarker), fixup(root), fixup(marker), slp);
  }

  private String fixup(String s) {
    if (s == null) {
      return "_";
    }
    return s;
  }

  private String addNasalization(String s) {
    renasal.reset(s);
    int last = 0;
    StringBuilder sb = new StringBuilder();
    while (renasal.find()) {
      s = renasal.replace("$1~");
    }
    return s;
  }

  private String applyAccent(String s, char ch, String nasal) {
    int cnt;
    String accent, vowel;

    StringBuilder sb = new StringBuilder();

    re.reset(s);
    cnt = 0;
    vowel = null;
    re.reset(s);
    while (re.find()) {
      accent = null;
      if (ch == 'u') {
        accent = "/";
      } else if (ch == 'a') {
        accent = "\\\\";
      } else if (ch == 's') {
        accent = "^";
      } else if (ch == '*') {
        accent = "";
      }

      int last = 0;
      if (accent != null) {
        s = re.replace("$1" + accent + nasal);
      }
    }
    return s;
  }
}
