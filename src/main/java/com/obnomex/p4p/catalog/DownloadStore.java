/*
 * Keeps copies of PdfDocuments by id in insertion order, written as a count followed by the
 * documents into slot 1 on save and read back on load, next to the inherited slots and purchases.
 * The lookup methods return these copies; loadDocuments and filterDocuments merge them with
 * catalog lists. The add and remove methods only change the map, while removeDocument,
 * removeDownloads, forgetDownloads and resetAll(true) also save. All map access runs under the
 * instance lock shared with DataCache.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.util.download.ZipDir;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The downloaded (or queued) documents, kept as copies so a document stays readable after it
 * left the catalog. All documents are kept in slot 1.
 */
public class DownloadStore extends DataCache {

    private static final int SLOT_DOCUMENTS = 1;

    /**
     * Insertion order decides the order of getDocuments and of stored documents appended by
     * loadDocuments; putting an existing id keeps its place.
     */
    private final LinkedHashMap<Integer, PdfDocument> docs = new LinkedHashMap<>();

    public DownloadStore(String path, byte[] key) {
        super(path, key);
    }

    @Override
    public synchronized boolean load() {
        boolean ok = super.load();
        // Cleared after the file is loaded, so an empty slot leaves no documents.
        docs.clear();
        DataInputStream in = getDataStream(SLOT_DOCUMENTS);
        if (in != null) {
            try {
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    PdfDocument d = PdfDocument.read(in);
                    // A repeated id replaces the earlier copy but keeps the earlier position.
                    docs.put(d.getId(), d);
                }
            } catch (Throwable t) {
                // keeps the documents read so far
            }
        }
        // The result reflects only the file load, even if reading the documents stopped early.
        return ok;
    }

    public boolean reload() {
        return load();
    }

    @Override
    public synchronized boolean save() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeInt(docs.size());
            for (PdfDocument d : docs.values()) d.writeV10(out);
            out.flush();
            // The documents go into their slot before super.save, so the file written holds the
            // current map.
            putData(SLOT_DOCUMENTS, bout.toByteArray());
        } catch (Throwable t) {
            // If serializing fails nothing is written and false is returned.
            return false;
        }
        return super.save();
    }

    // ------------------------------------------------------------ lookup

    public synchronized PdfDocument getIssueById(int id) {
        return docs.get(id);
    }

    public PdfDocument getDocumentById(int id) {
        return getIssueById(id);
    }

    public PdfDocument findDocument(int id) {
        return getIssueById(id);
    }

    /**
     * Overrides the catalog lookup of DataCache, so in this store getActiveAboDescriptions names
     * documents from the stored copies.
     */
    public PdfDocument getDocument(int id) {
        return getIssueById(id);
    }

    public PdfDocument getDownloadedPdf(int id) {
        return getIssueById(id);
    }

    public synchronized Collection<PdfDocument> getDocuments() {
        return new ArrayList<>(docs.values());
    }

    /** The catalog document merged with its stored copy, if there is one. */
    public synchronized MergedPdfDocument getStoredIssue(PdfDocument doc) {
        PdfDocument stored = docs.get(doc.getId());
        // When the stored copy is the very same object, or there is none, the merged document
        // wraps the catalog one alone.
        return stored == null || stored == doc ? new MergedPdfDocument(doc) : new MergedPdfDocument(doc, stored);
    }

    /**
     * The given (catalog) documents that are stored, merged with their copies; with includeAll
     * also the ones not stored. Stored documents missing from the list come last. A given issue
     * store leaves out what it does not allow, unless it is stored already.
     */
    public synchronized List<MergedPdfDocument> loadDocuments(List<PdfDocument> list, boolean includeAll, DataCache issueStore) {
        ArrayList<MergedPdfDocument> result = new ArrayList<>();
        ArrayList<Integer> seen = new ArrayList<>();
        if (list != null) {
            for (PdfDocument d : list) {
                // Documents are matched by id; a repeated id in the list is skipped.
                if (d == null || seen.contains(d.getId())) continue;
                seen.add(d.getId());
                PdfDocument stored = docs.get(d.getId());
                // Without includeAll, list documents that are not stored are dropped; for example
                // list ids 5 and 7 with stored ids 7 and 9 give 7 merged, then 9.
                if (stored != null) result.add(stored == d ? new MergedPdfDocument(d) : new MergedPdfDocument(d, stored));
                else if (includeAll) result.add(new MergedPdfDocument(d));
            }
        }
        // Stored documents absent from the list come last, in store order.
        for (PdfDocument stored : docs.values()) {
            if (!seen.contains(stored.getId())) result.add(new MergedPdfDocument(stored));
        }
        return result;
    }

    /**
     * The documents of the group from the list, plus (with addStored) the stored documents of the
     * group missing from it; sorted by the comparator when one is given.
     */
    public synchronized List<PdfDocument> filterDocuments(ProductGroup group, List<PdfDocument> list, boolean addStored, Comparator<PdfDocument> order) {
        ArrayList<PdfDocument> result = new ArrayList<>();
        if (list != null) {
            for (PdfDocument d : list) {
                // A null group keeps every non-null document of the list.
                if (d != null && (group == null || d.getGroupId() == group.getGroupId())) result.add(d);
            }
        }
        if (addStored) {
            for (PdfDocument stored : docs.values()) {
                if (group != null && stored.getGroupId() != group.getGroupId()) continue;
                boolean found = false;
                // Compared by id, so a stored copy is added only when no listed document has its
                // id.
                for (PdfDocument d : result) found |= d.getId() == stored.getId();
                if (!found) result.add(stored);
            }
        }
        // Collections.sort is stable, so equal documents keep list-then-store order.
        if (order != null) Collections.sort(result, order);
        return result;
    }

    // ------------------------------------------------------------ changes

    /** Records a started download; replace puts the given copy over a stored one. */
    public synchronized void addDownload(PdfDocument doc, boolean replace) {
        if (doc == null) return;
        // Without replace an existing copy is kept; nothing is saved here.
        if (replace || !docs.containsKey(doc.getId())) docs.put(doc.getId(), doc);
    }

    /** Records an updated document whose download is started again. */
    public void enqueue(PdfDocument doc) {
        addDownload(doc, true);
    }

    public void registerDocument(PdfDocument doc, boolean replace) {
        addDownload(doc, replace);
    }

    public synchronized void removeIssue(PdfDocument doc) {
        // Only the map changes; the caller must save.
        if (doc != null) docs.remove(doc.getId());
    }

    public void removeDocument(PdfDocument doc) {
        removeIssue(doc);
        save();
    }

    /** Stops the downloads of the documents and, with removeLocalFiles, deletes their files. */
    public void removeDownloads(List<PdfDocument> list, boolean removeLocalFiles) {
        if (list == null) return;
        for (PdfDocument d : list) {
            try {
                // The download directory is asked for each document; only with removeLocalFiles is
                // it deleted.
                ZipDir dir = App.getInstance().createIssueDownload(d);
                if (removeLocalFiles && dir != null) dir.delete();
            } catch (Throwable t) {
                // go on with the others
            }
            // The document is forgotten even if getting or deleting its directory failed.
            removeIssue(d);
        }
        save();
    }

    /** Forgets the documents without touching their files. */
    public void forgetDownloads(List<PdfDocument> list) {
        if (list == null) return;
        for (PdfDocument d : list) removeIssue(d);
        save();
    }

    /** Replaces the stored copies with the current catalog versions. */
    public synchronized void resetAll(boolean save) {
        AppState state = App.getInstance().getAppState();
        ProductCatalog catalog = state == null ? null : state.getRemoteConfig();
        if (catalog != null) {
            // Iterates a copy of the ids; ids the catalog no longer has keep their stored copy.
            for (Integer id : new ArrayList<>(docs.keySet())) {
                PdfDocument current = catalog.getDocument(id);
                if (current != null) docs.put(id, current);
            }
        }
        // Saving stays optional so a caller can batch several changes before one save.
        if (save) save();
    }
}
