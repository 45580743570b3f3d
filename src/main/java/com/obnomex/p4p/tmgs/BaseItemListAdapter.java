/*
 * Fragment base class for item lists. It forwards article and bookmark taps to the app callback
 * held by TMGSManager2, and builds and binds item view holders. It also keeps a set of list items
 * marked for deletion, which only counts while delete mode is on.
 */
package com.obnomex.p4p.tmgs;

import android.view.View;

import com.obnomex.p4p.P4PFragment;

import java.util.HashSet;
import java.util.List;

abstract public class BaseItemListAdapter extends P4PFragment {

    protected HashSet<TmgsListItem> mMarkedForDelete = new HashSet<>();
    protected boolean mDeleteModeActive = false;

    public void onArticleClicked(TMGSItem item){
        TMGSManager2.get().getAppCallback().articleClicked(this, item);
    }

    public abstract void onLoadMoreTriggered(int type);

    public void onBookmarkClicked(TMGSBookmark item) {
        TMGSManager2.get().getAppCallback().onBookmarkClicked(this, item);
    }

    public boolean isDeleteModeActive(){
        return mDeleteModeActive;
    }

    /**
     * Returns false whenever delete mode is off, even if items are still in the set.
     */
    public boolean itemMarkedForDelete(TmgsListItem item){
        if (mDeleteModeActive){
            return mMarkedForDelete.contains(item);
        }
        return false;
    }

    public synchronized void setItemMarkedForDelete(TmgsListItem item, boolean marked){
        if (marked){
            mMarkedForDelete.add(item);
        } else {
            mMarkedForDelete.remove(item);
        }
    }

    /**
     * After the list is reloaded, this replaces each marked entry with the new list's object that
     * has the same id and drops ids no longer present. It returns true when anything was marked
     * before, even if nothing survives. Example: marked ids {4, 9} and a new list holding id 4
     * leave only the new id-4 object marked, and the call returns true.
     */
    protected synchronized boolean updateMarkedItems(List<TmgsListItem> items){
        if (mMarkedForDelete != null && mMarkedForDelete.size() > 0){
            HashSet<TmgsListItem> oldSet = new HashSet<>(mMarkedForDelete);
            mMarkedForDelete.clear();

            for (TmgsListItem newItem : items){
                for (TmgsListItem item : oldSet) {
                    if (item.id == newItem.id){
                        mMarkedForDelete.add(newItem);
                        break;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public void onBindItemViewHolder(TmgsItemViewHolder vh, TmgsListItem item){
        if (vh != null){
            vh.bind(item);
        }

    }

    public TmgsItemViewHolder createItemViewHolder(TMGSContentAdapter tmgsContentAdapter, View view, int type) {
        return new TmgsItemViewHolder(tmgsContentAdapter, view, type);
    }
}
