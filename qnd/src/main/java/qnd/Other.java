/*
 * Squares the value returned by getN() of the wrapped Foo.
 */
package qnd;

public class Other
{
	Foo f;

	public Other(Foo f)
	{
		this.f = f;
	}
	
	int doSomething()
	{
		return f.getN() * f.getN();
	}
	
}
