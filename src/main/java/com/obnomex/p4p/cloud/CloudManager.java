/*
 * Keeps an in-memory map of cloud files and a map of cloud key-values, stores both in two
 * encrypted files in its directory, and reconciles them with a remote service through SyncTask
 * jobs. Init, sync and merge jobs all go to one single-thread executor, so they run one at a time
 * in the order they were queued. A SyncTask copies the maps when it is constructed, does its
 * network work, then passes itself back to applySyncResult, which patches the maps, saves them and
 * posts an event. The static instance is replaced through refresh() by a replaceable factory, and
 * every method that touches the maps synchronizes on the manager.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.AppSession;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpRequests;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudManager{

    /**
     * Current manager, set by refresh(); it is null before the first refresh() and after a factory
     * failure, because the factory then returns null.
     */
    private static CloudManager instance;
    /**
     * Used by refresh(); setFactory can replace it, for example with OfflineCloudManagerFactory.
     */
    private static CloudManagerFactory factory = new CloudManagerFactory();
    /**
     * Set by InitTask after loading, whether or not loading succeeded; startInit and isInitialized
     * read it.
     */
    private boolean initialized = false;

    /**
     * Called at the end of SyncTask.run on the executor thread. Each half of the task (values,
     * files) is applied only when its step flags are true, so a failed step leaves the matching
     * map as it was. MODE_FULL replaces the maps wholesale. MODE_UPLOAD patches them entry by
     * entry.
     */
    synchronized void applySyncResult(SyncTask task){
        if(task.mode == SyncTask.MODE_FULL) {
            if(task.valuesDownloaded){
                values.clear();
                for(CloudKeyValue value : task.serverValues){
                    values.put(value.key, value);
                }
            }
            if(task.filesListed){
                files.clear();
                for(CloudFile file : task.newFiles){
                    files.put(file.name, file);
                    // Every file taken from the server index starts its download as soon as it is
                    // put in the map.
                    file.download();
                }
            }
        }
        else if(task.mode == SyncTask.MODE_UPLOAD){
            // Server values overwrite local ones, and local keys the server did not return are
            // dropped, but only when both sending and receiving values succeeded.
            if(task.valuesUploaded && task.valuesDownloaded){
                for(CloudKeyValue value : task.serverValues){
                    values.put(value.key, value);
                }
                for(CloudKeyValue value : task.valuesToRemove){
                    values.remove(value.key);
                }
            }
            // unchangedFiles holds server entries for files that were still unsynced after the
            // upload pass; putting them in replaces the local object with one built as synced.
            if(task.filesUploaded){
                for(CloudFile file : task.unchangedFiles){
                    files.put(file.name, file);
                }
            }
            if(task.filesUploaded){
                for(CloudFile file : task.filesToDelete){
                    // Only deletions the server accepted have sync set to true in SyncTask. A
                    // rejected deletion stays in the map, still marked deleted, so the next upload
                    // sends it again.
                    if(file.sync) {
                        files.remove(file.name);
                    }
                }
            }
            if(task.filesListed){
                // localOnlyFiles are map entries the server index did not list, so they leave the
                // map.
                for(CloudFile file : task.localOnlyFiles){
                    files.remove(file.name);
                }
                for(CloudFile file : task.newFiles){
                    files.put(file.name, file);
                    file.download();
                }
                // updatedFiles are entries whose server date is after the local date; the new
                // object replaces the old one and is downloaded again.
                for(CloudFile file : task.updatedFiles){
                    files.put(file.name, file);
                    file.download();
                }
            }
        }
        // Saves even after a failed sync, so the map changes made above are written to disk.
        save();
        if(task.status == SyncTask.STATUS_FINISHED || task.status == SyncTask.STATUS_FINISHED_ERROR) {
            EventBus.post("evCloudManagerSync", task);
        }
    }

    /**
     * Reads the layout saveFileIndex writes, in the same field order: a format int, a count, then
     * for each file its name, date millis, sync, downloaded and deleted flags, and metadata JSON.
     * Entries are added to the current map without clearing it first, unlike loadValues.
     */
    protected synchronized void loadFileIndex() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, JSONException {
        InputStream fis = FileUtils.openDecryptedInput(fileIndexFile, encryptionKey);
        DataInputStream dis = new DataInputStream(fis);
        int format = dis.readInt();
        int fileCount = dis.readInt();
        for(int i =0; i < fileCount; i++){
            String name = dis.readUTF();
            long lastModifiedLong = dis.readLong();
            // Long.MIN_VALUE is the marker saveFileIndex writes for a file with no date.
            Date lastModified = lastModifiedLong == Long.MIN_VALUE ? null : new Date(lastModifiedLong);
            boolean sync = dis.readBoolean();
            boolean downloaded = dis.readBoolean();
            boolean deleted = dis.readBoolean();
            JSONObject jo = new JSONObject(dis.readUTF());
            CloudFile file = new CloudFile(this, name, lastModified, jo, sync);
            file.setDownloaded(downloaded);
            // The deleted flag is not passed to the constructor; deleteLocal is called instead for
            // files saved as deleted.
            if(deleted){
                file.deleteLocal();
            }
            files.put(file.name, file);
        }
        fis.close();
        dis.close();
    }

    /**
     * Reads the layout saveValues writes: a format int, a count, then key, value, sync and deleted
     * for each entry. A read error partway leaves the map partly filled, and the exception reaches
     * InitTask, which then queues downloadAll.
     */
    protected synchronized void loadValues() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        values.clear();
        InputStream fis = FileUtils.openDecryptedInput(kvFile, encryptionKey);
        DataInputStream dis = new DataInputStream(fis);
        int format = dis.readInt();
        int valueCount = dis.readInt();
        for(int i=0; i<valueCount; i++){
            String key = dis.readUTF();
            String value = dis.readUTF();
            CloudKeyValue kv = new CloudKeyValue(this, key, value);
            kv.sync = dis.readBoolean();
            boolean deleted = dis.readBoolean();
            if(deleted){
                kv.markDeleted();
            }
            values.put(key, kv);
        }
       fis.close();
        dis.close();
    }

    /**
     * Queued on the single executor, so the merge request runs after any job already queued. A
     * manager without an ssoId queues nothing.
     */
    public void mergeToSso(CloudManager oldManager){
        if(ssoId == null) return;
        singleExecutor.execute(new MergeToSsoTask(oldManager));
    }

    /**
     * Loads both stores and then queues an upload sync. Any failure posts an error and queues a
     * full download instead. The queued sync runs on the same single thread, so it starts only
     * after this run returns, by which time initialized is true and initTask is null.
     */
    private class InitTask implements Runnable{
        @Override
        public void run() {
            try{
                loadValues();
                loadFileIndex();
                uploadChanges();
            }
            catch(Throwable e){
                CloudErrorEvent.postException(CloudManager.this, e);
                downloadAll();
            }
            initialized = true;
            EventBus.post("evCloudManagerInitialized", CloudManager.this);
            // Clearing this makes startInit depend only on initialized from here on.
            initTask = null;
        }
    }

    /**
     * Sends one GET to the merge endpoint with the appId/ssoId query string. A reply whose
     * errorCode is ERROR, in any letter case, is reported as an error event. A reply without an
     * errorCode makes getString throw, and that is reported through the catch block as "run()
     * Error".
     */
    private class MergeToSsoTask implements Runnable{

        public MergeToSsoTask(CloudManager oldManager){

        }

        @Override
        public void run() {
            try{
                HttpRequests.HttpResponse response = HttpRequests.get(mergeUrl + "?" + queryString);
                JSONObject jo = new JSONObject(((String) response.getBody()));
                String result = jo.getString("errorCode");
                String error = jo.optString("error", "No Error Msg");
                if(result.equalsIgnoreCase("ERROR")){
                    CloudErrorEvent.postErrorMessage(CloudManager.this, "MergeToSsoTask: " + result, error, response.getError());
                }

            }
            catch(Throwable t){
                CloudErrorEvent.postErrorMessage(CloudManager.this, "MergeToSsoTask", "run() Error", t);
            }
        }
    }

    /**
     * Writes the layout that loadFileIndex reads back, so the field order must stay the same in
     * both methods. writeUTF limits each name and metadata string to 65535 encoded bytes and
     * throws UTFDataFormatException beyond that; save() turns that into an error event.
     */
    protected synchronized void saveFileIndex() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        if(!directory.exists()){
            directory.mkdirs();
        }
        OutputStream fos = FileUtils.openEncryptedOutput(fileIndexFile, encryptionKey);
        DataOutputStream dos = new DataOutputStream(fos);
        int format = 1;
        dos.writeInt(format);
        dos.writeInt(files.size());
        for(CloudFile file : files.values()){
            dos.writeUTF(file.name);
            dos.writeLong(file.lastModified == null ? Long.MIN_VALUE : file.lastModified.getTime());
            dos.writeBoolean(file.sync);
            dos.writeBoolean(file.downloaded);
            dos.writeBoolean(file.deleted);
            dos.writeUTF(file.metadata.toString());
        }
        dos.flush();
        dos.close();
    }

    /**
     * Same layout rules as saveFileIndex, matching what loadValues reads.
     */
    protected synchronized void saveValues() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        if(!directory.exists()){
            directory.mkdirs();
        }
        OutputStream fos = FileUtils.openEncryptedOutput(kvFile, encryptionKey);
        DataOutputStream dos = new DataOutputStream(fos);
        int format = 1;
        dos.writeInt(format);
        dos.writeInt(values.size());
        for (CloudKeyValue value : values.values()) {
            dos.writeUTF(value.key);
            dos.writeUTF(value.getValue());
            dos.writeBoolean(value.sync);
            dos.writeBoolean(value.deleted);
        }
        dos.flush();
        dos.close();
    }

    /**
     * Keyed by CloudFile.name; SyncTask copies it while holding the manager's lock.
     */
    protected HashMap<String, CloudFile> files = new HashMap<>();

    /**
     * Keyed by CloudKeyValue.key.
     */
    protected HashMap<String, CloudKeyValue> values = new HashMap<>();

    protected final File directory;
    /**
     * The key-value store and the file index are the files "kv" and "fi" inside directory.
     */
    protected final File kvFile;
    protected final File fileIndexFile;
    protected final String encryptionKey;
    protected final String cacheSalt;
    protected final String contentUrl;
    protected final String appId;
    /**
     * Null when the session has no ssoId; the factory compares it to decide whether to reuse the
     * manager or merge.
     */
    protected final String ssoId;
    /**
     * Appended after "?" to GET URLs and to the delete URL.
     */
    protected final String queryString;
    protected final String kvStoreUrl;
    protected final String addUrl;
    protected final String deleteUrl;
    protected final String mergeUrl;
    protected final String cacheDir;
    protected final String indexUrl;
    /**
     * Non-null while an InitTask is queued or running, which stops startInit from queueing a
     * second one.
     */
    private InitTask initTask;
    /**
     * Single thread, so init, sync and merge jobs never overlap and keep their submission order.
     */
    private ExecutorService singleExecutor;
    /**
     * Handed out by getCachedExecutor to callers that need parallel work.
     */
    private ExecutorService cachedExecutor;

    public static CloudManager getInstance(){
        return instance;
    }

    public static boolean isInitialized(){
        return instance != null && instance.initialized;
    }

    /**
     * Writes values, then the file index. A failure in saveValues skips saveFileIndex. Any failure
     * is posted as an evCloudManagerError event with code 6, and the method returns false.
     */
    public synchronized boolean save(){
        try{
            if(!directory.exists()){
                directory.mkdirs();
            }
            saveValues();
            saveFileIndex();
            return true;
        }
        catch (Throwable t){
            EventBus.post("evCloudManagerError", new CloudErrorEvent(this, 6, t.getClass().getName(), t.getMessage(), t, null, null));
        }
        return false;
    }

    /**
     * Constructor used by LocalCloudManager, whose overrides do no network work, so only the
     * directory, the file paths and the key matter.
     */
    protected CloudManager(File directory, final String encryptionKey){
        this.directory = directory;
        this.kvFile = new File(directory, "kv");
        this.fileIndexFile = new File(directory, "fi");
        this.cacheSalt = "";
        this.encryptionKey = encryptionKey;
        this.contentUrl = "";
        this.appId = "";
        this.ssoId = "";
        this.queryString = "";
        this.kvStoreUrl = "";
        this.addUrl = "";
        this.deleteUrl = "";
        this.mergeUrl = "";
        this.cacheDir = "";
        this.indexUrl = "";
        singleExecutor = Executors.newSingleThreadExecutor();
        cachedExecutor = Executors.newCachedThreadPool();
    }

    /**
     * Builds every endpoint from service, which the factory makes sure ends in "/". For example,
     * service "S/" gives "S/kvstore", "S/add", "S/del" and "S/merge". With appId "a1" the query
     * string is "appId=a1", or "appId=a1&ssoId=s9" when ssoId is "s9".
     */
    protected CloudManager(File directory, String cacheSalt, final String encryptionKey, String service, String contentUrl, String appId, String ssoId){
        this.directory = directory;
        this.kvFile = new File(directory, "kv");
        this.fileIndexFile = new File(directory, "fi");
        this.cacheSalt = cacheSalt;
        this.encryptionKey = encryptionKey;
        this.contentUrl = contentUrl;
        this.appId = appId;
        this.ssoId = ssoId;
        this.queryString = "appId=" + appId + (ssoId == null ? "" : "&ssoId=" + ssoId);
        this.kvStoreUrl = service + "kvstore";
        this.addUrl = service + "add";
        this.deleteUrl = service + "del";
        this.mergeUrl = service + "merge";
        // The per-user content folder is contentUrl plus AppSession.md5 of the ssoId (or the appId
        // when there is no ssoId) with cacheSalt appended; the server file index is index.json
        // inside it.
        this.cacheDir = contentUrl + AppSession.md5((ssoId == null ? appId : ssoId) + cacheSalt ) + "/";
        this.indexUrl = cacheDir + "index.json";
        singleExecutor = Executors.newSingleThreadExecutor();
        cachedExecutor = Executors.newCachedThreadPool();
    }

    public static void setFactory(CloudManagerFactory factory){
        CloudManager.factory = factory;
    }

    /**
     * The default factory may return the same manager. If the factory fails, the instance becomes
     * null.
     */
    public static void refresh(){
        CloudManager oldInstance = instance;
        instance = factory.create(oldInstance);
    }

    /** The bookmarks of the bookmark manager, as the bookmark screens ask for them. */
    public List<BookmarkItem> getBookmarks(boolean excludeWithoutPdf){
        // Returns a new empty list when there is no bookmark manager, so callers can iterate
        // without a null check.
        CloudBookmarkManager m = CloudBookmarkManager.get();
        return m == null ? new java.util.ArrayList<BookmarkItem>() : m.getAllBookmarks(excludeWithoutPdf);
    }

    /**
     * Resolves name directly inside the manager directory; whether the file exists is not checked.
     */
    public File getLocalFile(String name){
        return new File(directory, name);
    }

    public ExecutorService getCachedExecutor(){
        return cachedExecutor;
    }
    /**
     * Returns a copy of the list so callers can iterate outside the lock; the CloudFile objects
     * inside are still shared.
     */
    public synchronized List<CloudFile> getFiles(){
        return new ArrayList<>(files.values());
    }

    public synchronized CloudKeyValue getValue(String key){
        return values.get(key);
    }

    public synchronized List<CloudKeyValue> getValues(){
        return new ArrayList<>(values.values());
    }

    /**
     * Queues InitTask at most once; later calls do nothing while one is pending or after init has
     * finished.
     */
    public void startInit(){
        if(!initialized && initTask == null){
            initTask = new InitTask();
            singleExecutor.execute(initTask);
        }
    }

    /**
     * Replaces any entry with the same key and does not save; the value is written to disk and
     * sent on the next save or uploadChanges.
     */
    public synchronized CloudKeyValue addValue(String key, String value){
        CloudKeyValue kv = new CloudKeyValue(this, key, value);
        values.put(key, kv);
        return kv;
    }

    public synchronized void downloadAll(){
        SyncTask task = new SyncTask(this, SyncTask.MODE_FULL);
        singleExecutor.execute(task);
    }

    /**
     * Saves first so pending edits are on disk even if the sync fails. The SyncTask constructor
     * copies the maps now, on the calling thread, so edits made after this call wait for the next
     * sync.
     */
    public synchronized void uploadChanges(){
        save();
        SyncTask task = new SyncTask(this, SyncTask.MODE_UPLOAD);
        singleExecutor.execute(task);
    }
}
