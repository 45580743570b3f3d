/*
 * Plain rectangular interactive object built from the shared JSON fields; its hash joins the type
 * name and the four bounds, and it adds no specData to its JSON.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxObject extends InteractiveObject {

    @Override
    public String computeHash() {
        return "io_"+typeName(type) + "_" + startX+"_"+startY+"_"+endX+"_"+endY;
    }

    public BoxObject(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected JSONObject createSpecData() {
        return null;
    }

}
