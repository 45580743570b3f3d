/*
 * Covers exactly one document, matched by id, and appends that id after the base fields when it is
 * written and read.
 */
package com.obnomex.p4p.catalog.entries;

import com.obnomex.p4p.catalog.PdfDocument;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/** A purchase of one document (single issue). */
public class DocumentEntry extends CatalogEntry {

    protected int documentId;

    public DocumentEntry(String tag, int groupId, int documentId, Date startDate) {
        super(tag, groupId, startDate);
        this.documentId = documentId;
    }

    public int getDocumentId() {
        return documentId;
    }

    @Override
    public boolean covers(PdfDocument doc) {
        // Only the id decides the match; the group id and dates of the entry play no part here.
        return doc != null && doc.getId() == documentId;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        super.write(out);
        // This field comes after all base fields, so read must call super.read first.
        out.writeInt(documentId);
    }

    @Override
    public void read(DataInput in) throws IOException {
        super.read(in);
        documentId = in.readInt();
    }
}
