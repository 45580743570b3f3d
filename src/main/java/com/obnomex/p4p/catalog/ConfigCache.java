/*
 * Keeps the app's cached data (issue feed, app config, publication payload, product catalog, token
 * and resource dates) in numbered slots of a DataCache, with an in-memory SparseArray in front of
 * it. The read methods return the memoized entry when there is one; otherwise they parse the
 * persisted slot and memoize the result, and if parsing throws they delete the slot so later reads
 * return null. The write methods only update memory, and save later serializes every memoized
 * entry into its slot before persisting through DataCache. One process-wide instance is set by
 * create and replaced by switchName, and load must run before the stored dates are filled in.
 */
package com.obnomex.p4p.catalog;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfigCache extends DataCache {


    /**
     * Anything stored in the entry table; types without their own branch in save are persisted
     * through write as binary data.
     */
    public interface CacheEntry {
        void write(DataOutput out) throws IOException;
    }


    /**
     * Null until create runs; getInstance returns whatever create or switchName last assigned.
     */
    private static ConfigCache instance = null;

    private String name;
    private boolean loaded = false;
    private String appId;

    /**
     * Memory layer keyed by slot number: 2 product catalog, 3 issue positions, 5 token, 14 app
     * config, 15 publication list. save writes these back under the same numbers.
     */
    private SparseArray<CacheEntry> cacheEntries = new SparseArray<>();
    private Date advertisementsDate;
    private Date categoriesDate;
    private Date pdfCategoriesDate;
    private Date productsDate;
    private Date pdfPlacesDate;
    private Date bundlesDate;
    private Date helloDate;

    private byte[] defaultData;


    /**
     * Shared by the date setters and load, so stored dates must use this pattern to be read back.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    protected ConfigCache(String appId, String appName, byte[] defaultData) {
        // The DataCache storage name is the MD5 of appId.appName, so each pair of app ID and name
        // gets separate storage.
        super(App.getInstance().getApplicationContext(), AppSession.md5(appId + "." + appName), defaultData);
        this.appId = appId;
        this.defaultData = defaultData;
        this.name = appName;
    }

    public static ConfigCache getInstance() {
        return instance;
    }

    public static void create(String appId, String name, byte[] defaultData) {
        instance = new ConfigCache(appId, name, defaultData);
    }



    /**
     * Known types are stored as strings in fixed slots; any other entry is serialized with write
     * into the slot it is kept under. An exception anywhere stops the loop and returns false
     * without calling DataCache.save.
     */
    @Override
    public synchronized boolean save() {
        try {
            long start = System.currentTimeMillis();

            for (int i = 0; i < cacheEntries.size(); i++) {
                CacheEntry d = cacheEntries.valueAt(i);
                if (d instanceof IssuePositionList) {
                    IssuePositionList ppl = (IssuePositionList) d;
                    putString(3, ppl.getJson());
                } else if (d instanceof Token) {
                    Token ppl = (Token) d;
                    putString(5, ppl.getValue());
                } else if (d instanceof AppConfig) {
                    AppConfig ppl = (AppConfig) d;
                    putString(14, ppl.getRawJson());
                } else if (d instanceof PublicationList) {
                    PublicationList ppl = (PublicationList) d;
                    putString(15, ppl.json);
                } else {
                    int key = cacheEntries.keyAt(i);
                    ByteArrayOutputStream baout = new ByteArrayOutputStream();
                    d.write(new DataOutputStream(baout));
                    putData(key, baout.toByteArray());
                }
            }
            return super.save();
        } catch (Throwable t) {
            return false;
        }
    }

    public Date getPdfPlacesDate() {
        return pdfPlacesDate;
    }

    /**
     * Checks memory first, then slot 3; a corrupt slot is removed so later calls return null until
     * a new feed is written and saved.
     */
    public IssuePositionList readFeed() {
        IssuePositionList current = (IssuePositionList) cacheEntries.get(3);
        if (current != null)
            return current;


        long s = System.currentTimeMillis();
        try {
            String jo = getString(3);
            if (jo == null) return null;
            IssuePositionList result = IssuePositionList.parse(jo);
            cacheEntries.put(3, result);
            return result;
        } catch (Throwable t) {
            removeString(3);
            return null;
        }
    }

    public PublicationList readPayload() {
        PublicationList current = (PublicationList) cacheEntries.get(15);
        if (current != null)
            return current;

        long s = System.currentTimeMillis();
        try {
            String jo = getString(15);
            if (jo == null) return null;
            PublicationList result = PublicationList.parse(jo);
            // A null parse result is returned but not memoized, so the next call parses the slot
            // again.
            if (result != null) {
                cacheEntries.put(15, result);
            }

            return result;
        } catch (Throwable t) {
            // A broken payload also resets the hello date: setHelloDate(null) fails to parse, sets
            // the epoch and removes slot 16.
            removeString(15);
            setHelloDate(null);
            return null;
        }
    }

    /**
     * Rebuilds the config from the raw JSON in slot 14; fromJson also rewrites the shared URL
     * patterns on com.obnomex.p4p.AppConfig.current.
     */
    public AppConfig readAppConfig() {
        AppConfig current = (AppConfig) cacheEntries.get(14);
        if (current != null)
            return current;

        long s = System.currentTimeMillis();
        try {
            String jo = getString(14);
            if (jo == null) return null;
            AppConfig result = AppConfig.fromJson(jo);

            cacheEntries.put(14, result);

            return result;
        } catch (Throwable t) {
            removeString(14);
            return null;
        }
    }

    public Date getHelloDate() {
        return helloDate;
    }

    /**
     * The catalog is the one binary entry: it is read from slot 2's data stream. On failure it
     * also resets the advertisements date to the epoch and removes slot 6.
     */
    public ProductCatalog readVersion() {

        ProductCatalog current = (ProductCatalog) cacheEntries.get(2);
        if (current != null)
            return current;

        long s = System.currentTimeMillis();
        try {
            DataInputStream data = getDataStream(2);
            if (data == null)
                return null;
            current = new ProductCatalog();
            current.read(data);

            cacheEntries.put(2, current);
            return current;
        } catch (Throwable t) {
            removeData(2);
            setAdvertisementsDate(null);
            return null;
        }
    }


    public Date getAdvertisementsDate() {
        return advertisementsDate;
    }

    /**
     * A new non-null name replaces the global instance with a fresh, unloaded cache and returns
     * false; this object is left unchanged, so callers must fetch getInstance again and load it.
     * The same or a null name returns whether load has run.
     */
    public boolean switchName(String name) {
        if(name != null && !name.equals(this.name)) {
            instance = new ConfigCache(appId, name, defaultData);
            return false;
        } else {
            return this.loaded;
        }
    }

    public void setIssuePositions(IssuePositionList ipl) {
        cacheEntries.put(3, ipl);
    }

    public void writeFeed(IssuePositionList ipl) {
        setIssuePositions(ipl);
    }

    public Date getProductsDate() {
        return productsDate;
    }

    /**
     * Only enabled configs are memoized; the data reaches storage on the next save.
     */
    public void writeAppConfig(AppConfig config) {
        if (config.isEnabled()) {
            cacheEntries.put(14, config);
        }
    }

    public void writePayload(PublicationList list) {
        cacheEntries.put(15, list);
    }

    public void writeVersion(ProductCatalog pc) {
        cacheEntries.put(2, pc);
    }

    /**
     * A parsable date updates both the field and slot 7; null or malformed input sets the epoch
     * and removes the slot. The hello and advertisements setters follow the same rule for slots 16
     * and 6.
     */
    public void setPdfPlacesDate(String date) {
        try {
            pdfPlacesDate = dateFormat.parse(date);
            putString(7, date);
        } catch (Exception e) {
            pdfPlacesDate = new Date(0L);
            removeString(7);
        }
    }

    public void setHelloDate(String date) {
        try {
            helloDate = dateFormat.parse(date);
            putString(16, date);
        } catch (Exception e) {
            helloDate = new Date(0L);
            removeString(16);
        }
    }

    public void setAdvertisementsDate(String date) {

        try {
            advertisementsDate = dateFormat.parse(date);
            putString(6, date);
        } catch (Exception e) {
            advertisementsDate = new Date(0L);
            removeString(6);
        }
    }

    /**
     * Falls back to the copy CacheManager holds under this name when DataCache finds nothing, then
     * restores each date from its slot (6 ads, 8 categories, 13 PDF categories, 11 products, 7 PDF
     * places, 9 bundles, 16 hello), using the epoch for any missing one. loaded becomes true even
     * when both sources fail.
     */
    @Override
    public synchronized boolean load() {

        long start = System.currentTimeMillis();

        boolean result = super.load();
        if (!result) {
            result = loadFrom(CacheManager.getInstance().getP4pCache(name));
        }



        try {
            advertisementsDate = dateFormat.parse(
                    getString(6));
        } catch (Throwable t) {
            advertisementsDate = new Date(0L);
        }

        try {
            categoriesDate = dateFormat.parse(
                    getString(8));
        } catch (Throwable t) {
            categoriesDate = new Date(0L);
        }

        try {
            pdfCategoriesDate = dateFormat.parse(
                    getString(13));
        } catch (Throwable t) {
            pdfCategoriesDate = new Date(0L);
        }

        try {
            productsDate = dateFormat.parse(
                    getString(11));
        } catch (Throwable t) {
            productsDate = new Date(0L);
        }

        try {
            pdfPlacesDate = dateFormat.parse(
                    getString(7));
        } catch (Throwable t) {
            pdfPlacesDate = new Date(0L);
        }

        try {
            bundlesDate = dateFormat.parse(
                    getString(9));
        } catch (Throwable t) {
            bundlesDate = new Date(0L);
        }

        try {
            helloDate = dateFormat.parse(
                    getString(16));
        } catch (Throwable t) {
            helloDate = new Date(0L);
        }

        loaded = true;

        return result;
    }

    public static final Throwable OLD_VERSION_ERROR = new IllegalArgumentException("cached data in older version");
}
