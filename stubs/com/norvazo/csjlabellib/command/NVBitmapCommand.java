// Stand-in for the Citizen CSJ label library's NVBitmapCommand (not served by any registry):
// wraps an image file to be stored in the printer under a name, as a plain text header
// ("NVBITMAP|name|bits|threshold|compress|length") followed by the file's bytes.
package com.norvazo.csjlabellib.command;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class NVBitmapCommand {
    private byte[] bytes = new byte[0];

    public int build(String filePath, String name, int bitsPerPixel, int threshold, int compress) {
        if (filePath == null || name == null || !new File(filePath).isFile()) {
            return 1101;
        }
        ByteArrayBuilder out = new ByteArrayBuilder();
        byte[] image;
        try (InputStream in = new FileInputStream(filePath)) {
            image = new byte[(int) new File(filePath).length()];
            int read = 0;
            while (read < image.length) {
                int n = in.read(image, read, image.length - read);
                if (n < 0) break;
                read += n;
            }
        } catch (IOException e) {
            return 1104;
        }
        String header = "NVBITMAP|" + name + "|" + bitsPerPixel + "|" + threshold + "|" + compress
                + "|" + image.length + "\r\n";
        out.append(header.getBytes(Charset.forName("UTF-8")));
        out.append(image);
        bytes = out.toByteArray();
        return 0;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
