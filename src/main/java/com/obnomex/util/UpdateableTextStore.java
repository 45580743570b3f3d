/*
 * Keeps one text per id in a private SharedPreferences file, seeded from the asset with the same
 * name and later replaced by texts the caller stores. Each id uses three keys: TEXT_, DATE_ and
 * LANG_ followed by the id. Seeding stores the asset text with date 0 and no language, so any
 * later update date counts as newer. getText, isExpired and needsUpdate seed an id on first use.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class UpdateableTextStore {
    private static final Date EPOCH;

    static {
        // Time 0 marks asset-seeded text as older than any update date after the epoch.
        EPOCH = new Date(0);
    }

    private Context context;
    private SharedPreferences preferences;

    public UpdateableTextStore(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("UpdateableTextAssetsStore", Context.MODE_PRIVATE);
    }

    /**
     * Reads the whole asset as UTF-8, ending every line, the last included, with '\n'.
     */
    public void refreshFromAssets(String asset) {
        String textKey = "TEXT_" + asset;
        String dateKey = "DATE_" + asset;
        String lngKey = "LANG_" + asset;
        String text = null;
        InputStream in = null;

        try {
            in = context.getAssets().open(asset);

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            StringBuilder data = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                data.append(line).append('\n');
            }

            text = data.toString();
        } catch (Throwable t) {
        } finally {
            try {
                in.close();
            } catch (Throwable t) {
            }
        }

        SharedPreferences.Editor editor = preferences.edit();

        // If the asset could not be read, text is null, and putString with null removes the key,
        // so the next getText tries the asset again.
        editor.putString(textKey, text);
        editor.putLong(dateKey, EPOCH.getTime());
        // With no stored language, needsUpdate treats the seeded text as matching whatever
        // language it is asked about.
        editor.remove(lngKey);
        editor.commit();
    }

    public String getText(String id) {
        String textKey = "TEXT_" + id;

        if (!preferences.contains(textKey)) {
            refreshFromAssets(id);
        }

        return this.preferences.getString(textKey, null);
    }

    /**
     * Example: stored date 0 and updateDate at 1000 ms returns true; equal dates return false.
     */
    public boolean isExpired(String id, Date updateDate) {
        String textKey = "TEXT_" + id;
        String dateKey = "DATE_" + id;

        if (!preferences.contains(textKey)) {
            refreshFromAssets(id);
        }

        Date thisDate = new Date(this.preferences.getLong(dateKey, EPOCH.getTime()));

        return updateDate.after(thisDate);
    }

    public boolean needsUpdate(String id, Date updateDate, String lang) {
        String textKey = "TEXT_" + id;
        String dateKey = "DATE_" + id;
        String lngKey = "LANG_" + id;

        if (!preferences.contains(textKey)) {
            refreshFromAssets(id);
        }

        Date thisDate = new Date(this.preferences.getLong(dateKey, EPOCH.getTime()));
        // A missing language defaults to lang itself, so it never counts as a mismatch; stored
        // "de" asked with "en" returns true even when the date is not newer.
        String thisLang = this.preferences.getString(lngKey, lang);

        return updateDate.after(thisDate) || !thisLang.equals(lang);
    }

    /**
     * Leaves any stored language untouched.
     */
    public void storeText(String id, String text, Date updateDate) {
        String textKey = "TEXT_" + id;
        String dateKey = "DATE_" + id;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(textKey, text);
        editor.putLong(dateKey, updateDate.getTime());
        editor.commit();
    }

    public void storeTextWithLang(String id, String text, Date updateDate, String lang) {
        String textKey = "TEXT_" + id;
        String dateKey = "DATE_" + id;
        String lngKey = "LANG_" + id;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(textKey, text);
        editor.putLong(dateKey, updateDate.getTime());
        editor.putString(lngKey, lang);
        editor.commit();
    }
}
