/*
 * ordinal subtracts one without a range check. The values methods return fresh copies, so callers
 * can modify them without changing the shared arrays.
 */
package support.enums.util;

/**
 * Maps the 1-based option codes of the search filter to their 0-based index and back:
 * ordinal(code) is code - 1, the values arrays give the code at an index.
 */
public final class EnumOrdinals {

    /**
     * Both tables hold codes 1 to 3, so index i gives code i + 1, the inverse of ordinal.
     */
    private static final int[] SELECTED_OPTIONS = {1, 2, 3};
    private static final int[] SELECTED_CONTENT_TYPES = {1, 2, 3};

    private EnumOrdinals() {
    }

    public static int ordinal(int code) {
        return code - 1;
    }

    public static int[] selectedOptionValues() {
        return SELECTED_OPTIONS.clone();
    }

    public static int[] selectedContentTypeValues() {
        return SELECTED_CONTENT_TYPES.clone();
    }
}
