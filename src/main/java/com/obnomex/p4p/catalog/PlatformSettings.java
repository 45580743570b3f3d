/*
 * Answers setting lookups from a nested settings JSON object, looking first in the Android section
 * and then in forAll.
 */
package com.obnomex.p4p.catalog;

import org.json.JSONObject;

public class PlatformSettings {


    private String platform;
    private JSONObject settingsObject;

    /**
     * Within one section, takes the object under key, or else the one under default, and returns
     * the setting only when it is a non-empty string; otherwise null.
     */
    private String lookupValue(JSONObject settings, String key, String setting){

        String val = null;

        if (settings == null) return null;

        JSONObject platformSettings = settings.optJSONObject(key);
        if (platformSettings==null){
            platformSettings = settings.optJSONObject("default");
        }
        if (platformSettings==null){
            return null;
        }

        String setupWebbillingEnabled = platformSettings.optString(setting);
        if (!setupWebbillingEnabled.isEmpty()){
            val = setupWebbillingEnabled;
        }

        return  val;
    }

    /**
     * Returns null when the text is not a JSON object, so any instance getValue runs on has a
     * parsed settingsObject.
     */
    public static PlatformSettings fromJson(String json){
        try {

            PlatformSettings result = new PlatformSettings();

            result.platform = "Android";
            result.settingsObject = new JSONObject(json);
            return result;

        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Example: with {Android:{default:{x:1}}}, getValue(k, x, …) finds no k object, falls back to
     * default and returns 1.
     */
    public  String getValue(String key, String setting, String val){

        String r;

        /* Look for platform specific setting */
        r = lookupValue(settingsObject.optJSONObject(this.platform), key, setting);
        if (r != null){
            return r;
        }

        /* look for 'forAll' setting */
        r = lookupValue(settingsObject.optJSONObject("forAll"), key, setting);
        if(r != null) {
            return r;
        }

        return null;
    }

}
