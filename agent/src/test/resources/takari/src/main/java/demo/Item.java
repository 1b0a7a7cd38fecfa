/*
 * Supplies a fixed price of 3 for the Takari fixture build.
 */
package demo;

public class Item {
	public int price() {
		return 3;
	}
}
