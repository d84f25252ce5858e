package org.torneren;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*------------------------------------------------------------------------------------------------
 * A pattern and the input it is matched against, over java.util.regex.
 */
public class Regex
{
	Pattern	pattern;

	Matcher	matcher;

	/**
	 * Kept so that replace can run a separate matcher over the same text.
	 */
	String	input;
	/*--------------------------------------------------------------------------------------------
	 * Constructor.
	 *------------------------------------------------------------------------------------------*/
	public Regex(String input, String pattern)
	{
		// A malformed pattern throws PatternSyntaxException here, when the object is built.
		this.pattern = Pattern.compile(pattern);
		this.input = input;
		this.matcher = this.pattern.matcher(input);
	}
	/*--------------------------------------------------------------------------------------------
	 * Match against new input, from its start.
	 *------------------------------------------------------------------------------------------*/
	public void reset(String input)
	{
		this.input = input;
		// Resetting drops the current match, so getGroup and getOffset need a new successful find
		// first.
		matcher.reset(input);
	}

	public boolean find()
	{
		return matcher.find();
	}

	public String getGroup(int n)
	{
		// Group 0 is the whole match; a group that took no part in the match gives null.
		return matcher.group(n);
	}
	/*--------------------------------------------------------------------------------------------
	 * Where group n of the current match starts in the input.
	 *------------------------------------------------------------------------------------------*/
	public int getOffset(int n)
	{
		return matcher.start(n);
	}
	/*--------------------------------------------------------------------------------------------
	 * The input with every match replaced ($1 for a group, \\ for a backslash); the current
	 * match and its place stay as they are.
	 *------------------------------------------------------------------------------------------*/
	public String replace(String replacement)
	{
		// A separate Matcher is used because replaceAll on matcher would reset it and lose the
		// position of find.
		return pattern.matcher(input).replaceAll(replacement);
	}
}
