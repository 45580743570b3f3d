/*
 * Exposes PropertyStore's path constructor under this name and adds no behaviour.
 */
package com.obnomex.util;

/**
 * A {@link PropertyStore} at a given path.
 */
public class SecurePersistence extends PropertyStore {

    public SecurePersistence(String path, byte[] key) {
        super(path, key);
    }
}
