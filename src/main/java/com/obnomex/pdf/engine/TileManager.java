package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.util.LruCache;

import com.obnomex.pdf.PageFileListener;
import com.obnomex.pdf.PageStateListener;
import com.obnomex.pdf.PdfPageState;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.ThumbnailCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Render cache of the reader: fit-page tiles, zoomed cutout tiles of the visible area and page
 * thumbnails, rendered one at a time by a worker thread from the pages' sources. Thumbnails are
 * also kept on disk in the document's ThumbnailCache.
 */
public class TileManager {

    public static final String TAG = "TileManager";

    /** Tile kinds, part of the tile key. Kinds 1 and 5 are the fit-page tiles PdfPageItem asks for. */
    public static final int KIND_PAGE = 1;
    public static final int KIND_THUMB = 2;
    public static final int KIND_CUTOUT = 3;
    public static final int KIND_FIT = 5;

    /** Byte budget of all cached tiles. */
    public final int maxMemory;
    protected final int maxSingleTileBytes;

    public final LruCache<Long, TileResult> tileCache;
    /** The zoomed cutout of each page, latest pages last. */
    protected final LinkedHashMap<Integer, TileResult> cutouts = new LinkedHashMap<Integer, TileResult>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, TileResult> eldest) {
            return size() > 4;
        }
    };
    protected final LinkedList<Runnable> queue = new LinkedList<>();
    /** The tile queued or being rendered for each key. */
    protected final Map<Long, TileResult> pending = new HashMap<>();
    protected final ThumbnailCache thumbnailCache;
    protected int generation = 0;

    public final Worker worker;

    public TileManager(File pdfDir, int maxAllTilesBytes, int maxSingleTileBytes) {
        this.maxMemory = maxAllTilesBytes;
        this.maxSingleTileBytes = maxSingleTileBytes;
        this.tileCache = new LruCache<Long, TileResult>(Math.max(1, maxAllTilesBytes)) {
            @Override
            protected int sizeOf(Long key, TileResult value) {
                return value.byteCount;
            }
        };
        this.thumbnailCache = ThumbnailCache.open(pdfDir);
        this.worker = new Worker();
        this.worker.start();
    }

    /** Packs kind (6 bits), page (16 bits), width and height (21 bits each) into one key. */
    public long getTileKey(int pageIdx, long kind, int w, int h) {
        return (kind << 58) | (((long) pageIdx & 0xFFFF) << 42) | (((long) w & 0x1FFFFF) << 21) | ((long) h & 0x1FFFFF);
    }

    protected static int keyPage(long key) {
        return (int) ((key >>> 42) & 0xFFFF);
    }

    protected static int keyKind(long key) {
        return (int) (key >>> 58);
    }

    /** Drops the page's fit and cutout tiles; its thumbnail stays. */
    public void clearTiles(int pageIdx) {
        for (Long key : tileCache.snapshot().keySet()) {
            if (keyPage(key) == pageIdx && keyKind(key) != KIND_THUMB) {
                tileCache.remove(key);
            }
        }
        synchronized (cutouts) {
            cutouts.remove(pageIdx);
        }
    }

    /** Drops every tile of the page, thumbnail included, except keep (may be null). */
    public void releasePageTiles(int pageIdx, TileResult keep) {
        for (Map.Entry<Long, TileResult> e : tileCache.snapshot().entrySet()) {
            if (keyPage(e.getKey()) == pageIdx && e.getValue() != keep) {
                tileCache.remove(e.getKey());
            }
        }
        synchronized (cutouts) {
            if (cutouts.get(pageIdx) != keep) {
                cutouts.remove(pageIdx);
            }
        }
    }

    /**
     * Queues a tile for (re-)rendering, newest first. A tile already queued is not queued twice; a
     * request for a key that is already queued or rendering hands its listeners to that tile.
     */
    public void enqueue(TileResult tile) {
        synchronized (queue) {
            if (queue.contains(tile)) {
                return;
            }
            TileResult other = pending.get(tile.key);
            if (other != null && other != tile) {
                other.addListeners(tile.getListeners());
                return;
            }
            pending.put(tile.key, tile);
            queue.addFirst(tile);
        }
        worker.wakeUp();
    }

    protected void enqueueLast(Runnable job) {
        synchronized (queue) {
            queue.addLast(job);
        }
        worker.wakeUp();
    }

    /**
     * The zoomed cutout tile of the page for the zoomed page size zoomedW x zoomedH. A new one is
     * queued for the clip and returned before it is rendered (its bounds are empty until then); an
     * existing one may cover an older clip, the caller requests it again. A cutout for another
     * zoom replaces the page's previous one whether clear is set or not.
     */
    public TileResult findTile(int pageIdx, boolean clear, int zoomedW, int zoomedH, Rect clip, PageStateListener l) {
        TileResult tile;
        synchronized (cutouts) {
            tile = cutouts.get(pageIdx);
            if (tile != null && tile.pageW == zoomedW && tile.pageH == zoomedH) {
                tile.addListener(l);
                return tile;
            }
            tile = new TileResult(KIND_CUTOUT, pageIdx, zoomedW, zoomedH, clip, false, l);
            cutouts.put(pageIdx, tile);
        }
        enqueue(tile);
        return tile;
    }

    /**
     * The page's thumbnail, fitted into the reader's thumbnail size. null until it is loaded or
     * rendered; then the listener gets onPageStateChanged.
     */
    public TileResult getTile(int rawIdx, PageStateListener l) {
        int[] size = thumbSize(rawIdx);
        if (size == null) {
            return null;
        }
        long key = getTileKey(rawIdx, KIND_THUMB, size[0], size[1]);
        TileResult tile = tileCache.get(key);
        if (tile != null && tile.getBitmap() != null) {
            return tile;
        }
        synchronized (queue) {
            TileResult queued = pending.get(key);
            if (queued != null) {
                queued.addListener(l);
                return null;
            }
            TileResult thumb = new TileResult(KIND_THUMB, rawIdx, size[0], size[1], null, true, l);
            pending.put(key, thumb);
            queue.addLast(thumb);
        }
        worker.wakeUp();
        return null;
    }

    /**
     * Renders the page fitted into w x h, writes it to out and calls the listener with the file,
     * or with null on failure; the call comes from the worker thread.
     */
    public void renderPageToFile(final int rawIdx, final int w, final int h, final File out, final Bitmap.CompressFormat format,
                                 final int quality, final PageFileListener listener) {
        final int gen = ++generation;
        enqueueLast(new Runnable() {
            @Override
            public void run() {
                File result = null;
                PdfPageItem item = pageItem(rawIdx);
                if (item != null) {
                    float scale = Math.min(w / (float) item.pdfWidth, h / (float) item.pdfHeight);
                    int pw = Math.max(1, Math.round(item.pdfWidth * scale));
                    int ph = Math.max(1, Math.round(item.pdfHeight * scale));
                    Bitmap bm = renderArea(item, pw, ph, new Rect(0, 0, pw, ph));
                    if (bm != null) {
                        FileOutputStream os = null;
                        try {
                            os = new FileOutputStream(out);
                            if (bm.compress(format, quality, os)) {
                                result = out;
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "renderPageToFile", t);
                        } finally {
                            try {
                                if (os != null) os.close();
                            } catch (Throwable ignore) {
                            }
                        }
                    }
                }
                if (listener != null) {
                    listener.onPageFile(result, rawIdx, gen);
                }
            }
        });
    }

    protected PdfPageItem pageItem(int rawIdx) {
        try {
            PdfPageItem[] pages = PdfReaderActivity.get().getAllPdfRawPages();
            return rawIdx >= 0 && rawIdx < pages.length ? pages[rawIdx] : null;
        } catch (Throwable t) {
            return null;
        }
    }

    protected int[] thumbSize(int rawIdx) {
        PdfPageItem item = pageItem(rawIdx);
        PdfReaderActivity reader = PdfReaderActivity.get();
        if (item == null || reader == null) {
            return null;
        }
        int maxW = item.isLandscape() ? reader.getPdfDoublePageThumbWidth() : reader.getPdfPageThumbWidth();
        int maxH = reader.getPdfPageThumbHeight();
        float scale = Math.min(maxW / (float) item.pdfWidth, maxH / (float) item.pdfHeight);
        return new int[] { Math.max(1, Math.round(item.pdfWidth * scale)), Math.max(1, Math.round(item.pdfHeight * scale)) };
    }

    /** Renders the area of the page scaled to pageW x pageH; null when the source cannot draw it. */
    protected Bitmap renderArea(PdfPageItem item, int pageW, int pageH, Rect area) {
        if (area.width() <= 0 || area.height() <= 0) {
            return null;
        }
        try {
            Bitmap bm = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
            PdfSource source = item.getSource();
            if (source != null && source.drawTile(item.getPageIdx(), bm, pageW, pageH, area.left, area.top, area.width(), area.height())) {
                return bm;
            }
            bm.recycle();
        } catch (Throwable t) {
            Log.e(TAG, "render", t);
        }
        return null;
    }

    /** The tiles' render thread; it sleeps until work is queued. */
    public class Worker extends Thread {

        Worker() {
            super("TileManager");
            setDaemon(true);
            setPriority(Thread.NORM_PRIORITY - 1);
        }

        public void wakeUp() {
            synchronized (queue) {
                queue.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                Runnable job;
                synchronized (queue) {
                    while (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    job = queue.removeFirst();
                }
                try {
                    job.run();
                } catch (Throwable t) {
                    Log.e(TAG, "worker", t);
                }
            }
        }
    }

    /**
     * One rendered tile: the area bounds of the page scaled to pageW x pageH (the whole page
     * unless an area was requested), its bitmap and the listeners to tell when it is ready.
     */
    public class TileResult extends PdfPageState implements Runnable {

        public final int pageIdx;
        public final AtomicBoolean ready = new AtomicBoolean(false);
        protected final int kind;
        protected final int pageW, pageH;
        protected final long key;
        protected final boolean thumb;
        protected Rect requestedRect;
        protected int byteCount;

        public TileResult(int kind, int pageIdx, int pageW, int pageH, Rect requested, boolean thumb, PageStateListener l) {
            super(pageIdx, l, true);
            this.kind = kind;
            this.pageIdx = pageIdx;
            this.pageW = pageW;
            this.pageH = pageH;
            this.thumb = thumb;
            this.key = getTileKey(pageIdx, kind, pageW, pageH);
            this.pageBounds.set(0, 0, pageW, pageH);
            this.viewBounds.setEmpty();
            setRequestedRect(requested);
        }

        public int getPageIdx() {
            return pageIdx;
        }

        /** The area the bitmap covers, in pixels of the scaled page. */
        public Rect getBounds() {
            return viewBounds;
        }

        /** true when the tile is rendered for an area that holds rect. */
        public boolean coversRect(Rect rect) {
            return ready.get() && viewBounds.contains(rect);
        }

        public synchronized void setRequestedRect(Rect rect) {
            requestedRect = rect == null ? null : new Rect(rect);
        }

        public void draw(Canvas canvas, Rect dst, Paint paint) {
            Bitmap bm = getBitmap();
            if (bm != null) {
                canvas.drawBitmap(bm, null, dst, paint);
            }
        }

        /** The area to render: the requested one with a margin, within the page and the size limit. */
        protected synchronized Rect renderRect() {
            if (requestedRect == null || kind != KIND_CUTOUT) {
                return new Rect(0, 0, pageW, pageH);
            }
            Rect r = new Rect(requestedRect);
            r.inset(-r.width() / 4, -r.height() / 4);
            if (!r.intersect(0, 0, pageW, pageH)) {
                return new Rect();
            }
            long maxPixels = Math.max(1, maxSingleTileBytes / 4);
            if ((long) r.width() * r.height() > maxPixels) {
                r.set(requestedRect);
                r.intersect(0, 0, pageW, pageH);
            }
            return r;
        }

        @Override
        public void run() {
            try {
                render();
            } finally {
                synchronized (queue) {
                    if (pending.get(key) == this && !queue.contains(this)) {
                        pending.remove(key);
                    }
                }
            }
        }

        protected void render() {
            PdfPageItem item = pageItem(pageIdx);
            if (item == null) {
                return;
            }
            Bitmap bm = null;
            boolean fromPdf = true;
            if (kind == KIND_THUMB && thumbnailCache != null && thumbnailCache.isThumbCached(pageIdx)) {
                bm = thumbnailCache.loadThumb(pageIdx);
                fromPdf = false;
            }
            Rect area = kind == KIND_THUMB ? new Rect(0, 0, pageW, pageH) : renderRect();
            if (bm == null) {
                fromPdf = true;
                bm = renderArea(item, pageW, pageH, area);
                if (bm != null && kind == KIND_THUMB && thumbnailCache != null) {
                    thumbnailCache.saveThumb(pageIdx, bm);
                }
            }
            if (bm == null) {
                // Not drawable yet (e.g. a page still downloading): asked again on the next draw.
                return;
            }
            synchronized (this) {
                tileCache.remove(key);
                this.bitmap = bm;
                this.byteCount = bm.getByteCount();
                this.viewBounds.set(area);
                this.generation++;
                ready.set(true);
            }
            if (kind != KIND_CUTOUT) {
                tileCache.put(key, this);
            }
            for (PageStateListener l : getListeners()) {
                l.onPageStateChanged(this, thumb && fromPdf);
            }
        }
    }
}
