// Stand-in for the NCR platform library's TransactionSafeFile (not served by any registry): a
// file in a folder that is replaced whole. A new version is written to "<file>.new" and only
// takes the file's place on commit, so a failed write leaves the old version.
package com.norsarel.platform.internal;

import com.norsarel.platform.PlatformException;

import java.io.File;

public class TransactionSafeFile {
    private final File file;
    private final File pending;

    public TransactionSafeFile(String folder, String fileName) throws PlatformException {
        if (folder == null || fileName == null) {
            throw new PlatformException("null folder or file name");
        }
        file = new File(folder, fileName);
        pending = new File(folder, fileName + ".new");
    }

    /** Returns the (not yet created) file to write the new version into. */
    public File startNewTransaction() throws PlatformException {
        if (!file.getParentFile().isDirectory()) {
            throw new PlatformException(String.format("%s is not a folder", file.getParent()));
        }
        if (pending.exists() && !pending.delete()) {
            throw new PlatformException(String.format("cannot remove %s", pending));
        }
        return pending;
    }

    public void commitTransaction() throws PlatformException {
        if (!pending.isFile() || !pending.renameTo(file)) {
            throw new PlatformException(String.format("failed to commit %s", file));
        }
    }

    public void cancelTransaction() {
        pending.delete();
    }

    public File getReadOnlyFile() throws PlatformException {
        if (!file.isFile()) {
            throw new PlatformException(String.format("%s does not exist", file));
        }
        return file;
    }
}
