/*
 * Renames EncryptedStore's block accessors for callers that keep raw byte data at a path. Every
 * method forwards unchanged, so putData with null removes the id.
 */
package com.obnomex.util;

/**
 * An {@link EncryptedStore} of data blocks at a given path.
 */
public class PersistentStore extends EncryptedStore {

    public PersistentStore(String path, byte[] key) {
        super(path, key);
    }

    public void setEnabled(boolean encrypted) {
        setEncrypted(encrypted);
    }

    public byte[] getData(int id) {
        return getBlock(id);
    }

    public void putData(int id, byte[] data) {
        setBlock(id, data);
    }
}
