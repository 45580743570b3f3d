/*
 * Shows a media's image files one at a time, side by side, in a rectangle that draw works out
 * again on every call. When embedded, it is the media's page rectangle; in fullscreen, it is the
 * view, reached by zooming out of the origin. Touch handlers move the index and the swipe offset
 * scrollX, and draw reads them. Images and description bitmaps are decoded on first use and kept
 * until clear.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnomex.p4p.html.PageMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextBitmapRenderer;

import java.io.File;

/**
 * A photo or photo gallery drawn by PdfView: either inside its media rectangle on the page (an
 * embedded swipe gallery) or over the whole view (fullscreen, zooming out of the origin rectangle
 * it was opened from), with indicator dots, and in fullscreen a close button and the description.
 */
public class GalleryRect {

    /** The fullscreen gallery; it stays open when the page views are created again. */
    private static GalleryRect current;

    public static GalleryRect getCurrent() {
        return current;
    }

    public static void setCurrent(GalleryRect galleryRect) {
        current = galleryRect;
    }

    /**
     * Length of the zoom from the origin to the full view.
     */
    private static final long ZOOM_ANIMATION_MS = 300;

    private final boolean fullscreen;
    private final PageMedia.BaseMedia media;
    private final File[] files;
    private final String[] descriptions;
    private final Bitmap[] bitmaps;
    private final Bitmap[] descriptionBitmaps;
    /**
     * Not final, because handleDoubleTap sets it on the embedded gallery, which then becomes the
     * origin of a fullscreen one.
     */
    private RectF origin;
    private final long openTime;

    /**
     * index is the image shown. scrollX is the swipe offset in canvas units, and a positive value
     * moves the images left, toward the next one.
     */
    private int index = 0;
    private float scrollX = 0;
    /** The rectangle last drawn, in the canvas units of draw (page units when embedded). */
    private final RectF rect = new RectF();
    /**
     * Filtering smooths the bitmaps, which are always drawn scaled into their frame.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint backgroundPaint = new Paint();

    public GalleryRect(boolean fullscreen, PageMedia.BaseMedia media) {
        this(fullscreen, media, null);
    }

    public GalleryRect(boolean fullscreen, PageMedia.EmbeddedGalleryMedia media, RectF origin) {
        // The cast selects the private constructor. Only embedded gallery media can be given an
        // origin this way.
        this(fullscreen, (PageMedia.BaseMedia) media, origin);
    }

    private GalleryRect(boolean fullscreen, PageMedia.BaseMedia media, RectF origin) {
        this.fullscreen = fullscreen;
        this.media = media;
        this.origin = origin;
        this.openTime = System.currentTimeMillis();
        if (media instanceof PageMedia.GalleryMedia) {
            PageMedia.GalleryMedia g = (PageMedia.GalleryMedia) media;
            files = g.getFiles() != null ? g.getFiles() : new File[0];
            // Without descriptions, an all-null array of the same length is used, so the indexes
            // of descriptions and images stay aligned.
            descriptions = g.getDescriptions() != null ? g.getDescriptions() : new String[files.length];
        } else if (media instanceof PageMedia.PhotoMedia) {
            files = new File[] { ((PageMedia.PhotoMedia) media).getFile() };
            descriptions = new String[1];
        } else {
            // Other media types have no images; draw then fills only the background.
            files = new File[0];
            descriptions = new String[0];
        }
        bitmaps = new Bitmap[files.length];
        descriptionBitmaps = new Bitmap[files.length];
        // In fullscreen, the background lets the page show through slightly; an embedded gallery
        // has a black background.
        backgroundPaint.setColor(fullscreen ? Color.argb(230, 0, 0, 0) : Color.BLACK);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public PageMedia.BaseMedia getMedia() {
        return media;
    }

    /** Where the gallery was last shown in view coordinates; a fullscreen one opened from it zooms out of it. */
    public RectF getOrigin() {
        return origin;
    }

    /** Releases the images; the fullscreen gallery is closed. */
    public void clear() {
        for (int i = 0; i < bitmaps.length; i++) {
            // Dropping the bitmaps does not end the gallery for good; draw decodes them again when
            // needed.
            bitmaps[i] = null;
            descriptionBitmaps[i] = null;
        }
        if (current == this) {
            current = null;
        }
    }

