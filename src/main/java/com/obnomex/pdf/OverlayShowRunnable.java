/*
 * Refreshes the overlay for the pages now shown, via the reader held by the given task, and skips
 * the call when no overlay controller exists.
 */
package com.obnomex.pdf;

 class OverlayShowRunnable implements Runnable {
    final PdfReaderActivity.SetBookmarkTask task;

    OverlayShowRunnable(PdfReaderActivity.SetBookmarkTask setbookmarktask) {
        task = setbookmarktask;
    }

    @Override
    public void run() {
        final PdfOverlayAdapter overlayController =
                task.reader.mOverlayController;
        if (overlayController != null)
            overlayController.refreshCurrentPages();
    }
}
