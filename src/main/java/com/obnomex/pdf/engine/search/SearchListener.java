/*
 * Callbacks a running search uses to report each page's matches and then its completion.
 */
package com.obnomex.pdf.engine.search;

import java.util.List;

public interface SearchListener {
    void onPageResults(SearchRequest request, List<SearchResult> pageResults, List<SearchResult> allResults);
    void onSearchFinished(SearchRequest request, List<SearchResult> results);
}