    /** Draws the gallery; true while it animates and wants to be drawn again. */
    public boolean draw(Canvas canvas, PdfView view) {
        boolean animating = false;
        if (fullscreen) {
            RectF target = new RectF(0, 0, view.getWidth(), view.getHeight());
            // Example: 150 ms after opening, progress is 0.5 and every edge lies halfway between
            // the origin and the view. Without an origin, the gallery is full size at once.
            float progress = origin == null ? 1f : Math.min(1f, (System.currentTimeMillis() - openTime) / (float) ZOOM_ANIMATION_MS);
            if (progress < 1f) {
                animating = true;
                rect.set(origin.left + (target.left - origin.left) * progress, origin.top + (target.top - origin.top) * progress,
                        origin.right + (target.right - origin.right) * progress, origin.bottom + (target.bottom - origin.bottom) * progress);
            } else {
                rect.set(target);
            }
        } else {
            RectF r = pageRect(view);
            if (r == null) {
                return false;
            }
            rect.set(r);
        }
        if (rect.width() <= 0 || rect.height() <= 0) {
            // A gallery with no size draws nothing but still reports an ongoing zoom, so the
            // caller keeps drawing.
            return animating;
        }

        canvas.save();
        // The clip keeps neighbouring images that slide in from showing outside the gallery.
        canvas.clipRect(rect);
        canvas.drawRect(rect, backgroundPaint);
        // Only the current image and its two neighbours are decoded and drawn. At index 0 that is
        // images 0 and 1.
        for (int i = Math.max(0, index - 1); i <= Math.min(files.length - 1, index + 1); i++) {
            Bitmap bm = bitmap(i, view);
            if (bm == null) {
                continue;
            }
            RectF frame = new RectF(rect);
            // Image i is drawn (i - index) widths to the right, minus scrollX. With scrollX = 100,
            // the current image moves 100 units left and the next one shows 100 units of itself.
            frame.offset((i - index) * rect.width() - scrollX, 0);
            canvas.drawBitmap(bm, null, fitCenter(bm, frame), paint);
        }

        PdfReaderActivity reader = PdfReaderActivity.get();
        // The description and close button appear only after the zoom has ended.
        if (fullscreen && reader != null && !animating) {
            Bitmap desc = descriptionBitmap(index, view, reader);
            if (desc != null) {
                canvas.drawBitmap(desc, rect.left + (rect.width() - desc.getWidth()) / 2, rect.bottom - desc.getHeight(), null);
            }
            Bitmap close = reader.getMediaCloseBtnBitmap(media);
            if (close != null) {
                canvas.drawBitmap(close, rect.right - close.getWidth(), rect.top, null);
            }
        }
        if (reader != null && files.length > 1) {
            Bitmap[] dots = reader.getMediaIndicatorDotsBitmaps(media);
            // dots[1] marks the current image and dots[0] the others; both have to be there.
            if (dots != null && dots[0] != null && dots[1] != null) {
                float dotW = dots[0].getWidth();
                // The dot row is centred. With 5 images and 20-unit dots, it starts 50 units left
                // of the centre.
                float x = rect.centerX() - dotW * files.length / 2f;
                float y = rect.bottom - dots[0].getHeight() * 1.5f;
                for (int i = 0; i < files.length; i++) {
                    canvas.drawBitmap(i == index ? dots[1] : dots[0], x + i * dotW, y, null);
                }
            }
        }
        canvas.restore();
        return animating;
    }

    /** true when a double tap lands on the embedded gallery; it becomes the origin of the fullscreen one. */
    public boolean handleDoubleTap(float offX, float offY, MotionEvent e) {
        if (fullscreen || !hit(offX, offY, e)) {
            return false;
        }
        // The drawn rectangle is in view coordinates plus the offsets, so subtracting them stores
        // the origin in view coordinates.
        origin = new RectF(rect);
        origin.offset(-offX, -offY);
        return true;
    }

    /** Swipes to the next or previous image when the fling starts on the gallery. */
    public boolean handleFling(float offX, float offY, MotionEvent e1, float velocityX) {
        if (!hit(offX, offY, e1)) {
            return false;
        }
        // A fling to the left (negative velocity) goes to the next image and one to the right goes
        // back; at either end the index stays.
        if (velocityX < 0 && index < files.length - 1) {
            index++;
        } else if (velocityX > 0 && index > 0) {
            index--;
        }
        scrollX = 0;
        return true;
    }

