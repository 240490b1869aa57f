package com.evvador.printing.utility;

/**
 * ESC/POS byte sequences sent to the ticket printers. AlbertPrinter reads any sequence longer than
 * 4 bytes as text, so the ones it compares (LINE_FEED, ALIGNMENT_*, CASH_DRAWER) stay within 4.
 */
public class Command {
    public static final byte ESC = 0x1B;
    public static final byte GS = 0x1D;

    public static final byte[] INITIALIZATION = {ESC, '@'};
    public static final byte[] FONT_A = {ESC, 'M', 0};
    public static final byte[] FONT_B = {ESC, 'M', 1};
    public static final byte[] UPSIDE_DOWN_ON = {ESC, '{', 1};
    public static final byte[] UPSIDE_DOWN_OFF = {ESC, '{', 0};
    public static final byte[] UNDERLINE_OFF = {ESC, '-', 0};
    public static final byte[] UNDERLINE_1DOT_THICK = {ESC, '-', 1};
    public static final byte[] UNDERLINE_2DOT_THICK = {ESC, '-', 2};
    public static final byte[] BOLD_ON = {ESC, 'E', 1};
    public static final byte[] BOLD_OFF = {ESC, 'E', 0};
    public static final byte[] LINE_FEED = {0x0A};
    // GS V 66 0: feed to the cutter and cut
    public static final byte[] CUT_PAPER = {GS, 'V', 66, 0};
    public static final byte[] TEXT_SIZE_STANDARD = {GS, '!', 0x00};
    public static final byte[] TEXT_SIZE_MEDIUM_H = {GS, '!', 0x01};
    public static final byte[] TEXT_SIZE_BIG = {GS, '!', 0x11};
    public static final byte[] ALIGNMENT_LEFT = {ESC, 'a', 0};
    public static final byte[] ALIGNMENT_CENTER = {ESC, 'a', 1};
    public static final byte[] ALIGNMENT_RIGHT = {ESC, 'a', 2};
    // BEL: drive the drawer kick-out connector (a single byte, see the class comment)
    public static final byte[] CASH_DRAWER = {0x07};
    // ESC B n t: buzzer n times, t x 50 ms
    public static final byte[] BUZZER = {ESC, 'B', 3, 2};
    public static final byte[] SET_LINE_SPACING_0 = {ESC, '3', 0};
    public static final byte[] SET_LINE_SPACING_24 = {ESC, '3', 24};
}
