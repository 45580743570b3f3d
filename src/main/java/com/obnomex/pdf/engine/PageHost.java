/*
 * Marker interface for objects that host pages, such as PdfReaderPageFragment.
 */
package com.obnomex.pdf.engine;

public interface PageHost {

}
