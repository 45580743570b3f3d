/*
 * Exposes the in-process CloudBookmarkManager singleton to other processes through a bound binder
 * stub. Each remote call goes straight to CloudBookmarkManager.get(), so the service relies on
 * init having created the local manager in its process. Release dates cross the process boundary
 * as epoch milliseconds, and JSON bookmarks are parsed by the current factory. The service is
 * started as sticky.
 */
package com.obnomex.p4p.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.util.Date;

/**
 * Service for handling bookmarks (RemoteBookmarkManager).
 */
public class CloudBookmarksService extends Service {

    private final BookmarkServiceInterface.BookmarkServiceStub binder = new BookmarkServiceInterface.BookmarkServiceStub() {
        @Override
        public void setLastReadPage(int pdfId, int rawPageNumber) throws RemoteException {
            CloudBookmarkManager.get().setLastReadPage(pdfId, rawPageNumber);
        }

        @Override
        public void setAvBookmark(int pdfId, int rawPageNumber, String articleNumber) throws RemoteException {
            CloudBookmarkManager.get().setAvBookmark(pdfId, rawPageNumber, articleNumber);
        }

        @Override
        public boolean hasBookmark(int pdfId, int rawPageNumber) throws RemoteException {
            return CloudBookmarkManager.get().hasBookmark(pdfId, rawPageNumber);
        }

        @Override
        public void synchronize() throws RemoteException {
            CloudBookmarkManager.get().synchronize();
        }

        @Override
        public void unsetBookmark(int pdfId, int rawPageNumber) throws RemoteException {
            CloudBookmarkManager.get().unsetBookmark(pdfId, rawPageNumber);
        }

        @Override
        public int getLastReadRawPageIdx(int pdfId) throws RemoteException {
            return CloudBookmarkManager.get().getLastReadRawPageIdx(pdfId);
        }

        @Override
        public boolean hasAvBookmark(int pdfId, int rawPageNumber, String articleId) throws RemoteException {

            return CloudBookmarkManager.get().hasAvBookmark(pdfId, rawPageNumber, articleId);
        }

        @Override
        public void unsetAvBookmark(int pdfId, int rawPageNumber, String articleId) throws RemoteException {
            CloudBookmarkManager.get().unsetAvBookmark(pdfId, rawPageNumber, articleId);
        }

        @Override
        public void setBookmark(int pdfId, int groupId, long releaseDateTime, int rawPageNumber) throws RemoteException {
            // The release time arrives as a long and is rebuilt as a Date here.
            CloudBookmarkManager.get().setBookmark(pdfId, groupId, new Date(releaseDateTime), rawPageNumber);
        }

        // Parses the JSON with the current factory, registers the item, and returns the absolute
        // path of its cloud file's local copy. Invalid JSON returns null, and the parsed item must
        // carry a cloud file.
        @Override
        public String addBookmarkFromJson(java.lang.String json) throws RemoteException {
            BookmarkItem item;
            try {
                item = CloudBookmarkManager.getFactory().fromJson(new org.json.JSONObject(json));
            } catch (org.json.JSONException e) {
                return null;
            }
            // The path is taken before addBookmark, which may write pending content to that same
            // file.
            File local = item.cloudFile.getLocalFile();
            CloudBookmarkManager.get().addBookmark(item);
            return local.getAbsolutePath();
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * START_STICKY asks the system to recreate the service after its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
