/*
 * Holds one subscription check result, parsed from the server's JSON or filled field by field when
 * restored from storage.
 */
package com.obnomex.swmh.abo;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboInfo {

    boolean login;
    int[] editions;
    String message;

    AboInfo()   {
        this.login = false;
    }

    AboInfo(JSONObject obj) throws JSONException {
        login = false;

        login = obj.optBoolean("login",false);

        // getJSONArray throws JSONException when editions is missing, and fetchStatus catches it;
        // login and message default to false and empty.
        JSONArray array = obj.getJSONArray("editions");

        if(array != null) {
            editions = new int[array.length()];
            for(int i=0; i < array.length(); i++) {
                editions[i] = array.getInt(i);
            }
        }else{
            editions = new int[0];
        }
        message = obj.optString("message","");

    }

    @Override
    public String toString() {
        return "PNPExternalAboItem{" +
                "isLogIn=" + login +
                ", editions=" + Arrays.toString(editions) +
                ", message='" + message + '\'' +
                '}';
    }
}
