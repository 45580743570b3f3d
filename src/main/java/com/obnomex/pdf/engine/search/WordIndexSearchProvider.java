/*
 * Searches a per-page word index kept as JSON files in a wordindex folder, loading each page on
 * first use and caching its text and word boxes. A search runs on its own SearchThread, which
 * startSearch creates and which starts itself. The thread walks the pages, calls searchPage for
 * each, and reports matches to the listener page by page and once more at the end. Starting a new
 * search or calling cancel sets the previous thread's cancelled flag, which the thread checks
 * before each page. The listener is cast to SearchResultAdapter, whose scanning state the thread
 * updates directly.
 */
package com.obnomex.pdf.engine.search;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfPageItem;
import com.obnomex.pdf.engine.PdfSource;
import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.FileUtils;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//Servers provide a word index of the pdf document
public class WordIndexSearchProvider implements SearchProvider {

    private File indexDir;
    private boolean indexed = false;
    /**
     * Upper limit on snippet length in characters; the constructor replaces it with the value from
     * resources.
     */
    private int minResultChars = 80;

    /**
     * Lazy cache in step with pages; a null slot means that page's JSON has not been read yet.
     */
    private PageText[] pageTexts;
    private PdfPageItem pages[];

    private SearchThread currentSearch = null;


    public List<SearchResult> searchPage(int pageIdx, String q) {

        ArrayList<SearchResult> out = new ArrayList<>();
        if (pageIdx < 0 || pageIdx >= pageTexts.length) {
            return out;
        }

        if (pageTexts[pageIdx] == null) {
            //load page
            File f = new File(indexDir, (pageIdx + 1) + ".json");
            if (!f.exists()) {
                return out;
            }
            PageText text = new PageText();
            try {
                String row = FileUtils.readTextFile(f);
                JSONObject o = new JSONObject(row);

                JSONArray words = o.getJSONArray("words");
                float pageWidth = (float) o.getDouble("pageWidth");
                float pageHeight = (float) o.getDouble("pageHeight");
                text.rects = new PdfTextRect[words.length()];
                for (int i = 0; i < words.length(); i++) {
                    JSONObject word = words.getJSONObject(i);
                    String wt = word.getString("t");
                    // start is this word's offset in lowerText. Both buffers get the word and a
                    // space in the same order, so lowerText offsets are also used to cut snippets
                    // from text.
                    int start = text.lowerText.length();

                    text.lowerText.append(wt.toLowerCase());
                    text.lowerText.append(' ');
                    text.text.append(wt);
                    text.text.append(' ');

                    float x1 = Float.parseFloat(word.getString("x1"));
                    float y1 = Float.parseFloat(word.getString("y1"));
                    float x2 = Float.parseFloat(word.getString("x2"));
                    float y2 = Float.parseFloat(word.getString("y2"));

                    // Y values are flipped by subtracting them from pageHeight, and min/max put
                    // top above bottom whatever order y1 and y2 come in; e.g. pageHeight 800, y1
                    // 700 and y2 720 give top 80 and bottom 100.
                    text.rects[i] = new PdfTextRect(wt, start, pageWidth, pageHeight, x1,
                            Math.min((pageHeight - y1), (pageHeight - y2)), //t
                            x2,
                            Math.max((pageHeight - y1), (pageHeight - y2)) //b
                            );


                }

            } catch (Throwable t) {
                // On a parse error the page is cached with no words, so it is not read again and
                // yields no matches.
                text.rects = new PdfTextRect[0];
                text.lowerText.setLength(0);
            }
            pageTexts[pageIdx] = text;
        }
        PageText text = pageTexts[pageIdx];
        String lowerQ = q.toLowerCase();
        int idx = text.lowerText.indexOf(lowerQ);
        List<PdfTextRect> result = new ArrayList<>();

        while (idx >= 0) {
            result.clear();
            //current rect:
            int rectStart = -1;
            // Finds the word holding idx, which is the one before the first word starting after
            // idx; e.g. with words foo(0), bar(4), baz(8), a match at 5 picks bar.
            for (int i = 0; i < text.rects.length; i++) {

                if (text.rects[i].start > idx) {
                    rectStart = (i > 0) ? (i - 1) : i;
                    break;
                }
            }
            // When no word starts after idx, the match lies in the last word.
            if (rectStart < 0) rectStart = text.rects.length - 1;
            int idxEnd = idx + q.length();
            PdfTextRect r = text.rects[rectStart];

            // Collects every word that begins before the match end; for "ar b" at 5 the end is 9,
            // so this takes bar and baz.
            while (r.start < idxEnd) {
                result.add(r);
                rectStart++;
                if (rectStart >= text.rects.length) break;
                r = text.rects[rectStart];
            }
            SearchResult sr = new SearchResult(q, idx, text.text.substring(idx, Math.min(minResultChars + idx, text.text.length())),
                    pages[pageIdx], result.toArray(new PdfTextRect[result.size()]));
            // Searching again from idx+1 also finds matches that overlap.
            idx = text.lowerText.indexOf(lowerQ, ++idx);
            out.add(sr);
        }

        return out;
    }

