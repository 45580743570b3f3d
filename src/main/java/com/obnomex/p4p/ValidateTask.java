/*
 * Verifies one CachedAbo as a P4PAsyncTask2 and reports the resulting AboStatus to an optional
 * listener. The listener gets onStarted before the work and onFinished after it, both with the
 * same source object.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.catalog.CachedAbo;

public class ValidateTask extends P4PAsyncTask2 {

    private ResultListener listener;

    private CachedAbo source;


    public static interface ResultListener {

        public void onStarted(CachedAbo dto);

        public void onFinished(CachedAbo.AboStatus status, CachedAbo dto);
    }


    public ValidateTask(CachedAbo dto, ResultListener listener) {

        this.source = dto;
        this.listener = listener;
    }


    @Override
    protected void onPreExecute() {

        if( listener != null )
            listener.onStarted(source);
    }

    @Override
    protected Object doInBackground(Object[] params) {

        // A missing source yields INVALID without calling verify.
        return source != null ? source.verify() : CachedAbo.AboStatus.INVALID;
    }

    @Override
    protected void onPostExecute(Object result) {

        CachedAbo.AboStatus status = (CachedAbo.AboStatus) result;
        if( listener != null )
            listener.onFinished(status, source);

        // The listener runs first, then the parent's post-execute handling receives the same
        // status.
        super.onPostExecute(status);
    }

}
