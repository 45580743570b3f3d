/*
 * Holds one shared repository, set up by init, that finds media descriptions on disk. Static
 * loadPageMedia and instance loadForDocument each read a media.json into a PageMedia. getOverlay
 * serves icon overlays parsed once from icons.json, and loadBitmap caches one decoded resource
 * bitmap. The media and overlay loaders swallow errors and return null instead of throwing, and
 * getInstance returns null until init has run.
 */
package com.obnomex.p4p.html;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.util.FileSizeFormat;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaRepository {


    private File dir;
    private File iconsDir;
    private Bitmap bitmap;
    private int bitmapId;

    private HashMap<String, IconOverlay> standardOverlays = null, retinaOverlays = null;

    private static MediaRepository instance;

    public static PageMedia loadPageMedia(File dir) {
        try {
            String mediaJson = FileSizeFormat.readTextFile(new File(dir, "media.json"));

            // A null text from readTextFile is treated as an empty object, which gives a PageMedia
            // with no media rather than null; only invalid JSON or another failure yields null.
            if (mediaJson == null)
                mediaJson = "{}";

            PageMedia media = new PageMedia();
            try {
                media.mediaJson = new JSONObject(mediaJson);
                media.dir = dir;
                return media;
            } catch (JSONException j ) {
            }
        } catch (Throwable th) {
        }
        return null;
    }

    public PageMedia loadForDocument(PdfDocument doc) {
        try {
            if (!doc.hasMedia())
                return null;
            // Each document's media sit in a subfolder of the root named by its numeric id. Unlike
            // loadPageMedia, there is no empty-object fallback, so any read or parse failure
            // returns null.
            File dir = new File(this.dir, Integer.toString(doc.getId()));
            File f = new File(dir, "media.json");
            String mediaJson = FileSizeFormat.readTextFile(f);
            PageMedia media = new PageMedia();
            try {
                media.mediaJson = new JSONObject(mediaJson);
                media.dir = dir;
                return media;
            } catch (JSONException j) {
            }
        } catch (Throwable th) {
        }
        return null;
    }

    public IconOverlay getOverlay(String type, boolean retina) {
        try {
            // Both maps are filled together on first use and keyed by media type; a later entry
            // with the same type and density replaces an earlier one.
            if (standardOverlays == null || retinaOverlays == null) {
                standardOverlays = new HashMap<String, IconOverlay>();
                retinaOverlays = new HashMap<String, IconOverlay>();

                String s = FileSizeFormat.readTextFile(new File(iconsDir, "icons.json"));
                JSONArray a = new JSONArray(s);
                IconOverlay o;
                for (int i = 0; i < a.length(); i++) {
                    o = new IconOverlay(a.getJSONObject(i), iconsDir);
                    if (o.getDensity() == 2)
                        retinaOverlays.put(o.getMediaType(), o);
                    else
                        standardOverlays.put(o.getMediaType(), o);
                }
            }

            if (retina)
                return retinaOverlays.get(type);
            else
                return standardOverlays.get(type);

        } catch (Throwable th) {
        }
        return null;
    }

    public static MediaRepository getInstance() {
        return instance;
    }


    public static void init(File rootDir) {
        instance = new MediaRepository();
        instance.dir = rootDir;
        // The icons folder is a sibling of rootDir, not a folder inside it.
        instance.iconsDir = new File(rootDir.getParentFile(), "icons");
    }

    public Bitmap loadBitmap(int drawableId) {
        // A one-slot cache: asking for another resource id decodes that one and replaces the kept
        // bitmap.
        if (bitmap == null || bitmapId != drawableId) {
            bitmap = BitmapFactory.decodeResource(App.getInstance().getResources(), drawableId);
            bitmapId = drawableId;
        }
        return bitmap;
    }

    public File getIconsDir() {
        return iconsDir;
    }

    // Names other callers use for the members above.
    public static void setBaseDir(File rootDir) {
        init(rootDir);
    }

    public static PageMedia load(File dir) {
        return loadPageMedia(dir);
    }

    public PageMedia getMedia(PdfDocument doc) {
        return loadForDocument(doc);
    }

    public File getIconDir() {
        return getIconsDir();
    }
}
