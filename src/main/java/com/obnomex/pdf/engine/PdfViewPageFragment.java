/*
 * Hosts one PDF page in a PdfView and acts both as that view's listener and as the page delegate
 * that answers its questions. Almost every query is forwarded to the PdfReaderActivity singleton,
 * and a fixed fallback is returned when that singleton is absent or the call throws: null, false,
 * or true for portrait. Paging callbacks from the pager set the view's render priority and
 * schedule redraws. The view exists only after onCreateView, so every method that touches pdfView
 * checks it for null first.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.R;
import com.obnomex.pdf.PdfPageDelegate;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

public class PdfViewPageFragment extends PageFragment implements PdfPageDelegate, PdfViewListener {

    private static final String TAG = "PdfViewPageFragment";

    PdfView pdfView;
    com.obnomex.p4p.search.PageItemSource dataSource;

    /**
     * Takes the page item source from the activity singleton if one exists; when the fragment is
     * built before the activity, the field stays null and getPageItems retries later.
     */
    public PdfViewPageFragment() {
        super();

        if (PdfReaderActivity.getInstance()!=null) {
            dataSource = PdfReaderActivity.getInstance().getPageItemSource();
        }
    }

    /**
     * The index goes into the argument bundle under "pageFragmentIdx"; if any step throws, the
     * caller gets null instead of a fragment.
     */
    public static PdfViewPageFragment newInstance(int pageIndex) {

        try {
            PdfViewPageFragment f = new PdfViewPageFragment();
            // Create arguments Bundle
            Bundle args = new Bundle();
            args.putInt("pageFragmentIdx", pageIndex);
            f.setArguments(args);
            return f;
        }catch (Exception ex){
        }
        return  null;
    }

    /*
        Delegates
     */

    @Override
    public final PdfPage currentPage() {
        return this.getPage();
    }

    @Override
    public final void invalidateDelayed(int delay) {
        // Before onCreateView has run, pdfView is null and the request is silently dropped.
        if (this.pdfView != null) {
            this.pdfView.postInvalidateDelayed(delay);
        }
    }

    @Override
    public final void onPageChanged(PageFragment activeFragment)
    {
        if (this.pdfView!=null) {
            // Only pages after the active one are prioritized: with active index 4, page 5 gets
            // true, while pages 3 and 4 get false.
            this.pdfView.setPrioritized(this.getPageIndex() > activeFragment.getPageIndex());
            this.pdfView.postInvalidate();
        }
    }

    @Override
    public final void onEventReceived(PdfViewEvent events)
    {

    }

    @Override
    public final boolean search(List<com.obnomex.p4p.search.PageItem> results, String query)
    {
        try {
            // A missing activity or any exception from the search both yield false, so callers
            // cannot tell "no match" from "could not search".
            if (PdfReaderActivity.getInstance()!=null)
                return PdfReaderActivity.getInstance().search(results, query);
        }catch (Exception ex){
        }
        return false;
    }

    @Override
    public final boolean highlightMatches(List<com.obnomex.p4p.search.PageItem> results)
    {
        try {
            if (PdfReaderActivity.getInstance()!=null)
                return PdfReaderActivity.getInstance().highlightMatches(results);
        }catch (Exception ex){
        }
        return false;
    }

    @Override
    public final List<com.obnomex.p4p.search.PageItem> getPageItems(int pageIndex)
    {
        // Lazily retries the lookup the constructor may have missed; once a source is found it is
        // cached for later calls.
        if (this.dataSource == null && PdfReaderActivity.getInstance()!=null){
            this.dataSource = PdfReaderActivity.getInstance().getPageItemSource();
        }
        // Returns null, not an empty list, while no source is available.
        return this.dataSource == null ? null : this.dataSource.getPageItems(pageIndex);
    }


    /**
     * Called when paging has settled on the active fragment.
     *
     * @param activeFragment
     */
    @Override
    public final void onPageSettled(PageFragment activeFragment)
    {
        if (this.pdfView!=null) {

            // Applies the same priority rule as onPageChanged, then redraws now and again after
            // 1000 ms before telling the view paging has settled.
            this.pdfView.setPrioritized(this.getPageIndex() > activeFragment.getPageIndex());
            this.pdfView.postInvalidate();
            this.pdfView.postInvalidateDelayed(1000);
            this.pdfView.onSettled();
        }
    }

    @Override
    public final boolean isRendered() {
        // False until the view has been created.
        return pdfView != null && pdfView.isRendered();
    }

    @Override
    public final PdfPage getActivePage(){
        try {

            if (PdfReaderActivity.getInstance()!=null)
                return PdfReaderActivity.getInstance().getActivePage();
        }catch (Exception ex){
        }
        return null;
    }

    @Override
    public final boolean isPortrait(){
        try {

            if (PdfReaderActivity.getInstance()!=null)
                return PdfReaderActivity.getInstance().isPortrait();
        }catch (Exception ex){
        }
        // Falls back to portrait when no activity is available.
        return true;
    }

    @Override
    public final boolean isTwoPageMode(){
        try {

            if (PdfReaderActivity.getInstance()!=null){
                // Two-page mode is stored separately per orientation, so the current orientation
                // picks which setting applies.
                if (PdfReaderActivity.getInstance().isPortrait()){
                    return PdfReaderActivity.getInstance().isTwoPageModePortrait();
                }else{
                    return PdfReaderActivity.getInstance().isTwoPageModeLandscape();
                }

            }
        }catch (Exception ex){
        }
        return false;
    }


    @Override
    public final PdfDocument getDocument() {
        try {
            if (PdfReaderActivity.getInstance() != null)
                return PdfReaderActivity.getInstance().getDocument();
        } catch (Exception ex) {
        }
        return null;
    }

    @Override
    public final  boolean isCurrentPage(){
        try{
            if (PdfReaderActivity.getInstance()==null){
                return false;
            }
            // Compares object identity, so this is true only when the activity holds the very same
            // PdfPage instance.
            return PdfReaderActivity.getInstance().getActivePage() == this.getPage();
        }catch(Exception ex){
        }
        return false;
    }

    @Override
    public final void goToNextPage() {
        try {

            if (PdfReaderActivity.getInstance()!=null){
                PdfReaderActivity.getInstance().goToNextPage();
            }
        }catch (Exception ex){
        };
    }

    @Override
    public final void goToPreviousPage() {
        try {

            if (PdfReaderActivity.getInstance()!=null){
                PdfReaderActivity.getInstance().goToPreviousPage();
            }
        }catch (Exception ex){
        };
    }

    @Override
    public final boolean isPageLocked() {
        try {

            if (PdfReaderActivity.getInstance()!=null){
                return PdfReaderActivity.getInstance().isPageLocked();
            }
        }catch (Exception ex){
        };
        return false;
    }

    public final void refreshView(){
        if (this.pdfView != null)
            this.pdfView.refresh();
    }

    public final void clearView(){
        if (this.pdfView != null)
            this.pdfView.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle state) {
        View v = inflater.inflate(R.layout.pdf_page_fragment, parent, false);
        this.pdfView = (PdfView) v.findViewById(R.id.pdf_view);
        // Registers this fragment as the view's listener, so view callbacks land in this
        // fragment's overrides.
        this.pdfView.setListener(this);

        // Skipped when either page is null, leaving the view's default priority; otherwise the
        // view is prioritized if the active page is shown together with this page or is this page.
        if (this.getActivePage()!=null && this.getPage() != null)
            this.pdfView.setPrioritized(this.getActivePage().isShownWith(this.getPage()) || this.isCurrentPage());

        return v;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }



}
