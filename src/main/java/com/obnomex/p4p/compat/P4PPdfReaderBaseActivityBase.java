/*
 * Creates a storage state monitor in onCreate and forwards onStart and onStop to it, each after
 * the superclass call, so subclasses get monitoring while the activity is started.
 */
package com.obnomex.p4p.compat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.StorageManager;

public class P4PPdfReaderBaseActivityBase
    extends AppCompatActivity {

    protected StorageManager.StorageStateMonitor mStorageMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStorageMonitor = StorageManager.createStateMonitor(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStorageMonitor.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStorageMonitor.onStop();
    }
}
