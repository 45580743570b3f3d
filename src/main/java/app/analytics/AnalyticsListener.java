/*
 * Called by Tracker for each event to fill the map that is copied into the event's props.
 */
package app.analytics;

import java.util.Map;

/** Supplies the app's own properties that go with every tracked event. */
public interface AnalyticsListener {

    void addTrackingProperties(Map<String, Object> map);
}
