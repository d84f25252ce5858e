package org.torneren.panini;

/*------------------------------------------------------------------------------------------------
 * The type of the (unused) table of macros of ParserRules.
 */
public class Macro
{
}
