// Stand-in for the thermal printer SDK's FileUtil (not served by any registry). The style sheet
// format is not known here: each non-blank line is taken as one style.
package com.brilavik.sdk.thermalprinter.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileUtil {
    /** Number of styles in the file, or -1 when it cannot be read. */
    public static int countStyleNum(File file) {
        int count = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    count++;
                }
            }
        } catch (IOException e) {
            return -1;
        }
        return count;
    }
}
