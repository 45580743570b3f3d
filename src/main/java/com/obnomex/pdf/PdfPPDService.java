/*
 * Runs a background Android service that fetches book pages as zip archives, unpacks them into the
 * book's directory and announces each result by broadcast. Callers start it through the static
 * helpers, which pack the book directory, URL templates and page numbers into the start intent.
 * onStartCommand turns that intent into DownloadTask objects in a queue guarded by the service's
 * own monitor. A WorkerThread pulls tasks in sorted order through nextTask, which stops the
 * service once the queue is empty. Each task either scans local pages, queuing downloads for
 * missing ones, or downloads and extracts one page. Screens hear the results through
 * registerPageReceiver, which holds their listener weakly.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.pdf.engine.PdfPageMap;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpRequests;
import com.obnomex.util.download.CompletionListener;
import com.obnomex.util.download.Downloader;
import com.obnomex.util.download.ZipDownloadTask;

import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PdfPPDService extends Service {

    public static final String LOG_TAG = PdfPPDService.class.getSimpleName();
    public static final String CANCEL_ALL_TASKS = "CANCEL_ALL_TASKS";
    /**
     * Set to null whenever the queue drains or is cancelled, so the next enqueueTask starts a
     * fresh thread.
     */
    private WorkerThread workerThread = null;
    /**
     * Shared between the main thread and the worker; every access except the loop in
     * onStartCommand's else branch goes through a synchronized method or block on this service.
     */
    private List<DownloadTask> taskQueue = new LinkedList<DownloadTask>( );
    
    private static PdfPlaceholder lock = new PdfPlaceholder();
    /**
     * The book marked as open by the last intent that carried ppdFlagIsOpened; compareTo reads it
     * to push that book's tasks to the front, and it is cleared whenever the service stops itself.
     */
    private File openedPdfDir;

    protected PowerManager.WakeLock wakeLock;

    /**
     * The action string is the package name plus ".PPDaction." plus the directory's last name
     * segment only, so two books in different parents with the same folder name share one action.
     */
    private static String receiverAction(Context context, File dir){
        return context.getPackageName()+ ".PPDaction."+dir.getName();
    }
    /**
     * The caller owns the returned receiver and may unregister it; otherwise it unregisters itself
     * on the first broadcast after the listener has been collected or has thrown.
     */
    public static PPDBroadcastReceiver registerPageReceiver(Context context, File pdfDir,
            PagePdfReadyListener listener){
        PPDBroadcastReceiver receiver = new PPDBroadcastReceiver(listener);
        context.registerReceiver(receiver, new IntentFilter(receiverAction(context, pdfDir)));
        return receiver;
    }
    public static interface PagePdfReadyListener{
        /**
         * pageNo is the page that just finished, or -1 when the broadcast came from a local scan,
         * and availablePages carries the page map's thumbnail flags.
         */
        public void ppdPagePdfReady(int pageNo, int pageIndex, boolean[] availablePages);
    }
    public static class PPDBroadcastReceiver extends BroadcastReceiver{
        /**
         * Held weakly so a registered receiver does not keep a closed screen alive; it stays null
         * when a null listener is passed.
         */
        WeakReference<PagePdfReadyListener> listenerRef;
        public PPDBroadcastReceiver(PagePdfReadyListener listener){
            if(listener!=null)
            listenerRef = new WeakReference<PdfPPDService.PagePdfReadyListener>(listener);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
                int pageNo = intent.getIntExtra("ppdNewPageAvailable", -1);
                // With no page extra this is -1 - 1 = -2, so listeners must check pageNo before
                // using the index.
                int pageIndex = pageNo-1;
                boolean available[] = intent.getBooleanArrayExtra("ppdAvailablePages");
                boolean invalid = true;
                try{
                    if(listenerRef!=null)
                        if(listenerRef.get()!=null){
                            listenerRef.get().ppdPagePdfReady( pageNo, pageIndex, available);
                            invalid = false;
                        }
                }catch(Throwable ex){}
                // Unregister when the listener is gone or failed
                if(invalid){
                    try{ context.unregisterReceiver(this);
                    }catch(Throwable ex){}
                }
        }
    };

    /**
     * Works on a copy of the queue so removing entries does not disturb the iteration; a task the
     * worker has already taken keeps running. If nothing else is queued, the service clears its
     * state and stops.
     */
    public synchronized void cancelTasksForFile(File pdfDirToCancel){
        List<DownloadTask> queueArr = new ArrayList<DownloadTask>(taskQueue);
        for(DownloadTask task : queueArr){
            if(task.pdfDir!=null)
            if(pdfDirToCancel.equals(task.pdfDir))
                taskQueue.remove(task);
        }
        if(taskQueue.isEmpty()){
            workerThread = null;
            openedPdfDir = null;
            stopSelf();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because wakeLock stays null if onStartCommand failed before creating it.
        try{ wakeLock.release();}catch(Throwable ex){}

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            // A missing path makes equals throw, which the outer catch turns into START_NOT_STICKY
            // without queuing anything.
            String path = intent.getStringExtra("ppdPdfDirPath");
            if(path.equals(CANCEL_ALL_TASKS)){
                cancelAllTasks();
                return START_NOT_STICKY;
            }
            File pdfDir = new File(path);

            // Only sets the opened book; an intent without the flag leaves the previous opened
            // book in place.
            if(intent.getBooleanExtra("ppdFlagIsOpened", false))
                openedPdfDir = pdfDir;

            int[] currentPages = intent.getIntArrayExtra("ppdCurrentPages");
            if(intent.getBooleanExtra("ppdFlagCancel", false)){
                cancelTasksForFile(pdfDir);
            }else {
                if(currentPages!=null){

                    // Reuses a queued task for the same book as a prototype, so new page tasks
                    // share its page map instead of rebuilding it. A fresh prototype is only a
                    // template and is never queued itself.
                    DownloadTask bookTask = null;
                    synchronized (this) {
                        for(DownloadTask task : taskQueue)
                            if(task.pdfDir!=null)
                                if(task.pdfDir.equals(pdfDir)){
                                    bookTask = task;
                                    break;
                                }
                    }
                    if(bookTask==null)
                        bookTask = new DownloadTask(pdfDir, intent.getStringExtra("ppdUrlTemplate"), intent.getStringExtra("ppdAkamaiUrlTemplate"),  intent.getBooleanExtra("ppdSecureDownload", false));
                    // Orders start at -10000 and rise by one for each accepted page, so pages sort
                    // among themselves in request order; for example pages {12, -1, 13} get orders
                    // -10000 and -9999. Entries of -1 or below are skipped without using up an
                    // order.
                    int count = 0;
                    for(int currentPage : currentPages)
                        if(currentPage > -1)
                            enqueueTask(new DownloadTask(bookTask, currentPage, (count++)-10000));

                }else{
                    // Without page numbers the whole book is queued as a local scan, which later
                    // queues a download task for every page whose thumbnail is not ready.
                    enqueueTask(new DownloadTask(pdfDir, intent.getStringExtra("ppdUrlTemplate"), intent.getStringExtra("ppdAkamaiUrlTemplate"), intent.getBooleanExtra("ppdSecureDownload", false)));
                }
            }

        }catch(Throwable err){
            return START_NOT_STICKY;
        }
        try{PowerManager pMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
            if(wakeLock==null){
                wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
                // Not reference-counted, so each start command only renews the timeout instead of
                // stacking holds, and one release frees it.
                wakeLock.setReferenceCounted(false);
            }
            // The timeout is 1000*60*30 = 1,800,000 ms, thirty minutes from the latest start
            // command.
            wakeLock.acquire(1000*60*30);
        }catch(Throwable ex){}
        // START_STICKY is returned only after a request was handled; any failure while parsing the
        // intent returns START_NOT_STICKY instead.
        return START_STICKY;
    }

    /**
     * Asks for specific pages of a book and marks that book as opened, so its tasks jump ahead of
     * other books. An empty array returns before any intent is sent.
     */
    public static void requestPages(Context context, File pdfDir, String akamaiUrlTemplate, String urlTemplate, boolean isSecure, int[] currentPages){

        if(currentPages.length==0)
            return;

        try{
            Intent intent = new Intent(context.getApplicationContext(), PdfPPDService.class);
            intent.putExtra("ppdPdfDirPath", pdfDir.getAbsolutePath());
            intent.putExtra("ppdUrlTemplate", urlTemplate);
            intent.putExtra("ppdSecureDownload", isSecure);
            // The extra is left out rather than stored as null, so onStartCommand reads null and
            // downloadPage tries only urlTemplate.
            if(akamaiUrlTemplate!=null)
                intent.putExtra("ppdAkamaiUrlTemplate", akamaiUrlTemplate);
            intent.putExtra("ppdFlagIsOpened", true);
            intent.putExtra("ppdFlagCancel", false);
            intent.putExtra("ppdCurrentPages", currentPages);

            // Exceptions from starting the service, such as when the app is not allowed to start
            // it, are swallowed.
            context.startService(intent);
        }catch(Throwable ex){}

    }

    /**
     * @param pdfDir directory of the book
     * @param opened flag provides sorting option; if true book's pages are prioritized.
     */
    public static void startPdfDownload(Context context, File pdfDir,String akamaiUrlTemplate, String urlTemplate, boolean isSecure, boolean opened){

        try{
            Intent intent = new Intent(context.getApplicationContext(), PdfPPDService.class);
            intent.putExtra("ppdPdfDirPath", pdfDir.getAbsolutePath());
            intent.putExtra("ppdUrlTemplate", urlTemplate);
            intent.putExtra("ppdSecureDownload", isSecure);
            if(akamaiUrlTemplate!=null)
                intent.putExtra("ppdAkamaiUrlTemplate", akamaiUrlTemplate);
            intent.putExtra("ppdFlagIsOpened", opened);
            intent.putExtra("ppdFlagCancel", false);

            context.startService(intent);
        }catch(Throwable ex){}
    }

    /**
     * Cancels all download tasks and stops Service.
     */
    public synchronized void cancelAllTasks(){
        // Empties the queue; since it is then always empty, the service always clears its state
        // and stops, though a task already being executed runs to its end.
        List<DownloadTask> queueArr = new ArrayList<DownloadTask>(taskQueue);
        for(DownloadTask task : queueArr){
            taskQueue.remove(task);
        }
        if(taskQueue.isEmpty()){
            workerThread = null;
            openedPdfDir = null;
            stopSelf();
        }
    }
    /**
     * Called by the worker thread; the queue is sorted on every call so a change to openedPdfDir
     * reorders tasks already waiting. When the queue is empty it stops the service and returns
     * null, which ends the worker's loop.
     */
    public synchronized DownloadTask nextTask(){

        if(taskQueue.isEmpty()){
            workerThread = null;
            openedPdfDir = null;
            stopSelf();
            return null;
        }
        if(taskQueue.size()>1)
            Collections.sort(taskQueue);
        return taskQueue.remove(0);
    }
    public synchronized void enqueueTask(DownloadTask task) {
        // Duplicates are found with DownloadTask.equals, which compares book, kind, page and
        // order; the same page queued again with another order is kept as a second task.
        if(!taskQueue.contains(task)){
            taskQueue.add(task);
        }

        // Only one worker is started while workerThread is set; the thread starts itself in its
        // constructor.
        if(workerThread==null)
            if(!taskQueue.isEmpty())
                workerThread = new WorkerThread();

    }

    /**
     * Runs tasks one at a time until nextTask reports an empty queue; an exception from a task is
     * swallowed so the loop moves on to the next one.
     */
    private class WorkerThread extends Thread {
        public WorkerThread() {
            this.start();
        }
        @Override
        public void run() {
            while(true){
                try{
                    DownloadTask task = nextTask();
                    if(task==null)
                        break;
                    long taskId = System.currentTimeMillis();
                    task.execute();

                }catch(Throwable err){}
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A task is either a local scan of a whole book (isDownloadTask false, page and order -1) or a
     * download of one page built from a prototype. Its sort order and equality decide the queue's
     * priority and de-duplication.
     */
    private class DownloadTask implements Comparable {
        boolean isDownloadTask = false;
        /**
         * Shared by download and unzip failures; each failure decrements it and requeues the task,
         * so after five failed attempts the failure is reported to the tracker instead.
         */
        int trialsLeft = 5;

        File pdfDir;
        String urlTemplate;
        String akamaiUrlTemplate;
        boolean secureDownload;
        int requestedPageNo;
        int order;
        /**
         * Copied by reference from the prototype, so every page task of one request works on the
         * same page map.
         */
        PdfPageMap pdfDocument; //Stored here for faster operations

        protected DownloadTask(File pdfDir, String urlTemplate, String akamaiUrlTemplate, boolean isSecure){
            isDownloadTask = false;
            this.pdfDir = pdfDir;

            this.urlTemplate = urlTemplate;
            this.akamaiUrlTemplate = akamaiUrlTemplate;
            requestedPageNo = -1;
            order = -1;
            secureDownload = isSecure;
        }

        protected DownloadTask(DownloadTask prototype, int requestedPage, int order)
        {
            isDownloadTask = true;
            pdfDir = prototype.pdfDir;
            urlTemplate = prototype.urlTemplate;
            akamaiUrlTemplate = prototype.akamaiUrlTemplate;
            secureDownload = prototype.secureDownload;
            this.requestedPageNo = requestedPage;
            this.order = order;
            // May be null when the prototype has not yet loaded its map; downloadPage then builds
            // it on first use.
            pdfDocument = prototype.pdfDocument;
        }

        protected boolean execute(){
            try{
                boolean result;
                if(isDownloadTask)
                    result = downloadPage();
                else result = loadLocalPages();

                // Broadcasts after both success and failure so listeners always receive the latest
                // availability flags. If no page map could be built, reading its flags throws, no
                // broadcast goes out and execute returns false.
                broadcastResult();
                return result;
            }catch(Throwable ex){
            }
            return false;
        }

        protected void broadcastResult(){
            // setPackage limits delivery to receivers inside this app.
            Intent intentX = new Intent(receiverAction(getApplicationContext(), pdfDir));
            intentX.setPackage(getPackageName());
            if(isDownloadTask)
                intentX.putExtra("ppdNewPageAvailable", requestedPageNo);
            intentX.putExtra("ppdAvailablePages", pdfDocument.getThumbFlags());
            getApplicationContext().sendBroadcast(intentX);

        }

        /**
         * Orders tasks of the same book by their order; otherwise tasks of the opened book come first,
         * and other books are ordered by directory.
         */
        @Override
        public int compareTo(Object another) {
            DownloadTask anotherTask = (DownloadTask) another;

            // Tasks of one book compare by order, so page requests from requestPages (from -10000
            // upward) run in the order they were asked.
            if(pdfDir.equals(anotherTask.pdfDir))
                return order - anotherTask.order;
            // Both checks read openedPdfDir while nextTask holds the service lock, so the opened
            // book stays fixed during one sort.
            boolean thisOpened  = pdfDir.equals(openedPdfDir);
            boolean anotherOpened  = anotherTask.pdfDir.equals(openedPdfDir);

            if(thisOpened && (!anotherOpened))
                return -1;
            if(!thisOpened && anotherOpened)
                return 1;

            // Books that are both opened or both not opened fall back to comparing their directory
            // paths.
            return pdfDir.compareTo(anotherTask.pdfDir);
        }

        private boolean downloadPage(){


            // Builds the page map once and prepares thumbnails for all pages, so pages already on
            // disk are marked ready before the requested one is checked.
            if(pdfDocument==null){
                try{ pdfDocument = new PdfPageMap(pdfDir);
                }catch(Throwable ex){ pdfDocument = null; }
                if(pdfDocument==null)
                    return false;
                for(int i = 0; i< pdfDocument.getPageCount(); i++){
                    PdfPageMap.PageInfo pg = pdfDocument.getPage(i);
                    pg.prepareThumb();
                }
            }

            PdfPageMap.PageInfo pageRef = pdfDocument.findPage(requestedPageNo);
            if(pageRef==null) return false;

            // A page already present is reported as done without any network access.
            if(pageRef.getThumbReady()){
                return true;
            }

            // One 128 KB buffer serves both the download and every extraction below.
            byte[] readBytes = new byte[128*1024];
            boolean hd_failed = false;
            File tempZip = null;

            //Download ZIP, resuming a partial file
            try{
                // The partial archive sits beside the book's files under the page number, for
                // example 42.zip, so an interrupted download can resume from it.
                tempZip = new File(pdfDir, requestedPageNo+".zip");

                // Each template is filled with String.format and the page number; the
                // akamaiUrlTemplate candidate, when present, is tried first, and the loop stops at
                // the first one that completes.
                List<String> urlCandidates = new ArrayList<String>();
                if(akamaiUrlTemplate!=null)
                    urlCandidates.add(String.format(akamaiUrlTemplate, requestedPageNo));
                urlCandidates.add(String.format(urlTemplate, requestedPageNo));

                boolean finished = false;
                InputStream in = null;
                FileOutputStream out = null;
                for(String urlx : urlCandidates){
                    try{
                        // Read before the file is created; length() of a missing file is 0, so no
                        // Range header is sent for a fresh download.
                        long contentLength = tempZip.length();
                        if(!tempZip.exists())
                            tempZip.createNewFile();

                        // Opened in append mode so the new bytes continue the partial file.
                        out = new FileOutputStream(tempZip, true);

                        if(secureDownload){
                            urlx = urlx.replace("http://", "https://");
                            String udid = AppSession.getInstance().getHashedAndroidId();
                            String appid = AppSession.getInstance().getAppId();
                            String ssoid = AppSession.getInstance().getSsoId();
                            // Appends the device parameter with the right separator: "p?a=1"
                            // becomes "p?a=1&UDID=..." and "p?" becomes "p?UDID=...", so the later
                            // "&" parameters always follow a query.
                            if (!urlx.contains("?")) {
                                urlx = urlx + "?UDID=" + udid;
                            } else if (urlx.endsWith("?") || urlx.endsWith("&")) {
                                urlx = urlx + "UDID=" + udid;
                            } else {
                                urlx = urlx + "&UDID=" + udid;
                            }
                            urlx += "&APPID=" + appid;
                            urlx += "&SSOID=" + (ssoid != null ? ssoid : "");
                            // hd_failed is only set by an HTTP error on an earlier candidate, so
                            // this marker is added only on a later candidate.
                            if (hd_failed)
                                urlx += "&AKAMAIFAILED=1";
                        }

                        //Start DL
                        Request.Builder urlBld = new Request.Builder();
                        urlBld.url(urlx);
                        urlBld.header("User-Agent", AppConfig.current.getUserAgent());

                        //Resume support
                        if (contentLength > 0) {
                            // Asks the server for the bytes after the existing file; for a
                            // 1000-byte partial file the header is "bytes=1000-".
                            urlBld.header("Range", "bytes=" + contentLength + "-");
                        }

                        Request request = urlBld.build();

                        Response resp =  HttpRequests.getCachedClient(AppConfig.current.keyF, AppConfig.current.keyG).newCall(request).execute();
                        int code = resp.code();
                        // Errors throw into the catch below, which deletes the partial file so the
                        // next candidate starts from byte 0.
                        if(code >= 400){
                            hd_failed = true;
                            throw new Exception("Bad HTTP response-"+code+" "+ resp.message());
                        }
                        // A 200 ignored the Range, so the file starts again from byte 0.
                        if(code == 200 && contentLength > 0){
                            out.close();
                            out = new FileOutputStream(tempZip, false);
                        }

                        in = resp.body().byteStream();
                        int readBytesCount;

                        //Write on disk
                        for(readBytesCount = in.read(readBytes);readBytesCount > 0; readBytesCount = FileUtils.readFully(in, readBytes)){
                            out.write(readBytes, 0, readBytesCount);
                            // Sleeps 5 ms between chunks.
                            try{ Thread.sleep(5); }catch(Exception ex){}
                        }
                        // finished is set only after the whole stream is written, and the break
                        // skips the remaining candidates.
                        finished = true;
                        break;
                    }catch(Exception ex){
                        tempZip.delete();

                    } finally{
                        // Each close is guarded on its own because either stream may still be null
                        // when the request failed early.
                        try{ out.close();
                        }catch(Exception ex){}
                        try{ in.close();
                        }catch(Exception ex){}
                    }

                }

                // When every candidate failed, the task is requeued while trials remain; otherwise
                // the failure is reported with the reason "DOWNLOAD FAILED".
                if(!finished){
                    if(--trialsLeft > 0)
                        enqueueTask(this);
                    else
                        App.getInstance().getTracker().trackPageByPageDownloadFail(pdfDir, requestedPageNo, "DOWNLOAD FAILED");
                    return false;
                }
            }
            catch(Throwable err){
                return false;
            }

            //Unzip files
            java.util.Vector<String> zippedZips = new java.util.Vector<String>(5);
            boolean zipOpened = false;
            boolean unzipSuccess = false;
            try{
                ZipFile zip = new ZipFile(tempZip);
                Enumeration<?> entries = zip.entries();
                // Set once the archive opens and lists its entries, so a later failure is reported
                // as "UNZIP FILE" rather than "OPEN ZIP FILE".
                zipOpened = true;
                while(entries.hasMoreElements()){
                    ZipEntry entry = (ZipEntry)entries.nextElement();
                    if(!entry.isDirectory()){
                        if(entry.getName().endsWith(".zip"))
                            zippedZips.add(entry.getName());

                        long uncompSize = entry.getSize();
                    }
                }
                //Unzip
                Enumeration<? extends ZipEntry> entriesX = zip.entries();
                while(entriesX.hasMoreElements()){
                    ZipEntry entry = entriesX.nextElement();
                    if(!entry.isDirectory()){
                        String fileName = entry.getName();
                        File outFile = new File(pdfDir, fileName);
                        // Rejects any entry whose canonical path falls outside the book directory;
                        // the exception aborts the whole unzip and leads to the retry path below.
                        if(!outFile.getCanonicalPath().startsWith(pdfDir.getCanonicalPath() + File.separator))
                            throw new SecurityException("zt");
                        File outParent = outFile.getParentFile();
                        if(!outParent.exists())
                            outParent.mkdirs();
                        FileOutputStream fos = new FileOutputStream(outFile);
                        InputStream is = zip.getInputStream(entry);
                        int readBytesCount;
                        while((readBytesCount = is.read(readBytes))>0){
                            fos.write(readBytes, 0, readBytesCount);
                        }
                        fos.close();
                    }
                }
                zip.close();

                // A plain archive finishes here; the page map looks up the page again and
                // prepareThumb reports whether it is now ready.
                if(zippedZips.isEmpty()){
                    tempZip.delete();

                    pageRef = pdfDocument.findPage(requestedPageNo);
                    return pageRef.prepareThumb();
                }



                // Opens each inner archive that the first stage just wrote into the book
                // directory, keeping them open for extraction.
                java.util.Vector<ZipFile> subZips = new java.util.Vector<ZipFile>(5);
                for(String entryPath : zippedZips){
                    File zippedFile = new File(pdfDir, entryPath);
                    ZipFile smallZip = new ZipFile(zippedFile);
                    subZips.add(smallZip);
                    Enumeration<?> smallZipEntries = smallZip.entries();
                    while(smallZipEntries.hasMoreElements()){
                        ZipEntry entry = (ZipEntry)smallZipEntries.nextElement();
                        if(!entry.isDirectory()){
                            long uncompSize = entry.getSize();
                        }
                    }
                }
                //Unzip contents of zipped zip files
                for(ZipFile smallZip : subZips){
                    Enumeration<?> smallZipEntries = smallZip.entries();
                    while(smallZipEntries.hasMoreElements()){
                        ZipEntry entry = (ZipEntry)smallZipEntries.nextElement();
                        if(!entry.isDirectory()){
                            String fileName = entry.getName();
                            File outFile = new File(pdfDir, fileName);
                            // Inner archives get the same check against paths outside the book
                            // directory.
                            if(!outFile.getCanonicalPath().startsWith(pdfDir.getCanonicalPath() + File.separator))
                                throw new SecurityException("zt");
                            File outParent = outFile.getParentFile();
                            if(!outParent.exists())
                                outParent.mkdirs();
                            FileOutputStream fos = new FileOutputStream(outFile);
                            InputStream is = smallZip.getInputStream(entry);
                            int readBytesCount;
                            while((readBytesCount = is.read(readBytes))>0){
                                fos.write(readBytes, 0, readBytesCount);
                            }
                            fos.close();

                            if(outFile.getName().endsWith(".zip")){
                                // A zip inside an inner archive is unpacked into a folder named
                                // after the file with dots turned into underscores, so "a.b.zip"
                                // goes into "a_b_zip".
                                FileUtils.unzip(outFile, new File(pdfDir, outFile.getName().replace('.', '_')), true);
                            }

                        }
                    }
                    smallZip.close();
                }

                //Delete unused zipped zip files
                for(String entryPath : zippedZips){
                    File zippedFile = new File(pdfDir, entryPath);
                    zippedFile.delete();
                }

                tempZip.delete();
                unzipSuccess = true;
            }
            catch(Throwable err){
            }
            try{
                if(unzipSuccess){
                    pageRef = pdfDocument.findPage(requestedPageNo);
                    return pageRef.prepareThumb();
                }
                else{
                    // The outer archive is deleted before retrying, so the next attempt downloads
                    // it again from byte 0.
                    tempZip.delete();
                    if(--trialsLeft>0)
                        enqueueTask(this);
                    else
                        App.getInstance().getTracker().trackPageByPageDownloadFail(pdfDir, requestedPageNo, zipOpened? "UNZIP FILE":"OPEN ZIP FILE");
                    return false;
                }
            }catch(Throwable err){
                return false;
            }
        }

        /**
         * Rebuilds the page map from disk and queues a download for each page whose thumbnail
         * cannot be prepared, passing itself as prototype so those tasks share the map. It returns
         * true even when pages were queued, and execute then broadcasts the current flags.
         */
        private boolean loadLocalPages() {

            try{ pdfDocument = new PdfPageMap(pdfDir);
            }catch(Throwable ex){ pdfDocument = null; }
            if(pdfDocument==null)
                return false;
            for(int i = 0; i< pdfDocument.getPageCount(); i++){
                PdfPageMap.PageInfo pg = pdfDocument.getPage(i);
                if(!pg.prepareThumb()){
                    // Uses getPageNo as the page to fetch and getPageNumber as the sort order.
                    enqueueTask(new DownloadTask(this, pg.getPageNo(), pg.getPageNumber()));
                }

            }

            return true;
        }

        /**
         * Two tasks are equal only when they belong to the same service instance and match in
         * kind, directory, page and order; trialsLeft and the URLs are ignored.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            DownloadTask other = (DownloadTask) obj;
            if (!PdfPPDService.this.equals(
                    other.getOuterService()))
                return false;
            if (isDownloadTask != other.isDownloadTask)
                return false;
            if (pdfDir == null) {
                if (other.pdfDir != null)
                    return false;
            } else if (!pdfDir.equals(other.pdfDir))
                return false;
            if (requestedPageNo != other.requestedPageNo)
                return false;
            if (order != other.order)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + PdfPPDService.this.hashCode();
            result = prime * result + (isDownloadTask ? 1231 : 1237);
            result = prime * result + ((pdfDir == null) ? 0 : pdfDir.hashCode());
            result = prime * result + requestedPageNo;
            return result;
        }

        private PdfPPDService getOuterService() {
            return PdfPPDService.this;
        }
        @Override
        public String toString() {
            return "Task{" +
                    "mIsDownloadTask=" + isDownloadTask +
                    ", mDownloadTrialsLeft=" + trialsLeft +
                    ", mPdfDir=" + pdfDir +
                    ", mPPDUrlTemplate='" + urlTemplate + '\'' +
                    ", mPPDAkamaiUrlTemplate='" + akamaiUrlTemplate + '\'' +
                    ", mRequestedPageNo=" + requestedPageNo +
                    ", mOrder=" + order +
                    '}';
        }


    }

    /**
     * Listens for a finished book archive download and, only when the zip directory reports state
     * 3, starts a local scan of the book through startPdfDownload with the opened flag always
     * false.
     */
    public static class ZipDirListener implements CompletionListener{
        private File pdfDir;
        private String akamaiUrlTemplate;
        private String urlTemplate;
        private boolean secureDownload;

        public ZipDirListener(File pdfDir,String akamaiUrlTemplate, String urlTemplate, boolean secureDownload, boolean isOpened){
            this.pdfDir = pdfDir;
            this.akamaiUrlTemplate = akamaiUrlTemplate;
            this.urlTemplate = urlTemplate;
            this.secureDownload = secureDownload;
        }

        @Override
        public void onCompleted(Downloader download) {

            // The cast assumes the listener is only attached to ZipDownloadTask downloads; any
            // other Downloader throws here.
            ZipDownloadTask task = (ZipDownloadTask)download;
            int state = task.getZipDir().getState();
            if(state==3)
                startPdfDownload(App.getInstance(), pdfDir,akamaiUrlTemplate ,urlTemplate, secureDownload, false);
        }
    }
}
