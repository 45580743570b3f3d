/*
 * Static text helpers: byte counts and progress as display strings, file contents as text through
 * FileUtils, and HTML reduced to one line of plain text. Several methods are aliases for the same
 * call. The singleton instance holds no state.
 */
package com.obnomex.util;

import android.text.Html;

import java.io.File;
import java.util.Locale;

/**
 * Text formatting helpers: byte sizes, download progress, file text and HTML-to-plain text.
 */
public class FileSizeFormat {
    private static FileSizeFormat instance;

    public static synchronized FileSizeFormat getInstance() {
        if (instance == null) {
            instance = new FileSizeFormat();
        }
        return instance;
    }

    /** A byte count as "512 B", "12,3 KB", "4,5 MB" or "1,2 GB". */
    public static String format(long bytes) {
        // Below 1024 the exact count is shown with no decimals.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        // Starts at -1 because any value reaching the loop is divided at least once. 1536 is
        // divided once to 1.5 with unit 0, giving "1,5 KB". The loop stops at TB, so larger values
        // show as thousands of TB.
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.GERMANY makes the decimal separator a comma whatever the device locale is.
        return String.format(Locale.GERMANY, "%.1f %s", value, units[unit]);
    }

    /** Progress of max as a whole percentage, e.g. "42 %". */
    public static String format(int progress, int max) {
        // Multiplying as long keeps progress * 100 from overflowing int, and a max of 0 or below
        // gives 0. Progress 1 of 3 gives 33, truncated rather than rounded.
        int percent = max > 0 ? (int) ((long) progress * 100 / max) : 0;
        return percent + " %";
    }

    public static String formatProgress(int progress, int max) {
        return format(progress, max);
    }

    public static String readFile(File file) {
        return FileUtils.readTextFile(file);
    }

    public static String readTextFile(File file) {
        return FileUtils.readTextFile(file);
    }

    public static String readText(File file) {
        return FileUtils.readTextFile(file);
    }

    /** HTML or marked-up text as plain text: tags and entities resolved, white space collapsed. */
    public static String toPlainText(String html) {
        if (html == null) {
            return "";
        }
        String text = Html.fromHtml(html).toString();
        // Html.fromHtml yields U+00A0 for non-breaking spaces, and the regex whitespace class does
        // not match it, so it is turned into a plain space first.
        return text.replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
    }

    public static String normalizeText(String text) {
        return toPlainText(text);
    }

    public static String cleanText(String text) {
        return toPlainText(text);
    }
}
