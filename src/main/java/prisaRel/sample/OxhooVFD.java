/*
 * Drives a two-row, twenty-character display over /dev/ttymxc3 at 9600 baud. The constructor opens
 * the port, takes its streams and starts a ReadThread that hands each chunk it reads to
 * onDataReceived, which subclasses may override. The display methods reduce the text to ASCII and
 * fit each row to ROW_LENGTH characters. They then write a 0x0C byte followed by both rows. If
 * opening the port throws, only a toast is shown, and any stream not yet taken stays null.
 */
package prisaRel.sample;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.text.Normalizer;

public abstract class OxhooVFD {
	 
	public static int ROWS = 2;
	public static int ROW_LENGTH = 20;

	 
	protected void onDataReceived(final byte[] buffer, final int size) {}
	private SerialPort mSerialPort;
	private OutputStream mOutputStream;
	private InputStream mInputStream;

	private ReadThread mReadThread;

	private Context ctx;
	private class ReadThread extends Thread {

		@Override
		public void run() {
			super.run();
			while(!isInterrupted()) {
				int size;
				try {
					// A new array on each pass means a buffer given to onDataReceived is not
					// overwritten by the next read.
					byte[] buffer = new byte[64];
					// The thread ends at once if no input stream was obtained, and it ends on the
					// first IOException.
					if (mInputStream == null) return;
					size = mInputStream.read(buffer);
					if (size > 0) {
						onDataReceived(buffer, size);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	public OxhooVFD(Context context) {
		this.ctx = context;
		try {
			mSerialPort =  new SerialPort(new File("/dev/ttymxc3"), 9600, 0);
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();

			/* Create a receiving thread */
			mReadThread = new ReadThread();
			mReadThread.start();
		}  catch (SecurityException e) {
			Toast.makeText(ctx, "SecurityException", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(ctx, "IOException", Toast.LENGTH_SHORT).show();
		} catch (InvalidParameterException e) {
			Toast.makeText(ctx, "InvalidParameterException", Toast.LENGTH_SHORT).show();
		}
	}

	public void display(String name, String price, String operator) {
		// With an 18-character name and the price "5.00", the total of 22 exceeds 20, so the name
		// is cut to 16 characters. A shorter name is padded with spaces instead, so the price
		// always ends at the row's right edge.
		if (name.length() + price.length() > OxhooVFD.ROW_LENGTH) {
			name = name.substring(0, OxhooVFD.ROW_LENGTH - price.length());
		} else {
			name = padRight(name, OxhooVFD.ROW_LENGTH - price.length());
		}
		display(name + price, operator);
	}
	public void display(String text1, String text2) {
		text1 = sanitize(text1);
		text2 = sanitize(text2);
		if (text1.length() > OxhooVFD.ROW_LENGTH) {
			text1 = text1.substring(0, OxhooVFD.ROW_LENGTH);
		} else {
			text1 = padRight(text1, OxhooVFD.ROW_LENGTH);
		}
		// The first row is left-aligned and the second row is right-aligned, so both rows come out
		// exactly 20 characters wide.
		if (text2.length() > OxhooVFD.ROW_LENGTH) {
			text2 = text2.substring(0,  OxhooVFD.ROW_LENGTH);
		} else {
			text2 = padLeft(text2, OxhooVFD.ROW_LENGTH);
		}
		String output = text1 + text2;
		final byte[] clear = new BigInteger("0C", 16).toByteArray();
		try { 
			mOutputStream.write(clear);
			mOutputStream.write(output.getBytes()); 
			Log.d("p1", "LCM show !!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected String sanitize(String text1) {
		// Currency signs are turned into letters first, because the ASCII filter below would
		// otherwise delete them.
		text1 = text1.replace("\u20ac\u0080", "E");
		text1 = text1.replace("\u20ac", "E");
		text1 = text1.replace("\u00a3", "P");
		text1 = text1.replace("$", "D");
		// NFD splits accented letters into a base letter plus combining marks, which the filter
		// then strips; for example, "café" becomes "cafe".
		text1 = Normalizer.normalize(text1, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
		return text1;
	}

    protected String padRight(String text, int length){
        // A format such as "%1$-20s" pads the text on the right to the given width, but it does
        // not shorten longer text.
        return String.format("%1$-"+length+"s", text);
    }

    protected String padLeft(String text, int length){
        return String.format("%1$"+length+"s", text);
    }
}
