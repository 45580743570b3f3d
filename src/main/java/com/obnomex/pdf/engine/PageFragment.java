/*
 * A ViewPager fragment that stands for one PdfViewPage, found through the "pageFragmentIdx"
 * argument and PdfReaderActivity.get().getViewPage(index). Both the index and the page are
 * resolved lazily on first use and then cached. findItemPosition lets a pager adapter decide
 * whether an existing fragment can stay where it is. The move, invalidate and readiness hooks do
 * nothing here, so subclasses can override them.
 */
package com.obnomex.pdf.engine;

import static androidx.viewpager.widget.PagerAdapter.POSITION_NONE;
import static androidx.viewpager.widget.PagerAdapter.POSITION_UNCHANGED;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

public class PageFragment extends Fragment {

    public PageFragment() {
        super();
        this.setRetainInstance(false);
    }

    protected PdfViewPage viewPage;

    /**
     * POSITION_NONE marks the index as not yet read from the arguments, so getIndex keeps trying
     * until a real value is stored.
     */
    private int index = POSITION_NONE;

    /**
     * If the arguments are missing or lack the key, the thrown exception is swallowed and
     * POSITION_NONE is returned, so a later call reads the arguments again.
     */
    public final int getIndex() {
        if (this.index == POSITION_NONE) {
            try {
                Bundle bundle = getArguments();
                this.index = bundle.getInt("pageFragmentIdx", POSITION_NONE);
                if (this.index == POSITION_NONE) {
                    throw new IllegalArgumentException("PageFramgent.mIdx == FragmentStatePagerAdapter.POSITION_NONE");
                }
            } catch (final Throwable t) {
            }
        }
        return this.index;
    }

    /**
     * Searches by identity and compares the hit with the cached index field, which getViewPage
     * fills in when it resolves the page. For example, a page found at slot 3 with index 3 gives
     * POSITION_UNCHANGED, while slot 4, or no slot at all, gives POSITION_NONE so the adapter
     * replaces the fragment.
     */
    public int findItemPosition(final List<PdfViewPage> pages) {
        if (this.getViewPage() == null) {
            return POSITION_NONE;
        }

        int index = POSITION_NONE;
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i) == this.getViewPage()) {
                index = i;
                break;
            }
        }
        return index == this.index && index != POSITION_NONE ? POSITION_UNCHANGED : POSITION_NONE;
    }

    /**
     * When the lookup fails for any reason, the field stays null and the next call tries the
     * lookup again.
     */
    public final PdfViewPage getViewPage() {
        if (this.viewPage != null) {
            return this.viewPage;
        }
        try {
            final int index = getIndex();
            this.viewPage = PdfReaderActivity.get().getViewPage(index);
        } catch (final Throwable t) {
            this.viewPage = null;
        }
        return this.viewPage;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    /**
     * This hook and onPageMoveTo are empty by default; PdfReaderPageFragment overrides both to
     * refit its view.
     */
    public void onPageMoveFrom(final PageFragment other) {}

    public void onPageMoveTo(final PageFragment other) {}

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void invalidateDelayed(final int ms){}

    @Override
    public String toString() {
        return "Fragment: " + getViewPage();
    }

    /**
     * Returns false by default; subclasses report when their view can be used.
     */
    public boolean isReady() {
        return false;
    }

}
