/*
 * A synced key with a string value plus sync and deleted flags, serialised to the JSON shape that
 * BookmarkFactory.fromJson reads back.
 */
package com.obnomex.p4p.cloud;

import org.json.JSONObject;

public class CloudKeyValue {
    protected final String key;
    protected Long parsedValue;
    protected String value;
    protected boolean sync;
    protected boolean deleted;

    /**
     * Entries made by this constructor start unsynced.
     */
    public CloudKeyValue(CloudManager m, String key, String value) {
        this.key = key;
        this.value = value;
        this.sync = false;
    }

    public CloudKeyValue(CloudManager m, String key, String value, boolean sync) {
        this.key = key;
        this.value = value;
        this.sync = sync;
    }


    public synchronized void markDeleted() {
        this.deleted = true;
        this.sync = false;
    }

    public JSONObject toJson() {
        try {
            JSONObject jRoot = new JSONObject();
            jRoot.put("key", key);
            jRoot.put("val", value);
            jRoot.put("isSync", sync);
            jRoot.put("isDeleted", deleted);

            return jRoot;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

    }


    public synchronized String getValue() {
        return value;
    }

    /**
     * The parsed number is cached after the first success; a failed parse is not cached, so each
     * call retries it and returns d, for example "42" gives 42 and "abc" gives d.
     */
    public long getValueAsLong(long d) {
        if (parsedValue != null)
            return parsedValue;

        try {
            parsedValue = Long.parseLong(getValue());
            return parsedValue;
        } catch (Throwable ignored) {
        }
        return d;
    }


    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        // Equality and the hash use only key and value, so entries differing only in their sync or
        // deleted flags are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloudKeyValue that = (CloudKeyValue) o;

        if (!key.equals(that.key)) return false;
        return value != null ? value.equals(that.value) : that.value == null;

    }

    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
