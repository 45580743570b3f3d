/*
 * Reads an element's document id, group id and latestSingleIssue, each -1 when absent;
 * Publication.selectElements later fills group and pdfDocument from a catalog.
 */
package com.obnomex.p4p.catalog;

import org.json.JSONObject;

public class PublicationElement {

	protected int pdfDocumentId, pdfPlaceId,latestSingleIssue;

	protected ProductGroup group;
	protected PdfDocument pdfDocument;

	public PublicationElement(JSONObject json) {
		latestSingleIssue = json.optInt("latestSingleIssue", -1);
		pdfDocumentId = json.optInt("pdfDocumentId", -1);
		pdfPlaceId = json.optInt("pdfPlaceId", -1);
		json.optInt("subscriptionPeriod", -1);
		json.optDouble("webPrice", -1);
		json.optString("productId",null);
	}

}
