/*
 * Turns a string into a black-and-white CODE_128 barcode bitmap using ZXing. generate multiplies
 * the width by ten and turns encoding errors into a null result. encodeAsBitmap asks ZXing for a
 * BitMatrix and copies it into ARGB pixels. guessAppropriateEncoding decides whether a character
 * set hint is passed along.
 */
package com.evvador.utility;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class BarCodeGenerator {
	
	public static final String TAG = "BarCodeGenerator";

	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	/**
	 * Encodes the code as a CODE_128 barcode; the requested width is multiplied by ten.
	 *
	 * @return the barcode bitmap, or null if it could not be encoded
	 */
	public static Bitmap generate(String code, int width, int height) {
		
		Bitmap bitmap = null;
		
		try{
			// A width of 30 requests 300 pixels. The bitmap takes the size of the matrix ZXing
			// returns, not the requested size.
			bitmap = encodeAsBitmap(code, BarcodeFormat.CODE_128, width * 10, height);
		} catch (WriterException e) {
			Log.e(TAG, "WriterException", e);
		}
		
		return bitmap;
	}
	
	private static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        // Null contents give null rather than an exception, so generate returns null too.
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType,Object> hints = null;
        // The hint map is built only when an encoding is needed; otherwise null hints leave ZXing
        // on its default character set.
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // Pixels are filled row by row at index y*w+x. In a 300-wide matrix, point (5,2) lands at
        // index 605.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            // Any char above 0xFF selects UTF-8. Text made only of chars up to 0xFF returns null,
            // and no hint is set.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

}
