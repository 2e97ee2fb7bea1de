package com.dorvavan.dailybhajans;

/**
 * Console output for the app's listeners.
 */
public class View {

	/** Prints the text as a second-level heading. */
	public static void header2(String name) {
		System.out.println();
		System.out.println("================== " + name + " ==================");
		System.out.println();
	}
}
