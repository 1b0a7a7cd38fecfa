package demo;

/** A small program that the tests run under the agent. */
public class Shop {
	public static void main(String[] args) {
		// Prints 27, from 2*3 + 4*5 + 1, which the tracing tests expect.
		System.out.println(total(2, 3) + total(4, 5) + discount());
	}

	static int total(int price, int count) {
		return price * count;
	}

	static int discount() {
		return 1;
	}
}
