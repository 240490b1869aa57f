package com.evvador.tools;

/**
 * Result of a camera scan: the decoded text, or null when the scan was cancelled.
 */
public class IntentResult {

    private final String contents;

    public IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
