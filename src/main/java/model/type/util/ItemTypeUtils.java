package model.type.util;

/**
 * Maps a product type code (1..10) to its stored index and back: ordinal(type) is type - 1,
 * values()[index] is the type code at that index.
 */
public final class ItemTypeUtils {

    private static final int[] VALUES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    private ItemTypeUtils() {
    }

    public static int ordinal(int type) {
        return type - 1;
    }

    public static int[] values() {
        return VALUES.clone();
    }
}
