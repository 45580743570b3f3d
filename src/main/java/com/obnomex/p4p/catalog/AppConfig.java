/*
 * Turns one server configuration JSON object into a holder of endpoint URLs, update timestamps,
 * per-country resources and settings, and exposes it through getters plus a set of alias getters.
 * fromJson and fromJsonArray both hand a JSONObject to parseConfig, which reads required keys with
 * getString or getInt and optional ones with opt* calls and fallbacks. Timestamp strings in the
 * yyyy-MM-dd HH:mm:ss form become Dates, and a missing or unparsable one becomes the epoch. The
 * raw JSON is kept so ConfigCache can persist it and later rebuild the object through fromJson.
 * Each parse also rewrites the shared URL patterns on com.obnomex.p4p.AppConfig.current.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.App;

import java.io.DataOutput;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConfigCache.CacheEntry so it can sit in the cache's entry table; ConfigCache.save
 * stores it as its raw JSON string in slot 14 rather than through write.
 */
public class AppConfig implements ConfigCache.CacheEntry {

    private String impressumUrl = null;
    private String impressumModified = null;
    private String privacyUrl = null;
    private String privacyModified = null;
    private long avTemplateZipModifiedTime = 0;
    /**
     * No code in this class assigns false, so ConfigCache.writeAppConfig accepts every parsed
     * config.
     */
    private boolean enabled = true;
    private boolean inAppMsg;
    /**
     * parseConfig replaces this with a map, empty when the JSON has no parameters object; only an
     * instance made with the bare constructor keeps null here.
     */
    private HashMap<String,String> parameters = null;
    private String richmediaIconsZipModified;
    private String richmediaIconsZipUrl;
    private String minAndroidAppVersion;
    private String minKindleAppVersion;
    private String minBlackberryAppVersion;
    private String appIdUrl;
    private String setResetFlagUrl;
    private String resetAppIdUrl;
    private String androidStoreLink;
    private String kindleStoreLink;
    private String blackberryStoreLink;
    private String pushServerUrl;
    private String registerDeviceUrl;
    private String unregisterDeviceUrl;
    private String paymentsBuyV2;
    private String paymentsList;
    private String paymentsProbeAbo;
    private String couponCheck;
    private String pdfPlacesJsonUpdate;
    private Date pdfPlacesUpdateDate;
    private String advertisementsJsonUpdate;
    private Date advertisementsUpdateDate;
    private String categoriesJsonUpdate;
    private Date categoriesUpdateDate;

    private String pdfCategoriesJson;
    private String pdfCategoriesJsonUpdate;
    private Date pdfCategoriesUpdateDate;


    private String avCategoriesJsonUpdate;
    private Date avCategoriesUpdateDate;

    private String productsJson;
    private String productsJsonUpdate;
    private Date productsUpdateDate;
    private String updateText;
    private String externalAbo = null;
    private String downloadsReportUrl = null;
    private JSONObject filesHtml;
    private List<HtmlFile> htmlFiles;
    /**
     * Instance formatter used by HtmlFile; parseConfig uses its own local formatter with the same
     * pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String p4plifeApiUrl;
    private String bundlesJsonUrl;
    private String bundlesJsonModified;
    private Date bundlesModifiedDate;

    private String settingsJson;
    private PlatformSettings settings;
    /**
     * Exact text this object was parsed from; ConfigCache persists it and toString returns it.
     */
    private String rawJson;
    private String avTemplateZipModified;
    private String avTemplateZipAndroidUrl;
    /**
     * Keyed by the country codes in countryPdfPlaceJSON, with one CountryPdfPlace for each code
     * whose array had at least one entry.
     */
    private HashMap<String,CountryPdfPlace> countryPdfPlaces;
    private HelloMessages helloMessages;
    private int companyId;
    private String akamaiUrl;
    private HashMap<String, String> feedbackEmails;
    private String appId;
    private String aboServerUrl;

    public AppConfig() {
    }

