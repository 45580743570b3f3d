/*
 * Holds an issue with its supplement issues (beilagen) and the app-wide additional items
 * (prospekte), both fetched once in the constructor. Its Ranked methods all return 0.
 */
package com.obnomex.swmh;

import com.obnomex.p4p.catalog.MergedPdfDocument;
import com.obnomex.util.sort.Ranked;

import java.util.List;

public class SupplementList implements Ranked {
    protected MergedPdfDocument issue;
    protected List<MergedPdfDocument> beilagen;
    protected List<MergedPdfDocument> prospekte;

    public SupplementList(MergedPdfDocument d) {
        issue = d;
        beilagen = PNPApp.getInstance2().getSupplementIssues(issue);

        prospekte = PNPApp.getInstance2().getAdditionalItems();
    }

    public int beilagenCount() {
        return beilagen.size();
    }

    public int prospekteCount() {
        return prospekte.size();
    }

    public boolean hasSupplements() {
        // True when either list has an entry. Both counts call size(), so neither list may be
        // null.
        return beilagenCount() > 0 || prospekteCount() > 0;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public long getTime() {
        return 0;
    }

    @Override
    public int getSequence() {
        return 0;
    }

    @Override
    public int getIndex() {
        return 0;
    }
}
