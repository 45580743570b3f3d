/*
 * Builds handles to per-account encrypted cache files, keyed to both the signed-in account and
 * this device. The constructor runs once, through getInstance, and captures two device values: a
 * key seed made of the Android id plus the storage card CID, and the Wi-Fi MAC. Each getter reads
 * the current account uid from PaymentLibrary and derives an encryption key from uid plus the seed
 * with one of AppConfig.current's encodeWithKey variants. It names the file by the MD5 of uid, MAC
 * and a fixed suffix. Any invalid cache or thrown error comes back as null.
 */
package com.obnomex.p4p;

import app.pay.PaymentLibrary;
import com.obnomex.util.CacheFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class CacheManager {

    /**
     * Created lazily by getInstance and never replaced, so the device values read in the
     * constructor hold for the rest of the class's lifetime.
     */
    private static CacheManager instance;
    /**
     * Key seed only: the Android id followed by the CID line. It goes into the derived encryption
     * keys and never into a file name.
     */
    private final String deviceId;
    /**
     * Wi-Fi MAC from AppSession. It only goes into the hashed file names, never into the keys.
     */
    private final String cacheKey;

    protected CacheManager() {

        String deviceId = AppSession.getAndroidId(App.getInstance().getApplicationContext());
        String cid = null;
        try {
            // Any failure to open or read the CID is swallowed and cid stays null; Java string
            // concatenation then appends the text null to the Android id.
            File sCidFile = new File("/sys/block/mmcblk0/device/cid");
            BufferedReader cidReader = new BufferedReader(new FileReader(sCidFile));
            cid = cidReader.readLine();
        } catch (Throwable t) {
        }
        this.deviceId = deviceId + cid;

        cacheKey = AppSession.getWifiMac(App.getInstance().getApplicationContext());
    }


    public static CacheManager getInstance() {

        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

   public CacheFile getAmCache() {

       try {

            String uid = PaymentLibrary.getInstance().getAccountUid();
            // Key variant D is used only by this cache. Because the key mixes in uid, the same
            // file cannot be decrypted with another account's key, and a different uid also hashes
            // to a different file name.
            byte[] key = AppConfig.current.encodeWithKeyD(uid + deviceId);
            String id = AppSession.md5(uid + this.cacheKey + ".am");

            File f = new File(App.getInstance().getExternalStorageDir(), id);
            CacheFile cache = new CacheFile(f.getAbsolutePath(), key);
            // Null here and null from the catch below look the same to callers, so a missing
            // account, a bad key and an invalid file cannot be told apart.
            if (!cache.isValid()){
                return null;
            }

            return cache;
        } catch (Throwable t) {
        }

        return null;
    }

    public CacheFile getArchCache() {

        try {

            String uid = PaymentLibrary.getInstance().getAccountUid();
            // The arch and push caches both use key variant E; only the name suffix, .arch versus
            // .push, keeps them apart.
            byte[] key = AppConfig.current.encodeWithKeyE(uid + deviceId);
            String id = AppSession.md5(uid + this.cacheKey + ".arch");

            File f = new File(App.getInstance().getExternalStorageDir(), id);
            CacheFile cache = new CacheFile(f.getAbsolutePath(), key);
            if (!cache.isValid()){
                return null;
            }

            return cache;
        } catch (Throwable t) {
        }

        return null;
    }


    public CacheFile getP4pCache(String fileName) {

        try {

            String uid = PaymentLibrary.getInstance().getAccountUid();

            String cacheName = uid+this.cacheKey+".p4pcache";
            // Each fileName gets its own hashed file: for fileName x the hashed text is uid, MAC,
            // then .p4pcache.x.
            String id = AppSession.md5(cacheName + "." + fileName);

            byte[] key = AppConfig.current.encodeWithKeyC(uid+deviceId);
            // Uses the context-based CacheFile constructor with a bare hashed id. The am, arch and
            // push caches instead pass an absolute path under the external storage directory.
            CacheFile cache = new CacheFile(App.getInstance().getApplicationContext(), id, key);
            if( !cache.isValid()){
                return null;
            }

            return cache;
        } catch (Throwable t) {
        }

        return null;
    }


    public CacheFile getPushCache() {

        try {

            String uid = PaymentLibrary.getInstance().getAccountUid();
            byte[] key = AppConfig.current.encodeWithKeyE(uid + deviceId);
            String id = AppSession.md5(uid + this.cacheKey + ".push");

            File f = new File(App.getInstance().getExternalStorageDir(), id);
            CacheFile cache = new CacheFile(f.getAbsolutePath(), key);
            if (!cache.isValid()){
                return null;
            }

            return cache;
        } catch (Throwable t) {
        }

        return null;
    }


    public CacheFile getSettingsCache() {

        try {

            String uid = PaymentLibrary.getInstance().getAccountUid();
            // Shares key variant C with the p4p caches; only the .settings suffix separates its
            // file name.
            byte[] key = AppConfig.current.encodeWithKeyC(uid + deviceId);
            String id = AppSession.md5(uid + this.cacheKey + ".settings");

            CacheFile cache = new CacheFile(App.getInstance().getApplicationContext(), id, key);
            if (!cache.isValid()){
                return null;
            }

            return cache;
        } catch (Throwable t) {
        }

        return null;
    }
}
