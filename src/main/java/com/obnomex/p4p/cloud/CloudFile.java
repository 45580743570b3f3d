/*
 * Describes one file kept in cloud storage, with its metadata and its sync, deleted and downloaded
 * flags. download hands the object itself to the manager's cached executor, where run fetches it
 * from the manager's cache directory into the local file, saves the manager's file index and posts
 * "evCloudManagerFileReady", or posts an error event on failure. toJson and fromJson round-trip
 * the object with the same date pattern.
 */
package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CloudFile implements Runnable {
    protected CloudManager manager;
    protected String name;
    protected Date lastModified;
    protected JSONObject metadata;
    protected boolean sync;
    protected boolean deleted;

    protected boolean downloaded;

    public CloudFile(CloudManager m, String name, Date modified, JSONObject metadata, boolean sync) {
        this.manager = m;
        this.name = name;
        this.lastModified = modified;
        this.metadata = metadata;
        this.downloaded = false;
        this.sync = sync;
    }

    /**
     * Returns null for a null or incomplete object, or for an unparseable date.
     */
    public static CloudFile fromJson(JSONObject jRoot) {

        if (jRoot == null)
            return null;

        try {
            // "HH" is the 24-hour field; the same pattern is used when writing in toJson.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            CloudFile file = new CloudFile(CloudManager.getInstance(), jRoot.getString("name"),
                    df.parse(jRoot.getString("lastModified")),
                    jRoot.getJSONObject("metadata"),
                    jRoot.getBoolean("isSync"));

            // The downloaded flag is set before the deleted check, so a deleted entry ends up not
            // downloaded after deleteLocal.
            file.setDownloaded(jRoot.getBoolean("isDownloaded"));

            if (jRoot.getBoolean("isDeleted"))
                file.deleteLocal();

            return file;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public void download() {
        if (downloaded)
            return;

        manager.getCachedExecutor().execute(this);
    }

    public File getLocalFile() {
        return manager.getLocalFile(name);
    }

    /**
     * Succeeds when there is no local copy or it could be removed, and only then marks the file
     * deleted and not downloaded; on a failed delete, deleted is set false and downloaded kept.
     */
    public boolean deleteLocal() {
        boolean s = true;
        if (getLocalFile().exists())
            s = getLocalFile().delete();

        this.deleted = s;
        if (s)
            this.downloaded = false;

        return s;
    }

    @Override
    public synchronized void run() {
        try {
            Log.e("CloudFile.run()", "downloading: " + getLocalFile().getName());

            // The source is the manager's cache directory joined with the file name.
            if (!FileUtils.downloadFile(manager.cacheDir + name, null, null, getLocalFile(), true))
                throw new Exception("File not downloaded");

            setDownloaded(true);
            // The index is saved after the flag is set, so the saved state shows the file as
            // downloaded.
            manager.saveFileIndex();

            EventBus.post("evCloudManagerFileReady", this);
        } catch (Throwable e) {
            Log.e("CloudFile.run()", "error", e);
            EventBus.post("evCloudManagerError", new CloudErrorEvent(manager, CloudErrorEvent.ERROR_TYPE_FILE_DOWNLOAD,
                    e.getClass().getName(), e.getMessage(), e, null, this));
        }
    }

    public synchronized void setDownloaded(boolean b) {
        this.downloaded = b;
    }

    public JSONObject toJson() {
        try {
            JSONObject jRoot = new JSONObject();

            jRoot.put("name", name);
            jRoot.put("lastModified", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastModified));
            jRoot.put("metadata", metadata);
            jRoot.put("isSync", sync);
            jRoot.put("isDeleted", deleted);
            jRoot.put("isDownloaded", downloaded);

            return jRoot;
        } catch (Throwable e) {
            // Returns an empty object rather than null on failure.
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
