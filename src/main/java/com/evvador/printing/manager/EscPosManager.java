/*
 * Static helpers return ESC/POS command bytes from Command, so callers can assemble a whole block
 * in a ByteArrayOutputStream and send it with one sendBytes call, as EndOfDayManager does for
 * services and invoices.
 */
package com.evvador.printing.manager;

import com.evvador.printing.utility.Command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class EscPosManager {

    /**
     * Writes a line of length dashes; it forces standard size and centre alignment and ends with a
     * line feed and left alignment, so the earlier size and alignment are replaced after it.
     */
    public static byte[] horizontalLine(int length) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        StringBuilder sb = new StringBuilder();
        for(int i=0; i<length; i++){
            sb.append("-");
        }
        outputStream.write(Command.TEXT_SIZE_STANDARD);
        outputStream.write(Command.ALIGNMENT_CENTER);
        outputStream.write(sb.toString().getBytes());
        outputStream.write(Command.LINE_FEED);
        outputStream.write(Command.ALIGNMENT_LEFT);

        return outputStream.toByteArray();
    }

    public static byte[] bold(boolean activate) throws IOException {
        return activate ? Command.BOLD_ON : Command.BOLD_OFF;
    }

    public static byte[] medium() throws IOException {
        return Command.TEXT_SIZE_MEDIUM_H;
    }

    public static byte[] lineFeed() throws IOException {
        return Command.LINE_FEED;
    }

    public static byte[] alignCenter() throws IOException {
        return Command.ALIGNMENT_CENTER;
    }

    public static byte[] alignLeft() throws IOException {
        return Command.ALIGNMENT_LEFT;
    }

    /**
     * The text goes through PrinterManager.toAsciiText before getBytes, which encodes with the
     * platform default charset.
     */
    protected static byte[] text(String value) {
        return PrinterManager.toAsciiText(value).getBytes();
    }

}
