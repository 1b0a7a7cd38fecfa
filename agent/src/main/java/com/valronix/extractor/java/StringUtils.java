/*
 * Joins the elements of an iterable or array into one string with the separator between
 * neighbours, writing each null element as the text <null>.
 */
package com.valronix.extractor.java;

import java.util.Arrays;

/** String helpers shared by the agent and its interceptors. */
public final class StringUtils {

	private StringUtils() {
		// Prevent instantiation
	}

	public static String glue(String sep, Iterable<?> l) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object o : l) {
			// The separator goes before every element but the first, so an empty input gives an
			// empty string and a single element gives no separator.
			if (first)
				first = false;
			else
				sb.append(sep);
			sb.append(o == null ? "<null>" : o.toString());
		}
		return sb.toString();
	}

	public static String glue(String sep, Object[] a) {
		return glue(sep, Arrays.asList(a));
	}

	public static String glue(String sep, String... a) {
		// The cast picks the Object[] overload; without it this call would resolve back to this
		// String... method itself.
		return glue(sep, (Object[]) a);
	}
}
