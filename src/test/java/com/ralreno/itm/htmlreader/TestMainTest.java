/*
 * Runs Test.main with System.out captured and checks the exact text it prints, including the line
 * separator.
 */
package com.ralreno.itm.htmlreader;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Test.main prints the text from the marker on. */
public class TestMainTest {
	@org.junit.Test
	public void mainPrintsFromTheMarkerOn() {
		// Keeps the real stream so the finally block can restore it even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("&@_@_@&www.sina.com" + System.lineSeparator(), printed.toString());
	}
}
