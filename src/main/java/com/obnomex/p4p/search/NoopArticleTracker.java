/*
 * An article tracker that never sends anything: opening and reporting are overridden to do
 * nothing, so the base class never calls the lookups, which return 0 or null.
 */
package com.obnomex.p4p.search;

public class NoopArticleTracker extends ArticleTracker {
    @Override
    public int getIssueId(int articleId) {
        return 0;
    }

    @Override
    public String getTitle(int articleId) {
        return null;
    }

    @Override
    public String getSection(int articleId) {
        return null;
    }

    @Override
    public String getCategory(int articleId) {
        return null;
    }

    @Override
    public void openArticle(int articleId) {

    }

    @Override
    public void trackOpenArticle() {

    }
}
