/*
 * Runs one sync round between a CloudManager and the server on the manager's single-thread
 * executor. The constructor copies the manager's files and values. run() then either downloads all
 * values and the file index (MODE_FULL), or sends unsynced values, deletes and uploads files and
 * reads the file index again (MODE_UPLOAD). Results are sorted into lists, and a flag is set for
 * each step that completes. Failures are collected as CloudErrorEvents instead of being thrown, so
 * later steps still run. At the end the status is set and the task passes itself to
 * applySyncResult, which applies only the steps whose flags are true.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventBus;
import com.obnomex.util.HttpRequests;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncTask implements Runnable {

    public static final int STATUS_READY = 0;
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_FINISHED_ERROR = 3;

    /**
     * A non-empty list at the end of run() gives STATUS_FINISHED_ERROR.
     */
    private List<CloudErrorEvent> errors = new ArrayList<>();

    public static final int MODE_FULL = 0;

    public static final int MODE_UPLOAD = 2;
    /**
     * Stays READY until the end of run().
     */
    protected int status = STATUS_READY;
    protected CloudManager manager;

    protected int mode;
    protected List<CloudFile> localFiles = new ArrayList<>();
    /**
     * Working copy: names matched by the server index are removed from it, and what remains
     * becomes localOnlyFiles.
     */
    protected HashMap<String, CloudFile> localFileMap;
    protected List<CloudFile> filesToDelete = new ArrayList<>();
    protected List<CloudFile> unchangedFiles = new ArrayList<>();

    protected List<CloudFile> localOnlyFiles = new ArrayList<>();
    protected List<CloudFile> newFiles = new ArrayList<>();
    protected List<CloudFile> updatedFiles = new ArrayList<>();

    protected List<CloudKeyValue> localValues = new ArrayList<>();
    /**
     * Working copy: keys the server returns are removed from it, and the remaining keys become
     * valuesToRemove.
     */
    protected HashMap<String, CloudKeyValue> localValueMap;
    protected List<CloudKeyValue> valuesToSend = new ArrayList<>();

    /**
     * changedValues and newValues are filled only for listeners of the sync event; applySyncResult
     * reads serverValues and valuesToRemove.
     */
    protected List<CloudKeyValue> changedValues = new ArrayList<>();
    protected List<CloudKeyValue> valuesToRemove = new ArrayList<>();
    protected List<CloudKeyValue> newValues = new ArrayList<>();
    protected List<CloudKeyValue> serverValues = new ArrayList<>();

    /**
     * Each flag is set only when its step finished without throwing. filesDeleted also triggers
     * the pause before uploading.
     */
    protected boolean valuesDownloaded = false;
    protected boolean valuesUploaded = false;
    protected boolean filesListed = false;
    protected boolean filesUploaded = false;
    protected boolean filesDeleted = false;

    /**
     * Runs on the caller's thread. Each copy is taken while holding the manager's lock. The copies
     * share their CloudFile and CloudKeyValue objects with the manager, so sync flags set later
     * are visible in the manager's maps.
     */
    public SyncTask(CloudManager manager, int mode){
        this.manager = manager;
        this.mode = mode;

        localFiles = manager.getFiles();
        localValues = manager.getValues();
        synchronized (manager){
            localValueMap = new HashMap<>(manager.values);
        }
        synchronized (manager){
            localFileMap = new HashMap<>(manager.files);
        }
    }

    /**
     * Fetches indexUrl, a JSON array of objects that each have a name and may have a lastModified
     * date and metadata, and sorts each entry against localFileMap. Any failure, even one bad
     * date, leaves filesListed false, so partly filled lists are ignored.
     */
    private void downloadFileIndex(){
        try{
            HttpRequests.HttpResponse<String> response = HttpRequests.get(manager.indexUrl);
            JSONArray ja = new JSONArray(response.getBody());
            // "HH" is the 24-hour field, so the hour is read as 0-23 as written by the server.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for(int i=0; i<ja.length();i++){
                JSONObject jo = ja.getJSONObject(i);
                Date lastModified;
                if(jo.has("lastModified")){
                    lastModified = sdf.parse(jo.getString("lastModified"));
                }
                else{
                    // An entry without a date counts as now, so an existing entry without a date
                    // is normally treated as updated.
                    lastModified = new Date();
                }
                String name = jo.getString("name");
                JSONObject metadata = jo.optJSONObject("metadata");
                if(metadata == null){
                    metadata = new JSONObject();
                }
                // Looks up the local entry with the same name.
                CloudFile serverFile = localFileMap.get(name);
                if(serverFile == null){
                    //New File
                    CloudFile file = new CloudFile(manager, name, lastModified, metadata, true);
                    newFiles.add(file);
                }
                else {
                    //Files Does Changed
                    if(lastModified.after(serverFile.lastModified)){
                        // The server date is after the local date, so the file is downloaded
                        // again.
                        CloudFile file = new CloudFile(manager, name, lastModified, metadata, true);
                        updatedFiles.add(file);
                    }
                    else if(!serverFile.sync && !serverFile.deleted){
                        // The server entry is not newer, but the local copy is still unsynced and
                        // not deleted.
                        CloudFile file = new CloudFile(manager, name, lastModified, metadata, true);
                        unchangedFiles.add(file);
                    }
                    localFileMap.remove(name);
                }
            }
            // Whatever is left in the map was not listed by the server.
            localOnlyFiles.addAll(localFileMap.values());
            filesListed = true;
        }
        catch (Throwable t){
            errors.add(new CloudErrorEvent(manager, 4, "downloadFileIndexError", t.getClass().getCanonicalName(), t, this, null));
        }
    }

    @Override
    public void run() {
        switch (mode){
            case MODE_FULL:
                // A full sync ignores local state, so the copies are cleared and nothing local is
                // compared or sent.
                localValues.clear();
                localValueMap.clear();
                localFiles.clear();
                localFileMap.clear();
                try{
                    // The reply is an array of objects mapping keys to values. For example,
                    // [{"a":"1"},{"b":"2"}] gives two server values, a and b.
                    HttpRequests.HttpResponse<String> response = HttpRequests.get(manager.kvStoreUrl + "?" + manager.queryString);
                    JSONArray ja = new JSONArray(response.getBody());
                    for(int i=0; i<ja.length();i++){
                        JSONObject jo = ja.getJSONObject(i);
                        Iterator<String> keys = jo.keys();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            String value = jo.getString(key);
                            CloudKeyValue kv = new CloudKeyValue(manager, key, value, true);
                            serverValues.add(kv);
                        }
                    }
                    valuesDownloaded = true;
                }
                catch(Throwable t){
                    errors.add(new CloudErrorEvent(manager, 4, "downloadValuesError", t.getClass().getCanonicalName(), t, this, null));
                }
                // The file index is fetched even when the value download failed, because each step
                // has its own flag.
                downloadFileIndex();
                break;
            case MODE_UPLOAD:
                // Only values not yet synced are sent.
                for(CloudKeyValue value : localValues){
                    if(!value.sync){
                        valuesToSend.add(value);
                    }
                }
                try{
                    String url = manager.kvStoreUrl;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("appId", manager.appId);
                    if(manager.ssoId != null){
                        params.put("ssoId", manager.ssoId);
                    }
                    // With nothing pending, the POST still goes out with just the ids, and its
                    // reply still serves as the server's value list.
                    if(!valuesToSend.isEmpty()){
                        JSONArray ja = new JSONArray();
                        for(CloudKeyValue value : valuesToSend){
                            JSONObject jo = new JSONObject();
                            jo.put(value.key, value.deleted ? "" : value.getValue());
                            ja.put(jo);
                        }
                        params.put("data", ja.toString());
                    }
                    HttpRequests.HttpResponse<String> response = HttpRequests.postWithHeaders(url, params);
                    // The reply is treated as the server's full value set. Keys unknown locally
                    // are new, keys with different values are changed, and matched keys are
                    // removed from the working map.
                    JSONArray ja = new JSONArray(response.getBody());
                    for(int i=0; i<ja.length();i++){
                        JSONObject jo = ja.getJSONObject(i);
                        Iterator<String> keys = jo.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = jo.getString(key);
                            CloudKeyValue kv = new CloudKeyValue(manager, key, value);
                            kv.sync = true;
                            serverValues.add(kv);
                            CloudKeyValue localValue = localValueMap.get(key);
                            if(localValue == null){
                                //New Key
                                newValues.add(kv);
                            }
                            else if(!kv.getValue().equals(localValue.getValue())){
                                //Value Changed
                                changedValues.add(kv);
                            }
                            localValueMap.remove(key);
                        }
                    }
                    valuesToRemove.addAll(localValueMap.values());
                    valuesDownloaded = true;
                    valuesUploaded = true;
                }
                catch (Throwable t){
                    errors.add(new CloudErrorEvent(manager, 4, "sendValuesError", t.getClass().getCanonicalName(), t, this, null));
                }
                // The file name is appended after "&package=". For example, "x.pdf" gives
                // deleteUrl?appId=a1&package=x.pdf.
                String deleteUrl = manager.deleteUrl + "?" + manager.queryString + "&package=";
                for(Iterator<CloudFile> iter = localFiles.iterator(); iter.hasNext();){
                    CloudFile file = iter.next();
                    // Deleted files leave localFiles so the upload loop skips them, and leave
                    // localFileMap so the index pass does not count them as local-only.
                    // filesToDelete hands them to applySyncResult.
                    if(file.deleted){
                        iter.remove();
                        localFileMap.remove(file.name);
                        filesToDelete.add(file);
                        try{
                            HttpRequests.HttpResponse response = HttpRequests.get(deleteUrl + file.name);
                            JSONObject jo = new JSONObject(((String) response.getBody()));
                            // A reply without an errorCode counts as success. Setting sync to true
                            // marks the deletion as accepted.
                            String result = jo.optString("errorCode", "OK");
                            if(!result.equals("ERROR")) {
                                file.sync = true;
                            }
                            else{
                                String error = jo.optString("error", "server returned error");
                                errors.add(new CloudErrorEvent(manager, 4, "deleteFilesError", error, null, this, file));
                            }
                            // Set whenever a reply was parsed, including an ERROR reply.
                            filesDeleted = true;
                        }
                        catch (Throwable t){
                            errors.add(new CloudErrorEvent(manager, 4, "deleteFilesError", t.getClass().getCanonicalName(), t, this, file));
                        }
                    }
                }
                // Pauses five seconds after any delete reply, before uploads start; an
                // interruption is ignored and the sync continues.
                if(filesDeleted){
                    //Wait 5 Sec
                    try{
                        Thread.sleep(5000);
                    }
                    catch (Throwable t){

                    }
                }

                String addUrl = manager.addUrl;
                HashMap<String, String> params = new HashMap<>();
                // Declared outside the try so the catch can name the file that failed.
                CloudFile file  = null;
                try{
                    // A thrown failure stops the loop and leaves filesUploaded false, so
                    // applySyncResult skips both unchangedFiles and filesToDelete. A server ERROR
                    // reply only records an error, and the loop continues.
                    for(Iterator<CloudFile> iter = localFiles.iterator(); iter.hasNext();){
                        file = iter.next();
                        params.clear();
                        if(!file.sync && !file.deleted){
                            params.put("appId", manager.appId);
                            if(manager.ssoId != null){
                                params.put("ssoId", manager.ssoId);
                            }
                            params.put("metadata", file.metadata.toString());
                            // Sends the local file as a multipart field named "package", with the
                            // ids and metadata as form fields.
                            HttpRequests.HttpResponse response = HttpRequests.uploadFile(addUrl, params, "package", file.getLocalFile());
                            JSONObject jo = new JSONObject(((String) response.getBody()));
                            String result = jo.optString("errorCode", "OK");
                            if(result.equals("ERROR")) {
                                String error = jo.optString("error", "server returned error");
                                errors.add(new CloudErrorEvent(manager, 4, "deleteFilesError", error, null, this, file));
                            }
                            else{
                                file.sync = true;
                            }
                        }
                    }
                    filesUploaded = true;
                }
                catch(Throwable t){
                    errors.add(new CloudErrorEvent(manager, 4, "uploadFilesError", t.getClass().getCanonicalName(), t, this, file));
                }
                // The index is read again after the uploads, so newly uploaded files match server
                // entries.
                downloadFileIndex();
                break;
        }
        if(errors.isEmpty()){
            status = STATUS_FINISHED;
        }
        else{
            status = STATUS_FINISHED_ERROR;
            // One summary event with code 3 is posted for the whole round; the individual errors
            // stay in the errors list.
            EventBus.post("evCloudManagerError", new CloudErrorEvent(manager, 3, "sync error", "check sub errors for details", null, this, null));
        }
        // applySyncResult is synchronized on the manager and runs here on the executor thread.
        manager.applySyncResult(this);
    }
}
