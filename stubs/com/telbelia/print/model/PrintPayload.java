// Stand-in for the AEVI print API's PrintPayload: the rows of one print job and the printer it is
// meant for.
package com.telbelia.print.model;

import java.util.ArrayList;
import java.util.List;

public class PrintPayload {

    private final List<TextRow> rows = new ArrayList<>();
    private String printerId;

    public TextRow append(String text) {
        TextRow row = new TextRow(text);
        rows.add(row);
        return row;
    }

    public void setPrinterId(String printerId) {
        this.printerId = printerId;
    }

    public String getPrinterId() {
        return printerId;
    }

    public List<TextRow> getRows() {
        return rows;
    }
}
