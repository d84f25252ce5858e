/*
 * Empty public class in package qnd, with no fields or methods.
 */
package qnd;

public class RuleCreation {
}
