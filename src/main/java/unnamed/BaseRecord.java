/*
 * Abstract base type whose only member is a public integer counter that starts at zero.
 */
package unnamed;

public abstract class BaseRecord {
	public int counter = 0;
}
