// Stand-in for the Citizen label SDK's LabelDesign (not served by any registry). It keeps the
// drawing calls in order and hands them to CitizenLabelPrinter.print through sysio as plain
// text records, one per line ("TEXT|...", "QR|...", "RECT|...", "BAR|..."), not the printer's
// own command language.
package com.norvazo.sdk.labelprint;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class LabelDesign {
    private final List<String> records = new ArrayList<>();
    private final List<String> data = new ArrayList<>();

    public int drawTextPtrFont(String text, int rotation, int font, int widthMagnification,
                               int heightMagnification, int size, int style, int x, int y) {
        return add("TEXT", text, rotation, font, widthMagnification, heightMagnification, size, style, x, y);
    }

    public int drawQRCode(String text, int errorCorrection, int model, int cellSize, int rotation, int x, int y) {
        return add("QR", text, errorCorrection, model, cellSize, rotation, x, y);
    }

    public int fillRect(int x, int y, int width, int height, int pattern) {
        return add("RECT", "", x, y, width, height, pattern);
    }

    public int drawBarCode(String text, int type, int rotation, int thickBar, int narrowBar,
                           int height, int x, int y, int hri) {
        return add("BAR", text, type, rotation, thickBar, narrowBar, height, x, y, hri);
    }

    /** 1001: the layout records; 1002: the data of each record (empty for an empty design). */
    public Object sysio(int code, Object arg) {
        List<String> lines = code == 1001 ? records : code == 1002 ? data : null;
        if (lines == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append("\r\n");
        }
        return sb.toString().getBytes(Charset.forName("UTF-8"));
    }

    private int add(String kind, String text, int... values) {
        if (text == null) {
            return 1101;
        }
        StringBuilder sb = new StringBuilder(kind);
        for (int v : values) {
            sb.append('|').append(v);
        }
        records.add(sb.toString());
        data.add(text);
        return 0;
    }
}
