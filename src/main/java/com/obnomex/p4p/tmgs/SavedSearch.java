/*
 * Holds one saved search read from a JSON object through Gson's streaming JsonReader, with value
 * equality over all of its fields. The constructor walks the object's names and reads the known
 * ones. Unknown names are skipped, and JSON nulls are consumed after the branch that handles them.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

public class SavedSearch {
    protected boolean active;
    protected String phrase;
    protected String cleanPhrase;
    protected String appId;
    protected String ssoId;
    protected String id;
    protected long idHash;
    protected long created;

    public SavedSearch(JsonReader reader) throws IOException {
        String name;
        boolean isNull;

        reader.beginObject();

        while (reader.hasNext()) {
            name = reader.nextName();
            // The null check is peeked once per name. No branch reads a null, so every null value,
            // including one under an unknown name, is consumed by the nextNull call below.
            isNull = reader.peek() == JsonToken.NULL;

            if (name.equals("id")) {
                id = reader.peek() != JsonToken.NULL ? reader.nextString() : null;
                // idHash caches the String hash of the id and takes part in both equals and
                // hashCode.
                idHash = id.hashCode();
            } else if (name.equals("appId")) {
                appId = !isNull ? reader.nextString() : null;
            } else if (name.equals("ssoId")) {
                ssoId = !isNull ? reader.nextString() : null;
            } else if (name.equals("phrase")) {
                phrase = !isNull ? reader.nextString() : null;
            } else if (name.equals("cleanPhrase")) {
                cleanPhrase = !isNull ? reader.nextString() : null;
            } else if (name.equals("active")) {
                // An explicit null counts as active, while a missing "active" key leaves the field
                // false. A null "created" gives 0.
                active = isNull ? true : reader.nextBoolean();
            } else if (name.equals("created")) {
                created = isNull ? 0 : reader.nextLong();
            } else if (!isNull) {
                reader.skipValue();
            }

            if (isNull)
                reader.nextNull();
        }

        reader.endObject();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        Class<?> oClass = o.getClass();
        // Requires the exact class, so a subclass instance never equals a SavedSearch.
        if (SavedSearch.class  != oClass) return false;
        final SavedSearch other = (SavedSearch) o;
        return  active == other.active &&
                idHash == other.idHash &&
                created == other.created &&
                Objects.equals(phrase, other.phrase) &&
                Objects.equals(cleanPhrase, other.cleanPhrase) &&
                Objects.equals(appId, other.appId) &&
                Objects.equals(ssoId, other.ssoId) &&
                Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, which keeps the two consistent.
        return Arrays.hashCode(new Object[]{active, phrase, cleanPhrase, appId, ssoId, id, idHash, created});
    }
}
