/*
 * Gives PropertyStore string values by integer id under setting-style names, and several pairs of
 * methods are plain aliases of each other. Values change only in memory until commit, which writes
 * the whole store through save and returns its result.
 */
package com.obnomex.util;

import android.content.Context;

/**
 * Settings kept in a {@link PropertyStore} in the app's files dir, read and written by number.
 */
public class EncryptedSettings extends PropertyStore {

    public EncryptedSettings(Context context, String filename, byte[] key) {
        super(context, filename, key);
    }

    public boolean containsValue(int id) {
        return containsBlock(id);
    }

    public String getValue(int id) {
        return getString(id, null);
    }

    public String getValueOrDefault(int id, String defaultValue) {
        return getString(id, defaultValue);
    }

    public void setValue(int id, String value) {
        putString(id, value);
    }

    public void removeValue(int id) {
        // A null block removes the id, so containsValue and hasValue are false afterwards.
        setBlock(id, null);
    }

    public boolean hasValue(int id) {
        return containsValue(id);
    }

    public void putValue(int id, String value) {
        setValue(id, value);
    }

    public boolean commit() {
        return save();
    }
}
