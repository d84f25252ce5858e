/*
 * Anything that implements it supplies a single int through getN.
 */
package qnd;

public interface Foo
{
	int getN();
}
