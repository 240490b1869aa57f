// Stand-in for the Citizen CSJ label library's ByteArrayBuilder (not served by any registry).
package com.norvazo.csjlabellib.command;

import java.io.ByteArrayOutputStream;

public class ByteArrayBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public ByteArrayBuilder append(byte[] bytes) {
        if (bytes != null) {
            out.write(bytes, 0, bytes.length);
        }
        return this;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
