/*
 * Runnable that asks the reader's overlay controller, found through the given task, to refresh the
 * current pages, doing nothing while that controller is null.
 */
package com.obnomex.pdf;

 class OverlayHideRunnable implements Runnable {
    final PdfReaderActivity.SetBookmarkTask task;

    OverlayHideRunnable(PdfReaderActivity.SetBookmarkTask setbookmarktask) {
        task = setbookmarktask;
    }

    @Override
    public void run() {
        final PdfOverlayAdapter overlayController =
                task.reader.mOverlayController;
        if (overlayController != null) {
            overlayController.refreshCurrentPages();
        }
    }
}
