// Stand-in for the NCR platform library's FileAccess (not served by any registry): plain file
// access for the sysfs and store files that MfgInfo, Thermal and VendorDataList use.
package com.norsarel.platform.internal;

import com.norsarel.platform.PlatformException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class FileAccess {
    public static String readFirstLine(String path) throws PlatformException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            if (line == null) {
                throw new PlatformException(String.format("%s is empty", path));
            }
            return line.trim();
        } catch (IOException e) {
            throw new PlatformException(String.format("failed to read %s : %s", path, e.getMessage()), e);
        }
    }

    public static void write(String path, String value) throws PlatformException {
        try (Writer writer = new FileWriter(path)) {
            writer.write(value);
        } catch (IOException e) {
            throw new PlatformException(String.format("failed to write %s : %s", path, e.getMessage()), e);
        }
    }

    /** Grants the given rights to everyone. */
    public static void addPermissions(String path, boolean read, boolean write, boolean execute) throws PlatformException {
        File file = new File(path);
        if (!file.exists()
                || (read && !file.setReadable(true, false))
                || (write && !file.setWritable(true, false))
                || (execute && !file.setExecutable(true, false))) {
            throw new PlatformException(String.format("failed to change permissions of %s", path));
        }
    }
}
