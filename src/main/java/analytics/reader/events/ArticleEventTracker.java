/*
 * Forwards a reader article event to the shared Tracker as one event whose values array holds, in
 * order, the article id, page number, section, title, timestamp and the three nullable counters.
 */
package analytics.reader.events;

import app.analytics.Tracker;

/** Tracks the reader's article events through the app's Tracker. */
public final class ArticleEventTracker {

    private static final ArticleEventTracker INSTANCE = new ArticleEventTracker();

    private ArticleEventTracker() {
    }

    public static ArticleEventTracker getInstance() {
        return INSTANCE;
    }

    public void trackArticleEvent(String event, String articleId, int pageNo, String section, String title,
                                  long timestampSeconds, Integer duration, Integer value1, Integer value2) {
        Tracker tracker = Tracker.getInstance();
        // The Tracker exists only after its builder's build() has run; before that the event is
        // dropped without error.
        if (tracker == null) return;
        tracker.trackEvent(event, articleId, pageNo, section, title, timestampSeconds, duration, value1, value2);
    }
}
