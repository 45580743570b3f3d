/*
 * Gives access to documents of its group or of any group below it whose release date lies in the
 * subscription period, and stores the end date after the base fields.
 */
package com.obnomex.p4p.catalog.entries;

import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductGroup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/**
 * A subscription of one group: it covers the group's documents (and those of its subgroups)
 * released from the start date up to the end date.
 */
public class GroupEntry extends CatalogEntry {

    protected Date endDate;

    public GroupEntry(String tag, int groupId, Date startDate, Date endDate) {
        super(tag, groupId, startDate);
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /** Whole days from start to end, at least 1. */
    public int getDays() {
        // With a missing date the result is 0, not 1.
        if (startDate == null || endDate == null) return 0;
        // Division drops the part of a day that is left over. From midnight on the 1st to midnight
        // on the 31st gives 30, and a 5-hour period gives 0, which the next line raises to 1.
        long days = (endDate.getTime() - startDate.getTime()) / (24L * 3600L * 1000L);
        return days < 1 ? 1 : (int) days;
    }

    @Override
    public boolean covers(PdfDocument doc) {
        if (doc == null || startDate == null || endDate == null) return false;
        boolean inGroup = doc.getGroupId() == groupId;
        if (!inGroup) {
            ProductGroup g = doc.getGroup();
            // The walk goes up through each parent group and stops at the first group id that
            // matches, or at the top.
            for (ProductGroup p = g == null ? null : g.getParent(); p != null && !inGroup; p = p.getParent()) {
                inGroup = p.getGroupId() == groupId;
            }
        }
        if (!inGroup) return false;
        Date release = doc.getReleaseDateFull();
        // Both ends count as inside: a document released exactly at the start or end time is
        // covered.
        return release != null && !release.before(startDate) && !release.after(endDate);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        super.write(out);
        out.writeLong(endDate == null ? -1L : endDate.getTime());
    }

    @Override
    public void read(DataInput in) throws IOException {
        super.read(in);
        long end = in.readLong();
        endDate = end < 0 ? null : new Date(end);
    }
}
