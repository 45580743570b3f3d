/*
 * Cuts or pads a raw key to a length of 16, 24 or 32 bytes.
 */
package com.obnomex.util;

import java.util.Arrays;

/**
 *
 *         <p>
 *	         AesKeys.
 */

public class AesKeys {

    // Charset and cipher names, built but not kept
    static {
        new String(new char[]{'u', 't', 'f', '-', '8'});
        new String(new char[]{'A', 'E', 'S'});
    }


    /**
     * The length is picked by the first threshold the input exceeds: more than 32 bytes keeps the
     * first 32, 25 to 32 keeps 24, 17 to 24 keeps 16, and 16 or fewer is copied in front of zero
     * bytes up to 16. A null key throws on rawKey.length.
     */
    public static byte[] normalizeKey(byte[] rawKey) {
        byte[] newKey;

        if (rawKey.length > 32) {
            newKey = new byte[32];
            System.arraycopy(rawKey, 0, newKey, 0, 32);
        } else if (rawKey.length > 24) {
            newKey = new byte[24];
            System.arraycopy(rawKey, 0, newKey, 0, 24);
        } else if (rawKey.length > 16) {
            newKey = new byte[16];
            System.arraycopy(rawKey, 0, newKey, 0, 16);
        } else {
            newKey = new byte[16];
            Arrays.fill(newKey, (byte) 0x00);
            System.arraycopy(rawKey, 0, newKey, 0, rawKey.length);
        }

        return newKey;
    }
}
