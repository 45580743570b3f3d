/*
 * Row model for the item list: a text row, a date header, a load-more or other-results marker, or
 * a row holding an issue and download. Ids put a tag in the top byte so date headers (0xB7) and
 * issue rows (0xA7) do not collide, and delete marks are matched across reloads by id.
 * resolveFilePath picks a local path for the row from its file list or its download.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.util.Date;
import java.util.List;

public class TmgsListItem {

    protected long id;
    protected String title;
    protected String subtitle;
    protected String detail;
    protected String url;
    protected TMGSItem issue;
    protected TMGSBookmark download;
    private List<String> filePaths;

    protected Date date;
    protected int type;
    protected int sortIndex;


    public TmgsListItem(String title, String subtitle, String detail, String url){
        this.title = title;
        this.type = 1;
        this.subtitle = subtitle;
        this.detail = detail;
        this.url = url;
    }

    protected TmgsListItem(Date date){
        this.type = 5;
        this.date = date;
        // The lower 56 bits keep the date's milliseconds, and the top byte is replaced by 0xB7.
        this.id = (date.getTime()&0x00ffffffffffffffL) | 0xB700000000000000L;
    }

    protected TmgsListItem(long id){
        // The argument is compared with layout resource ids. A load-more row gets the current time
        // as its id, and any other value leaves type and id at 0.
        if (id == R.layout.p4p_tmgs_item_load_more){
            this.type = 6;
            this.id = System.currentTimeMillis();
        } else if (id == R.layout.p4p_tmgs_item_displaying_other_results){
            this.type = 7;
            this.id = id;
        }
    }
    /**
     * sortIndex must be set first: it fills the upper 32 bits before the article id hash is ORed
     * in and the top byte is replaced by 0xA7. Example: sortIndex 3 and hash 0x10 give
     * 0xA700000300000010.
     */
    public void setIssue(TMGSItem issue){
        this.issue = issue;
        this.date = issue.releaseDate;
        this.id = sortIndex;
        this.id = this.id<<32;
        this.id = this.id|issue.articleId.hashCode();


        this.id = (this.id&0x00ffffffffffffffL) | 0xa700000000000000L;
    }

    public void setFilePaths(List<String> filePaths) {
        this.filePaths = filePaths;
    }

    /**
     * Checks in order: the first file path; the download title if it parses to a Uri whose path is
     * an existing file; the download page name; otherwise null. If the check throws, for instance
     * when the Uri has no path and new File gets null, the title is returned unchecked.
     */
    public String resolveFilePath() {
        if (filePaths != null && !filePaths.isEmpty())
            return filePaths.get(0);

        if (download != null) {
            if (download.title != null) {

                try {
                    Uri uri = Uri.parse(download.title);
                    File f = null;
                    if (uri != null)
                        f = new File(uri.getPath());

                    if (f != null && f.exists())
                        return download.title;

                    if (download.getPageName() != null)
                        return download.getPageName();

                } catch (Exception err) {
                    return download.title;
                }
            } else if (download.getPageName() != null) {
                return download.getPageName();
            }
        }

        return null;
    }
}
