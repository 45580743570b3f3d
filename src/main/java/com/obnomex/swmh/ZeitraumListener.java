/*
 * Callback receiving items chosen for a time range with its label, day count and sort key.
 */
package com.obnomex.swmh;

import com.obnomex.util.sort.Ranked;

import java.util.List;

public interface ZeitraumListener<T extends Ranked> {
    public void zeitraumSelect(List<T> items, String label, int days, int sortKey);
}
