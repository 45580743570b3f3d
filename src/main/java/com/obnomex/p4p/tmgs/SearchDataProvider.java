/*
 * Supplies filter UI data, the earliest selectable search date and the searchable PDF groups, both
 * read from the TMGSManager2 singleton's app callback on each call.
 */
package com.obnomex.p4p.tmgs;

import java.util.Date;
import java.util.List;

import com.obnomex.p4p.catalog.ProductGroup;

public class SearchDataProvider implements TMGSFilterDataProvider {

    public TMGSManager2 getTMGSManagerApp() {
        return TMGSManager2.get();
    }

    @Override
    public Date getMinSearchDate() {
        return TMGSManager2.get().getAppCallback().getMinSelectableDate();
    }

    @Override
    public List<ProductGroup> getPdfGroups() {
        return TMGSManager2.get().getAppCallback().getSearchablePdfGroups();
    }
}