    public WordIndexSearchProvider(File dataDir, PdfSource src) {


        try {
            pages = src.getPages();
            pageTexts = new PageText[pages.length];

            indexDir = new File(dataDir, "wordindex");
            // The index counts as present only if the folder exists and holds at least one JSON
            // file; any error during setup leaves it off.
            indexed = indexDir.exists() && indexDir.isDirectory();
            if (indexed) {
                indexed = indexDir.listFiles(FileUtils.jsonFilter).length > 0;
            }
            this.minResultChars = PdfReaderActivity.get().getResources().getInteger(R.integer.pdfTextSearchMinCharsInResult);
        } catch (Throwable t) {
            Log.e(WordIndexSearchProvider.class.getSimpleName(), "Error PdfServerWordIndexSearchProvider init", t);
            indexed = false;

        }
    }

    @Override
    public void cancel() {
        if(currentSearch!=null) currentSearch.cancel2();
        currentSearch = null;
    }

    @Override
    public SearchRequest startSearch(String query, SearchListener listener) {
        // The old thread is only flagged and stops before its next page; the new thread starts
        // itself in its constructor.
        if(currentSearch!=null) currentSearch.cancel2();
        currentSearch = new SearchThread(query, listener);
        return currentSearch;
    }

    @Override
    public boolean hasWordIndex() {
        return indexed;
    }

    //THREAD
    class SearchThread extends Thread implements SearchRequest {

        private boolean cancelled = false;
        private String query;
        private List<SearchResult> results = new ArrayList<>();
        private SearchListener listener;


        SearchThread(String query, SearchListener listener) {
            this.query = query;
            this.listener = listener;
            start();
        }

        public String getQuery() {
            return query;
        }

        public void run() {
            // Pages come from the activity's library rather than the constructor's source;
            // searchPage returns nothing for indexes outside the cached array.
            if (PdfReaderActivity.getLib() == null) return;
            PdfPageItem[] pages = PdfReaderActivity.getLib().getPages();
            for (int i = 0; i < pages.length; i++) {
                if (cancelled) return;
                if (listener != null) {
                    PdfPageItem item = pages[i];
                    SearchResultAdapter adapter = ((SearchResultAdapter) listener);
                    synchronized (adapter) {
                        try {
                            // Under the adapter's lock, and only while this thread is still
                            // current, the page under scan is published so the status row shows
                            // it.
                            if (this == adapter.currentSearch) {
                                adapter.highlightPages = item.getLogicalPageNos();
                                new Handler(Looper.getMainLooper()).post(adapter.refreshRunnable);
                                adapter.listView.postInvalidateDelayed(500);
                            }
                        } catch (Throwable t) {
                        }
                    }
                }
                List<SearchResult> pageResults = searchPage(i, query);
                this.results.addAll(pageResults);
                // After cancellation no further callbacks are made, though a searchPage call
                // already running still finishes.
                if (listener != null && !cancelled) {
                    listener.onPageResults(this, pageResults, results);
                }
            }
            if (listener != null && !cancelled) {
                listener.onSearchFinished(this, results);
            }
        }

        public void cancel2() {
            // Only sets the flag; the thread exits at its next check before a page.
            cancelled = true;
        }

    }
}
