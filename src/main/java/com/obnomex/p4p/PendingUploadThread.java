/*
 * Background thread that refreshes locally stored HTML files from the config's list once a network
 * is available. It waits briefly for connectivity, gives up if none appears, then downloads and
 * stores each file the storage reports as expired.
 */
package com.obnomex.p4p;

import com.obnomex.util.HttpRequests;

import java.util.List;

public class PendingUploadThread extends Thread{

    @Override
    public void run(){

        boolean DEBUG = AppConfig.debug;

        // wait a few seconds, wait for a valid network connection
        for( int count = 10; count > 0; count-- ){

            if( AppSession.isNetworkAvailable() )
                break;
            try{
                Thread.sleep( 1000 );
            } catch ( Throwable t ){
                //do nothing
            }
        }

        // Checked again because the loop can also end by running out of attempts, not only by
        // finding a network.
        if( !AppSession.isNetworkAvailable() )
            return;

        // download each html file that is outdated in the local storage
        if (App.getInstance().getAppState() != null
                && App.getInstance().getAppState().getConfig() != null) {

            List<com.obnomex.p4p.catalog.AppConfig.HtmlFile> files = App.getInstance().getAppState().getConfig().getHtmlFiles();

            for( com.obnomex.p4p.catalog.AppConfig.HtmlFile file : files ){
                try {
                    // Expiry is decided by name and modified stamp. Storing with the same stamp
                    // makes the file count as current on the next run.
                    if( App.getInstance().getStorage().isExpired(file.name, file.modified ) ){
                        HttpRequests.HttpResponse<String> res = HttpRequests.getFixingCharset(file.url);
                        App.getInstance().getStorage().storeText(file.name, res.getBody(), file.modified );
                    }
                }catch (Throwable t){
                    //ignore
                }

            }
        }
    }

}
