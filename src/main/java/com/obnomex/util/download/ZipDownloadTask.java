/*
 * Downloads one zip package for a ZipDir over HTTP into its package file and then extracts it into
 * the ZipDir directory. A second extraction pass is added when the package contains nested .zip
 * entries. startDownload either runs the task at once or hands it to the DownloadManager queue.
 * doInBackground waits while the network flag is false, tries each download location, and resumes
 * broken transfers with HTTP Range requests. Extraction then follows on the same worker thread.
 * Progress runs on a 0..1000 scale and reaches the single listener, the weakly held observers and
 * EventBus on the UI thread. onPostExecute reports completion or an error code and always tells
 * the manager the task has finished.
 */
package com.obnomex.util.download;

import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileSizeFormat;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpRequests;
import com.obnomex.util.NetworkMonitor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipDownloadTask extends AsyncTask<Void, Integer, Integer> implements Downloader, EventListener
{
	/**
	 * Progress scale shared by every callback: download fills 0..900 (MAX_PROGRESS_DOWNLOAD_ZIP)
	 * and extraction fills the last 100.
	 */
	private final static int MAX_PROGRESS = 1000;
	private final static int MAX_PROGRESS_UNZIP = 100;
	private final static int MAX_PROGRESS_DOWNLOAD_ZIP = MAX_PROGRESS - MAX_PROGRESS_UNZIP;

	private ProgressListener mListener;
	private DownloadManager mZipDlManager;
	private ZipDir mZipDir;
	/**
	 * Set by cancel() and cleared by stop(). The read loop checks it next to isCancelled() to
	 * abort.
	 */
	private boolean mCanceledWithPurge = false;
	/**
	 * Chooses the start path in startDownload: queued tasks go through mZipDlManager.enqueue,
	 * unqueued (pinned) ones start at once.
	 */
	private boolean mQueued = true;
	/**
	 * Becomes true when extraction begins. From then on stop() does nothing, so a running unzip is
	 * never interrupted by it.
	 */
	private AtomicBoolean mUnzipInProgress = new AtomicBoolean(false);
	
	/**
	 * Written by onPreExecute and uiEvent on the UI thread, read by the worker in
	 * blockOnNetworkConditions and the read loop. It is atomic because these are different
	 * threads.
	 */
	private AtomicBoolean mNetworkProperForDownload = new AtomicBoolean(false);
	/**
	 * Last value sent by onProgressUpdate, used to drop repeated reports of the same progress.
	 */
	protected int mLastReportedProgress = -1;
	/**
	 * Starts from the ZipDir's own scaled progress so listeners see resumed progress before any
	 * byte arrives.
	 */
	private int mCurrProgress;

	/**
	 * Start time and the file length before and after transfer exist only for the size and time
	 * log line in onPostExecute.
	 */
	private long mStartDownloadTime;
	private long mInitialFileRange;
	private long mFinalFileRange;

	// observers, update progress on UI thread
	private WeakHashMap<ProgressListener, Void> mListeners = new WeakHashMap<ProgressListener, Void> ();
	// completion observers; PPD service listeners map to themselves and so stay referenced
	private WeakHashMap<CompletionListener, Object> mDownloadCompletedListeners = new WeakHashMap<CompletionListener, Object> (); 

    
	/**
	 * Package-private, so tasks are made by code in this package with the manager that will queue
	 * or activate them.
	 */
	ZipDownloadTask(final DownloadManager zipDlManager, final ZipDir zd, boolean queued)
	{
		mZipDlManager = zipDlManager;
		mZipDir = zd;
		mQueued = queued;
		mCurrProgress = zd.scaleProgress(MAX_PROGRESS_DOWNLOAD_ZIP);
	}

	
	@Override
	public synchronized void setListener(ProgressListener listener)
	{
		mListener = listener;
	}


	/**
	 * Returns false without posting an event when the task is cancelled, the network is
	 * unavailable or storage is unmounted. An AsyncTask can be executed only once, so both start
	 * paths first check that the status is still PENDING.
	 */
	@Override
	public synchronized boolean startDownload()
	{
		if (isCancelled())
		{
			EventBus.post(mZipDir.getEventName(), mZipDir);
			return false;
		}
		
		// State 1 is the value set just before execution begins below, so a second call while
		// running only re-posts the event.
		if (mZipDir.getState() == 1)
		{
			EventBus.post(mZipDir.getEventName(), mZipDir);
			return true;
		}

    	if (!mZipDlManager.isNetworkAvailable() ||
    			!DownloadManager.isStorageMounted())
    	{
    		return false;
    	}

    	if (mQueued)
    	{
			// 0: the download may start now
			if (mZipDlManager.enqueue(mZipDir) == 0 &&
					getStatus() == Status.PENDING)
			{
				mZipDir.setState(1);

				// Queued downloads run on the manager's shared executor. State 2 marks a download
				// that enqueue did not let start yet.
				executeOnExecutor(DownloadManager.executor, (Void) null);
			}
			else
			{
			    mZipDir.setState(2);
			}
    	}
    	else
    	{
    		// pinned download starts at once
    		if (getStatus() == Status.PENDING)
    		{
    			mZipDir.setState(1);
    			mZipDlManager.activate(mZipDir);
        		
				// execute uses AsyncTask's default executor, not DownloadManager.executor.
				execute((Void) null);
    		}
    		else
    		if (mZipDir.getState() != 1)
    		{
    			// already started
        		this.cancel();
    		}
    	}
		EventBus.post(mZipDir.getEventName(), mZipDir);
		return true;
	}


	@Override
	public void stop()
	{
		// Once extraction has started, stopping is ignored; the caller gets no indication of this.
		if (mUnzipInProgress.get())
		{
			return;
		}
		mCanceledWithPurge = false;
		// cancel(true) interrupts the worker, which ends a wait in blockOnNetworkConditions. The
		// state is reset to 0 and the manager is told the slot is free without waiting for the
		// worker to exit.
		cancel(true);
        mZipDir.setState(0);
        EventBus.post(mZipDir.getEventName(), mZipDir);

        mZipDlManager.onDownloadFinished(this);
	}
	
	
	/**
	 * Unlike stop(), this only flags the purge and cancels. It neither changes state nor notifies
	 * the manager.
	 */
	public void cancel()
	{
		mCanceledWithPurge = true;
		cancel(true);
	}
	
	
	@Override
	protected void onPreExecute()
	{
		// Registration happens on the UI thread before the worker runs, so uiEvent can wake a
		// worker blocked on the network flag.
		EventBus.register("evNetworkMonitorStatusUpdate", this);
		mNetworkProperForDownload.set(NetworkMonitor.getInstance().isOnline());
		
		if (mListener != null)
		{
			mListener.onProgress(this, mCurrProgress, MAX_PROGRESS);
		}
		// pass to observers
		synchronized(mListeners)
		{
			// Keys are copied first so a listener that adds or removes observers from its callback
			// cannot break iteration over the WeakHashMap.
			List<ProgressListener> list = new ArrayList<ProgressListener>();
			Set<ProgressListener> set = mListeners.keySet();

			for (Iterator<ProgressListener> iter = set.iterator(); iter.hasNext();)
			{
			  list.add(iter.next());
			}			

			for (Iterator<ProgressListener> iter = list.iterator(); iter.hasNext();)
			{
				ProgressListener next = iter.next();
				next.onProgress(this, mCurrProgress, MAX_PROGRESS);
			}			
		}
	}

    public boolean isCancelledWithPurge()
    {
        return mCanceledWithPurge;
    }
    
    /**
     * Synchronized because wait needs this monitor; uiEvent notifies on the same object. Waiting
     * in 5 s slices rechecks the flag even if a notify is missed. The catch swallows the
     * InterruptedException from cancel(true), which ends the wait early.
     */
    protected synchronized void blockOnNetworkConditions()
    {
    	Log.e("DlManager", "blockOnNetworkConditions - enter");
    	try
    	{
	    	while (!mNetworkProperForDownload.get())
	    	{
	    		wait(5000);
	    	}
    	}
    	catch(Throwable ignore)
    	{   		
    	}
    	Log.e("DlManager", "blockOnNetworkConditions - exit");
    }
    
	/**
	 * Result codes: 3 means extracted, 1 cancelled, -1 failed, -2 network unavailable, -3 storage
	 * not mounted. Negative results are treated as errors in onPostExecute.
	 */
	@Override
	protected Integer doInBackground(Void... params)
	{
		blockOnNetworkConditions();
		
		// One 128 KiB buffer serves both the network reads and the extraction copies.
		byte[] buf = new byte[128 * 1024];
		File pkgFile = mZipDir.getPackFile();

		// The existing package file length becomes the resume offset. For example, a 4 MB partial
		// file leads to a Range request from byte 4194304.
		long fileLength = pkgFile.length(); 
		long initialFileRange = fileLength;
		
		mInitialFileRange = initialFileRange;
		mStartDownloadTime = System.currentTimeMillis();
		
		// The ZipDir timestamp serves as the expected package size. When it is 0, resume is
		// disabled and the size comes from Content-Length.
		long timestamp = mZipDir.getTimestamp();
		long expectedSize = timestamp;
		if (timestamp == 0)
			initialFileRange = 0;
		
		// Half a percent of the expected size. When the timestamp is 0 this is 0, so every chunk
		// passes the size test and only the 333 ms throttle limits updates.
		long progressMinDeltaInBytes = expectedSize * 5 / 1000;		// 0.5%
		
		// This label stays only if the download fails; later steps replace it or clear it.
		mZipDir.setLabel("DOWNLOAD FAILED");
		
		// download unless the package file is already complete
		if (initialFileRange >= timestamp && timestamp != 0)
		{
		}
		else
		{
			// The location list is only used for its length; selectFile(i) makes each location
			// current.
			String[] files = mZipDir.getFiles();
			if (files == null)
	            		files = new String[] {
	            				mZipDir.getCurrentFile()
	            		};

			FileOutputStream fout = null;
			InputStream is = null;
			try
			{
				String downloadUrl = mZipDir.getCurrentFile();
				// After one failed response on a pinned download, this adds AKAMAIFAILED=1 to the
				// retry URL.
				boolean akamiFailed = false;
				
				// try the download locations in turn
				int i = 0;
				// Loops over locations until one yields a body stream. Any exception inside falls
				// to the empty catch and moves to the next index.
				do
				{
					try
					{
				        mZipDir.selectFile(i);
		  		        downloadUrl = mZipDir.getCurrentFile();

		                mZipDir.writeInfo();

				        // The file must exist before the resume path below can append to it.
				        if (!pkgFile.exists())
				        	pkgFile.createNewFile();
		
				        Request.Builder request = new Request.Builder();
		                
		                if (mZipDir.getPinned())
		                {
							String dir = downloadUrl.replace("http://", "https://");
		
							// append device, app and SSO ids
							String udid = AppSession.getInstance().getHashedAndroidId();
							String appId = AppSession.getInstance().getAppId();
							String ssoId = AppSession.getInstance().getSsoId();
							if (!dir.contains("?"))
								dir += "?UDID=" + udid;
							else
							if (!dir.endsWith("?") && !dir.endsWith("&"))
								dir += "&UDID=" + udid;
							else
								dir += "UDID=" + udid;
		
							dir += "&APPID=" + appId;
							dir += "&SSOID=" + (ssoId == null ? "" : ssoId);
							
							if (akamiFailed)
							{
								dir += "&AKAMAIFAILED=1";
							}
							downloadUrl = dir;
		                }
				        mZipDir.setTitle(downloadUrl);
				        request.url(downloadUrl);

				        request.header("User-Agent", AppConfig.current.getUserAgent());
		            
		                // resume download?
		                if (initialFileRange > 0)
		                {
		                	// Resume only when a partial file exists and the timestamp is
		                	// non-zero.
		                	request.header("Range", "bytes=" + initialFileRange + "-");
		                }

	    				Request req = request.build();
	    				// The client comes from HttpRequests, keyed by the two config values as
	    				// they stand.
	    				OkHttpClient cachedClient = HttpRequests.getCachedClient(AppConfig.current.keyF, AppConfig.current.keyG);

		                // Checked again right before the request, since trying earlier locations
		                // may have taken time.
		                blockOnNetworkConditions();
	        	        Response response = cachedClient.newCall(req).execute();
	        	        int status = response.code();
		
	        	        if (mZipDir.getPinned() && status == HttpURLConnection.HTTP_NO_CONTENT)
	        	        {
	        	        	// Setting i to files.length makes continue jump to the loop test with
	        	        	// no stream, so all locations are skipped and the task returns -1 or
	        	        	// -2.
	        	        	i = files.length;
	        	        	// no content, give up
	        	        	continue;
	        	        }

	        	        // a failing pinned download is retried once at the same location with the Akamai failure flag
	        	        if (status >= HttpURLConnection.HTTP_BAD_REQUEST)
	        	        {
	        	        	if (!akamiFailed && mZipDir.getPinned())
	        	        	{
	        	        		// i-- undoes the ++i after the catch, so the same location is
	        	        		// requested again with akamiFailed set. The throw sends control to
	        	        		// that catch. An unpinned failure moves straight to the next
	        	        		// location.
	        	        		i--; // retry
	        	        		akamiFailed = true;
	        	        	}
							
							response.body().close();
			        
		                	throw new Exception("Bad HTTP response-" + status + " " + response.message());
		                }        	        

						// The URL after redirects is kept so resume requests in the read loop go
						// to where the body actually came from.
						downloadUrl = response.request().url().toString();
						// A 200 ignored the Range, so the file starts again from byte 0.
						if (status == HttpURLConnection.HTTP_OK)
							initialFileRange = 0;

	        	        if (expectedSize == 0)
	        	        {
	        	        	expectedSize = response.body().contentLength();
	        	        }

	        	        // With no timestamp and no Content-Length, a 10 MiB guess keeps progress
	        	        // division non-zero; progress may stall near 900 if the real file is
	        	        // larger.
	        	        if (expectedSize < 0)
	        	        {
	        	        	expectedSize = 10 * 1024 * 1024;	// unknown - Content-Length
	        	        }
		
				        is = response.body().byteStream();
					}
					catch (Throwable connectEx)
					{
						// try the next location
					}
					++i;
				}
				while (is == null && i < files.length);

				// Every location failed: -2 is returned when the manager reports no network,
				// otherwise -1.
				if (is == null)
				{
					mZipDir.release();
					if (!mZipDlManager.isNetworkAvailable())
		            {
		                return -2;
		            }
					return -1;
				}

            	// Counting starts at the resume offset, so a half-present file shows about 450 at
            	// once.
            	fileLength = initialFileRange;
            	publishProgress(mCurrProgress = calcProgress(fileLength, expectedSize, 0, 1, false));

            	long nextTimeProgressUpdate = System.currentTimeMillis(); 
            	EventBus.post(mZipDir.getEventName(), mZipDir);
		        // Append mode is required when resuming. The server sends only the bytes after the Range offset,
		        // so truncating the file would corrupt the package.
		        fout = new FileOutputStream(pkgFile, initialFileRange > 0);

            	int retries = 0;
            	long currentProgressDelta = 0;

    			// Each pass reads the current stream to its end. A failed pass either rethrows or
    			// opens a new ranged stream and loops again.
    			while (true)
    			{
    				long initialLength = fileLength;
		            boolean retry;

		            try
		            {
		            	int n = is.read(buf);
			            while (n > 0)
			            {
			            	fout.write(buf, 0, n);

			            	fileLength += n;
			            	currentProgressDelta += n;
			            	
			            	// The second test fires on the exact final byte count so the last
			            	// update is not missed when the remaining data is below the 0.5% step.
			            	boolean needProgressUpdate = (currentProgressDelta > progressMinDeltaInBytes) || ((fileLength == expectedSize));
			            	
		                	if (needProgressUpdate && (System.currentTimeMillis() - nextTimeProgressUpdate > 333))
		                	{
		                		nextTimeProgressUpdate = System.currentTimeMillis(); 
		                		
				            	publishProgress(mCurrProgress = calcProgress(fileLength, expectedSize, 0, 1, false));
		                		currentProgressDelta = 0;
		                	}

		                	// A 5 ms pause per chunk slows the transfer and gives the cancel and
		                	// network checks below a chance to run.
		                	try { Thread.sleep(5); } catch (Exception ignore) {}

            				if (isCancelled() || isCancelledWithPurge())
	            			{
	            				// This throw is caught just below, where isCancelled turns it into
	            				// the outer failure path and returns 1.
	            				throw new Exception();
		        			}
            				
	            			if (!mNetworkProperForDownload.get())
	            			{
	            				// Losing the network flag aborts the stream but goes through the
	            				// retry logic, not straight to failure.
	            				throw new IOException("break on network conditions");
	            			}
	            			// Later chunks use FileUtils.readFully, which fills the buffer where
	            			// the first read may return less.
	            			n = FileUtils.readFully(is, buf);
			            }
			            retry = false;
		            }
		            catch (Throwable readEx)
		            {
			            if (isCancelled() || isCancelledWithPurge())
		            	{
		            		throw new Exception();
			        	}

			            // resume after a larger chunk, otherwise at most three times in a row
	            		retry = (fileLength - initialLength) > 128*1024L;
	            		if (retry)
	            		{
	            			retries = 0;
	            		}
	            		else if (retries < 3)
	            		{
	            			retries++;
	            			retry = true;
	            		}

	                	// The broken stream is closed here whether or not a retry follows. A retry
	                	// always reopens from fileLength.
	                	try { is.close(); } catch (Exception ignore) {}
	                	is = null;

	                	if (!retry)
	                	{
	                		throw readEx;
	                	}
		            }

		            if (!retry)
		            {
		            	break;
		            }

            		// wait up to two minutes for the network, then resume download
            		boolean connected = NetworkMonitor.getInstance().isConnected();
            		long waitStart = System.currentTimeMillis();
            		// Polls connectivity every 2 s for at most 120 s, then waits another 2 s
            		// before reconnecting.
            		while (!connected && System.currentTimeMillis() - waitStart < 120000)
            		{
            			try { Thread.sleep(2000); } catch (Throwable ignore) {}
            			connected = NetworkMonitor.getInstance().isConnected();
            		}
            		try { Thread.sleep(2000); } catch (Throwable ignore) {}

            		// The reconnect loop shares the 120 s deadline started by the connectivity
            		// wait, so the two waits together last about two minutes.
            		int status = 0;
            		Response response = null;
            		do
            		{
            			blockOnNetworkConditions();
            			if (isCancelled())
            			{
            				throw new IOException("cancelled");
            			}

            			try
            			{
			                Request.Builder request = new Request.Builder();

			                request.url(downloadUrl);
	            			request.header("User-Agent", AppConfig.current.getUserAgent());
	            			// The resume offset is the byte count written so far, which keeps the
	            			// appended data contiguous.
	            			request.header("Range", "bytes=" + fileLength + "-");
    
            				Request req = request.build();
	
            				response = HttpRequests.getCachedClient(AppConfig.current.keyF, AppConfig.current.keyG).newCall(req).execute();
            				status = response.code();
            			}
            			catch (Throwable connectEx)
            			{
            				try { Thread.sleep(2000); } catch (Throwable ignore) {}
            			}

            			// Any real HTTP status ends the loop. Only connection exceptions, which
            			// leave status at 0, retry after 2 s.
            			if (status >= 100)
            			{
            				break;
            			}
            		}
            		while (System.currentTimeMillis() - waitStart < 120000);

        			// A status below 400 continues appending the body to the file. A 200 that
        			// ignored the Range restarts the file from byte 0.
        			if (status < HttpURLConnection.HTTP_BAD_REQUEST)
        			{
        				// The server sent the whole file, so the output is reopened truncated and
        				// counting restarts at 0.
        				if (status == HttpURLConnection.HTTP_OK)
        				{
        					fout.close();
        					fout = new FileOutputStream(pkgFile, false);
        					fileLength = 0;
        				}
                		is = response.body().byteStream();
        			}
        			else
	                {
        				throw new Exception("Bad HTTP response-" + status + " " + response.message());
	                }
    			}
			}
			catch (Throwable dlEx)
			{
				// Any failure that escapes the location loop or the read loop ends here. The codes
				// are chosen in order: cancel first, then storage, then network.
				mZipDir.release();

				if (isCancelled())
				{
					return 1;
				}
				if (!DownloadManager.isStorageMounted())
				{
					return -3;
				}
				if (!mZipDlManager.isNetworkAvailable())
				{
					return -2;
				}
				return -1;
			}
			finally
			{
				// Either stream may be null here; the resulting exception is swallowed.
				try { fout.close(); } catch (Exception ignore) {}
				try { is.close(); } catch (Exception ignore) {}
			}
			mFinalFileRange = fileLength;
		}

    	mZipDir.setLabel("OPEN ZIP FILE");
		// From here on, stop() returns without acting.
		mUnzipInProgress.set(true);

		///////////////////////////////////////////////////////////////////////////////////////////
		// unzip
		//
		Vector<String> subZipFiles = new Vector<String>(5);
		Vector<ZipFile> subZipArchives = new Vector<ZipFile>(5);
		long nextTimeProgressUpdate = 0; 

		try
		{
			// The first pass over the entries creates directories, records nested .zip entries and
			// sums uncompressed sizes for progress. The second pass writes the files.
			ZipFile zipFile = new ZipFile(pkgFile);
	        final Enumeration<? extends ZipEntry> entries = zipFile.entries();
	        long totalZipLength = 0;
	        
	        mZipDir.setLabel("UNZIP FILE");

	        ZipEntry entry;
	        while (entries.hasMoreElements()) {
	            entry = entries.nextElement();

	            if (entry.isDirectory())
	            {
	                final File entryDest = new File(mZipDir.getDir(), entry.getName());
		            // Both sides are compared as canonical paths. With a target of /d, an entry
		            // "../x" resolves to /x and is rejected, which aborts extraction through the
		            // catch below.
		            if (!isInsideDir(entryDest))
		            	throw new SecurityException("zt");

	                if (!entryDest.isDirectory())
	                {
	                    entryDest.mkdirs();
	                }
	            }
	            else
	            {
	            	if (entry.getName().endsWith(".zip"))
	            	{
	            		subZipFiles.add(entry.getName());
	            	}
	            	totalZipLength += entry.getSize();
	            }
	        }
	        
	        long currentZipLength = 0;

	        Enumeration<? extends ZipEntry> entries2 = zipFile.entries();
	        while (entries2.hasMoreElements() && !isCancelled()) {
	            entry = entries2.nextElement();

	            if (entry.isDirectory())
	            {
	            	continue;
	            }
	            else
                {
	                final File entryDest = new File(mZipDir.getDir(), entry.getName());
		            if (!isInsideDir(entryDest))
		            	throw new SecurityException("zt");

	                if (!entryDest.getParentFile().isDirectory())
	                {
	                    entryDest.getParentFile().mkdirs();
	                }

	                final FileOutputStream out = new FileOutputStream(entryDest);
	                final InputStream in = zipFile.getInputStream(entry);

	                int len = in.read(buf);
	                while (len > 0 && !isCancelled())
	                {
	                    out.write(buf, 0, len);

	                    currentZipLength += len;
		            	// Passing 1 of 1 download bytes selects the extraction branch of
		            	// calcProgress. When nested zips exist, this pass only fills 900..950.
		            	mCurrProgress = calcProgress(1, 1, currentZipLength, totalZipLength, !subZipFiles.isEmpty());
		            		
	                    if (System.currentTimeMillis() - nextTimeProgressUpdate > 100)
	                    {
	                    	publishProgress(mCurrProgress);
	                    	nextTimeProgressUpdate = System.currentTimeMillis();
	                    }
	                    
	                    len = in.read(buf);
                    }
	                
	                out.close();
                }
	        }
	        // With no nested zips the package file is deleted and 3 returned. A cancelled run
	        // returns 1 and keeps it.
	        zipFile.close();
	        
	        if (subZipFiles.isEmpty())
	        {
		    	if (!isCancelled())
		    	{
		    		pkgFile.delete();
				    mZipDir.setLabel(null);
					return 3;
		    	}
		 		return 1;
	        }

//////////////////////////////////////////////////////
// SUBZIPS
//////////////////////////////////////////////////////
			long subZipsRead = 0;

			int len = 0;
			// open nested zip files
			for (String subZipName : subZipFiles)
			{
				// Nested archives are opened from the copies just extracted into the target
				// directory.
				subZipArchives.add(new ZipFile(new File(mZipDir.getDir(), subZipName)));
			}
			
			long totalSubZipLength = 0;
			for (ZipFile subZipFile : subZipArchives)
			{
	        	Enumeration<? extends ZipEntry> e2 = subZipFile.entries();

	            while (e2.hasMoreElements()) {
	                entry = e2.nextElement();

	                if (entry.isDirectory())
	                {
		                // Nested entries are placed relative to the main target directory, not
		                // under the nested zip's own folder.
		                final File entryDest = new File(mZipDir.getDir(), entry.getName());
			            if (!isInsideDir(entryDest))
			            	throw new SecurityException("zt");

		                if (!entryDest.isDirectory())
		                {
		                    entryDest.mkdirs();
		                }
	                }
	                else
	                {
	                	// The total feeds calcSubZipsProgress, which maps bytes read onto
	                	// 950..1000.
	                	totalSubZipLength += entry.getSize();
	                }
	            }
			}

			for (ZipFile subZipFile : subZipArchives)
			{
	        	Enumeration<? extends ZipEntry> e2 = subZipFile.entries();

	            while (!isCancelled() && e2.hasMoreElements()) {
	                entry = e2.nextElement();

	                if (entry.isDirectory())
	                {
	                }
	                else
	                {
		                final File entryDest = new File(mZipDir.getDir(), entry.getName());
			            if (!isInsideDir(entryDest))
			            	throw new SecurityException("zt");

		                if (!entryDest.getParentFile().isDirectory())
		                {
		                    entryDest.getParentFile().mkdirs();
		                }

		                final FileOutputStream out = new FileOutputStream(entryDest);
		                final InputStream in = subZipFile.getInputStream(entry);

		                len = in.read(buf);
		                while (len > 0 && !isCancelled())
		                {
		                    out.write(buf, 0, len);

		                    subZipsRead += len;
		            		mCurrProgress = calcSubZipsProgress(subZipsRead, totalSubZipLength);
		                    
		                    if (System.currentTimeMillis() - nextTimeProgressUpdate > 100)
		                    {
		                    	publishProgress(mCurrProgress);
		                    	nextTimeProgressUpdate = System.currentTimeMillis();
		                    }
		                    
		                    len = in.read(buf);
	                    }
		                
		                out.close();
		                
		                // unzip nested zip
		                if (entryDest.getName().endsWith(".zip"))
		                {
		                	// An extracted entry that is itself a zip is unpacked once more into a
		                	// folder named after it with dots replaced. For example, "a.b.zip"
		                	// goes into "a_b_zip".
		                	FileUtils.unzip(
	                			entryDest,
	                			new File(
	                					mZipDir.getDir(),
		                    			entryDest.getName().replace('.', '_')
                    			),
                    			true);
		                }
	                }
	            }
            
	            subZipFile.close();
			}

			// remove intermediate files
			for (String zip : subZipFiles)
			{
				// Only the first-level nested zips are deleted; zips unpacked by FileUtils.unzip
				// remain.
				File rm = new File(mZipDir.getDir(), zip);
				rm.delete();
			}

			// COMPLETED?
	    	if (!isCancelled())
	    	{
	    		pkgFile.delete();
			    mZipDir.setLabel(null);
				return 3;
	    	}
	 		return 1;
		}
		catch (Throwable uzEx)
        {
        	if (isCancelled())
	 		{
	 			return 1;
	 		}
        	
        	if (!DownloadManager.isStorageMounted())
	 		{
	 			return -3;
	 		}

    		// delete the package directory for a new attempt
    		try { DownloadManager.deleteRecursive(pkgFile.getParentFile()); } catch (Throwable ignore) {}
    		
    		return -1;
		}
	}

	private boolean isInsideDir(File f) throws IOException
	{
		String dir = mZipDir.getDir().getCanonicalPath();
		String path = f.getCanonicalPath();
		// Appending the separator keeps /d2 from passing as inside /d.
		return path.equals(dir) || path.startsWith(dir + File.separator);
	}

	// download fills the range up to 900, unzip the rest (only half of it if nested zips follow)
	private int calcProgress(long downloadsRead,
			long downloadsTotal, long zipsRead, long zipsTotal,
			boolean intermediateCopies)
	{
        int progress;
        
        if (downloadsRead < downloadsTotal)
        {
        	progress = (int) (MAX_PROGRESS_DOWNLOAD_ZIP * downloadsRead / downloadsTotal);
        }
        else
        {
        	// With nested zips, extraction spans 900..950, and calcSubZipsProgress covers
        	// 950..1000. Without them it spans 900..1000. For example, half of the entries
        	// extracted with nested zips gives 900 + 25 = 925.
        	progress = (int) (zipsRead * (intermediateCopies ? MAX_PROGRESS_UNZIP / 2 : MAX_PROGRESS_UNZIP) / zipsTotal + MAX_PROGRESS_DOWNLOAD_ZIP);
        }
        return progress;
	}
	

	/**
	 * Half of the nested bytes read gives 950 + 50 * 0.5 = 975.
	 */
	private int calcSubZipsProgress(long subZipsRead, long subZipsTotal)
	{
        int progress;
    	progress = (int) (950 + (long) 50 * subZipsRead / subZipsTotal);
        return progress;
	}

	
	
	/**
	 * The argument is not used; mCurrProgress from the worker is reported instead. Values equal to
	 * the last report are dropped before any callback or event.
	 */
	@Override
	protected synchronized void onProgressUpdate(Integer... args)
	{
		int newProgress = args.length > 0 ? args[0] : 0;
		if (mCurrProgress == mLastReportedProgress)
		{
			return;
		}
		mLastReportedProgress = mCurrProgress;
    	int max = MAX_PROGRESS;
		if (mListener != null)
		{
			mListener.onProgress(this, mCurrProgress, max);
		}
		// pass to observers
		synchronized(mListeners)
		{
			List<ProgressListener> list = new ArrayList<ProgressListener>();
			Set<ProgressListener> set = mListeners.keySet();

			for (Iterator<ProgressListener> iter = set.iterator(); iter.hasNext();)
			{
				list.add(iter.next());
			}			

			for (Iterator<ProgressListener> iter = list.iterator(); iter.hasNext();)
			{
				ProgressListener next = iter.next();
				next.onProgress(this, mCurrProgress, max);
			}			
		}

		EventBus.post(mZipDir.getEventName(), mZipDir);
	}

	
	@Override
	protected void onPostExecute(Integer result)
	{
		// For a download skipped because the package was already complete, the final range stays
		// 0.
		long downloadedRange = mFinalFileRange - mInitialFileRange;
		long downloadTimeMs = System.currentTimeMillis() - mStartDownloadTime;
		Log.i("DlManager", FileSizeFormat.format(downloadedRange) +
				" downloaded(" + (result < 0 ? "INCOMPLETE" : "COMPLETE") + ")" + " in " + downloadTimeMs + "ms");

		// Negative codes go to listeners through onStatus and post the error event. Other results
		// set state 3 and run the completion observers.
		if (result < 0)
		{
	    	if (mListener != null)
	    	{
	    		mListener.onStatus(this, result);
	    	}
	    	// pass to observers
			synchronized(mListeners)
	    	{
				List<ProgressListener> list = new ArrayList<ProgressListener>();
				Set<ProgressListener> set = mListeners.keySet();

			    for (Iterator<ProgressListener> iter = set.iterator(); iter.hasNext();)
			    {
			      list.add(iter.next());
			    }			
	
			    for (Iterator<ProgressListener> iter = list.iterator(); iter.hasNext();)
			    {
			    	ProgressListener next = iter.next();
		    		next.onStatus(this, result);
			    }			
	    	}

	    	EventBus.post(mZipDir.getEventName(), mZipDir);
			EventBus.post("evZipDirDlError", mZipDir);
	    	
		}
		else
		{
		    mZipDir.setLabel(null);
	        mZipDir.setState(3);

	    	if (mListener != null)
	    	{
	    		mListener.onProgress(this, mCurrProgress, MAX_PROGRESS);
	    	}
	    	// pass to observers
			synchronized(mListeners)
	    	{
				List<ProgressListener> list = new ArrayList<ProgressListener>();
				Set<ProgressListener> set = mListeners.keySet();

			    for (Iterator<ProgressListener> iter = set.iterator(); iter.hasNext();)
			    {
			      list.add(iter.next());
			    }			
	
			    for (Iterator<ProgressListener> iter = list.iterator(); iter.hasNext();)
			    {
			    	ProgressListener next = iter.next();
		    		next.onProgress(this, mCurrProgress, MAX_PROGRESS);
			    }			
	    	}

	    	// completion observers
	    	synchronized(mDownloadCompletedListeners)
	    	{
				List<CompletionListener> list = new ArrayList<CompletionListener>();
				Set<CompletionListener> set = mDownloadCompletedListeners.keySet();

			    for (Iterator<CompletionListener> iter = set.iterator(); iter.hasNext();)
			    {
			      list.add(iter.next());
			    }			
	
			    for (Iterator<CompletionListener> iter = list.iterator(); iter.hasNext();)
			    {
			    	CompletionListener next = iter.next();
			    	next.onCompleted(this);
			    }			
	    	}

	    	EventBus.post(mZipDir.getEventName(), mZipDir);
			EventBus.post("evZipDirReady", mZipDir);
		}
		// Runs on both branches so the manager can release this download's slot.
		mZipDlManager.onDownloadFinished(this);
	}
	
	
	@Override
	public boolean uiEvent(String eventName, Object payload)
	{
		// Finished tasks decline events. Network updates before the worker starts still record the
		// flag.
		if (getStatus() == Status.FINISHED)
		{
			return false;
		}
		else if (eventName.equals("evNetworkMonitorStatusUpdate"))
		{
			boolean properStatus = mNetworkProperForDownload.get();
			boolean nowProper = NetworkMonitor.getInstance().isOnline();
			mNetworkProperForDownload.set(nowProper);
			
			Log.e("DlManager", "ZipDownload - new network state proper for download: " + nowProper);
			
			// wake up a download blocked on network conditions
			if (!properStatus && nowProper)
			{
				synchronized(this)
				{
					this.notify();
				}
			}
			return true;
		}
		return false;
	}

	// observers
	public synchronized void addListener(ProgressListener listener)
	{
		synchronized(mListeners)
		{
			mListeners.put(listener, (Void) null);
		}
	}

	// observers
	public void removeListener(ProgressListener listener)
	{
		synchronized(mListeners)
		{
			if (mListeners.keySet().contains(listener))
				mListeners.remove(listener);
		}
	}

	
	@Override
	public void addDownloadCompletedListener(CompletionListener listener)
	{
		// Null listeners are ignored, since a null key would never be collected and has nothing to
		// call.
		if (listener == null)
			return;
		
		synchronized(mDownloadCompletedListeners)
		{
			if (listener instanceof PdfPPDService.ZipDirListener)
			{
				mDownloadCompletedListeners.put(listener, listener);
			}
			else
			{
				mDownloadCompletedListeners.put(listener, null);
			}
		}
	}

	// observer
	public void removeDownloadCompletedListener(CompletionListener listener)
	{
		if (listener == null)
			return;
		
		synchronized(mDownloadCompletedListeners)
		{
			if (mDownloadCompletedListeners.keySet().contains(listener))
				mDownloadCompletedListeners.remove(listener);
		}
	}


	/**
	 * Same 0..1000 scale as MAX_PROGRESS; it holds the latest worker value even before the UI
	 * thread reports it.
	 */
	@Override public int getProgress() {
		return mCurrProgress;
	}


	@Override public int getProgressMax() {
		return MAX_PROGRESS;
	}


	@Override public ZipDir getZipDir() {
		return mZipDir;
	}
}
