/*
 * Interface pairing a per-document allow check with the abo ids that apply to that document.
 */
package com.obnomex.p4p.catalog;

public interface AboFilter {

	public boolean isAllowed(PdfDocument doc);
	
	public String[] getAboIds(PdfDocument doc);
}
