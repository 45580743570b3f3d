/*
 * Builds BookmarkItem objects from four sources: the factory's own saved JSON, synced key-value
 * entries, synced cloud files, and new cut-outs or article texts made in the reader. Key-value
 * entries are told apart by their key prefix and carry the item's ids in the key itself, while
 * cloud files carry them as string metadata. Most builders look up the matching PdfDocument, first
 * in the remote config and then among downloaded PDFs, and copy its group id or release date where
 * that applies. Every builder catches any Throwable, prints it and returns null, so callers must
 * handle a null item.
 */
package com.obnomex.p4p.cloud;

import android.graphics.Bitmap;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.PdfDocument;

import java.util.Calendar;
import java.util.Date;

import app.attrs.DateUtils2;

import org.json.JSONObject;

public class BookmarkFactory {

    public BookmarkFactory() {
    }

    /**
     * Reads an item back from its JSON form. Keys read with get (type, ids, page, flags,
     * timestamp, release date, platform) are required, and a missing one makes the whole call
     * return null, while cbArticleId, cbCloudKV and cbCloudFile are optional.
     */
    public BookmarkItem fromJson(JSONObject jRoot) {
        try {
            BookmarkItem item = new BookmarkItem();

            item.setType(jRoot.getString("cbType"));
            item.setPdfId(jRoot.getInt("cbPdfId"));
            item.setArticleId(jRoot.optString("cbArticleId", null));
            item.setGroupId(jRoot.getInt("cbPdfGroupId"));
            item.setRawPageNo(jRoot.getInt("cbRawPageNo"));
            item.setRequirePdf(jRoot.getBoolean("cbRequirePdf"));
            item.setTimestamp(jRoot.getLong("cbTimestamp"));
            // The release date is stored as epoch milliseconds.
            item.setReleaseDate(new Date(jRoot.getLong("cbReleaseDate")));
            item.setPlatform(jRoot.getString("cbPlatform"));

            JSONObject jKv = jRoot.optJSONObject("cbCloudKV");
            CloudKeyValue kv = null;
            if (jKv != null) {
                // A broken nested key-value entry is caught here, so the item is still returned,
                // only without its entry.
                try {
                    kv = new CloudKeyValue(CloudManager.getInstance(), jKv.getString("key"), jKv.getString("val"), jKv.getBoolean("isSync"));
                    // The deleted flag goes through markDeleted, which also clears the sync flag,
                    // instead of being copied as read.
                    if (jKv.getBoolean("isDeleted"))
                        kv.markDeleted();
                } catch (Throwable e) {
                    e.printStackTrace();
                    kv = null;
                }
            }
            item.setCloudKv(kv);

            // CloudFile.fromJson returns null for an absent or unreadable object, so the item may
            // end up with no cloud file.
            CloudFile file = CloudFile.fromJson(jRoot.optJSONObject("cbCloudFile"));
            item.setCloudFile(file);

            // Without an app state the page stays unset; the rest of the item is still returned.
            if (App.getInstance().getAppState() != null)
                item.setPage(App.getInstance().getAppState().getRemoteConfig().getDocument(item.getPdfId()));

            return item;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Dispatches on the key prefix; a deleted entry or one with any other prefix gives null.
     */
    public BookmarkItem fromKeyValue(CloudKeyValue kv) {
        try {
            if (kv.deleted)
                return null;

            if (kv.key.startsWith("bmp_"))
                return parseBmpKeyValue(kv);
            else if (kv.key.startsWith("av_"))
                return parseAvKeyValue(kv);

            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getPlatform() {
        return App.getInstance().getBundleHelper().getPlatform();
    }

    public long getAppTimestamp() {
        return App.getInstance().getCurrentTimeSeconds();
    }

    /**
     * Rebuilds a bookmark from a synced cloud file's metadata, whose values are all read as
     * strings.
     */
    public BookmarkItem bookmarkFromCloudFile(CloudFile file) {
        try {

            if (file.deleted)
                return null;

            // A missing Type defaults to "bookmark", which the check below rejects, so only the
            // three cut-out and text types pass.
            String type = file.metadata.optString("Type", "bookmark");
            if (!type.equals("cut_out") && !type.equals("text_cut") && !type.equals("text_article"))
                return null;

            BookmarkItem item = new BookmarkItem();
            item.setType(type);
            item.setCloudFile(file);

            // A missing or non-numeric Timestamp leaves the timestamp at 0.
            String timestamp = file.metadata.optString("Timestamp", null);
            long t = 0;
            try {
                t = Long.parseLong(timestamp);
            } catch (Throwable ignored) {
            }
            item.setTimestamp(t);

            // -1 is passed as the default for a missing Issueid.
            item.setPdfId(DateUtils2.parseInt(file.metadata.optString("Issueid", null), -1));
            item.setArticleId(file.metadata.optString("Articleid", null));

            // The downloaded-PDF store is the fallback when the remote config does not list the
            // issue; if neither has it, page and release date stay unset.
            PdfDocument page = App.getInstance().getAppState().getRemoteConfig().getDocument(item.getPdfId());
            if (page == null)
                page = App.getInstance().getDownloadStore().getDownloadedPdf(item.getPdfId());

            if (page != null) {
                item.setPage(page);
                item.setReleaseDate(page.getReleaseDateFull());
            }


            // Priority is the release year and sequence the zero-based Calendar month, so a March
            // release gives sequence 2; with no release date the epoch is used instead.
            Calendar cal = Calendar.getInstance();
            cal.setTime(item.getReleaseDate() == null ? new Date(0) : item.getReleaseDate());
            int priority = cal.get(Calendar.YEAR);
            int sequence = cal.get(Calendar.MONTH);
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

            item.setPriority(priority);
            item.setSequence(sequence);

            // Pageid defaults to 1 and Groupid to -1 when missing.
            item.setRawPageNo(DateUtils2.parseInt(file.metadata.optString("Pageid", null), 1));
            item.setGroupId(DateUtils2.parseInt(file.metadata.optString("Groupid", "-1"), -1));
            // "1" or "true" give true and "0" or "false" give false, ignoring case; any other
            // value keeps the default true.
            String requireIssue = file.metadata.optString("Requireissue", "1");
            boolean p = true;
            if (requireIssue == null || requireIssue.equalsIgnoreCase("1"))
                p = true;
            else if (requireIssue.equalsIgnoreCase("0"))
                p = false;
            else if (requireIssue.equalsIgnoreCase("true"))
                p = true;
            else if (requireIssue.equalsIgnoreCase("false"))
                p = false;
            item.setRequirePdf(p);

            String platform = getPlatform();
            // The platform comes from the metadata, defaulting to "Android".
            item.setPlatform(file.metadata.optString("Platform", "Android"));

            return item;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a new page cut-out together with the cloud file that will store it; the metadata
     * written here is what bookmarkFromCloudFile reads back.
     */
    public BookmarkItem createCutOut(Bitmap bmp, int pdfId, int pdfGroupId, Date pdfDate, int pageNo) {
        try {
            BookmarkItem item = new BookmarkItem();
            item.setType("cut_out");

            item.setGroupId(pdfGroupId);
            item.setPdfId(pdfId);
            item.setReleaseDate(pdfDate);
            // pageNo is zero-based while the stored raw page number is one-based, so page index 0
            // is saved as Pageid "1".
            item.setRawPageNo(pageNo + 1);
            item.setPlatform(getPlatform());
            item.setTimestamp(getAppTimestamp());

            // No Requireissue key is written, so reading this file back yields requirePdf true by
            // default.
            JSONObject meta = new JSONObject();
            meta.put("Type", item.getType());
            meta.put("Groupid", Integer.toString(item.getGroupId()));
            meta.put("Issueid", Integer.toString(item.getPdfId()));
            meta.put("Pageid", Integer.toString(item.getRawPageNo()));
            meta.put("Platform", item.getPlatform());
            meta.put("Timestamp", Long.toString(item.getTimestamp()));

            // The file name is the current time in milliseconds, and the file starts unsynced.
            CloudFile cloudFile = new CloudFile(CloudManager.getInstance(), Long.toString(System.currentTimeMillis()), new Date(), meta, false);

            item.setCloudFile(cloudFile);
            if (App.getInstance().getAppState() != null)
                item.setPage(App.getInstance().getAppState().getRemoteConfig().getDocument(item.getPdfId()));

            // The bitmap becomes the item's content; it is not part of the metadata.
            item.setContent(bmp);

            return item;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds an article bookmark from its key; the value holds the timestamp, 0 when it is not a
     * number.
     */
    public BookmarkItem parseAvKeyValue(CloudKeyValue kv) {
        try {
            if (kv.deleted)
                return null;

            if (!kv.key.startsWith("av_"))
                return null;

            BookmarkItem item = new BookmarkItem();
            item.setPlatform("");
            item.setCloudKv(kv);
            item.setTimestamp(kv.getValueAsLong(0));

            // key format: av_<pdfId>_<rawPage>_<articleId> (CloudBookmarkManager.AV_BOOKMARK_KEY_FORMAT)
            String[] params = kv.key.split("_", 4);
            // The split limit of 4 keeps underscores inside the article id, so "av_12_3_a_b" gives
            // "av", "12", "3" and "a_b"; a key with fewer parts is marked deleted, which also
            // clears its sync flag, and dropped.
            if (params.length != 4) {
                kv.markDeleted();
                return null;
            }

            int pdfId = Integer.parseInt(params[1]);
            // The raw page part is only parsed, so a non-numeric value throws and the method
            // returns null without marking the entry deleted.
            Integer.parseInt(params[2]);
            String article = params[3];

            // Group id and raw page start at -1; the group id is replaced when the PDF is found
            // below.
            item.setGroupId(-1);
            item.setPdfId(pdfId);
            item.setArticleId(article);

            item.setRawPageNo(-1);
            item.setType("av_bookmark");
            item.setRequirePdf(true);

            PdfDocument page = App.getInstance().getAppState().getRemoteConfig().getDocument(pdfId);
            if (page == null)
                page = App.getInstance().getDownloadStore().getDownloadedPdf(pdfId);

            if (page != null) {
                item.setPage(page);
                // The group id comes from the found PDF.
                item.setGroupId(page.getGroupId());
                item.setReleaseDate(page.getReleaseDateFull());
            }

            // Priority and sequence are the release year and zero-based month, as in
            // bookmarkFromCloudFile.
            Calendar cal = Calendar.getInstance();
            cal.setTime(item.getReleaseDate() == null ? new Date(0) : item.getReleaseDate());
            int priority = cal.get(Calendar.YEAR);
            int sequence = cal.get(Calendar.MONTH);
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            item.setPriority(priority);
            item.setSequence(sequence);

            return item;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a page bookmark from its key, with the timestamp taken from the value.
     */
    public BookmarkItem parseBmpKeyValue(CloudKeyValue kv) {
        try {
            if (kv.deleted)
                return null;

            if (!kv.key.startsWith("bmp_"))
                return null;

            BookmarkItem item = new BookmarkItem();
            item.setPlatform("");
            item.setCloudKv(kv);
            item.setTimestamp(kv.getValueAsLong(0));

            // key format: bmp_<pdfId>_<rawPageNo>
            String[] params = kv.key.split("_");
            // With no split limit any extra underscore changes the part count: "bmp_12_3" gives
            // three parts, while "bmp_12_3_x" gives four and is marked deleted.
            if (params.length != 3) {
                kv.markDeleted();
                return null;
            }

            // Non-numeric ids throw and end in the catch below, returning null.
            int pdfId = Integer.parseInt(params[1]);
            int rawPage = Integer.parseInt(params[2]);

            item.setPdfId(pdfId);
            item.setRawPageNo(rawPage);

            item.setType("bookmark");
            item.setRequirePdf(true);

            PdfDocument page = App.getInstance().getAppState().getRemoteConfig().getDocument(pdfId);
            if (page == null)
                page = App.getInstance().getDownloadStore().getDownloadedPdf(pdfId);

            // The group id is only set when the PDF is found; otherwise this method never sets it.
            if (page != null) {
                item.setPage(page);
                item.setGroupId(page.getGroupId());
                item.setReleaseDate(page.getReleaseDateFull());
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(item.getReleaseDate() == null ? new Date(0) : item.getReleaseDate());
            int priority = cal.get(Calendar.YEAR);
            int sequence = cal.get(Calendar.MONTH);
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            item.setPriority(priority);
            item.setSequence(sequence);

            return item;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a manager that works in this process.
     */
    public CloudBookmarkManager createBookmarkManager() {
        return new CloudBookmarkManager();
    }

    /**
     * Returns a manager that forwards each call to the bookmark service.
     */
    public RemoteBookmarkManager createBookmarkClient() {
        return new RemoteBookmarkManager();
    }

    /** A page cut-out, as PdfReaderActivity names it. */
    public BookmarkItem createBookmark(Bitmap bmp, int pdfId, int pdfGroupId, Date pdfDate, int pageNo) {
        return createCutOut(bmp, pdfId, pdfGroupId, pdfDate, pageNo);
    }

    /**
     * An article text bookmark ("text_article"), stored as a cloud file with the text as its
     * content; the metadata keys match those read by bookmarkFromCloudFile.
     */
    public BookmarkItem articleFromString(int pdfId, int pdfGroupId, Date pdfDate, int rawPageNo, String articleId, String content) {
        try {
            BookmarkItem item = new BookmarkItem();
            item.setType("text_article");
            item.setGroupId(pdfGroupId);
            item.setPdfId(pdfId);
            item.setArticleId(articleId);
            item.setReleaseDate(pdfDate);
            item.setRawPageNo(rawPageNo);
            item.setPlatform(getPlatform());
            item.setTimestamp(getAppTimestamp());
            item.setRequirePdf(true);

            JSONObject meta = new JSONObject();
            meta.put("Type", item.getType());
            meta.put("Groupid", Integer.toString(pdfGroupId));
            meta.put("Issueid", Integer.toString(pdfId));
            meta.put("Pageid", Integer.toString(rawPageNo));
            meta.put("Articleid", articleId);
            meta.put("Platform", item.getPlatform());
            meta.put("Timestamp", Long.toString(item.getTimestamp()));
            // Requireissue "1" is read back as true by bookmarkFromCloudFile.
            meta.put("Requireissue", "1");

            CloudFile cloudFile = new CloudFile(CloudManager.getInstance(), Long.toString(System.currentTimeMillis()), new Date(), meta, false);
            item.setCloudFile(cloudFile);
            if (App.getInstance().getAppState() != null)
                item.setPage(App.getInstance().getAppState().getRemoteConfig().getDocument(pdfId));
            // The text is the content here, where createCutOut stores a bitmap.
            item.setContent(content);
            return item;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