    /** Moves the images along with a scroll that starts on the gallery. */
    public boolean handleScroll(float offX, float offY, MotionEvent e1, float distanceX) {
        if (!hit(offX, offY, e1)) {
            return false;
        }
        scrollX += distanceX;
        // Swiping past the first or last image is blocked by dropping the offset.
        if ((index == 0 && scrollX < 0) || (index == files.length - 1 && scrollX > 0)) {
            scrollX = 0;
        }
        return true;
    }

    /** Snaps to the image that shows most. */
    public void onTouchUp() {
        if (rect.width() > 0) {
            // A swipe of more than half the width moves to the neighbour, and a shorter one
            // springs back.
            if (scrollX > rect.width() / 2 && index < files.length - 1) {
                index++;
            } else if (scrollX < -rect.width() / 2 && index > 0) {
                index--;
            }
        }
        scrollX = 0;
    }

    private boolean hit(float offX, float offY, MotionEvent e) {
        if (e == null) {
            return false;
        }
        if (fullscreen) {
            // In fullscreen every touch belongs to the gallery.
            return true;
        }
        return rect.contains(e.getX() + offX, e.getY() + offY);
    }

    /** The media rectangle in the page's drawn coordinates; media of a right page lie behind the left page. */
    private RectF pageRect(PdfView view) {
        RectF r = new RectF(media.getScaledRect());
        PdfViewPage viewPage = view.getViewPage();
        if (viewPage != null && viewPage.rightPage != null && viewPage.rightPage.pageIdx == media.getPageIndex()) {
            // On a two-page spread, the right page is drawn after the left one, so its media move
            // right by the left page's drawn width.
            r.offset(viewPage.leftPage.drawRectF.width(), 0);
        }
        return r;
    }

    private static RectF fitCenter(Bitmap bm, RectF frame) {
        // The image keeps its aspect ratio. A 400x200 image in a 300x300 frame gets scale 0.75 and
        // is drawn 300x150, centred.
        float scale = Math.min(frame.width() / bm.getWidth(), frame.height() / bm.getHeight());
        float w = bm.getWidth() * scale, h = bm.getHeight() * scale;
        return new RectF(frame.centerX() - w / 2, frame.centerY() - h / 2, frame.centerX() + w / 2, frame.centerY() + h / 2);
    }

    private Bitmap bitmap(int i, PdfView view) {
        if (bitmaps[i] == null && files[i] != null && files[i].exists()) {
            // The first decode reads only the image size, so the sample size can be chosen before
            // any pixels are loaded.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(files[i].getAbsolutePath(), bounds);
            int max = Math.max(view.getWidth(), view.getHeight());
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            // The sample size doubles while the image would still reach the longer view side. A
            // 4000-pixel image in a 1000-pixel view gives 2, then 4, and stops at 8 because 500 <
            // 1000, so it is decoded 1000 pixels wide. A view with no size leaves it at 1.
            while (max > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2) >= max) {
                opts.inSampleSize *= 2;
            }
            // A missing file or a failed decode leaves the entry null, and it is tried again on
            // the next draw.
            bitmaps[i] = BitmapFactory.decodeFile(files[i].getAbsolutePath(), opts);
        }
        return bitmaps[i];
    }

    private Bitmap descriptionBitmap(int i, PdfView view, PdfReaderActivity reader) {
        // The length check also covers a descriptions array with fewer entries than there are
        // images.
        if (i >= descriptions.length || descriptions[i] == null || descriptions[i].length() == 0) {
            return null;
        }
        if (descriptionBitmaps[i] == null) {
            // The text is laid out at the full view width. If rendering fails, nothing is cached
            // and it is tried again on the next draw.
            try {
                TextBitmapRenderer renderer = reader.getPhotoDescriptionImageRenderer(media);
                renderer.setWidth(view.getWidth());
                descriptionBitmaps[i] = renderer.renderToBitmap(descriptions[i]);
            } catch (Throwable t) {
                return null;
            }
        }
        return descriptionBitmaps[i];
    }
}
