/*
 * Keeps a map of integer ids to byte blocks in memory and reads or writes it as one file. load and
 * loadFrom replace the whole map from a file through the shared static read. setBlock and getBlock
 * work on memory only, and nothing reaches disk until save. save serializes the map, encrypts it
 * with AES-CBC and a fresh random IV unless encryption is off, and swaps the file in through a
 * temporary file. The methods that touch the map synchronize on the store instance.
 */
package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A small file of numbered records (byte blocks), kept in memory and written as a whole, AES
 * encrypted with the store's key unless encryption is turned off. A file that cannot be read with
 * the key counts as not loaded.
 */
public class EncryptedStore {
    /**
     * Written first in every payload and checked by read, so a payload without it is rejected.
     * This also catches wrong-key output that happens to unpad cleanly.
     */
    private static final int MAGIC = 0x50345053;
    /**
     * The file's first byte tells how the rest is stored. FLAG_PLAIN means the payload follows as
     * is; FLAG_AES means a 16-byte IV followed by ciphertext.
     */
    private static final int FLAG_PLAIN = 0;
    private static final int FLAG_AES = 1;

    protected final File file;
    private final byte[] key;
    /**
     * Only save reads this flag. read picks the format from the file's first byte, so a store
     * loads either format whatever this is set to.
     */
    private boolean encrypted = true;
    /**
     * Arrays are stored and returned by reference, so a caller that changes an array after
     * setBlock or getBlock changes the store's content.
     */
    private final HashMap<Integer, byte[]> blocks = new HashMap<>();

    public EncryptedStore(String path, byte[] key) {
        this.file = new File(path);
        this.key = key;
    }

    public EncryptedStore(Context context, String name, byte[] key) {
        this.file = new File(context.getFilesDir(), name);
        this.key = key;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public synchronized boolean containsBlock(int id) {
        return blocks.containsKey(id);
    }

    public synchronized byte[] getBlock(int id) {
        return blocks.get(id);
    }

    public synchronized void setBlock(int id, byte[] data) {
        // Null removes the id instead of storing null, which keeps containsBlock and getBlock
        // consistent.
        if (data == null) {
            blocks.remove(id);
        } else {
            blocks.put(id, data);
        }
    }

    /**
     * On failure the in-memory map is left untouched, so unsaved changes survive a missing or
     * unreadable file. On success the map is replaced completely, which drops ids that are not in
     * the file.
     */
    public synchronized boolean load() {
        HashMap<Integer, byte[]> read = read(file, key);
        if (read == null) {
            return false;
        }
        blocks.clear();
        blocks.putAll(read);
        return true;
    }

    /** Takes over the records of another store file; false when it is missing or unreadable. */
    public synchronized boolean loadFrom(CacheFile cache) {
        if (cache == null) {
            return false;
        }
        // Reads with the cache's own key rather than this store's, so a file written under another
        // key can be taken over. The next save writes those records under this store's key.
        HashMap<Integer, byte[]> read = read(cache.file, cache.key);
        if (read == null) {
            return false;
        }
        blocks.clear();
        blocks.putAll(read);
        return true;
    }

    public synchronized boolean save() {
        FileOutputStream out = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // The payload is the magic, the record count, then each record's id, length and bytes,
            // with all ints written big-endian by DataOutputStream. Record order follows HashMap
            // iteration and carries no meaning, since read puts the records back into a map.
            data.writeInt(MAGIC);
            data.writeInt(blocks.size());
            for (Map.Entry<Integer, byte[]> e : blocks.entrySet()) {
                data.writeInt(e.getKey());
                data.writeInt(e.getValue().length);
                data.write(e.getValue());
            }
            data.flush();
            byte[] payload = bytes.toByteArray();

            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // Writing to a sibling .tmp file and renaming it keeps the old file whole if writing
            // fails midway. save returns the rename's result.
            File tmp = new File(file.getPath() + ".tmp");
            out = new FileOutputStream(tmp);
            if (encrypted) {
                byte[] iv = new byte[16];
                // A new random IV is made on every save and stored in clear after the flag byte,
                // so read can use it.
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The key goes through AesKeys.normalizeKey here and in read, so both sides build
                // the same AES key from the stored bytes.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AesKeys.normalizeKey(key), "AES"),
                        new IvParameterSpec(iv));
                out.write(FLAG_AES);
                out.write(iv);
                out.write(cipher.doFinal(payload));
            } else {
                out.write(FLAG_PLAIN);
                out.write(payload);
            }
            // Closed before the rename, and out is set to null so the finally block does not close
            // it again.
            out.close();
            out = null;
            return tmp.renameTo(file);
        } catch (Throwable t) {
            // Any failure, whether a missing cipher or an I/O error, yields false, and the
            // in-memory map stays as it was.
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public synchronized void clear() {
        blocks.clear();
    }

    /**
     * Returns null rather than a partial map for a missing file, a short read, an unknown flag, a
     * wrong key, bad magic or a truncated record. load and loadFrom rely on that null to keep
     * their current content.
     */
    static HashMap<Integer, byte[]> read(File file, byte[] key) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            byte[] raw = new byte[(int) file.length()];
            java.io.FileInputStream in = new java.io.FileInputStream(file);
            int count;
            try {
                count = FileUtils.readFully(in, raw);
            } finally {
                in.close();
            }
            // An empty file, or one that yielded fewer bytes than its length, is rejected.
            if (count != raw.length || raw.length < 1) {
                return null;
            }
            byte[] payload;
            if (raw[0] == FLAG_AES) {
                // One flag byte plus 16 IV bytes is the minimum, and the ciphertext starts at
                // offset 17. A 49-byte file, for example, holds 32 bytes of ciphertext.
                if (raw.length < 17) {
                    return null;
                }
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AesKeys.normalizeKey(key), "AES"),
                        new IvParameterSpec(raw, 1, 16));
                payload = cipher.doFinal(raw, 17, raw.length - 17);
            } else if (raw[0] == FLAG_PLAIN) {
                payload = new byte[raw.length - 1];
                System.arraycopy(raw, 1, payload, 0, payload.length);
            } else {
                return null;
            }
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(payload));
            if (data.readInt() != MAGIC) {
                return null;
            }
            int n = data.readInt();
            HashMap<Integer, byte[]> result = new HashMap<>();
            for (int i = 0; i < n; i++) {
                int id = data.readInt();
                // The length comes from the file. If it runs past the end of the payload,
                // readFully throws and the catch turns that into null.
                byte[] block = new byte[data.readInt()];
                data.readFully(block);
                result.put(id, block);
            }
            return result;
        } catch (Throwable t) {
            return null;
        }
    }
}
