/*
 * Keeps a process-wide singleton that tracks download folders under "<base>/.zips" and moves a
 * queue of their downloads along. init or initForConfig must run before getInstance returns a
 * manager. init scans the folder, queues the eligible entries by ascending size and starts the
 * first. ZipDir then calls back into enqueue and onDownloadFinished, which keep the queue head
 * moving, while activate records the entry currently in use. The queue and the active entry are
 * guarded by the instance's monitor.
 */
package com.obnomex.util.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.obnomex.p4p.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager
{
	private static DownloadManager instance = null;
	
	private ConnectivityManager connectivity;
	
	/**
	 * Entry set by activate; cleared when its download finishes.
	 */
	private ZipDir active = null;
	/**
	 * Download queue whose head is the entry being started; null before a scan and after a failed
	 * one.
	 */
	private LinkedList<ZipDir> zips;
	private File zipsDir;
	
	public static final int STATE_NONE		= 0; 
	
	static ExecutorService executor = Executors.newSingleThreadExecutor();
	
	public static void init(Context c, File baseDirPath)
	{
		if(c==null)
			throw new IllegalArgumentException("DlManager.init(...): context MAY NOT be null");
		if(baseDirPath==null)
			throw new IllegalArgumentException("DlManager.init(...): baseDirPath MAY NOT be null");
		
		if(DownloadManager.instance!=null)
		{
			DownloadManager.instance = null;
			System.gc();
		}

		// The instance is fully set up, including the scan, before getInstance can return it.
		DownloadManager instance = new DownloadManager();
		instance.connectivity = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		instance.zipsDir = new File(baseDirPath, ".zips");
		instance.scanZips();

		DownloadManager.instance = instance;
	}
	
	public static void initForConfig(Context c, StorageManager.StorageVolume sv)
	{
		// Without an accessible volume a PreviewDownloadManager is installed instead, with no
		// zipsDir and no scan.
		if(sv!=null && sv.isAccessible())
			init(c, sv.getPath());
		else
		{
			if(DownloadManager.instance!=null)
			{
				DownloadManager.instance = null;
				System.gc();
			}

			DownloadManager instance = new PreviewDownloadManager();
			instance.connectivity = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
			DownloadManager.instance = instance;
		}
	}
	
	public static boolean deleteRecursive(File fileOrDirectory)
	{
		try
		{
			// Plain files and missing paths are left alone and give false; any exception also
			// gives false.
			if (fileOrDirectory.exists() && fileOrDirectory.isDirectory())
			{
				File[] s = fileOrDirectory.listFiles();
				if(s!=null)
					for (int i=0; i<s.length; i++) 
					{
				          File f = s[i];

				          if (f.isDirectory())
				        	  deleteRecursive(f);
				          else
				        	  f.delete();
				    }
				// Only the directory's own delete decides the result, so it is false if any child
				// was left behind.
				return fileOrDirectory.delete();
			}
		}
		catch(Throwable t){}
		return false;
	}
	
	public static DownloadManager getInstance(){return instance;}
	
	public static Executor getExecutor(){return executor;}
	
	public static boolean isIdle()
	{
		DownloadManager current = DownloadManager.instance;
		if(current==null)
			return true;
		
		synchronized(current)
		{
			return DownloadManager.instance.active==null;
		}
	}
	
	static boolean isStorageMounted() 
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	private synchronized boolean scanZips()
	{
		// Scans once per instance; if the folder has vanished since, the queue is rebuilt from
		// scratch.
		if(zips!=null)
		{
			if(zipsDir.exists())
				return false;
		}
		
		zips = new LinkedList<ZipDir>();
		
		if(!zipsDir.exists())
			zipsDir.mkdirs();

		try
		{
			File[] dirs = zipsDir.listFiles();
			// A null listing from an unreadable folder throws here and marks the scan as failed.
			for(int i=0;i<dirs.length;i++)
			{
				final File fi = dirs[i];
				if(!fi.isDirectory())
					continue;

				try
				{
					// Folders with an unreadable info file are deleted; only entries in state 2
					// are queued.
					ZipDir zip = new ZipDir(this, fi);
					if(zip.getState()==2)
						zips.add(zip);
				}
				catch (Exception e2)
				{
					deleteRecursive(fi);
				}
			}
			
			Collections.sort(zips, new Comparator() 
			{
		        @Override
		        public int compare(Object arg0, Object arg1) 
		        {
		        	ZipDir noa = (ZipDir)arg0;
		        	ZipDir nob = (ZipDir)arg1;
		        	// Smallest size first; comparing the sign of the long difference keeps large
		        	// sizes in the right order.
		        	return noa.getSize()-nob.getSize()<0?-1:noa.getSize()-nob.getSize()>0?1:0;
		        }
		    });
			
			if(zips.size()>0)
				zips.getFirst().obtainDownload(true).startDownload();
		}
		catch(Exception e)
		{
			// Returning true makes getZipDir and getZipDirWithFiles return null.
			zips = null;
			return true;
		}
		return false;
	}

	private ZipDir findZip(String dirName)
	{
		for(ZipDir z : zips)
			if(z.getDirName().equals(dirName))
				return z;
		return null;
	}

	/**
	 * Removes the finished entry and clears active if it matched. It then drops head entries whose
	 * download refuses to start, until one starts or the queue is empty. d must be a
	 * ZipDownloadTask.
	 */
	synchronized void onDownloadFinished(Downloader d)
	{
		zips.remove(((ZipDownloadTask)d).getZipDir());
		
		if(active==((ZipDownloadTask)d).getZipDir())
			active = null;
		
		for(boolean a=false;zips.size()>0 && !a;)
		{
			a = zips.getFirst().obtainDownload(true).startDownload();
			if(!a)
				zips.pollFirst();
		}
	}
	
	public List<ZipDir> listZips()
	{
		ArrayList<ZipDir> ret = new ArrayList<ZipDir>();
		try
		{
			File[] dirs = zipsDir.listFiles();
			for(int i=0;i<dirs.length;i++)
			{
				final File fi = dirs[i];
				if(fi.isDirectory())
					try
					{
						ret.add(new ZipDir(this, fi));
					}
					catch (Exception e)
					{
						deleteRecursive(fi);
					}
			}
		}
		catch(Throwable t){}
		return ret;
	}
	
	/**
	 * Lookup order is the active entry, then a queued entry, then the existing folder reopened
	 * with the requested values, then a new in-memory entry. An IllegalStateException on reopen
	 * gives null; any other failure deletes the folder and falls through.
	 */
	public ZipDir getZipDir(String pdfId, String currentFile, String version, long timestamp)
	{
		if(scanZips())
			return null;
		
			synchronized(this)
			{
				if(active!=null && active.getDirName().equals(pdfId))
					return active;

				ZipDir tmp = findZip(pdfId);
				if(tmp!=null)
					return tmp;
			}
			
			final File f = new File(zipsDir,pdfId);
			if(f.exists())
				try
				{
					return new ZipDir(this, f, currentFile, version, timestamp);
				}
				catch(IllegalStateException ise)
				{
					return null;
				}
				catch (Exception e2)
				{
					deleteRecursive(f);
				}
			try
			{
				return new ZipDir(this, zipsDir, pdfId, currentFile, version, timestamp);
			}
			catch(Exception e3)
			{
				return null;
			}
	}
	
	/**
	 * Same lookup for multi-file entries; reopening checks version, timestamp and whether the
	 * stored file is among files.
	 */
	public ZipDir getZipDirWithFiles(String pdfId,String[] files, String version, long timestamp)
	{
		if(scanZips())
			return null;
		
			synchronized(this)
			{
				if(active!=null && active.getDirName().equals(pdfId))
					return active;

				ZipDir tmp = findZip(pdfId);
				if(tmp!=null)
					return tmp;
			}
			
			final File f = new File(zipsDir,pdfId);
			if(f.exists())
				try
				{
					return new ZipDir(this, f, files, version, timestamp);
				}
				catch(IllegalStateException ise)
				{
					return null;
				}
				catch (Exception e2)
				{
					deleteRecursive(f);
				}
			try
			{
				return new ZipDir(this, zipsDir, pdfId, files, version, timestamp);
			}
			catch(Exception e3)
			{
				return null;
			}
	}
	
	boolean	isNetworkAvailable()
	{
	    NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
	}
	
	/**
	 * A head entry in a state other than 1 or 3 is popped first, and the next head is started.
	 * Returns the queue position: with [A, B], a new C gives 2 and B again gives 1.
	 */
	synchronized int enqueue(ZipDir zd)
	{
		if(zips.size()>0 && zips.getFirst().getState()!=1 && zips.getFirst().getState()!=3)
		{
			zips.removeFirst();
			if(!zips.isEmpty())
				zips.getFirst().obtainDownload(true).startDownload();
		}

		final int size = zips.size();
		if(size>0 && zips.contains(zd))
			return zips.indexOf(zd);
		zips.add(zd);
		return size;
	}
	
	/**
	 * The previous entry's download is stopped; obtainDownload(false) creates it first if it had
	 * none.
	 */
	public synchronized void activate(ZipDir pdfZip)
	{
		if(active!=null)
			active.obtainDownload(false).stop();
		active = pdfZip;
	}
	
	/**
	 * Drains the queue; a failing stop, including a missing active download, doesn't keep the rest
	 * from stopping.
	 */
	public synchronized void stopAll()
	{
		Throwable t;
		
		if(active!=null)
			try
			{
				active.getDownload().stop();
			}
			catch(Throwable super_t){ t=super_t;}
		while(!zips.isEmpty())
			try
			{
				ZipDir r = zips.pollFirst();
				if(r.getDownload()!=null)
					r.getDownload().stop();
			}
			catch(Throwable super_t){ t=super_t;}
	}
}
