/*
 * Chooses which downloaded documents the inherited old-issue task receives. The download store's
 * documents are copied and sorted by release date. A first pass finds up to expectedReductionSize
 * documents older than endOfCachePeriod that are neither accessible nor paid and whose download
 * state is not 0, and moves a date cutoff to each one's release date. A second pass keeps only
 * documents released before that cutoff that have no bookmarks.
 */
package com.obnomex.swmh;

import com.obnomex.p4p.App;
import com.obnomex.p4p.OldIssuesDeleteTask;
import com.obnomex.p4p.catalog.PdfDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PushArticleSelector extends OldIssuesDeleteTask {

    @Override
    protected List<PdfDocument> getOldIssues(Date endOfCachePeriod, int expectedReductionSize) {
        App app = App.getInstance();
        List<PdfDocument> all = new ArrayList<>(app.getDownloadStore().getDocuments());
        Collections.sort(all, PdfDocument.releaseDateComparator);
        Date firstSkipped = endOfCachePeriod;
        int reducedSize = expectedReductionSize;
        // The pass ends once reducedSize hits 0. With a size of 2, after two matches the remaining
        // documents are left for the second pass to filter by date.
        for (Iterator<PdfDocument> it = all.iterator(); it.hasNext() && reducedSize > 0; ) {
            PdfDocument d = it.next();
            // Documents released at or after endOfCachePeriod are dropped from the result at once.
            if (!endOfCachePeriod.after(d.getReleaseDateFull())) {
                it.remove();
                continue;
            }
            if (!PNPApp.getInstance2().canAccessDocument(d) && !PNPApp.getInstance2().isDocumentPaid(d)
                    && d.getReleaseDateFull().before(firstSkipped)
                    && app.createIssueDownload(d).getState() != 0) {
                --reducedSize;
                it.remove();
                // Moving firstSkipped to this document's date narrows the cutoff the second loop
                // applies to every document still in the list.
                firstSkipped = d.getReleaseDateFull();
            }
        }

        // Documents with bookmarks, or released on or after firstSkipped, are removed. The rest
        // are returned.
        for (Iterator<PdfDocument> it = all.iterator(); it.hasNext(); ) {
            PdfDocument d = it.next();
            if (!PNPApp.getInstance2().hasBookmarksForPdf(d.getId()) &&
                    d.getReleaseDateFull().before(firstSkipped))
                continue;
            it.remove();
        }

        return all;
    }
}
