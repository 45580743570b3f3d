package com.obnomex.pdf.engine.search;

/*
interface for searching a given pdf file
 */
public interface SearchProvider {

    /**
     * A new search cancels the running one; the returned request is what the listener gets back as
     * the first argument.
     */
    SearchRequest startSearch(String query, SearchListener listener);

    void cancel();

    boolean hasWordIndex();
}
