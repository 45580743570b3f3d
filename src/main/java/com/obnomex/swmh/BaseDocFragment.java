/*
 * Shared base for document fragments: helpers that detach the fragment through the activity's
 * support fragment manager, default slide-animation settings, and hooks that subclasses override.
 * Both removal helpers do nothing unless the fragment is attached, and they swallow any exception.
 */
package com.obnomex.swmh;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.p4p.P4PFragment;

import java.util.List;

public class BaseDocFragment extends P4PFragment {

    public static final String TAG = BaseDocFragment.class.getSimpleName();

    /**
     * Removes this fragment itself rather than popping the back stack. commitAllowingStateLoss
     * lets this run even after the activity has saved its state, though the change is then not
     * recorded in that state.
     */
    protected void remove() {
        if(!isAdded())
            return;
        try{
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove(this);
            trans.commitAllowingStateLoss();
        } catch (Exception e){}
    }
    /**
     * Pops the top back-stack entry, which is not necessarily this fragment.
     */
    protected void popUp() {
        if(!isAdded())
            return;
        try{
            FragmentManager manager = getActivity().getSupportFragmentManager();
            manager.popBackStack();
        } catch (Exception e){}
    }

    public Interpolator getViewSlideAnimInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }

    public int getViewSlideAnimTimeMillis() {
        return 600;
    }

    public boolean handleBackPressed() {
        return false;
    }

    public boolean isAdvertDynamic(int itemPosn) {
        // True only on tablets and past a position threshold: 0 in BookmarksFragment, 2 elsewhere.
        // For example, position 1 qualifies in BookmarksFragment but not in other fragments.
        return PNPApp.getInstance2().isTablet2() && itemPosn > (this instanceof BookmarksFragment ? 0 : 2);
    }

    public int getZeitraumSelectedItem() {
        return 0;
    }

    public void setZeitraumSelectedItem(int selPosn) {
    }

    public GroupIndex<SupplementList> getZeitraumItems() {
        return null;
    }
    public List<SupplementList> getMainDocs() {
        return (PNPApp.getInstance2().mainDocs);
    }
    public MainActivity getMainActivity() {
        return ((MainActivity) getActivity());
    }


}
