/*
 * Drives the search panel. Text typed in the search box starts a search on the provider, and the
 * provider's thread reports page results back through the listener methods. A list view shows
 * those results plus one trailing status row. Listener calls arrive off the main thread and are
 * serialized with the UI methods by the adapter's lock, while the count the list sees changes only
 * when refreshRunnable runs on the main thread. Searches are told apart by identity, so callbacks
 * from a replaced request are dropped. Tapping a result cancels the search and jumps to its page.
 */
package com.obnomex.pdf.engine.search;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.pdf.PageStateListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.TileManager;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter implements SearchListener, AdapterView.OnItemClickListener, TextWatcher {

    protected SearchProvider provider;
    protected SearchRequest currentSearch;

    protected EditText searchBox;
    protected ListView listView;
    protected SearchResult selectedResult;

    protected List<SearchResult> results = new ArrayList<>();

    /**
     * Shortest query that starts a search; the constructor replaces it with the value from
     * resources.
     */
    protected int minChars = 3;

    /**
     * Format string for the status row once scanning ends; it receives the result count.
     */
    protected String completedText;
    /**
     * Logical page numbers of the page now being scanned. While this is non-null the status row
     * shows the scanning page instead of the final count.
     */
    protected int[] highlightPages;
    protected boolean searchDone = false;
    /**
     * Row count the list sees. It is kept apart from results.size() so that it changes only
     * together with notifyDataSetChanged on the main thread.
     */
    protected int resultCount = 0;

    public SearchResultAdapter(SearchProvider provider) {
        this.provider = provider;
        minChars = PdfReaderActivity.get().getResources().getInteger(R.integer.pdfTextSearchMinPhraseLen);
        completedText = PdfReaderActivity.get().getResources().getString(R.string.pdf_text_search_scanning_completed);
    }

    protected Runnable refreshRunnable = new Runnable() {
        public void run() {
            resultCount = results.size();
            // There is one row per result, plus a status row while scanning or after completion;
            // e.g. 4 results mid-search give 5 rows.
            if (searchDone || highlightPages != null) resultCount++;
            SearchResultAdapter.this.notifyDataSetChanged();
        }
    };


    public void cancelSearch() {
        try {
            // Errors from the provider are swallowed here.
            provider.cancel();
        } catch (Throwable t) {}
    }

    public int getMinChars() {
        return minChars;
    }

    public synchronized SearchResult getSelectedResult() {
        return selectedResult;
    }

    public synchronized void setListView(ListView listView) {
        this.listView = listView;
        listView.setAdapter(this);
        this.listView.setOnItemClickListener(this);
    }

    public synchronized void setSearchBox(EditText searchbox) {
        this.searchBox = searchbox;
        if (currentSearch != null) {
            // Restores the running query into a recreated search box. The cast requires the
            // provider to be a WordIndexSearchProvider.
            searchbox.setText(((WordIndexSearchProvider.SearchThread) currentSearch).getQuery());
        }
        // The listener is added after setText, so restoring the query does not start a new search.
        this.searchBox.addTextChangedListener(this);
    }

    //ADAPTER

    @Override
    public synchronized int getCount() {
        return resultCount;
    }

    @Override
    public synchronized Object getItem(int position) {
        // Each row keeps its result in the holder stored as the view tag, which onItemClick reads,
        // so no item object is returned here.
        return null;
    }

    @Override
    public synchronized long getItemId(int position) {
        return position;
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        View out = convertView;
        ResultHolder h;
        // A holder is created once per inflated view and reused through the tag when the list
        // recycles views.
        if (convertView == null) {
            out = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_text_search_result_item, parent, false);
            h = new ResultHolder(out);
            out.setTag(h);
        }
        h = (ResultHolder) out.getTag();
        // The row right after the last result is the status row. It shows the final count when no
        // page is being scanned, otherwise the page under scan.
        if(position == results.size()) {
            if(this.highlightPages==null) h.showCount(results.size());
            else h.showScanning();
        }
        else h.bind(results.get(position));
        return out;
    }

    //TEXTWATCHER
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public synchronized void afterTextChanged(final Editable s) {
        try {
            // Any edit drops the selection and the done flag, so the count row disappears when
            // resultCount is recomputed below.
            selectedResult = null;
            searchDone = false;
            final String st = s.toString();
            if (currentSearch != null) {
                // A change only in letter case keeps the running search, since matching ignores
                // case. Any other change flags the old thread to stop and clears the scanning row.
                if (!((WordIndexSearchProvider.SearchThread) currentSearch).getQuery().equalsIgnoreCase(st)) {
                    ((WordIndexSearchProvider.SearchThread) currentSearch).cancel2();
                    highlightPages=null;
                }
            }
            // Resetting the rows and starting the search happen on the main thread, so the list
            // gets the cleared results and the new count together with notifyDataSetChanged.
            PdfReaderActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultCount = results.size();
                    // Below minChars the old results stay listed without a status row; e.g. with
                    // minChars 3, cutting "abc" back to "ab" keeps whatever matches "abc" had
                    // found.
                    if (st.length() >= minChars) {
                        resultCount = 0;
                        results.clear();
                        currentSearch = provider.startSearch(st, SearchResultAdapter.this);
                    }
                    SearchResultAdapter.this.notifyDataSetChanged();
                }
            });

        } catch (Throwable t) {}
    }

    //CLICKING
    @Override
    public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ResultHolder h = (ResultHolder) view.getTag();
        // Only rows whose holder carries a result react to a tap.
        if (h == null || h.result == null) return;
        try {
            provider.cancel();
        } catch (Throwable t) {}
        // The jump runs on the main thread: the overlay is closed, the result's logical pages are
        // selected and a redraw is scheduled.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                selectedResult = h.result;
                PdfReaderActivity.get().getOverlayController().closeOverlay();
                PdfReaderActivity.get().getOverlayController().hideOverlay();
                PdfReaderActivity.get().selectLogicalPageIdx(h.result.getProvider().getLogicalIdxs(), false);
                PdfReaderActivity.get().postInvalidate(500);
            }
        });
        parent.postInvalidateDelayed(200);
    }


    //EVENTS
    @Override
    public synchronized void onPageResults(SearchRequest request, List<SearchResult> pageResults, List<SearchResult> allResults) {
        try {
            // Callbacks from a cancelled or replaced thread are ignored by comparing the request
            // with currentSearch.
            if (request != currentSearch) return;
            // Only this page's matches are appended; the shown count grows when refreshRunnable
            // runs on the main thread.
            results.addAll(pageResults);

            new Handler(Looper.getMainLooper()).post(refreshRunnable);
            listView.postInvalidateDelayed(500);
        } catch (Throwable t) {}
    }

    @Override
    public synchronized void onSearchFinished(SearchRequest request, List<SearchResult> allResults) {
        try {
            if (request != currentSearch) return;
            // The finished list replaces the one built up page by page. Setting searchDone and
            // clearing currentSearch and highlightPages turns the status row into the final count,
            // so a later edit starts fresh.
            results.clear();
            results.addAll(allResults);
            currentSearch = null;
            searchDone = true;
            highlightPages = null;
            new Handler(Looper.getMainLooper()).post(refreshRunnable);
            listView.postInvalidateDelayed(500);
        } catch (Throwable t) {}
    }


    //HOLDER
    protected class ResultHolder implements PageStateListener {
        protected TextView titleView;
        protected TextView textView;
        protected ImageView thumbView;
        protected ImageView doubleThumbView;
        protected SearchResult result;

        public ResultHolder(View v) {
            titleView = (TextView) v.findViewById(R.id.pdfTextSearchResultTitle);
            textView = (TextView) v.findViewById(R.id.pdfTextSearchResultText);
            thumbView = (ImageView) v.findViewById(R.id.pdfTextSearchResultThumbImg);
            doubleThumbView = (ImageView) v.findViewById(R.id.pdfTextSearchResultDoubleThumbImg);
        }

        public void bind(SearchResult result) {
            this.result = result;
            // The tile can be null (checked below). The holder is passed as listener, so a tile
            // that arrives later comes in through onPageStateChanged.
            TileManager.TileResult tile = PdfReaderActivity.get().getTileManager().getTile(this.result.getProvider().getPageIdx(), this);

            // Portrait pages use the single thumbnail view and other pages the wide double view;
            // only one of the two is visible.
            if (this.result.getProvider().isPortrait()) {
                thumbView.setVisibility(View.VISIBLE);
                doubleThumbView.setVisibility(View.GONE);
                thumbView.setImageBitmap(tile == null ? null : tile.getBitmap());
            } else {
                thumbView.setVisibility(View.GONE);
                doubleThumbView.setVisibility(View.VISIBLE);
                doubleThumbView.setImageBitmap(tile == null ? null : tile.getBitmap());
            }
            titleView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            titleView.setText(PdfReaderActivity.get().getOverlayController().formatPageLabel(result.getProvider().getLogicalPageNos()));
            textView.setText(result.getSnippet());
        }

        public void showCount(int count) {
            try {
                thumbView.setVisibility(View.GONE);
                doubleThumbView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(String.format(completedText, count));
            } catch (Throwable t) {}
        }
        public void showScanning() {
            try {
                thumbView.setVisibility(View.GONE);
                doubleThumbView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.pdf_text_search_item_scanning);
                textView.setText(PdfReaderActivity.get().getOverlayController().formatPageLabel(highlightPages));
            } catch (Throwable t) {}
        }

        @Override
        public void onPageStateChanged(final TileManager.TileResult tile, boolean stillListening) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A recycled holder may now show another result, so the tile is applied only
                    // if its page still matches.
                    if (tile.getPageIdx() == ResultHolder.this.result.getProvider().getPageIdx()) {
                        if (result.getProvider().isPortrait()) {
                            thumbView.setImageBitmap(tile == null ? null : tile.getBitmap());
                        } else {
                            doubleThumbView.setImageBitmap(tile == null ? null : tile.getBitmap());
                        }
                    }
                }
            });
        }
    }

}
