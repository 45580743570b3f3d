/*
 * Every method returns a new fragment on each call. A subclass replaces only the popups it
 * overrides.
 */
package com.obnomex.p4p.tmgs;

/**
 * Creates the filter popups; an app callback may return a subclass of its own from
 * TMGSManager.createFragmentFactory.
 */
public class TMGSFragmentFactory {

    public TmgsDateFilterDialog createTMGSDateDialogFragment() {
        return new TmgsDateFilterDialog();
    }

    public TMGSFilterPdfGroupsFragment createIssuesFilterDialog() {
        return new TMGSFilterPdfGroupsFragment();
    }

    public TmgsFilterOptionsDialog createTMGSFilterOptionsDialogFragment() {
        return new TmgsFilterOptionsDialog();
    }
}
