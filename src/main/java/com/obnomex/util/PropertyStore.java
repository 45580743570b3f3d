/*
 * Adds typed accessors over EncryptedStore: strings are stored as their UTF-8 bytes and booleans
 * as the strings true or false. As in the base store, changes stay in memory until save.
 */
package com.obnomex.util;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * {@link EncryptedStore} whose records are read and written as strings and booleans.
 */
public class PropertyStore extends EncryptedStore {

    public PropertyStore(String path, byte[] key) {
        super(path, key);
    }

    public PropertyStore(Context context, String name, byte[] key) {
        super(context, name, key);
    }

    public String getString(int id, String defaultValue) {
        byte[] b = getBlock(id);
        return b == null ? defaultValue : new String(b, StandardCharsets.UTF_8);
    }

    public void putString(int id, String value) {
        setBlock(id, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    public boolean getBoolean(int id, boolean defaultValue) {
        String s = getString(id, null);
        // Any stored text other than true, ignoring case, reads as false; only a missing id gives
        // the default.
        return s == null ? defaultValue : Boolean.parseBoolean(s);
    }

    public void putBoolean(int id, boolean value) {
        putString(id, Boolean.toString(value));
    }
}
