/*
 * Groups ranked items by age, keeping those whose time lies fewer than `days` whole days before
 * now. It supplies a label and sort keys for the group.
 */
package com.obnomex.swmh;

import com.obnomex.util.sort.Ranked;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ZeitraumFilter implements GroupIndex.GroupProvider {
    private int days = 0;

    public ZeitraumFilter(int days) {
        this.days = days;
    }

    @Override
    public void filter(Ranked item, List filtered) {
        if (filtered == null) {
            return;
        }

        Date now = new Date();
        Date item_date = new Date(item.getTime());
        long diff = now.getTime() - item_date.getTime();
        // Conversion truncates, so with days = 2 an item 47 hours old counts as 1 day and is kept.
        if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) < days) {
            filtered.add(item);
        }
    }

    @Override
    public String getLabel() {
        return "letzte " + days + " Tage";
    }



    @Override
    public int getSortKey() {
        // Shorter ranges get larger keys: 7 days gives MAX-7, which is above MAX-30.
        return Integer.MAX_VALUE - days;
    }

    @Override
    public int getSortOrder() {
        return Integer.MAX_VALUE - days;
    }

}
