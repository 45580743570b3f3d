package com.obnomex.util;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 *         Constants.
 */
public class Constants {

    /**
     * Shared zero constant.
     */
    public final static int zero = 0;

    // Date format and format cache, built but not kept
    static {
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        new HashMap<String, SimpleDateFormat>();
    }

}
