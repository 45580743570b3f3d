/*
 * String.valueOf makes a null argument appear as the text null instead of throwing, in both
 * helpers.
 */
package common.strings;

/** String joining helpers. */
public final class StringHelper {

    private StringHelper() {
    }

    public static String concat(String a, String b) {
        return String.valueOf(a) + b;
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(String.valueOf(start));
    }
}
