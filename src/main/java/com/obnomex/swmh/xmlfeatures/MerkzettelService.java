/*
 * Bound Android service whose binder forwards bookmark queries and changes to
 * BookmarkManager.getInstance3(). Every binder method turns any exception, including JSON parse
 * errors, into false. It stays sticky only when started with the action "start".
 */
package com.obnomex.swmh.xmlfeatures;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Date;

public class MerkzettelService extends Service {
	private final MerkzettelInterface.MerkzettelStub binder = new MerkzettelInterface.MerkzettelStub() {
		
		@Override
		public boolean isSaved(String entryJson, int documentid, int pos,long when) {
			try{
				Article ad = new Article(entryJson,documentid);
				return BookmarkManager.getInstance3().addArticleBookmark(ad, pos, new Date(when))!=null;
			} catch (Throwable t){
				return false;
			}
		}

        @Override
        public boolean hasArticle(int articleId, int pos, int documentId) {
            try {
			    return BookmarkManager.getInstance3().hasArticleBookmark(articleId,pos,documentId);
            } catch(Throwable t){
                return false;
            }
        }

        @Override
		public boolean isListed(String entryJson, int pos) {
			try{
				Article ad = new Article(entryJson,pos);
				return BookmarkManager.getInstance3().removeBookmarkForArticle(ad)!=null;
			} catch (Throwable t){
				return false;
			}
		}
	};

	

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or action throws inside the try, so the result falls through to
		// START_NOT_STICKY.
		try{
			String ac = intent.getAction();
			
			if(ac.equals("start")){
				return START_STICKY;
			}
		} catch(Throwable t){}
		
		return START_NOT_STICKY;
	}
	
	@Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
