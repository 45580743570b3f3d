/*
 * Gives another process the CloudBookmarkManager interface by forwarding each call to
 * CloudBookmarksService through BookmarkServiceInterface. connect must be called first; until
 * onServiceConnected sets mService, queries return false or 0 and updates do nothing, and the same
 * defaults follow a RemoteException, which is only printed. Calls that change bookmarks fire the
 * bookmarks-updated event after the service accepts them, so listeners in this process reload.
 */
package com.obnomex.p4p.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.obnomex.p4p.App;

import java.util.Date;

public class RemoteBookmarkManager extends CloudBookmarkManager {
    /**
     * Null until the connection is made, and again after a disconnect or shutdown.
     */
    BookmarkServiceInterface mService;

    ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder b) {
            mService = BookmarkServiceInterface.BookmarkServiceStub.asInterface(b);
            // Listeners are told to reload once the service is reachable, since earlier calls
            // returned only defaults.
            fireBookmarksUpdatedEvent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

    };

    /** Binds the bookmark service of the main process. */
    public void connect(Context ctx) {
        // BIND_AUTO_CREATE starts the service if it is not running; binding completes
        // asynchronously, so mService may still be null right after this returns.
        Intent intent = new Intent(ctx, CloudBookmarksService.class);
        ctx.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean addBookmark(BookmarkItem item) {
        if (mService == null)
            return false;
        try {
            // The item travels as its JSON string, and the service's reply is passed to
            // saveContentTo, whose result is returned.
            return item.saveContentTo(mService.addBookmarkFromJson(item.toJson().toString()));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int getLastReadRawPageIdx(int pdfId) {
        // 0 is also what is returned when the service is unavailable or fails.
        if (mService == null)
            return 0;
        try {
            return mService.getLastReadRawPageIdx(pdfId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean hasAvBookmark(int pdfId, int groupId, String issueId) {
        if (mService == null)
            return false;
        try {
            return mService.hasAvBookmark(pdfId, groupId, issueId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean hasBookmark(int pdfId, int rawPageNo) {
        if (mService == null)
            return false;
        try {
            return mService.hasBookmark(pdfId, rawPageNo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setAvBookmark(int pdfId, int groupId, String issueId) {
        if (mService == null)
            return;
        try {
            mService.setAvBookmark(pdfId, groupId, issueId);
            fireBookmarksUpdatedEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBookmark(int pdfId, int rawPageNo, Date release, int groupId) {
        if (mService == null)
            return;
        try {
            // The release date is sent as epoch milliseconds; a null date throws here, which this
            // catch does not cover.
            mService.setBookmark(pdfId, rawPageNo, release.getTime(), groupId);
            fireBookmarksUpdatedEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLastReadPage(int pdfId, int rawPageNo) {
        if (mService == null)
            return;
        try {
            mService.setLastReadPage(pdfId, rawPageNo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void shutdown() {
        // Any failure, including having no connection, is caught and printed; synchronize is
        // requested before unbinding, and mService is cleared in every case.
        try {
            mService.synchronize();
            App.getInstance().unbindService(mServiceConn);
        } catch ( Throwable e ){
            e.printStackTrace();
        }

        mService = null;
    }

    @Override
    public void synchronize() {
        if (mService == null)
            return;
        try {
            mService.synchronize();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unsetAvBookmark(int pdfId, int groupId, String issueId) {
        if (mService == null)
            return;
        try {
            mService.unsetAvBookmark(pdfId, groupId, issueId);
            fireBookmarksUpdatedEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unsetBookmark(int pdfId, int rawPageNo) {
        if (mService == null)
            return;
        try {
            mService.unsetBookmark(pdfId, rawPageNo);
            fireBookmarksUpdatedEvent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
