/*
 * Subtracts one without checking the range, so type 0 yields -1; callers must pass codes from 1.
 */
package base.enums.util;

/**
 * Maps a 1-based type code to its 0-based index (the position of the type among its kind's
 * values): 1 gives 0, 2 gives 1, and so on.
 */
public final class ItemTypeUtils {

    private ItemTypeUtils() {
    }

    public static int ordinalOf(int type) {
        return type - 1;
    }
}
