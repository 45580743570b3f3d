/*
 * Offline manager that keeps the same encrypted local stores but does no network work:
 * uploadChanges only saves, and download, merge and applying syncs do nothing.
 */
package com.obnomex.p4p.cloud;

import java.io.File;

public class LocalCloudManager extends CloudManager{
    protected LocalCloudManager(File directory, final String encryptionKey) {
        super(directory, encryptionKey);
    }

    @Override
    public synchronized void uploadChanges(){
        save();
    }

    @Override
    public synchronized void downloadAll(){
    }

    @Override
    public void mergeToSso(CloudManager oldManager) {

    }

    @Override
    synchronized void applySyncResult(SyncTask task){
    }
}
