/*
 * Copies CachedAbo.CACHE into a new list while holding the cache's lock, so callers can iterate
 * the checkers without that lock.
 */
package com.obnomex.p4p.catalog;

import java.util.ArrayList;
import java.util.List;

/** The registered external abo checkers: the {@link CachedAbo} instances by id. */
public class AccessCheckerRegistry {

    public static List<CachedAbo> getCheckers() {
        ArrayList<CachedAbo> list = new ArrayList<>();
        synchronized (CachedAbo.CACHE) {
            for (int i = 0; i < CachedAbo.CACHE.size(); i++) list.add(CachedAbo.CACHE.valueAt(i));
        }
        return list;
    }
}
