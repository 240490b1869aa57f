package com.evvador.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a whole stream as UTF-8 text. A file is returned as a StringBuilder, any other stream
 * (an HTTP reply) as a String.
 */
public class Parser {

    public static StringBuilder convertStreamToString(FileInputStream inputStream) throws IOException {
        return read(inputStream);
    }

    public static String convertStreamToString(InputStream inputStream) throws IOException {
        return read(inputStream).toString();
    }

    private static StringBuilder read(InputStream inputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        Reader reader = new InputStreamReader(inputStream, "UTF-8");
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, count);
        }
        return builder;
    }
}
