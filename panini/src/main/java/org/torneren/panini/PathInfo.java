package org.torneren.panini;

/*------------------------------------------------------------------------------------------------
 * Where a path was seen: the rule and the line.
 */
public class PathInfo
{
	public String	ruleNumber;

	public int		lineNumber;

	public PathInfo(String ruleNumber, int lineNumber)
	{
		this.ruleNumber = ruleNumber;
		this.lineNumber = lineNumber;
	}

	/**
	 * Prints as rule(line), e.g. A6.1.87(19), the form birdseye.txt lists.
	 */
	public String toString()
	{
		return String.format("%s(%d)", ruleNumber, lineNumber);
	}
}
