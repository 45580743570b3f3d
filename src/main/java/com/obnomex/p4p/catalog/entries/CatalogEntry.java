/*
 * Holds the data of one stored purchase and turns it into a binary record and back through
 * DataOutput and DataInput. The base fields always come first in a fixed order, and subclasses
 * append their own fields after calling super. covers is what decides access, and each subclass
 * gives its own rule.
 */
package com.obnomex.p4p.catalog.entries;

import com.obnomex.p4p.catalog.DataCache;
import com.obnomex.p4p.catalog.PdfDocument;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/**
 * One purchase held by the issue store ({@link DataCache}). Its tag is the purchased product id
 * (for a coupon "COUPON-" plus the code). Only a granted entry gives access, and only to the
 * documents it covers.
 */
public abstract class CatalogEntry implements DataCache.PendingPurchase {

    protected String tag;
    protected String purchaseId;
    protected String gpToken;
    protected String originalStoreProduct;
    protected String amount;
    protected String currency;
    protected int groupId;
    protected Date startDate;
    protected boolean granted;
    protected boolean complete;

    protected CatalogEntry(String tag, int groupId, Date startDate) {
        // writeUTF cannot write null, so a null tag is stored as an empty string; the other
        // strings use writeString, which can record null.
        this.tag = tag == null ? "" : tag;
        this.groupId = groupId;
        this.startDate = startDate;
    }

    /** Whether this entry gives access to the document; callers check isGranted() first. */
    public abstract boolean covers(PdfDocument doc);

    public String getTag() {
        return tag;
    }

    public String getPurchaseKey() {
        return tag;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getGpToken() {
        return gpToken;
    }

    public String getOriginalStoreProduct() {
        return originalStoreProduct;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public int getGroupId() {
        return groupId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public boolean isGranted() {
        return granted;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setPurchase(String purchaseId, String gpToken, String originalStoreProduct, String amount, String currency) {
        this.purchaseId = purchaseId;
        this.gpToken = gpToken;
        this.originalStoreProduct = originalStoreProduct;
        this.amount = amount;
        this.currency = currency;
    }

    /** A purchase the server reported (or confirmed): it gives access and needs no sending. */
    public void setGranted(boolean granted) {
        this.granted = granted;
        // An entry becomes complete even when granted is false. A refused purchase then needs no
        // more sending but still gives no access.
        this.complete = true;
    }

    public void write(DataOutput out) throws IOException {
        // read must take the fields in exactly this order, and subclasses append theirs after this
        // call. Changing the order makes records written before the change unreadable.
        out.writeUTF(tag);
        writeString(out, purchaseId);
        writeString(out, gpToken);
        writeString(out, originalStoreProduct);
        writeString(out, amount);
        writeString(out, currency);
        out.writeInt(groupId);
        // A null date is written as -1; read turns any negative value back into null.
        out.writeLong(startDate == null ? -1L : startDate.getTime());
        out.writeBoolean(granted);
        out.writeBoolean(complete);
    }

    public void read(DataInput in) throws IOException {
        tag = in.readUTF();
        purchaseId = readString(in);
        gpToken = readString(in);
        originalStoreProduct = readString(in);
        amount = readString(in);
        currency = readString(in);
        groupId = in.readInt();
        long start = in.readLong();
        startDate = start < 0 ? null : new Date(start);
        granted = in.readBoolean();
        complete = in.readBoolean();
    }

    protected static void writeString(DataOutput out, String s) throws IOException {
        // Each string is preceded by a flag that tells whether it is null, so a null and an empty
        // string stay different after a write and read.
        out.writeBoolean(s != null);
        if (s != null) out.writeUTF(s);
    }

    protected static String readString(DataInput in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
