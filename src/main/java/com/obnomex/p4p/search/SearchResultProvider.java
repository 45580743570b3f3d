/*
 * Maps search hits, stored as a list of media items, onto the per-index issue id, title, section
 * and category that the ArticleTracker base class asks for. Each lookup goes through getArticleAt,
 * so a missing list or an item that is not an ArticleMedia gives -1 or an empty string instead of
 * failing. The section and category getters try several article fields in a fixed order and return
 * the first usable one. The constructor's document id, when it is not -1, overrides the ids of all
 * items.
 */
package com.obnomex.p4p.search;

import com.obnomex.p4p.html.PageMedia.ArticleMedia;
import com.obnomex.p4p.html.PageMedia.BaseMedia;
import com.obnomex.util.FileSizeFormat;

import java.util.List;

public class SearchResultProvider extends ArticleTracker {
    protected List<BaseMedia> items;
    protected int documentId;

    public SearchResultProvider(List<BaseMedia> items, int documentId) {
        this.items = items;
        this.documentId = documentId;
    }

    /**
     * Returns null both when the list is absent and when the item at the index is some other media
     * type. An index outside the list still throws from List.get.
     */
    private ArticleMedia getArticleAt(int index) {
        BaseMedia mediaArticle = items != null ? items.get(index) : null;
        if (mediaArticle instanceof ArticleMedia) {
            return (ArticleMedia) mediaArticle;
        }
        return null;
    }

    @Override
    public int getIssueId(int index) {
        ArticleMedia articleMedia = getArticleAt(index);
        int oid = -1;
        // A fixed documentId reports the same issue for every index. Otherwise the article's own
        // id is used, then its JSON "document_id", then -1.
        if (documentId != -1) {
            oid = documentId;
        } else if (articleMedia != null) {
            oid = articleMedia.getDocumentId();
            if (oid == -1) {
                oid = articleMedia.getJson().optInt("document_id", -1);
            }
        }
        return oid;
    }

    @Override
    public String getTitle(int index) {
        ArticleMedia m = getArticleAt(index);
        return m != null ? m.getHeadline() : "";
    }

    @Override
    public String getSection(int index) {
        ArticleMedia m = getArticleAt(index);
        if (m != null) {
            // Fields fetched with getField are accepted whenever they are non-null, even if empty.
            // The getter-based fallbacks also skip empty strings. The first hit in this order
            // wins, so "resortTracking" beats every other source.
            if (m.getField("resortTracking") != null) {
                return m.getField("resortTracking");
            }
            if (m.getResort() != null && !m.getResort().isEmpty()) {
                return m.getResort();
            }
            if (m.getField("resort") != null) {
                return m.getField("resort");
            }
            if (m.getField("subheadline") != null) {
                return m.getField("subheadline");
            }
            if (m.getField("ressort") != null) {
                return m.getField("ressort");
            }
            if (m.getSubheadline() != null && !m.getSubheadline().isEmpty()) {
                return m.getSubheadline();
            }
            if (m.getSubtitle() != null && !m.getSubtitle().isEmpty()) {
                return m.getSubtitle();
            }
            if (m.getField("category") != null) {
                return m.getField("category");
            }
        }

        return "";
    }

    @Override
    public String getCategory(int index) {
        ArticleMedia m = getArticleAt(index);
        // Stays empty when there is no article or none of the three title sources has a value. A
        // "title" field that is present is normalised even if it is empty.
        String category = "";
        if (m != null) {
            if (m.getField("title") != null) {
                category = FileSizeFormat.normalizeText(m.getField("title"));
            } else if (m.getTitleText() != null && !m.getTitleText().isEmpty()) {
                category = FileSizeFormat.normalizeText(m.getTitleText());
            } else if (m.getTitleFallback() != null && !m.getTitleFallback().isEmpty()) {
                category = FileSizeFormat.normalizeText(m.getTitleFallback());
            }
        }
        return category;
    }
}
