/*
 * Command-line entry point. With fewer than two arguments it prints the usage line and stops.
 * Otherwise it compiles the rule sets and runs the rules pass, with a new Validator, only if that
 * first step succeeded.
 */
package org.torneren.panini;

/*------------------------------------------------------------------------------------------------
 * Compiles a grammar: java -jar panini.jar paniniDB/ localDirectory/
 */
public class Parser
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.out.println("Usage: java -jar panini.jar paniniDB/ localDirectory/");
			return;
		}
		ParserRuleSet ruleSets = new ParserRuleSet(args[0], args[1]);
		ruleSets.parseRuleSets();
		if (ruleSets.parsed)
			new ParserRules(args[0], args[1], new Validator(args[0], args[1])).parse();
	}
}
