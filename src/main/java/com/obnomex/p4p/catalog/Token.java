/*
 * Cache entry holding a token string, which only classes in the same package can read.
 */
package com.obnomex.p4p.catalog;

import java.io.DataOutput;

public class Token  implements ConfigCache.CacheEntry{


    private String value = null;
    
    String getValue() {
        return this.value;
    }

    @Override
    public void write(DataOutput dataOut) {
    }
}
