/*
 * Holds one rule's fields as plain strings and renders them as a single self-closing description
 * XML element. toString writes each non-null field as name="value" in a fixed order. Before a
 * value is written, format and fixup remove backtick and semicolon characters and then pass it
 * through XMLUtils.escape.
 */
package qnd;

import org.torneren.XMLUtils;

public class RuleInfo {

  String sutra;
  String tag;
  String ruleset;
  String source, target, lcontext, rcontext;
  String root, affix;
  String optional;

  public RuleInfo(String sutra, String tag, String ruleset, String source,
          String target, String lcontext, String rcontext, String root, String affix,
          String optional) {
    this.sutra = sutra;
    this.tag = tag;
    this.ruleset = ruleset;
    this.source = source;
    this.target = target;
    this.lcontext = lcontext;
    this.rcontext = rcontext;
    this.root = root;
    this.affix = affix;
    this.optional = optional;
  }

  @Override
  public String toString() {
    // sutra is not among the written attributes.
    StringBuilder sb = new StringBuilder();
    sb.append("<description ");
    format(sb, tag, "tag");
    format(sb, ruleset, "ruleset");
    format(sb, source, "source");
    format(sb, target, "target");
    format(sb, lcontext, "lcontext");
    format(sb, rcontext, "rcontext");
    format(sb, root, "root");
    format(sb, affix, "affix");
    format(sb, optional, "optional");
    sb.append("/>");
    return sb.toString();
  }

  /**
   * A null value produces no attribute at all. Each attribute carries a trailing space, so the
   * element ends as " />".
   */
  private void format(StringBuilder sb, String value, String name) {
    if (value != null) {
      sb.append(String.format("%s=\"%s\" ", name, fixup(value)));
    }
  }

  private String fixup(String s) {
    s = s.replaceAll("\\`", "");
    s = s.replaceAll("\\;", "");
    s = XMLUtils.escape(s);
    return s;
  }
}
