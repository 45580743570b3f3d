/*
 * Holds the data of one bookmark: its type, document and page numbers, article id, timestamps, and
 * the cloud key-value or cloud file that stores it. Instances are filled in through
 * package-private setters, and CloudBookmarkManager and its factory are the ones in this package
 * that build them. The type field picks the behaviour: which thumbnail file is used, whether one
 * is loaded, and whether it is a cut-out. Pending content, a Bitmap or any object's text, can be
 * written to a file with saveContentTo. toJson writes the fields under CloudBookmarkManager's key
 * names, and remove hands the item back to that manager's singleton.
 */
package com.obnomex.p4p.cloud;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.util.download.ZipDir;
import com.obnomex.util.image.ImageCache;
import com.obnomex.util.sort.Ranked;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import org.json.JSONObject;

public class BookmarkItem implements Ranked {

    /**
     * Kind of bookmark; the code here checks for "bookmark", "cut_out", "text_cut" and
     * "text_article", and calls equals on it directly, so it must be set before those methods run.
     */
    protected String type;
    protected String platform;
    protected int pdfId;
    protected int groupId;
    /**
     * getPageIndex and the thumbnail file name both use this value minus one.
     */
    protected int rawPageNo;
    protected String articleId;
    protected boolean requirePdf;
    protected long timestamp;
    protected Date releaseDate;
    protected PdfDocument page;
    protected CloudKeyValue cloudKv;
    protected CloudFile cloudFile;
    /**
     * Content waiting to be written by saveContentTo. A Bitmap is dropped once it is saved; any
     * other object is kept and written as its toString text.
     */
    protected Object content;
    protected int priority;
    protected int sequence;

    protected BookmarkItem() {

    }

    @Override
    public long getTime() {
        // Zero when no release date is set.
        return releaseDate == null ? 0 : releaseDate.getTime();
    }

    @Override
    public int getSequence() {
        return priority;
    }

    @Override
    public int getPriority() {
        return sequence;
    }

    public void remove() {
        CloudBookmarkManager.get().removeBookmark(this);
    }

    @Override
    public int getIndex() {
        return rawPageNo;
    }

    public String getArticleId() {
        return articleId;
    }

    /**
     * Cut-out and text items use the local copy of their cloud file. Page bookmarks point at
     * "<index>.thumb" in the issue download's cache dir, e.g. rawPageNo 5 gives "4.thumb". Other
     * types, a missing page or file, or any thrown error give null.
     */
    public File getThumbFile() {
        try {
            if (type.equals("cut_out") || type.equals("text_cut") || type.equals("text_article")) {
                if (cloudFile == null) {
                    return null;
                }

                return cloudFile.getLocalFile();
            } else if (type.equals("bookmark")) {
                if (page == null) {
                    return null;
                }

                ZipDir zip = App.getInstance().createIssueDownload(page);
                return new File(zip.getCacheDir(), Integer.toString(rawPageNo - 1) + ".thumb");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public PdfDocument getPage() {
        return page;
    }

    public int getPdfId() {
        return pdfId;
    }

    public int getGroupId() {
        return groupId;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public int getPageIndex() {
        return rawPageNo - 1;
    }

    public int getRawPageNo() {
        return rawPageNo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    /**
     * True only when the issue download for the page reports state 3; an item without a page is
     * never readable.
     */
    public boolean isReadable() {
        if (page != null) {
            ZipDir zip = App.getInstance().createIssueDownload(page);
            return zip.getState() == 3;
        } else {
            return false;
        }
    }

    public boolean isCutOut() {
        return type.equals("cut_out");
    }

    /**
     * Only "bookmark" and "cut_out" types get a thumbnail.
     */
    public void loadThumbInto(ImageView v) {
        if (type.equals("bookmark")) {
            File thumb = this.getThumbFile();
            ImageCache.getInstance().load(thumb, v);
        } else if (type.equals("cut_out")) {
            ImageCache.getInstance().load(this.getThumbFile(), v);
        }
    }

    /**
     * Writes content to the path s and returns whether it succeeded. With no content it returns
     * false and touches no file. Any error, including failing to open the file, gives false, and
     * the stream is closed either way.
     */
    public boolean saveContentTo(String s) {
        if (content == null) {
            return false;
        }

        boolean result = true;

        FileOutputStream fos = null;

        try {
            File file = new File(s);

            fos = new FileOutputStream(file);

            if (content instanceof Bitmap) {

                ((Bitmap) content).compress(Bitmap.CompressFormat.PNG, 100, fos);
                // Cleared once compress returns, so a later call finds no content and returns
                // false.
                this.content = null;

            } else {

                // The writer is flushed but not closed; the finally block closes the underlying
                // stream, which would lose unflushed text without the flush.
                OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");

                String data = content.toString();
                osw.write(data);
                osw.flush();
            }

        } catch (Throwable e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable e) {
                    // ignore
                }
            }
        }

        return result;

    }

    /**
     * The release date is written as epoch milliseconds, and cloudKv and cloudFile are nested only
     * when present. Any failure, such as a null releaseDate, returns an empty object rather than a
     * partial one.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();

            json.put(CloudBookmarkManager.KEY_TYPE, type);
            json.put(CloudBookmarkManager.KEY_PDF_DOCUMENT_ID, pdfId);
            json.put(CloudBookmarkManager.KEY_ARTICLE_ID, articleId);
            json.put(CloudBookmarkManager.KEY_PDF_GROUP_ID, groupId);
            json.put(CloudBookmarkManager.KEY_RAW_PAGE_NUMBER, rawPageNo);
            json.put(CloudBookmarkManager.KEY_REQUIRE_PDF, requirePdf);
            json.put(CloudBookmarkManager.KEY_TIMESTAMP, timestamp);
            json.put(CloudBookmarkManager.KEY_RELEASE_DATE, releaseDate.getTime());
            json.put(CloudBookmarkManager.KEY_PLATFORM, platform);

            if (this.cloudKv != null) {
                json.put(CloudBookmarkManager.KEY_CLOUDKV, cloudKv.toJson());
            }
            if (this.cloudFile != null) {
                json.put(CloudBookmarkManager.KEY_CLOUD_FILE, cloudFile.toJson());
            }

            return json;

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * These setters are package-private, so only code in this package can fill in an item.
     */
    void setType(String type) {
        this.type = type;
    }

    void setPlatform(String platform) {
        this.platform = platform;
    }

    void setPdfId(int pdfId) {
        this.pdfId = pdfId;
    }

    void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    void setRawPageNo(int rawPageNo) {
        this.rawPageNo = rawPageNo;
    }

    void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    void setRequirePdf(boolean requirePdf) {
        this.requirePdf = requirePdf;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    void setPage(PdfDocument page) {
        this.page = page;
    }

    void setCloudKv(CloudKeyValue cloudKv) {
        this.cloudKv = cloudKv;
    }

    void setCloudFile(CloudFile cloudFile) {
        this.cloudFile = cloudFile;
    }

    void setContent(Object content) {
        this.content = content;
    }

    void setPriority(int priority) {
        this.priority = priority;
    }

    void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
