/*
 * Pairs a fixed kind number with a value that can be replaced later.
 */
package app.feed;

public final class ValueBox {
	public final int kind;
	public Object value;

	public ValueBox(int kind) {
		this.kind = kind;
	}
}
