/*
 * A Runnable that, when run, has the given WebViewDialog load a page key or URL.
 */
package com.obnomex.swmh;

class UrlLoadTask implements Runnable {

    final WebViewDialog dialog;
    final String url;

    UrlLoadTask(WebViewDialog dialog, String url) {
        this.dialog = dialog;
        this.url = url;
    }

    @Override
    public void run() {
        dialog.loadPage(url);
    }
}
