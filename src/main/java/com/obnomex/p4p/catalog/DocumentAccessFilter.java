/*
 * Declares the app-supplied rule that DataCache consults last, after purchases and cached abos, in
 * hasAccess and getAccessStrings.
 */
package com.obnomex.p4p.catalog;

/**
 * The app's own access rule, consulted by the issue store ({@link DataCache#setDocumentAccessFilter}).
 */
public interface DocumentAccessFilter {

    boolean isAllowed(PdfDocument doc);

    /** The ids (product or abo ids) that allow the document. */
    String[] getDocumentStrings(PdfDocument doc);
}
