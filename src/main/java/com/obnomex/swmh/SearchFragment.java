/*
 * Runs an article search for a typed phrase, shows the filtered results in a list and opens tapped
 * results in the PDF viewer. startSearch sets the searching flag, clears the list and shows the
 * spinner, then asks the XmlFeatures singleton to search with this fragment as listener.
 * onArticlesLoaded then resets the flag and spinner and installs a new adapter. The last non-empty
 * result list lives in a static field, so a new instance can show it again in onResume. While
 * resumed, the fragment listens for article-update and purchase events and redraws its rows when
 * they arrive.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.obnomex.p4p.App;
import com.obnomex.swmh.xmlfeatures.Article;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchFragment extends PNPFragment
        implements AdapterView.OnItemClickListener, com.obnomex.events.EventListener,
        com.obnomex.swmh.xmlfeatures.ArticleSearchListener {

    /**
     * Swaps the search icon for the progress view while loading; does nothing before the view
     * exists or while the fragment is detached.
     */
    private void setLoading(boolean loading) {
        if (this.progressView == null || !isAdded())
            return;
        if (loading) {
            if (this.searchIcon != null)
                this.searchIcon.setVisibility(View.INVISIBLE);
            this.progressView.setVisibility(View.VISIBLE);
        } else {
            if (this.searchIcon != null)
                this.searchIcon.setVisibility(View.VISIBLE);
            this.progressView.setVisibility(View.INVISIBLE);
        }
    }

    public static final String TAG = "SearchFragment";

    protected View searchIcon, progressView;
    protected ListView resultList;
    protected String phrase;

    /**
     * Kept apart from the views so onResume can restore the spinner for a search that is still
     * running.
     */
    protected AtomicBoolean searching = new AtomicBoolean(false);

    protected SearchResultAdapter adapter;

    protected EditText phraseEdit;

    /**
     * Static, so results outlive this fragment instance; it is replaced only by a non-empty
     * result.
     */
    protected static List<Article> lastResults;

    /**
     * An article without a document is never treated as locked; otherwise the access manager
     * decides.
     */
    protected static boolean isArticleLocked(Article article) {
        if (article.getDocument() == null)
            return false;
        return !App.get().getAccessManager().hasAccess(article.getDocument());
    }

    @Override
    public final void onArticlesLoaded(List<Article> articles) {
        // Flag and spinner are reset before the isAdded check, so a search that finishes while
        // detached does not leave the state on loading.
        searching.set(false);
        setLoading(false);

        if (!isAdded())
            return;

        List<Article> output = PNPApp.getInstance().filterArticles(articles);

        boolean noResults = output.isEmpty();

        // An empty result keeps the previous lastResults and leaves the list cleared by
        // startSearch, only showing the no-results message with 3000 passed along.
        if (noResults)
            ((MainActivity) getActivity()).showMessage(0, R.string.searchNoResults, 3000);
        else {
            lastResults = output;
            adapter = new SearchResultAdapter(this, output);
            resultList.setAdapter(adapter);
        }
    }

    public final boolean startSearch(String phrase) {
        // A null phrase or one shorter than two characters is refused; for example "a" returns
        // false and nothing is started.
        if (phrase == null || phrase.length() < 2)
            return false;
        searching.set(true);
        // When detached only the flag is set, and onResume shows the spinner from it later.
        if (isAdded()) {
            resultList.setAdapter(null);
            setLoading(true);
        }

        com.obnomex.swmh.xmlfeatures.XmlFeatures.getInstance().searchArticles(phrase, this, null, null);
        return true;
    }

    @Override
    public final boolean onEvent(String event, Object object) {
        if (!isAdded())
            return false;
        // Either event only redraws the existing rows; no new search is run.
        if (event.equals("EvArticlesUpdated")
                || event.equals("evPayLibPurchaseSuccess")) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        // Returns true only when the fragment is both resumed and visible.
        return (isResumed() && isVisible());
    }

    public final void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_fragment, container, false);
        resultList = (ListView) v.findViewById(R.id.searchResultList);
        resultList.setOnItemClickListener(this);

        phraseEdit = (EditText) v.findViewById(R.id.searchFragmentPhraseEdit);
        searchIcon = v.findViewById(R.id.searchIcon);
        progressView = v.findViewById(R.id.searchProgress);

        phraseEdit.setOnEditorActionListener(new SearchPhraseListener(this));
        // A phrase given through setPhrase before the view existed is put into the edit field, but
        // no search is started here.
        if (phrase != null)
            phraseEdit.setText(phrase);
        searchIcon.setOnClickListener(new SearchIconListener(this));

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Built up front but used only when the row has no visible action button.
        ArrayList<Article> articles = new ArrayList<>(adapter.articles.size());
        SearchResultHolder vh = (SearchResultHolder) view.getTag();
        // A row showing its action button forwards the tap to that button instead of opening the
        // viewer.
        if (vh.actionButton.getVisibility() == View.VISIBLE) {
            vh.actionButton.performClick();
            return;
        }
        // only unlocked articles with a PDF go to the viewer, so the clicked position is shifted accordingly
        int realPosition = position;
        // Example: rows [locked A, B, C without PDF, D] and a tap at position 3. A and C are
        // skipped and both lie before 3, so realPosition drops to 1, which is D in the list [B,
        // D].
        for (int i = 0; i < adapter.articles.size(); i++) {
            Article art = adapter.articles.get(i);
            if (isArticleLocked(art) || art.getPdf() == null) {
                if (i < position)
                    realPosition--;
                continue;
            }
            articles.add(art);
        }

        try {
            PdfAVActivity.open(getActivity(), articles, realPosition);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the spinner from the flag, which may have changed while the fragment was
        // paused.
        setLoading(searching.get());
        // Registered on every resume; the two names match the ones handled in onEvent.
        com.obnomex.events.Events.register("EvArticlesUpdated", this);
        com.obnomex.events.Events.register("evPayLibPurchaseSuccess", this);

        // A fragment with no adapter of its own reuses the static results of an earlier search.
        if (lastResults != null && adapter == null) {
            adapter = new SearchResultAdapter(this, lastResults);
            resultList.setAdapter(adapter);
        }
    }
}
