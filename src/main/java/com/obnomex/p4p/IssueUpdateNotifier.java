/*
 * Only declares a callback type, whose implementations get a changed flag and an affected count;
 * the holder itself can't be instantiated.
 */
package com.obnomex.p4p;

/** Notification of changes to the set of accessible issues. */
public final class IssueUpdateNotifier {

    private IssueUpdateNotifier() {
    }

    public interface OnIssuesUpdatedListener {
        /**
         * @param modified whether the accessible issues changed
         * @param local number of locally known issues affected
         */
        void onIssuesUpdated(boolean modified, int local);
    }
}
