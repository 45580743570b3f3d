/*
 * Runs the coupon-check request for one order id through ServerApi.loadPdfDocuments as a
 * P4PAsyncTask2. It shows an optional blocking progress host before the request and hides it
 * afterwards. It records coupon purchases when documents come back, then hands the whole Result to
 * the listener.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.BlockingProgressHost;

import java.util.Vector;

public class PdfDocumentsTask extends P4PAsyncTask2 {

    private BlockingProgressHost progressDialog;

    private PdfDocumentsListener listener;


    public interface PdfDocumentsListener {

        public void onDocumentsLoaded(ServerApi.Result<Vector<ServerApi.PdfDocument>> result);
    }


    public PdfDocumentsTask(BlockingProgressHost progress, PdfDocumentsListener listener){

        progressDialog = progress;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute(){

        if( progressDialog != null )
            progressDialog.showBlockingProgressDialog();
    }

    @Override
    protected Object doInBackground(Object[] params) {

        // params[0] must be the order id as a String; any other type fails the cast.
        ServerApi.Result<Vector<ServerApi.PdfDocument>> result =
                ServerApi.loadPdfDocuments((String) params[0]);

        // loadPdfDocuments always sets a non-null vector, so the size check is reached safely;
        // tracking happens only when documents were actually found.
        if( result.success && result.value.size() > 0 )
            App.getInstance().trackCouponPurchases(result.value);

        return result;
    }

    @Override
    protected void onPostExecute(Object result) {

        final ServerApi.Result<Vector<ServerApi.PdfDocument>> res =
                (ServerApi.Result<Vector<ServerApi.PdfDocument>>) result;
        // The progress host is hidden before the listener runs, so the listener's own UI is not
        // covered by it.
        if( progressDialog != null )
            progressDialog.hideBlockingProgressDialog();
        if( listener != null )
            listener.onDocumentsLoaded(res);
    }
}
