/*
 * Requests probe-subscription place info for a catalog page through ServerApi.loadPdfPlace as a
 * P4PAsyncTask2. The product id arrives as the first execute parameter, and the parsed Result goes
 * to the listener.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.util.gui.BlockingProgressHost;

public class PdfPlaceTask extends P4PAsyncTask2 {

    private BlockingProgressHost progressDialog;

    private PdfPlaceListener listener;

    private ProductGroup page;


    public static interface PdfPlaceListener {

        public void onPdfPlaceLoaded(ServerApi.Result<ServerApi.PdfPlaceInfo> result);
    }


    public PdfPlaceTask(ProductGroup page, BlockingProgressHost progressDialog, PdfPlaceListener listener){

        this.listener = listener;
        this.progressDialog = null;

        // A child page, one with parentId of zero or more, is replaced by its parent, so the place
        // id sent to the server is the parent group's id.
        this.page = page.getParentId() >= 0 ? page.getParent() : page;
    }

    @Override
    protected void onPreExecute(){

        if( progressDialog != null )
            progressDialog.showBlockingProgressDialog();
    }

    @Override
    protected Object doInBackground(Object[] params) {

        // The page's group id is sent as pdf_place_id and params[0] must be the product id String.
        return ServerApi.loadPdfPlace(this.page.getGroupId(),
                (String) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {

        ServerApi.Result<ServerApi.PdfPlaceInfo> res =
                (ServerApi.Result<ServerApi.PdfPlaceInfo>) result;
        // The listener is notified before the progress host is hidden, the reverse of
        // PdfDocumentsTask's order.
        if( listener != null )
            listener.onPdfPlaceLoaded(res);

        if( progressDialog != null )
            progressDialog.hideBlockingProgressDialog();
    }
}
