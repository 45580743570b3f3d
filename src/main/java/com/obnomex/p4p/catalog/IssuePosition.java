/*
 * Holds one issue position's image, modified value and url, filled in by IssuePositionList.parse.
 */
package com.obnomex.p4p.catalog;

public class IssuePosition {

    protected int positionId;
    protected String image, modified, url;

    public String getImage() {
        return this.image;
    }

    public String getUrl() {
        return this.url;
    }

    public String getModified() {
        return this.modified;
    }


}
