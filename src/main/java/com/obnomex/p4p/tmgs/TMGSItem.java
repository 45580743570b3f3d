/*
 * Parses one result entry from a streaming JSON reader into ids, a release date and a set of extra
 * string fields. Known names fill fixed fields. Any other name is kept only if the app callback
 * lists it as a valid key, compared ignoring case; otherwise its value is skipped so the reader
 * stays in step. getDocument then resolves documentId against the remote config and the download
 * store.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.PdfDocument;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TMGSItem {
    protected int pdfPlaceId;
    protected int documentId;
    protected String entryId;
    protected String bookmarkId;
    protected String releaseDateText;
    protected Date releaseDate;
    protected String articleId;
    /**
     * Holds the extra keys accepted by the app callback, stored as strings under the spelling used
     * in the JSON.
     */
    protected JSONObject extraFields;

    public TMGSItem(JsonReader r, DateFormat dateFormat) throws IOException {
        extraFields = new JSONObject();
        r.beginObject();
        while (r.hasNext()) {
            String name = r.nextName();
            if(name.equals("id")){
                entryId = r.nextString();
            } else if(name.equals("document_id")){
                documentId = r.nextInt();
            } else if(name.equals("pdf_place_id")){
                pdfPlaceId = r.nextInt();
            } else if(name.equals("release_date")){
                releaseDateText = r.nextString();
                // A date that fails to parse leaves releaseDate null, while releaseDateText keeps
                // the raw text.
                try {
                    releaseDate = dateFormat.parse(releaseDateText);
                } catch(Throwable tr){
                }
            } else if(name.equals("article_id") || (name.equals("hermesId") && articleId == null)){
                articleId = r.nextString();
            } else if(name.equals("hermesId")){
                r.skipValue();
            } else if(name.equals("bookmarkId")){
                bookmarkId = r.nextString();
            } else {
                boolean isExtraField = false;
                // The key list is fetched again for each unknown name.
                String[] validKeys = TMGSManager2.get().getAppCallback().getValidKeysForTMGSContent();
                if(validKeys != null){
                    for(String k : validKeys){
                        if(k.equalsIgnoreCase(name)){
                            isExtraField = true;
                            break;
                        }
                    }
                }
                if(isExtraField){
                    try {
                        extraFields.put(name, r.nextString());
                    } catch (JSONException e) {}
                } else {
                    r.skipValue();
                }
            }
        }
        r.endObject();
    }

    public PdfDocument getDocument(){
        try {
            // The remote config is checked before the download store, and any exception from
            // either lookup ends in null, the same as not found.
            PdfDocument out = App.getInstance().getAppState().getRemoteConfig().getDocument(documentId);
            if(out != null) return out;
            out = App.getInstance().getDownloadStore().getDocumentById(documentId);
            if(out != null) return out;

        } catch(Throwable tr){}
        return null;
    }

    public String getArticleId() {
        return articleId;
    }

    public int getDocumentId() {
        return documentId;
    }
}
