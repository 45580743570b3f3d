/*
 * Measures how long an article stays open and reports it as an open_article event; subclasses look
 * up the article's issue, title, section and category by id. openArticle starts the timer and
 * reports the previous article only when a different id is opened, so the last article open is
 * reported only if trackOpenArticle is called directly.
 */
package com.obnomex.p4p.search;

import app.analytics.Tracker;

abstract public class ArticleTracker {

    /**
     * -1 means no article has been opened yet; openedAtMillis uses the same sentinel.
     */
    protected int currentArticleId = -1;
    protected long openedAtMillis = -1;

    public abstract int getIssueId(int articleId);

    public abstract String getTitle(int articleId);

    public abstract String getSection(int articleId);

    public abstract String getCategory(int articleId);

    public void openArticle(int articleId) {

        // Reopening the same id restarts the timer without reporting the earlier view.
        if (this.currentArticleId != -1 && this.currentArticleId != articleId) {
            if (this.openedAtMillis != -1) {
                this.trackOpenArticle();
            }
        }

        openedAtMillis = System.currentTimeMillis();
        currentArticleId = articleId;
    }

    /**
     * Sends the opening time in whole seconds and the duration in milliseconds as a string: opened
     * at 10,000 ms and reported at 12,500 ms gives 10 and "2500". A null section becomes an empty
     * string; otherwise it is upper-cased.
     */
    public void trackOpenArticle() {
        Tracker.getInstance().trackEvent(
                "open_article",
                getTitle(currentArticleId),
                getIssueId(currentArticleId),
                getSection(currentArticleId) != null ? getSection(currentArticleId).toUpperCase() : "",
                getCategory(currentArticleId),
                (long) (openedAtMillis / 1000),
                String.valueOf(System.currentTimeMillis() - openedAtMillis),
                0,
                0
        );
    }
}
