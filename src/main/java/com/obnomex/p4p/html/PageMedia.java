/*
 * Turns one media.json object into typed media objects for the pages of a document. The JSON maps
 * 1-based page numbers, stored as string keys, to arrays of media entries. getPageMedia takes a
 * 0-based page, parses that page's array through parseMedia and caches the resulting list.
 * parseMedia picks a BaseMedia subclass by each entry's media_type, and the subclasses are inner
 * classes that resolve their file names against this object's dir. BaseMedia also maps an entry's
 * rectangle into page points through scale and applyOffset, and areaComparator orders media by
 * area.
 */
package com.obnomex.p4p.html;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageMedia {

    /**
     * Set by MediaRepository right after construction; every reading method assumes it is
     * non-null.
     */
    protected JSONObject mediaJson;

    protected File dir;
    /**
     * Keyed by the 0-based page. Only non-null parse results are stored, so a page whose entries
     * failed to parse is parsed again on each request.
     */
    protected HashMap<Integer, List<BaseMedia>> mediaCache = new HashMap<Integer, List<BaseMedia>>();

    /**
     * Package-private: instances come from MediaRepository, which sets mediaJson and dir.
     */
    PageMedia() {}

    /**
     * Builds an article outside any page list. A JSON error, such as a media_type other than
     * article_json or a missing required field, is printed and gives null.
     */
    public ArticleMedia createArticleMedia(JSONObject o, int id) {
        try {
            return new ArticleMedia(o, id);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any exception from any entry, including a missing required key, discards the whole page and
     * returns null, while an entry with an unknown media_type is only skipped. Each entry's
     * position j in the array becomes its media index.
     */
    public List<BaseMedia> parseMedia(JSONArray a, int pageIndex) {
        BaseMedia m;
        JSONObject mj;
        try {
            List<BaseMedia> list = new ArrayList<>(5);
            for (int j = 0; j < a.length(); j++) {
                mj = a.getJSONObject(j);
                String mt = mj.getString("media_type");
                if (mt.equals("article_html")) {
                    m = new HtmlArticleMedia(mj, j, pageIndex);
                }
                else if (mt.equals("video") || mt.equals("video_embedded") || mt.equals("youtube_video")) {
                    m = new VideoMedia(mj, j, pageIndex);
                }
                else if (mt.equals("video_embedded_auto") || mt.equals("video_auto")) {
                    // The auto variants go to the constructor that takes the extra flag and are
                    // added here directly.
                    m = new VideoMedia(mj, j, pageIndex, true);
                    list.add(m);
                    continue;
                }
                else if (mt.equals("html5")) {
                    m = new Html5Media(mj, j, pageIndex);
                }
                else if (mt.equals("url") || mt.equals("marketing_url")) {
                    m = new UrlMedia(mj, j, pageIndex);
                }
                else if (mt.equals("pdf_page")) {
                    m = new PdfPageMedia(mj, j, pageIndex);
                }
                else if (mt.equals("article_json")) {
                    m = new ArticleMedia(mj, j, pageIndex);
                }
                else if (mt.equals("black_box")) {
                    m = new BlackBoxMedia(mj, j, pageIndex);
                }
                else if (mt.equals("photo")) {
                    m = new PhotoMedia(mj, j, pageIndex);
                }
                else if (mt.equals("gallery")) {
                    m = new GalleryMedia(mj, j, pageIndex);
                }
                else if (mt.equals("gallery_embedded")) {
                    m = new EmbeddedGalleryMedia(mj, j, pageIndex);
                }
                else if (mt.equals("brightcove")) {
                    m = new BrightcoveMedia(mj, j, pageIndex);
                }
                else {
                    // Unknown types are dropped, so positions in the returned list and media
                    // indices can differ.
                    continue;
                }
                list.add(m);
            }
            return list;
        } catch (Throwable th) {
            return null;
        }
    }

    public File getDir() {
        return dir;
    }

    public List<BaseMedia> getPageMedia(int page) {
        List<BaseMedia> list = mediaCache.get(page);
        if (list != null) {
            return list;
        }
        try {
            // Page 0 reads key 1; a missing key throws JSONException and gives null.
            JSONArray a = mediaJson.getJSONArray(Integer.toString(page + 1));
            // An empty array also gives null and is not cached.
            if (a.length() == 0)
                return null;

            list = parseMedia(a, page);
            if (list != null)
                mediaCache.put(page, list);
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONArray getMediaArray(int page) {
        try {
            // Unlike getPageMedia, a missing page gives an empty array, never null.
            return mediaJson.getJSONArray(Integer.toString(page + 1));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public int getPageCount() {
        int k, max = -1;
        Iterator<String> it = mediaJson.keys();
        for (; it.hasNext(); ) {
            try {
                // Example: keys 1 and 3 give max 4. Keys that are not integers are skipped, and
                // with no usable key the result stays -1.
                k = Integer.parseInt(it.next()) + 1;
                if (k > max) {
                    max = k;
                }
            } catch (Throwable th) {
            }
        }
        return max;
    }

    /**
     * Non-static so that subclasses can reach the enclosing PageMedia's dir. x, y, width and
     * height are in the JSON's own units until scale maps them.
     */
    public class BaseMedia {

        protected String mediaType;
        protected JSONObject json;
        protected int width;
        protected int height;
        protected int x;
        protected int y;
        /**
         * page comes from the entry's JSON. pageIndex is the 0-based index the entry was parsed
         * for, and index is its position in that page's array.
         */
        protected int page;
        protected int index = 0;
        protected int pageIndex;

        protected String source;
        protected String[] sources;
        protected JSONObject properties;

        /**
         * Both rectangles are reused on every call, so a returned rectangle changes when scale or
         * applyOffset runs again.
         */
        protected RectF scaledRect = new RectF();
        protected RectF offsetRect = new RectF();

        /**
         * media_type, width, height, x, y and page are required; a missing one throws
         * JSONException.
         */
        public BaseMedia(JSONObject json, int mediaIndex, int pageIndex) throws JSONException {
            this.json = json;
            mediaType = json.getString("media_type");
            width = json.getInt("width");
            height = json.getInt("height");
            x = json.getInt("x");
            y = json.getInt("y");
            page = json.getInt("page");
            index = mediaIndex;
            this.pageIndex = pageIndex;

            if (json.has("media_source")) {
                try {
                    // When media_source is a plain string, getJSONArray throws, the catch leaves
                    // sources null, and only source is set.
                    JSONArray a = json.getJSONArray("media_source");
                    sources = new String[a.length()];
                    for (int k = 0; k < a.length(); k++) {
                        sources[k] = a.getString(k);
                    }
                } catch (Throwable t) {
                }

                // Android's getString coerces non-string values to text, so for an array
                // media_source this holds the array's JSON text, which HtmlArticleMedia parses
                // again.
                source = json.getString("media_source");
            }

            if (json.has("properties")) {
                properties = json.getJSONObject("properties");
            }
        }

        public int getIndex() {
            return index;
        }

        public JSONObject getJson() {
            return json;
        }

        public RectF getScaledRect() {
            return scaledRect;
        }

        public String getSource() {
            return source;
        }

        public RectF scale(float widthPt, float heightPt) {
            // f is 1 over the smaller of 1024/heightPt and 768/widthPt, which equals the larger of
            // heightPt/1024 and widthPt/768. Example: a 612x792 page gives f=612/768=0.796875, so
            // x=100, y=200, width=300, height=150 map to (79.69, 159.38, 318.75, 278.91).
            float x1 = 1024.0F / heightPt;
            float y1 = 768.0F / widthPt;
            float f = 1.0F / Math.min(x1, y1);
            scaledRect.set(x * f, y * f, x * f + width * f, y * f + height * f);
            return scaledRect;
        }

        public RectF applyOffset(RectF r, Rect offsets) {
            // Copies r and shifts the copy by minus offsets.left and minus offsets.top. Example:
            // left 50 with offsets.left 20 becomes 30.
            offsetRect.set(r);
            offsetRect.offset(-offsets.left, -offsets.top);
            return offsetRect;
        }

        public int getPage() {
            return page;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public String getMediaType() {
            return mediaType;
        }

        public JSONObject getProperties() {
            return properties;
        }

        // Names other callers use for the members above.
        public RectF getBounds() {
            return getScaledRect();
        }

        public RectF scaledBounds(float widthPt, float heightPt) {
            return scale(widthPt, heightPt);
        }

        public RectF toPageRect(RectF r, Rect offsets) {
            return applyOffset(r, offsets);
        }

        /** The medium's JSON: the bookmark service reads an article from it. */
        public JSONObject getMediaId() {
            return getJson();
        }

        public int getMediaIdx() {
            return getIndex();
        }

        public int getPageNo() {
            return getPage();
        }

        public int getPageNumber() {
            return getPage();
        }

        public int getRawPageIdx() {
            return getPageIndex();
        }

        public String getType() {
            return getMediaType();
        }

        public String getFileName() {
            return getSource();
        }

        public JSONObject getData() {
            return getJson();
        }
    }

    /**
     * Carries only the base fields: type, rectangle, page and sources.
     */
    public class BlackBoxMedia extends BaseMedia {

        protected BlackBoxMedia(JSONObject json, int mediaIndex, int pageIndex) throws JSONException {
            super(json, mediaIndex, pageIndex);
        }
    }

    public class PhotoMedia extends BaseMedia {

        protected File file;

        protected PhotoMedia(JSONObject json, int mediaIndex, int pageIndex) throws JSONException {
            super(json, mediaIndex, pageIndex);
            // Resolved against the enclosing PageMedia's dir; the file is not checked for
            // existence here.
            file = new File(dir, source);
        }

        public File getFile() {
            return file;
        }
    }

    public class GalleryMedia extends BaseMedia {

        protected File[] files;
        protected String[] titles;
        protected String[] descriptions;

        public GalleryMedia(JSONObject json, int mediaIndex, int pageIndex) throws JSONException {
            super(json, mediaIndex, pageIndex);

            // An array media_source gives one file per name. Each title and description is taken
            // from the properties object stored under that same name, and names without such an
            // entry keep a null title and description.
            if (sources != null) {
                files = new File[sources.length];
                titles = new String[sources.length];
                descriptions = new String[sources.length];

                for (int j = 0; j < sources.length; j++) {
                    files[j] = new File(dir, sources[j]);

                    if (properties != null) {
                        JSONObject jp = properties.optJSONObject(sources[j]);
                        if (jp != null) {
                            titles[j] = jp.optString("title", null);
                            descriptions[j] = jp.optString("description", null);
                        }
                    }
                }
            }
            else if (source != null) {
                files = new File[1];
                titles = new String[1];
                descriptions = new String[1];

                files[0] = new File(dir, source);

                if (properties != null) {
                    titles[0] = properties.optString(source, null);
                    descriptions[0] = properties.optString(source, null);
                }
            }
        }


        public String[] getDescriptions() {
            return descriptions;
        }

        public File[] getFiles() {
            return files;
        }

        public String[] getTitles() {
            return titles;
        }

    }

    /**
     * Holds the same data as GalleryMedia; only the class tells the two media types apart.
     */
    public class EmbeddedGalleryMedia extends GalleryMedia {

        public EmbeddedGalleryMedia(JSONObject json, int mediaIndex, int pageIndex) throws JSONException {
            super(json, mediaIndex, pageIndex);
        }
    }

    public class UrlMedia extends BaseMedia {

        protected UrlMedia(JSONObject json, int mediaIndex, int pageIndex) throws JSONException {
            super(json, mediaIndex, pageIndex);
        }

        /**
         * Returns false without starting anything when now falls outside the urlValidFrom to
         * urlValidTo window. An empty or unparseable bound is ignored, and because before and
         * after are strict, a time equal to a bound still opens.
         */
        public boolean open(Context context) {
            Date now = AppSession.getInstance().now();
            if (json != null) {
                String cs, ce;
                Date dateFrom = null, dateTo = null;
                cs = json.optString("urlValidFrom", null);
                ce = json.optString("urlValidTo", null);
                if (cs != null && cs.length() > 0) {
                    try {
                        dateFrom = AppConfig.current.timestampFormat.parse(cs);
                    } catch (Throwable th) {
                    }
                }

                if (ce != null && ce.length() > 0) {
                    try {
                        dateTo = AppConfig.current.timestampFormat.parse(ce);
                    } catch (Throwable th) {
                    }
                }

                if (dateFrom != null && now.before(dateFrom))
                    return false;
                if (dateTo != null && now.after(dateTo))
                    return false;
            }
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(source));
                context.startActivity(i);
                return true;
            } catch (Throwable th) {
            }
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://" + source));
                context.startActivity(i);
                return true;
            } catch (Throwable th) {
            }
            return false;
        }

    }

    public class PdfPageMedia extends BaseMedia {

        private int targetPage = 0;

        protected PdfPageMedia(JSONObject json, int mediaIndex, int pageIndex) throws JSONException {
            super(json, mediaIndex, pageIndex);

            // goToPage is 1-based and stored 0-based: 5 becomes 4, while a missing value or 0
            // stays 0.
            if (json.has("goToPage")) {
                targetPage = json.getInt("goToPage");
            }
            if (targetPage > 0)
                targetPage--;
        }

        public int getTargetPageIdx() {
            return getTargetPage();
        }

        public int getTargetPage() {
            return targetPage;
        }
    }

    public class VideoMedia extends BaseMedia {

        /**
         * Built from source even for youtube_video, where play does not use it.
         */
        protected File file;

        protected VideoMedia(JSONObject json, int mediaIndex, int pageIndex) throws JSONException {
            super(json, mediaIndex, pageIndex);
            file = new File(dir, source);
        }

        protected VideoMedia(JSONObject json, int mediaIndex, int pageIndex, boolean auto) throws JSONException {
            super(json, mediaIndex, pageIndex);
            file = new File(dir, source);
        }

        public boolean play(Context context, CharSequence title) {

            try {
                String url = null;
                Uri uri = null;
                if (mediaType.equalsIgnoreCase("youtube_video")) {
                    url = source;
                    uri = Uri.parse(url);
                }
                else if (file.exists()) {
                    url = "file://" + file.getAbsolutePath();
                    uri = Uri.parse(url);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                // true means only that the chooser was started, not that playback began; any
                // thrown error gives false.
                context.startActivity(Intent.createChooser(intent, title));
                return true;
            } catch (Throwable th) {
                return false;
            }
        }
    }

    public class BrightcoveMedia extends BaseMedia {

        private String videoId;

        protected BrightcoveMedia(JSONObject json, int mediaIndex, int pageIndex) throws JSONException {
            super(json, mediaIndex, pageIndex);
            // The source string is kept as the video id, and getUrl returns that same id.
            videoId = source;
        }

        public String getUrl() {
            return getVideoId();
        }

        public String getVideoId() {
            return videoId;
        }
    }

    public class Html5Media extends BaseMedia {

        protected File indexFile;

        protected Html5Media(JSONObject json, int mediaIndex, int pageIndex) throws JSONException {
            super(json, mediaIndex, pageIndex);
            // The HTML lives in a folder named after source with every dot turned into an
            // underscore: intro.zip gives intro_zip/index.html under dir.
            File iDir = new File(dir, source.replace('.', '_'));
            indexFile = new File(iDir, "index.html");
        }

        public File getHtmlFile() {
            return getIndexFile();
        }

        public File getIndexFile() {
            return indexFile;
        }
    }

    public class HtmlArticleMedia extends BaseMedia {

        protected File bigFile;
        protected File smallFile;
        protected File otherFile;

        protected String bigUri;
        protected String smallUri;
        protected String otherUri;

        protected HtmlArticleMedia(JSONObject json, int mediaIndex, int pageIndex) throws JSONException {
            super(json, mediaIndex, pageIndex);

            if (!mediaType.equalsIgnoreCase("article_html")) {
                throw new JSONException("Bad media type!");
            }

            // source is the JSON text of an array of file names. A source that is not such text
            // throws JSONException, which parseMedia turns into a null page list.
            JSONArray sources = new JSONArray(source);
            String s;

            for (int i = 0; i < sources.length(); i++) {
                s = sources.getString(i);
                // Names are sorted by substring, with big checked first: big_1.html goes to big,
                // small_1.html to small and anything else to other. A later name replaces an
                // earlier one in the same slot.
                if (s.contains("big")) {
                    bigFile = new File(dir, s);
                    bigUri = new StringBuilder().append("file://").append(bigFile.getAbsolutePath()).toString();
                }
                else if (s.contains("small")) {
                    smallFile = new File(dir, s);
                    smallUri = new StringBuilder().append("file://").append(smallFile.getAbsolutePath()).toString();
                }
                else {
                    otherFile = new File(dir, s);
                    otherUri = new StringBuilder().append("file://").append(otherFile.getAbsolutePath()).toString();
                }
            }
        }

        /**
         * Returns the file URI of the file that is neither big nor small, not the raw source
         * string; it is null when no such name was listed.
         */
        @Override
        public String getSource() {
            return otherUri;
        }

        public String getBigUri() {
            return bigUri;
        }

        public String getOtherUri() {
            return otherUri;
        }

        public String getSmallUri() {
            return smallUri;
        }

        public String getBigFileUri() {
            return getBigUri();
        }

        /**
         * The medium size is the file whose name holds neither big nor small.
         */
        public String getMediumFileUri() {
            return getOtherUri();
        }

        public String getSmallFileUri() {
            return getSmallUri();
        }
    }

    /**
     * Reads article fields from its own JSON rather than from files, and refuses any media_type
     * other than article_json.
     */
    public class ArticleMedia extends BaseMedia implements HtmlTemplate.Renderable {

        private JSONObject content;

        private String articleIdString;
        private String headline;
        private String shortTitle;
        private String book;
        private String section;
        private String rubric;
        private String subheadline;
        private String teaser;
        private String subtitle;

        private int articleId;
        private int documentId;

        protected ArticleMedia(JSONObject o, int articleId) throws JSONException {
            // Media index and page index are 0 here, and the given id then replaces whatever the
            // JSON or the fallback set.
            this(o, 0, 0);
            this.articleId = articleId;
        }

        protected ArticleMedia(JSONObject json, int mediaIndex, int pageIndex) throws JSONException {
            super(json, mediaIndex, pageIndex);

            if (!mediaType.equalsIgnoreCase("article_json")) {
                throw new JSONException("Bad media type!");
            }

            // articleId keeps the number and articleIdString the raw text. An absent key gives -1
            // and an empty string, which getIdString later replaces with the number.
            articleId = json.optInt("articleId", -1);
            articleIdString = json.optString("articleId");
            documentId = json.optInt("documentId", -1);
            headline = json.optString("hauptzeile", null);

            subheadline = json.optString("unterzeile", null);
            teaser = json.optString("teaser", null);
            shortTitle = json.optString("kurztitel", null);
            json.optString("autorzeile", null);
            subtitle = json.optString("dachzeile", null);
            json.optString("vorspann", null);

            rubric = json.optString("rubrik", null);
            book = json.optString("buch", null);
            json.optString("text", null);

            content = json.optJSONObject("content");
            // section defaults to an empty string, while the other text fields default to null.
            section = json.optString("resort", "");

            json.optInt("rmId", -1);

            // A missing articleId, or one of -1, gets an id built from both indices: the media
            // index goes in the upper bits and the page index in the low 16. Example: media 2 on
            // page 7 gives (2<<16)|7 = 131079.
            if (articleId == -1)
                articleId = (mediaIndex << 16) | (0xffff & pageIndex);
        }

        public int getArticleId() {
            return articleId;
        }

        public String getIdString() {
            // A non-empty articleId text is returned as it stands, even when it is not a number;
            // otherwise the numeric id, such as 131079, is turned into text.
            if (articleIdString == null || articleIdString.isEmpty()) {
                return Integer.toString(articleId);
            }
            else
                return articleIdString;
        }

        public String getContentValue(String key) {
            if (content == null)
                return null;
            // The key is trimmed, so " title " and "title" read the same entry; no content object
            // or no entry gives null.
            if (key != null)
                key = key.trim();
            return content.optString(key, null);
        }

        public JSONObject getContentJson() {
            return content;
        }

        public int getDocumentId() {
            return documentId;
        }

        public String getShortTitle() {
            return shortTitle;
        }

        public String getBook() {
            return book;
        }

        public String getSection() {
            return section;
        }

        public String getRubric() {
            return rubric;
        }

        public String getHeadline() {
            return headline;
        }

        public String getTeaser() {
            return teaser;
        }

        /** The "unterzeile". */
        public String getSubheadline() {
            return subheadline;
        }

        /** The "dachzeile". */
        public String getSubtitle() {
            return subtitle;
        }

        public String getTitleText() {
            return getShortTitle();
        }

        public String getTitleFallback() {
            return getHeadline();
        }

        // Names other callers use for the members above.
        public int getId() {
            return getArticleId();
        }

        public int getIssueId() {
            return getDocumentId();
        }

        public int getPageId() {
            return getPage();
        }

        public String getField(String key) {
            return getContentValue(key);
        }

        public String getAttribute(String key) {
            return getContentValue(key);
        }

        public String getResort() {
            return getSection();
        }

        public String getTopic() {
            return getRubric();
        }
    }

    /**
     * Orders media by ascending width times height: a 100x50 medium (5000) sorts before an 80x80
     * one (6400). It is declared with a raw Comparator, so each argument is cast to BaseMedia.
     */
    public static Comparator<BaseMedia> areaComparator = new Comparator() {

        @Override
        public int compare(Object o1, Object o2) {
            return ((BaseMedia) o1).width * ((BaseMedia) o1).height - ((BaseMedia) o2).width * ((BaseMedia) o2).height;
        }
    };

    /**
     * Holds the same instance as areaComparator, so assigning a new areaComparator later does not
     * change this field.
     */
    public static final Comparator<BaseMedia> COMPARATOR = areaComparator;

    // Names other callers use for the members above.
    public List<BaseMedia> getMediaForPage(int page) {
        return getPageMedia(page);
    }

    public List<BaseMedia> createMediaList(JSONArray a, int pageIndex) {
        return parseMedia(a, pageIndex);
    }

    public ArticleMedia createMedia(JSONObject o, int id) {
        return createArticleMedia(o, id);
    }

    public JSONArray getPageMediaJson(int page) {
        return getMediaArray(page);
    }

    public File getMediaDir() {
        return getDir();
    }
}
