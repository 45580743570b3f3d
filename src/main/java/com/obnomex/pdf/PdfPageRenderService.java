/*
 * Renders one page of a PDF file into an image file in the background and announces the outcome on
 * the event bus with the output path. onHandleIntent checks the action and extras, then calls
 * renderPage, which validates the bundle, opens or reuses the document, sizes the page, draws it
 * into a bitmap and compresses it to the cover file. The opened document is kept in a field
 * between intents, so consecutive requests for the same file do not reopen it. onDestroy
 * re-enables the held document and then ends the process.
 */
package com.obnomex.pdf;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.obnomex.events.EventBus;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfPageItem;
import com.obnomex.pdf.engine.PdfSource;

import java.io.File;
import java.io.FileOutputStream;

public class PdfPageRenderService extends IntentService {

    /**
     * Document opened by an earlier request. Its name is compared with the requested absolute
     * path, and a new document is opened only when they differ.
     */
    protected PdfSource pdfDocument = null;

    protected Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    protected int jpegQuality = 80;

    /**
     * Returns false on a missing PDF path, a missing cover path, a negative page index, both sizes
     * unset or a page index past the end. Otherwise it returns whether bitmap compression into the
     * cover file succeeded.
     */
    private boolean renderPage(Bundle intentBundle) {

        String pdfFilePath = intentBundle.getString("dirPath", "");
        File pdfFile = pdfFilePath.isEmpty() ? null : new File(pdfFilePath);
        String coverFilePath = intentBundle.getString("coverFile", "");
        File coverFile = coverFilePath.isEmpty() ? null : new File(coverFilePath);

        if (pdfFile == null || !pdfFile.exists() || coverFile == null)
            return false;

        int rawPageIdx = intentBundle.getInt("rawPageIndex", -1);
        if (rawPageIdx < 0)
            return false;

        int width = intentBundle.getInt("imageWidth", -1);
        int height = intentBundle.getInt("imageHeight", -1);
        // A negative size means that side is unset, and at least one side is required. A zero
        // passes this check but matches no sizing branch below, so for example width 0 with height
        // -1 keeps the page's current view size.
        if (width < 0 && height < 0)
            return false;

        boolean docOk = pdfFile.exists();

        if (docOk && (pdfDocument == null || !pdfDocument.getName().equals(pdfFile.getAbsolutePath()))) {

            if (pdfDocument != null) {

                String name = pdfDocument.getName();
                try {
                    // The outgoing document is disabled before it is replaced. Errors are ignored
                    // so a new document can still be opened.
                    pdfDocument.setEnabled(false);
                } catch (Throwable t) {
                }
            }

            try {
                PDFCore core = new PDFCore(pdfFile.getAbsolutePath(), PdfConfig.DEFAULT_CACHE_SIZE);
                pdfDocument = core;

                docOk = core.isOpened();

            } catch (Throwable t) {
                docOk = false;
            }
        }

        if (!docOk)
            return false;

        if (rawPageIdx >= pdfDocument.getPageCount())
            return false;

        PdfPageItem pageItem = pdfDocument.getPage(rawPageIdx);

        Rect rect = new Rect();

        // When both sides are given, the page is fitted to the height first and refitted to the
        // width only if it is too wide. For a 500x800 box where the height fit gives width 600,
        // the page ends up 500 wide.
        if (width < 0 && height > 0) {//fit to height
            pageItem.fitToHeight(height);
        } else if (width > 0 && height < 0) {//fit to width
            pageItem.fitToWidth(width);
        } else if (width > 0 && height > 0) {//try best fit
            pageItem.fitToHeight(height);
            if (pageItem.getViewWidth() > width)
                pageItem.fitToWidth(width);
        }

        rect.set(0, 0, pageItem.getViewWidth(), pageItem.getViewHeight());

        Bitmap cover = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);

        if (cover == null)
            return false;

        boolean ret = false;
        FileOutputStream out = null;

        try {
            // Draws the whole sized page into the bitmap, starting at the rect origin (0, 0).
            pageItem.getSource().drawTile(rawPageIdx, cover, rect.width(), rect.height(), rect.left, rect.top, rect.width(), rect.height());

            out = new FileOutputStream(coverFile);
            // The compress result becomes the method's result, using the format and quality held
            // in the fields above.
            ret = cover.compress(compressFormat, jpegQuality, out);
        } catch (Throwable t) {
        } finally {
            try {
                out.close();
            } catch (Throwable t) {
            }
        }

        return ret;
    }

    public PdfPageRenderService() {
        // Name of the worker thread that handles the queued intents.
        super("PageRenderService");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (pdfDocument != null) {
            try {
                pdfDocument.setEnabled(true);
            } catch (Throwable t) {
            }
        }

        // Terminates the whole process, so the next start begins with no open document.
        System.exit(0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        // Other actions and intents without extras are dropped without posting any event.
        if (!intent.getAction().equals("com.obnomex.pdfPageRenderService.RENDER_PAGE") || extras == null)
            return;

        String coverFilePath = extras.getString("coverFile", "");

        try {
            // Exceptions thrown while rendering fall through to the failure post. Every intent
            // that passes the check above therefore posts exactly one event carrying the cover
            // path.
            if (renderPage(extras)) {//render cover
                EventBus.post("com.obnomex.pdfPageRenderService.RENDER_SUCCESS", coverFilePath);
                return;
            }
        } catch (Throwable t) {
        }

        EventBus.post("com.obnomex.pdfPageRenderService.RENDER_FAILED", coverFilePath);
    }
}
