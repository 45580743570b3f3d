/*
 * Supplies the earliest search date and the PDF product groups that filter popups offer.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.catalog.ProductGroup;

import java.util.Date;
import java.util.List;

public interface TMGSFilterDataProvider {

    public Date getMinSearchDate();

    public List<ProductGroup> getPdfGroups();

}
