// Stand-in for the AEVI print API's TextRow: one line of text and its alignment.
package com.telbelia.print.model;

public class TextRow {

    private final String text;
    private Alignment alignment = Alignment.LEFT;

    TextRow(String text) {
        this.text = text;
    }

    public TextRow align(Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    @Override
    public String toString() {
        return alignment + " " + text;
    }
}
