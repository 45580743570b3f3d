/*
 * Combines two copies of one document: the copy with the later pdfUpdate supplies every field,
 * then the media JSON date, and the media date together with its size, are each taken from
 * whichever copy is newer. Any differing timestamp sets modified.
 */
package com.obnomex.p4p.catalog;

/** merges two instances of the same document, keeping the newer data and flagging differences */
public class MergedPdfDocument extends PdfDocument {

	protected boolean modified=false;

	public MergedPdfDocument(PdfDocument currentDoc) {
		super();
		copyFrom(currentDoc);
	}

	public MergedPdfDocument(PdfDocument doc0, PdfDocument doc1) {
		super();

		long diff=doc0.pdfUpdate.getTime()-doc1.pdfUpdate.getTime();
		if(diff!=0){
			modified=true;
			copyFrom(diff>0?doc0:doc1);
		}
		else{
			// When pdfUpdate is equal, doc1 is used only if doc0 has no releaseDateFullStr, as
			// happens for documents restored by read.
			if(doc0.releaseDateFullStr==null)
				copyFrom(doc1);
			else
				copyFrom(doc0);
		}
		diff=doc0.mediaJsonUpdate.getTime()-doc1.mediaJsonUpdate.getTime();
		if(diff!=0){
			modified=true;
			mediaJsonUpdate = (diff>0?doc0.mediaJsonUpdate:doc1.mediaJsonUpdate);
		}

		diff=doc0.mediaUpdate.getTime()-doc1.mediaUpdate.getTime();
		if(diff!=0){
			modified=true;
			mediaUpdate = (diff>0?doc0.mediaUpdate:doc1.mediaUpdate);
			mediaSize = (diff>0?doc0.mediaSize:doc1.mediaSize);
		}
	}

	public boolean isModified(){
		return modified;
	}

	public void resetModified(){
		modified=false;
	}
}
