/*
 * Writes one CSV record per call to a Writer. Each value is wrapped in a quote character with its
 * embedded double quotes doubled, values are joined by a separator, and the record ends with a
 * newline.
 */
package com.evvador.utility;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class CSVUtils {

	private static final char DEFAULT_SEPARATOR = ',';

	public static void writeLine(Writer w, List<String> values) throws IOException {
		// Both shorter overloads pass a space as the quote, so the values a and b are written as "
		// a , b " followed by a newline.
		writeLine(w, values, DEFAULT_SEPARATOR, ' ');
	}

	public static void writeLine(Writer w, List<String> values, char separators) throws IOException {
		writeLine(w, values, separators, ' ');
	}

	// doubles embedded quotes
	private static String followCVSformat(String value) {

		String result = value;
		if (result.contains("\"")) {
			result = result.replace("\"", "\"\"");
		}
		return result;
	}

	public static void writeLine(Writer w, List<String> values, char separators, char customQuote) throws IOException {
		boolean first = true;

		// A space separator means use the default, so a space can never serve as the separator.
		if (separators == ' ') {
			separators = DEFAULT_SEPARATOR;
		}

		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (!first) {
				sb.append(separators);
			}
			// A null value throws NullPointerException inside followCVSformat. An empty list
			// writes only the newline.
			sb.append(customQuote).append(followCVSformat(value)).append(customQuote);
			first = false;
		}
		sb.append("\n");
		w.append(sb.toString());
	}
}
