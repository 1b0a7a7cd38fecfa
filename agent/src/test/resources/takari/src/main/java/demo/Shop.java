/*
 * Multiplies an item's price by a count, so compiling this file needs Item as well.
 */
package demo;

public class Shop {
	public int total(Item item, int count) {
		return item.price() * count;
	}
}
