/*
 * Pairs a file with the key it is read with; the file is given either by absolute path or by name
 * in the app's files dir. EncryptedStore.loadFrom reads both fields directly to take over the
 * file's records.
 */
package com.obnomex.util;

import android.content.Context;

import java.io.File;

/**
 * A cached copy of a store file together with the key it was encrypted with; a store takes its
 * records over with {@code loadFrom(CacheFile)}, reading it in its own format.
 */
public class CacheFile {
    final File file;
    final byte[] key;

    public CacheFile(String absPath, byte[] key) {
        this.file = new File(absPath);
        this.key = key;
    }

    public CacheFile(Context context, String id, byte[] key) {
        this.file = new File(context.getFilesDir(), id);
        this.key = key;
    }

    public File getFile() {
        return file;
    }

    public byte[] getKey() {
        return key;
    }

    /** True when the file exists and holds data. */
    public boolean isValid() {
        // A missing file, an empty file or a directory counts as invalid.
        return file.isFile() && file.length() > 0;
    }
}
