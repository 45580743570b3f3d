/*
 * Keeps each configured message text and decides whether it is new by comparing it with the text
 * stored under its kind in the app preferences. fromJson builds the object once; the hasNew
 * methods read the preferences, and the mark methods write them. A caller shows a message while
 * its hasNew method is true and then marks it shown. The image, page and frame methods return the
 * same results as the hello, update and eol ones.
 */
package com.obnomex.p4p.catalog;

import android.content.SharedPreferences;

import com.obnomex.p4p.App;

import org.json.JSONObject;

/**
 * The hello, update, end-of-life and HTML messages of the app config ("helloMessages" object,
 * keys "hello", "update", "eol", "html"). A message is new until it is marked shown; the shown
 * text is remembered in the app preferences, so a changed text counts as new again.
 */
public class HelloMessages {

    /**
     * The stored key is this prefix plus the kind, for example "helloMessageShown.update".
     */
    private static final String PREF_PREFIX = "helloMessageShown.";

    private final String hello;
    private final String update;
    private final String eol;
    private final String html;

    private HelloMessages(String hello, String update, String eol, String html) {
        this.hello = hello;
        this.update = update;
        this.eol = eol;
        this.html = html;
    }

    /** Inactive or missing messages give an object without messages. */
    public static HelloMessages fromJson(JSONObject json, boolean active) {
        // With every text null, no hasNew method is ever true, and marking a message shown removes
        // its stored text.
        if (json == null || !active) return new HelloMessages(null, null, null, null);
        return new HelloMessages(opt(json, "hello"), opt(json, "update"), opt(json, "eol"), opt(json, "html"));
    }

    private static String opt(JSONObject json, String key) {
        String s = json.optString(key, null);
        // An empty string counts as no message, the same as a missing key.
        return s == null || s.length() == 0 ? null : s;
    }

    private static boolean isNew(String kind, String text) {
        // With no message there is nothing to show, whatever is stored.
        if (text == null) return false;
        // A kind that has never been marked has no stored value, so any text is new. A text that
        // differs from the stored one by a single character is new again.
        return !text.equals(App.getAppPreferences().getString(PREF_PREFIX + kind, null));
    }

    private static void markShown(String kind, String text) {
        SharedPreferences.Editor e = App.getAppPreferences().edit();
        // Removing the stored text means that when this kind gets a message again, it counts as
        // new even if it is the old text.
        if (text == null) e.remove(PREF_PREFIX + kind);
        else e.putString(PREF_PREFIX + kind, text);
        // apply() writes to storage in the background, but later reads through the same
        // preferences already see the value.
        e.apply();
    }

    public String getHelloMessage() {
        return hello;
    }

    public String getUpdateMessage() {
        return update;
    }

    public String getEolMessage() {
        return eol;
    }

    public String getHtml() {
        return html;
    }

    public boolean hasNewHelloMessage() {
        return isNew("hello", hello);
    }

    public boolean hasNewUpdateMessage() {
        return isNew("update", update);
    }

    public boolean hasNewEolMessage() {
        return isNew("eol", eol);
    }

    public boolean hasNewHtml() {
        return isNew("html", html);
    }

    public void markHelloMessageShown() {
        markShown("hello", hello);
    }

    public void markUpdateMessageShown() {
        markShown("update", update);
    }

    public void markEolMessageShown() {
        markShown("eol", eol);
    }

    public void markHtmlShown() {
        markShown("html", html);
    }

    // Names PNPActivity uses for the messages the default layout shows.
    public String getImages() {
        return getHelloMessage();
    }

    public String getPages() {
        return getUpdateMessage();
    }

    public String getFrames() {
        return getEolMessage();
    }

    public boolean hasNewImages() {
        return hasNewHelloMessage();
    }

    public boolean hasNewPages() {
        return hasNewUpdateMessage();
    }

    public boolean hasNewFrames() {
        return hasNewEolMessage();
    }
}