    /**
     * Parses a single configuration object and keeps the input string verbatim as the raw JSON.
     */
    public static AppConfig fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return parseConfig(o, json);
    }

    /**
     * Returns the first array element whose appId equals the argument, or null when none matches;
     * elements without an appId are skipped. The raw JSON becomes that element's own toString, so
     * ConfigCache stores only the matching entry, not the whole array.
     */
    public static AppConfig fromJsonArray(String json, String appId) throws JSONException {
        JSONArray entries = new JSONArray(json);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.has("appId") && entry.getString("appId").equals(appId)) {
                return parseConfig(entry, entry.toString());
            }
        }
        return null;
    }

    /**
     * Reads every field in one pass. Each date uses the same pattern: a missing key gives null
     * (parse throws) or an empty string from optString (ParseException), and both reach the catch
     * and become Date(0L), so a resource with no stamp compares older than any real timestamp.
     */
    private static AppConfig parseConfig(JSONObject o, String rawJson) throws JSONException {
        // Local formatter with the same pattern as the instance field; SimpleDateFormat carries
        // mutable parse state, so separate calls here do not share one.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        AppConfig config = new AppConfig();
        config.rawJson = rawJson;

        config.countryPdfPlaces = new HashMap<>();

        // Required key: if absent, getString throws JSONException, this method exits and no config
        // is returned.
        String advertisementsJson = o.getString("advertisementsJSON");
        config.advertisementsJsonUpdate = o.getString("advertisementsJSONUpdate");
        try {
            config.advertisementsUpdateDate = dateFormat.parse(config.advertisementsJsonUpdate);
        } catch (Throwable t) {
            config.advertisementsUpdateDate = new Date(0L);
        }

        config.appId = o.getString("appId");

        // optString without a default returns an empty string for a missing key, so the parse just
        // below fails and the categories date becomes the epoch.
        String categoriesJson = o.optString("categoriesJSON"); // Optional!
        config.categoriesJsonUpdate = o.optString("categoriesJSONUpdate");
        try {
            config.categoriesUpdateDate = dateFormat.parse(config.categoriesJsonUpdate);
        } catch (Throwable t) {
            config.categoriesUpdateDate = new Date(0L);
        }



        config.pdfCategoriesJson = o.getString("pdfCategoriesJSON");
        config.pdfCategoriesJsonUpdate = o.getString("pdfCategoriesJSONUpdate");
        try {
            config.pdfCategoriesUpdateDate = dateFormat.parse(config.pdfCategoriesJsonUpdate);
        } catch (Throwable t) {
            config.pdfCategoriesUpdateDate = new Date(0L);
        }

        // Only the update date of the AV categories is read at this level; the AV categories JSON
        // itself comes from each countryPdfPlaceJSON entry.
        config.avCategoriesJsonUpdate = o.optString("avCategoriesJSONUpdate");
        try {
            config.avCategoriesUpdateDate = dateFormat.parse(config.avCategoriesJsonUpdate);
        } catch (Throwable t) {
            config.avCategoriesUpdateDate = new Date(0L);
        }


        // Every parse overwrites the patterns on p4p.AppConfig.current, so the URL patterns follow the last config
        // parsed, not necessarily the cached one. For example, with companyId 7 the cover pattern
        // becomes serverUrl +
        // "/pdf/published/company/7/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg".
        config.companyId = o.getInt("companyId");
        // cover, page thumb and file url patterns depend on the company id
        com.obnomex.p4p.AppConfig serverConfig = com.obnomex.p4p.AppConfig.current;
        serverConfig.alternateCoverFormat = serverConfig.serverUrl + "/pdf/published/company/" + config.companyId
                + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg";
        serverConfig.coverFormat = serverConfig.serverUrl + "/pdf/published/company/" + config.companyId
                + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg";
        // Unlike the other three patterns, the page preview has no /published segment and takes a
        // fourth %s placeholder after the three %d ones.
        serverConfig.pagePreviewFormat = serverConfig.serverUrl + "/pdf/company/" + config.companyId
                + "/pdfplace/%d/pages/%d/pdf-%d-page-%s-thumb-gs.jpg";
        serverConfig.filePathFormat = serverConfig.serverUrl + "/pdf/published/company/" + config.companyId
                + "/pdfplace/%d/files/%d/%s";

        // Every getString and getInt key from here on is mandatory, whatever its value is later
        // used for: a missing one throws JSONException and fails the whole parse.
        String companyName = o.getString("companyName");
        config.couponCheck = o.getString("couponCheck");
        String crashReportURL = o.getString("crashreportURL");
        config.appIdUrl = o.getString("getAppIdUrl");
        String minVersion = o.getString("minVersion");
        config.paymentsBuyV2 = o.getString("paymentsBuyV2");
        config.paymentsList = o.getString("paymentsList");
        config.paymentsProbeAbo = o.getString("paymentsProbeAbo");
        config.pdfPlacesJsonUpdate = o.getString("pdfPlacesJSONUpdate");
        try {
            config.pdfPlacesUpdateDate = dateFormat.parse(config.pdfPlacesJsonUpdate);
        } catch (Throwable t) {
            config.pdfPlacesUpdateDate = new Date(0L);
        }

        config.productsJson = o.getString("productsJSON");
        config.productsJsonUpdate = o.getString("productsJSONUpdate");
        try {
            config.productsUpdateDate = dateFormat.parse(config.productsJsonUpdate);
        } catch (Throwable t) {
            config.productsUpdateDate = new Date(0L);
        }
        config.bundlesJsonUrl = o.optString("bundlesJSONUrl"); // OPTIONAL!
        config.bundlesJsonModified = o.optString("bundlesJSONModified"); // OPTIONAL!
        // optString returns an empty string when bundlesJSONModified is absent, so the bundles
        // date, which the hello getters also return, falls back to the epoch.
        try {
            config.bundlesModifiedDate = dateFormat.parse(config.bundlesJsonModified);
        } catch (Throwable t) {
            config.bundlesModifiedDate = new Date(0L);
        }


        String pubPdfPlacesJson = o.getString("pubPdfPlacesJSON"); //Not used
        String pubPdfPlacesJsonZip = o.getString("pubPdfPlacesJSONZIP"); // Not used
        config.pushServerUrl = o.getString("pushServerUrl");

        boolean ratePopupNeeded = o.optBoolean("ratePopup", false);
        config.registerDeviceUrl = o.getString("registerDeviceUrl");
        int renderTimeout = o.getInt("renderTimeout");
        int topTitleLimit = o.getInt("topTitleLimit");
        config.unregisterDeviceUrl = o.getString("unregisterDeviceUrl");
        config.updateText = o.getString("updateText");
        // The has() guards keep these four fields null when a key is absent, whereas optString
        // would give an empty string.
        config.impressumUrl = o.has("impressumUrl") ? o.getString("impressumUrl") : null;
        config.impressumModified = o.has("impressumModified") ? o.getString("impressumModified") : null;
        config.privacyUrl = o.has("privacyUrl") ? o.getString("privacyUrl") : null;
        config.privacyModified = o.has("privacyModified") ? o.getString("privacyModified") : null;

        // optJSONObject returns null when filesHTML is missing; keys() then throws inside the try,
        // the stack trace is printed, and htmlFiles stays the empty list created just below.
        config.filesHtml = o.optJSONObject("filesHTML");
        try {
            config.htmlFiles = new ArrayList<>();
            Iterator<String> iter = config.filesHtml.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // HtmlFile is an inner class, so it is built on this config as its outer instance.
                // If one entry fails to parse, the loop stops there and the files already added
                // remain in the list.
                HtmlFile html = config.new HtmlFile(key, config.filesHtml.getJSONObject(key));
                config.htmlFiles.add(html);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        config.setResetFlagUrl = o.getString("setResetFlagUrl");
        config.resetAppIdUrl = o.getString("resetAppIdUrl");
        // Left null when jtsvAboServerUrl is absent; getAboStatusUrl returns this field.
        if (o.has("jtsvAboServerUrl")) {
            config.aboServerUrl = o.getString("jtsvAboServerUrl");
        }
        config.inAppMsg = o.optBoolean("inAppMsg", false);
        config.p4plifeApiUrl = o.optString("p4plifeApiUrl", null);

        // Always a non-null map after parsing, so getParameter returns null for an unknown key
        // instead of failing.
        config.parameters = new HashMap<>();
        if (o.has("parameters")) {
            JSONObject pa = o.getJSONObject("parameters");
            Iterator<String> iter = pa.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String val = pa.getString(key);
                config.parameters.put(key, val);
            }
        }

        //Set App Versions
        {
            // A missing or empty minimum version falls back to the running app's own version from
            // p4p.AppConfig.
            config.minAndroidAppVersion = o.optString("minAndroidAppVersion", null);
            if (config.minAndroidAppVersion==null||config.minAndroidAppVersion.length()<=0) {
                App.getInstance().getApplicationContext();
                config.minAndroidAppVersion = com.obnomex.p4p.AppConfig.current.getAppVersion();
            }

            config.minKindleAppVersion = o.optString("minKindleAppVersion", null);
            if (config.minKindleAppVersion==null||config.minKindleAppVersion.length()<=0) {
                App.getInstance().getApplicationContext();
                config.minKindleAppVersion = com.obnomex.p4p.AppConfig.current.getAppVersion();
            }

            config.minBlackberryAppVersion = o.optString("minBlackberryAppVersion", null);
            if (config.minBlackberryAppVersion==null||config.minBlackberryAppVersion.length()<=0) {
                App.getInstance().getApplicationContext();
                config.minBlackberryAppVersion = com.obnomex.p4p.AppConfig.current.getAppVersion();
            }
        }




        config.settingsJson = o.optString("settings");
        // PlatformSettings.fromJson returns null when the text is not a JSON object, including the
        // empty string optString gives for a missing settings key, so getSettings can return null.
        config.settings = PlatformSettings.fromJson(config.settingsJson);

        String appStoreLink = o.optString("appStoreLink", "");
        config.androidStoreLink = o.optString("androidStoreLink", "");
        config.kindleStoreLink = o.optString("kindleStoreLink", "");
        config.blackberryStoreLink = o.optString("blackberryStoreLink", "");

        if (o.has("androidPricesCsvModified")) {
            String prodsCsvModified = o.getString("androidPricesCsvModified");
        }
        if (o.has("androidPricesCsvUrl")) {
            String prodsCsvUrl = o.getString("androidPricesCsvUrl");
        }

        // The null default keeps these fields null when the keys are absent, rather than empty
        // strings.
        config.externalAbo = o.optString("externalAbo", null);

        config.downloadsReportUrl = o.optString("downloadsReportUrl", null);

        // messageActive works as a flag: any value above 0 turns it on, and a missing key counts
        // as 0.
        boolean hasHelloMessage = o.optInt("messageActive", 0) > 0;
        config.helloMessages = HelloMessages.fromJson(
                o.optJSONObject("helloMessages"), hasHelloMessage);

        // Required object whose keys are country codes, each mapped to an array of entries.
        JSONObject countyPlaceJson = o.getJSONObject("countryPdfPlaceJSON");
        for (Iterator<String> iter = countyPlaceJson.keys(); iter.hasNext(); ) {
            // One CountryPdfPlace is made per country and reused across that country's array, so
            // each entry overwrites the previous fields and the last one wins; an empty array
            // never reaches put, so getCountryPlace returns null for that code.
            CountryPdfPlace place = config.new CountryPdfPlace();
            String cc = iter.next();
            JSONArray arr = countyPlaceJson.getJSONArray(cc);
            for (int idx = 0; idx < arr.length(); idx++) {
                JSONObject e = arr.getJSONObject(idx);
                place.pubPdfPlacesZipUrl = e.getString("pubPdfPlacesJSONZIP");
                place.advertisementsJson = e.getString("advertisementsJSON");
                String pubPdfPlacesEntry = e.getString("pubPdfPlacesJSON"); // not used
                place.categoriesJson = e.getString("categoriesJSON");
                place.pdfCategoriesJson = e.getString("pdfCategoriesJSON");
                place.avCategoriesJson = e.optString("avCategoriesJSON"); // Optional!
                config.countryPdfPlaces.put(cc, place);

            }
        }


        // feedbackEmailAndroid takes precedence over feedbackEmail; with neither key the map below
        // stays empty. The chosen object maps a language key to an address string.
        JSONObject teo = o.has("feedbackEmailAndroid") ?
                o.getJSONObject("feedbackEmailAndroid"):
                (
                        o.has("feedbackEmail")?
                        o.getJSONObject("feedbackEmail"):
                        null
                )
                ;


        config.feedbackEmails =  new HashMap<>();


        if (teo != null) {
            for (Iterator<String> iter = teo.keys(); iter.hasNext(); ) {

                String lang = iter.next();

                String email = teo.getString(lang);
                config.feedbackEmails.put(lang, email);

            }
        }


        // The two icon values are kept together: if either getString throws, both fields are set
        // to null, so a URL is not kept without its modified stamp.
        try {
            config.richmediaIconsZipModified = o.getString("richmediaIconsZipModified");
            config.richmediaIconsZipUrl = o.getString("richmediaIconsZipUrl");
        } catch (Throwable t) {
            config.richmediaIconsZipModified = null;
            config.richmediaIconsZipUrl = null;
        }

        config.avTemplateZipModified = o.optString("avTemplateZipModified", null);
        try {
            // The null default makes parse throw when the key is missing, which gives time 0;
            // otherwise the stamp is stored as epoch milliseconds.
            config.avTemplateZipModifiedTime = dateFormat.parse(config.avTemplateZipModified).getTime();
        } catch (Throwable t) {
            config.avTemplateZipModifiedTime = 0;
        }

        config.avTemplateZipAndroidUrl = o.optString("avTemplateZipAndroidUrl", null);
        // The generic avTemplateZipUrl is used only when the Android-specific key is absent; an
        // empty string value does not trigger the fallback.
        if (config.avTemplateZipAndroidUrl == null){
            config.avTemplateZipAndroidUrl = o.optString("avTemplateZipUrl", null);
        }

        config.akamaiUrl = o.optString("akamaiUrl");

        boolean aboProbeOncePerApp = o.optString("probeAboOncePerApp", "0").equals("1");

        String issueCollectorUrl = o.optString("openIssueCollectorUrl", null);
        return config;
    }

    /**
     * Read from the parameters map, so it is null when the server sent no googleSubsConfig entry.
     */
    public String getGoogleSubsConfig() {
        return getParameter("googleSubsConfig");
    }


    /**
     * Per-country resource locations filled by parseConfig from countryPdfPlaceJSON; only the
     * advertisements JSON and the zip URL have getters.
     */
    public class CountryPdfPlace {

        private String pubPdfPlacesZipUrl;
        private String advertisementsJson;


        public String getAdvertisements() {
            return advertisementsJson;
        }


        public String getPubPdfPlacesZipUrl() {
            return pubPdfPlacesZipUrl;
        }

        private String categoriesJson;
        private String pdfCategoriesJson;
        private String avCategoriesJson;

    }

    @Override
    public void write(DataOutput out) {
    }

    public HelloMessages getHelloMessages() {
        return helloMessages;
    }

    public String getImpressumUrl() {
        return impressumUrl;
    }
    public String getImpressumModified() {
        return impressumModified;
    }
    public boolean isInAppMsg() {
        return inAppMsg;
    }

    public String getMinAndroidAppVersion() {
        return minAndroidAppVersion;
    }

    public String getP4plifeApiUrl() {
        return p4plifeApiUrl;
    }

    /**
     * Backed by the map parseConfig builds; a missing key returns null.
     */
    public String getParameter(String key) {
        return parameters.get(key);
    }

    public HashMap<String, String> getParameters() {
        return parameters;
    }

    public String getPaymentsBuyV2() {
        return paymentsBuyV2;
    }

    public String getPaymentsList() {
        return paymentsList;
    }

    public String getPaymentsProbeAbo() {
        return paymentsProbeAbo;
    }

    public String getPdfPlacesJsonUpdate() {
        return pdfPlacesJsonUpdate;
    }

    public Date getPdfPlacesUpdateDate() {
        return pdfPlacesUpdateDate;
    }

    public String getPushServerUrl() {
        return pushServerUrl;
    }

    public String getRegisterDeviceUrl() {
        return registerDeviceUrl;
    }

    public String getResetAppIdUrl() {
        return resetAppIdUrl;
    }

    public String getRichmediaIconsZipModified() {
        return richmediaIconsZipModified;
    }

    public String getRichmediaIconsZipUrl() {
        return richmediaIconsZipUrl;
    }

    public String getSetResetFlagUrl() {
        return setResetFlagUrl;
    }

    public String getRawJson() {
        return rawJson;
    }

    public String getUnregisterDeviceUrl() {
        return unregisterDeviceUrl;
    }

    public String getUpdateText() {
        return updateText;
    }

    public Date getAdvertisementsUpdateDate() {
        return advertisementsUpdateDate;
    }

    public String getAkamaiUrl() {
        return akamaiUrl;
    }

    public String getAndroidStoreLink() {
        return androidStoreLink;
    }

    public String getAppId() {
        return appId;
    }

    public PlatformSettings getSettings() {
        return settings;
    }

    public String getSettingsJson() {
        return settingsJson;
    }

    /**
     * Epoch milliseconds, or 0 when avTemplateZipModified was missing or malformed.
     */
    public long getAvTemplateZipModifiedTime() {
        return avTemplateZipModifiedTime;
    }

    public String getAvTemplateZipAndroidUrl() {
        return avTemplateZipAndroidUrl;
    }

    public String getBundlesJsonModified() {
        return bundlesJsonModified;
    }

    public Date getBundlesModifiedDate() {
        return bundlesModifiedDate;
    }

    public String getBundlesJsonUrl() {
        return bundlesJsonUrl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAdvertisementsJsonUpdate() {
        return advertisementsJsonUpdate;
    }

    public int getCompanyId() {
        return companyId;
    }

    /**
     * Null for a country code not present in countryPdfPlaceJSON, or one whose entry array was
     * empty.
     */
    public CountryPdfPlace getCountryPlace(String countryCode) {
        return countryPdfPlaces.get(countryCode);
    }

    public String getCouponCheck() {
        return couponCheck;
    }

    public String getPrivacyModified() {
        return privacyModified;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getExternalAbo() {
        return externalAbo;
    }

    public HashMap<String, String> getFeedbackEmails() {
        return feedbackEmails;
    }

    public List<HtmlFile> getHtmlFiles() {
        return htmlFiles;
    }

    public String getAppIdUrl() {
        return appIdUrl;
    }

    public String getGpIgnoredProds() {
        return getParameter("gpIgnoredProds");
    }

    public String getGpProductMapping() {
        return getParameter("gpProductMapping");
    }

    /**
     * One filesHTML entry: the object key is the name, and url and modified come from the nested
     * object.
     */
    public class HtmlFile {
        public final String name;
        public final Date modified;
        public final String url;

        public HtmlFile(String name, JSONObject json) throws ParseException {
            this.name = name;
            this.url = json.optString("url", null);
            // Uses the outer config's formatter. A missing or malformed modified value throws,
            // which the catch in parseConfig turns into the end of file collection.
            this.modified = dateFormat.parse(json.optString("modified", null));
        }
    }

    @Override
    public String toString() {
        // Returns the raw server JSON when present, otherwise the marker noData.
        if (rawJson != null) {
            return rawJson;
        } else {
            return "noData";
        }
    }


    /** The abo server that external abo status reports go to (jtsvAboServerUrl). */
    public String getAboStatusUrl() {
        return aboServerUrl;
    }

    // Names InitTask and other callers use for the getters above.
    public String getIconsModified() {
        return getRichmediaIconsZipModified();
    }

    public String getIconsUrl() {
        return getRichmediaIconsZipUrl();
    }

    public Date getProductsModified() {
        return productsUpdateDate;
    }

    public String getAdvertisementsDate() {
        return getAdvertisementsJsonUpdate();
    }

    /**
     * The hello getters map onto the bundles fields: the JSON URL, the parsed date and the raw
     * date string.
     */
    public String getHellosUrl() {
        return getBundlesJsonUrl();
    }

    public Date getHellosModified() {
        return getBundlesModifiedDate();
    }

    public String getHellosDate() {
        return getBundlesJsonModified();
    }

    public Date getPdfPlacesModified() {
        return getPdfPlacesUpdateDate();
    }

    public String getPdfPlacesDate() {
        return getPdfPlacesJsonUpdate();
    }

    /**
     * getProperty and getValue are plain aliases of getParameter, with the same null result for a
     * missing key.
     */
    public String getProperty(String key) {
        return getParameter(key);
    }

    public String getValue(String key) {
        return getParameter(key);
    }

    public String getPushServiceUrl() {
        return getPushServerUrl();
    }

    public String getAppUrl() {
        return getAppIdUrl();
    }

    /**
     * The SKU mapping and product ID lookups read the gpProductMapping and gpIgnoredProds
     * parameters respectively.
     */
    public String getSkuMappingJson() {
        return getGpProductMapping();
    }

    public String getProductIdsJson() {
        return getGpIgnoredProds();
    }

    public String getMessagingApiUrl() {
        return getP4plifeApiUrl();
    }
}
