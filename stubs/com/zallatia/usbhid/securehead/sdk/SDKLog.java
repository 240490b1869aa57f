// Stand-in for the SecureHead card reader SDK's SDKLog (not served by any registry): logs to the
// Android log and, while a log file is open and verbose is on, appends each line to it.
package com.zallatia.usbhid.securehead.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SDKLog {
    private static Writer file;
    private static boolean verbose;

    /** Opens dir/prefix + date + ".txt" for appending. */
    public static synchronized void open(File dir, String prefix) {
        close();
        String name = prefix + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".txt";
        try {
            file = new FileWriter(new File(dir, name), true);
        } catch (IOException e) {
            Log.e("SDKLog", "cannot open log file " + name + " : " + e.getMessage());
        }
    }

    public static synchronized void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                Log.e("SDKLog", "cannot close log file : " + e.getMessage());
            }
            file = null;
        }
    }

    public static synchronized void setEnableVerbose(boolean enable) {
        verbose = enable;
    }

    /** Deletes the files in dir whose names start with prefix; returns how many were deleted. */
    public static int deleteLogs(File dir, String prefix) {
        int deleted = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith(prefix) && f.delete()) {
                    deleted++;
                }
            }
        }
        return deleted;
    }

    public static synchronized void i(String tag, String message) {
        Log.i(tag, message);
        if (verbose && file != null) {
            try {
                file.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date())
                        + " " + tag + ": " + message + "\n");
                file.flush();
            } catch (IOException e) {
                Log.e("SDKLog", "cannot write log file : " + e.getMessage());
            }
        }
    }
}
