/*
 * Parses a JSON array of issue positions into IssuePosition objects, keeps the source text, and
 * finds entries by position id.
 */
package com.obnomex.p4p.catalog;

import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssuePositionList implements ConfigCache.CacheEntry {

    private Vector<IssuePosition> positions;
    private String json;

    /**
     * A null input gives an empty list whose stored JSON is "[]"; otherwise the original text is
     * kept. positionId is required in each element, so getInt throws JSONException if it is
     * missing, while image, modified and url default to null.
     */
    public static IssuePositionList parse(String listJson) throws JSONException {
        IssuePositionList rs = new IssuePositionList();
        JSONArray list = listJson == null ? new JSONArray() : new JSONArray(listJson);
        rs.json = listJson == null ? list.toString() : listJson;
        rs.positions = new Vector<>();

        for(int i=0;i<list.length();i++){
            JSONObject issueData = list.getJSONObject(i);
            IssuePosition band = new IssuePosition();
            band.positionId = issueData.getInt("positionId");
            issueData.optInt("issuePositionId",-1);
            band.image = issueData.optString("image",null);
            band.modified = issueData.optString("modified",null);
            issueData.optString("linkText",null);
            issueData.optInt("pdfPlace",-1);
            band.url = issueData.optString("url",null);
            issueData.optString("subline", null);
            rs.positions.add(band);
        }
        return rs;
    }

    /**
     * A linear search returns the first entry with the given id, or null if none matches.
     */
    public IssuePosition findByPositionId(int id) {
        IssuePosition user;
        for (int i = 0 ; i < this.positions.size(); i++){
            user = this.positions.get(i);
            if (user.positionId==id) return user;
        }
        return null;
    }

    @Override
    public void write(DataOutput dataOut) {
    }


    /**
     * Returns the text given to parse, or "[]" when parse received null.
     */
    String getJson() {
        return this.json;
    }
}
