/*
 * Models one download folder that holds a pack file and an info file, "_zdlinfo_", storing the
 * pack name, current file, version, size and timestamp. Entries are read from disk or set up in
 * memory by initSingle or initMulti. The reopen constructors compare the stored values with the
 * requested ones and, in state 1 or 2, wipe the folder and start over on a mismatch.
 * obtainDownload lazily creates the one ZipDownloadTask the manager queues, and release or delete
 * hand it back to the manager.
 */
package com.obnomex.util.download;

import com.obnomex.events.EventBus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class ZipDir 
{	
	private DownloadManager manager;
	
	/**
	 * Set when the requested values differ from the stored ones; the pending fields hold them
	 * until delete applies them.
	 */
	private boolean pending = false;
	private boolean pinned = false;
	
	private String title = null;
	private String label = null;
	
	File dir;
	private File infoFile;
	private File packFile;
	
	private int state;
	private long pendingTimestamp;
	private String pendingVersion;
	private String pendingFile;
	
	private String		currentFile;
	private long			timestamp;
	private String		version;
	private String[]	files;
	private long			size;
	
	ZipDownloadTask	download = null;
	
	/**
	 * State 0 gives 0, state 3 the full value, otherwise the download's share: 250 of 1000 with
	 * value 100 gives 25.
	 */
	public synchronized int scaleProgress(final int value)
	{
		if(state==DownloadManager.STATE_NONE) 
			return 0;
		if(state==3)
			return value;
		if(download==null) 
			return 0;

		return (download.getProgress() * value) / download.getProgressMax();
	}
	
	public String getEventName()
	{
		return "pdfZipEvent-"+getNumericId();
	}

	ZipDir(DownloadManager manager, File dir, String pdfId, String[]files, String version, long timestamp)
	{
		this.manager = manager;
		initMulti(dir, pdfId, files, version, timestamp);
	}

	ZipDir(DownloadManager manager, File dir, String pdfId, String currentFile, String version, long timestamp)
	{
		this.manager = manager;
		initSingle(dir, pdfId, currentFile, version, timestamp);
	}
	
	ZipDir(DownloadManager manager, File dir) throws IOException
	{
		this.manager = manager;
		this.dir = dir;
		infoFile = new File(this.dir, "_zdlinfo_");
		// Fields are read in writeInfo's order. A missing or short info file throws IOException,
		// and the manager then deletes the folder.
		DataInputStream in = new DataInputStream(new FileInputStream(infoFile));
		packFile = new File(this.dir, in.readUTF());
		this.currentFile = in.readUTF();
		this.version = in.readUTF();
		size = in.readLong();
		timestamp = in.readLong();
		in.close();

		// A present pack file means state 0, a missing one state 3.
		if(packFile.exists())
			state = DownloadManager.STATE_NONE;
		else
			state = 3;
	}
	
	
	ZipDir(DownloadManager manager, File dir, String pCurrentFile, String pVersion, long pTimestamp) throws IOException
	{
		this(manager, dir);

		// A null argument compares unequal and marks the entry pending.
		pending = !currentFile.equals(pCurrentFile) 
			|| !version.equals(pVersion) 
			|| timestamp != pTimestamp;
 		
		pendingTimestamp = pTimestamp;
		pendingVersion = pVersion;
		pendingFile = pCurrentFile;
		
		if(	(state==1 || state==2) 
			&& pending)
		{
			// delete applies the pending values and wipes the folder; initSingle then rebuilds the
			// paths under the same parent and name in state 0.
			delete();
			initSingle(dir.getParentFile(), dir.getName(), pCurrentFile, pVersion, pTimestamp);
		}
	}

	ZipDir(DownloadManager manager, File dir, String[] pFiles, String pVersion, long pTimestamp) throws IOException
	{
		this(manager, dir);
		files = pFiles;

		boolean itemExists = false;
		for(int i=0;i<pFiles.length;i++)
			if(currentFile.equals(pFiles[i]))
			{
				itemExists = true;
				break;
			}
		
		pending = !version.equals(pVersion) || timestamp != pTimestamp;
		// A stored file missing from pFiles also makes the entry pending; pFiles must not be null.
		pending = pending || !itemExists;
		
		pendingTimestamp = pTimestamp;
		pendingVersion = pVersion;
		// Applying these through delete leaves currentFile null.
		pendingFile = null;
		
		if(	(state==1 || state==2))
			if(pending)
			{
				delete();
				initMulti(dir.getParentFile(), dir.getName(), pFiles, pVersion, pTimestamp);
			}
	}
	
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public void setPinned(boolean pinned)
	{
		this.pinned = pinned;
	}
	
	void setState(int state)
	{
		this.state = state;
	}
	
	/**
	 * Entries without a folder return true untouched. Otherwise any download is cancelled and
	 * reported to the manager before the folder is removed.
	 */
	public synchronized boolean delete()
	{
		if(dir==null)
			return true;
		if(download!=null)
		{
			download.cancel();
			manager.onDownloadFinished(download);
		}
		download = null;
		boolean b = DownloadManager.deleteRecursive(dir);
		
		if(pending)
		{
			timestamp	= pendingTimestamp;
			version		= pendingVersion;
			currentFile	= pendingFile;
			pending = false;
		}
		
		EventBus.post("evZipDirRemoved", this);
		
		return b;
	}
	
	/**
	 * Repeated calls return the same task; one cancelled with purge is replaced only if its folder
	 * could be deleted.
	 */
	public synchronized Downloader obtainDownload(boolean enqueue)
	{
		if(download==null)
			download = new ZipDownloadTask(manager, this, enqueue);

		if(download.isCancelledWithPurge() && dir!=null)
			if(DownloadManager.deleteRecursive(dir))
			{
				state = DownloadManager.STATE_NONE;
				download = null;
				download = new ZipDownloadTask(manager, this, enqueue);
			}
		return download;
	}
	
	public File getDir()
	{
		return dir;
	}
	
	public synchronized Downloader getDownload()
	{
		return download;
	}
	
	public String		getTitle(){return title;}

	public String		getLabel(){return label;}

	public String[]	getFiles(){return files;}

	public String getDirName(){return dir.getName();}
	
	public File getCacheDir(){return new File(dir, "cache");}
	
	public int getNumericId()
	{
		try
		{
			return Integer.parseInt(getDirName());
		}
		catch(Throwable t){}
		
		try
		{
			// Drops 12 characters, the length of ".preview.zip", so "42.preview.zip" gives 42; any
			// other name gives -1.
			return Integer.parseInt(getDirName().substring(0,getDirName().length()-12));
		}
		catch(Throwable t){}
		return -1;
	}
	
	public int getState(){return state;}

	public long getSize(){return size;}
	public String getCurrentFile(){return currentFile;}
	public File getPackFile(){return packFile;}
	public long getTimestamp(){return timestamp;}
	
	public boolean isPreview(){return getDirName().endsWith(".preview.zip");};
	
	public boolean getPinned() {return pinned;}

    synchronized void release()
    {
    	// The manager removes this entry and starts the next queued one.
    	manager.onDownloadFinished(download);
    	download = null;
    	state = DownloadManager.STATE_NONE;
    }
    
	/**
	 * A null dir leaves dir and the file paths untouched, which keeps PreviewZip without a folder.
	 */
	void initSingle(File dir, String pdfId, String currentFile, String version, long timestamp)
	{
		state = DownloadManager.STATE_NONE;
		if(dir!=null)
		{
			this.dir		= new File(dir,pdfId);
			packFile 		= new File(this.dir, "_pack_");
			infoFile 		= new File(this.dir, "_zdlinfo_");
		}
		this.currentFile = currentFile;
		this.files		= null;
		this.version	= version;
		this.timestamp	= timestamp;
		
	}
	
	void initMulti(File dir, String pdfId, String[] files, String version, long timestamp)
	{
		state = DownloadManager.STATE_NONE;
		if(dir!=null)
		{
			this.dir		= new File(dir,pdfId);
			packFile 		= new File(this.dir, "_pack_");
			infoFile 		= new File(this.dir, "_zdlinfo_");
		}
		this.currentFile = null;
		this.files		= files;
		this.version	= version;
		this.timestamp	= timestamp;
	}
	
	void writeInfo()
	{
		try
		{
			if(!dir.exists())
				dir.mkdir();
			// The empty pack file is created only in state 0, so reading the folder back yields
			// state 0 again.
			if(state==DownloadManager.STATE_NONE)
				if(!packFile.exists())
					packFile.createNewFile();
			if(!infoFile.exists())
				infoFile.createNewFile();
			
			// Written in the order the reading constructor expects.
			DataOutputStream out = new DataOutputStream(new FileOutputStream(infoFile));
			out.writeUTF(packFile.getName());
			out.writeUTF(this.currentFile);
			out.writeUTF(this.version);
			out.writeLong(this.size);
			out.writeLong(this.timestamp);
			out.close();
		}
		catch(Throwable t){throw ZipDir.<RuntimeException>sneakyThrow(t);}
	}
	
	// rethrows the given throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}
	
	public void selectFile(int nr)
	{
		if(files==null)
			return;
		// Indices past the end are ignored; a negative one throws.
		if(nr<files.length)
			currentFile = files[nr];
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public File[] listFiles()
	{
		return dir.listFiles(new FilenameFilter()
		{	
			@Override
			public boolean accept(File dir, String name)
			{
				// Lists everything but the info file, pack file included; returns null when the
				// folder doesn't exist.
				return !name.equals("_zdlinfo_");
			}
		});
	}

}
