/*
 * Extends the base reader activity with this app's hello-message display, issue opening and
 * restore feedback. Hello messages with images, pages or frames go to the base layout; otherwise
 * their HTML is shown in one reused HelloFragment, placed in a different container on tablets.
 * Issues open through a reader intent, with a push animation on success. A restore started by
 * launchRestore reports back through onDone. The push service is flagged active only between
 * onResume and onPause.
 */
package com.obnomex.swmh;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.StartupTask;
import com.obnomex.p4p.catalog.HelloMessages;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.cloud.BookmarkItem;
import com.obnomex.pdf.PdfConfig;

import de.tortador.pnpdigital.R;

public class PNPActivity extends P4PActivity implements StartupTask.StartupListener {

    /**
     * Created on first use and shared by both hello-message paths; its html is overwritten before
     * each fragment transaction.
     */
    protected HelloFragment helloFragment;

    /**
     * Does nothing without a valid app state, hello messages or HTML. The HTML path runs only when
     * images, pages and frames are all null. It uses the overlay container on phones but the
     * settings container on tablets.
     */
    @Override
    public void layoutShowAllHelloMessages(View button) {
        AppState s = App.getInstance().getAppState();
        if (s == null || !s.isValid())
            return;

        HelloMessages hMessages = s.getConfig().getHelloMessages();
        if (hMessages == null)
            return;

        // these message kinds are shown by the default layout
        if (hMessages.getImages() != null || hMessages.getPages() != null || hMessages.getFrames() != null) {
            super.layoutShowAllHelloMessages(button);
            return;
        }

        String html = hMessages.getHtml();
        if (html == null)
            return;

        if (helloFragment == null)
            helloFragment = new HelloFragment();
        helloFragment.html = html;
        int container = R.id.overlayContainer;
        if (PNPApp.getInstance2().isTablet2())
            container = R.id.settingsContainer;
        getSupportFragmentManager().beginTransaction().replace(container, helloFragment, null).commit();
    }

    @Override
    public void layoutShowNewHelloMessages(View button) {
        AppState s = App.getInstance().getAppState();
        if (s == null || !s.isValid())
            return;

        HelloMessages hMessages = s.getConfig().getHelloMessages();
        if (hMessages == null)
            return;

        // Unlike the show-all path, this tests only for new content, so images already seen do not
        // stop new HTML from being shown here.
        if (hMessages.hasNewImages() || hMessages.hasNewPages() || hMessages.hasNewFrames()) {
            super.layoutShowNewHelloMessages(button);
            return;
        }

        if (hMessages.hasNewHtml()) {
            String text = hMessages.getHtml();
            // Marked as shown before the null check, so a null HTML still clears the new flag and
            // is not offered again.
            hMessages.markHtmlShown();

            if (text == null)
                return;

            if (helloFragment == null)
                helloFragment = new HelloFragment();
            helloFragment.html = text;
            // New messages use the hello container on phones, not the overlay container used by
            // the show-all path.
            int container = R.id.helloContainer;
            if (PNPApp.getInstance2().isTablet2())
                container = R.id.settingsContainer;
            getSupportFragmentManager().beginTransaction().replace(container, helloFragment, null).commit();
        }

    }

    @Override
    public boolean openIssue(PdfDocument doc, int f, boolean append) {
        if (doc == null) {
            return false;
        }
        try {
            // The third argument is always false here; f and append are passed through unchanged
            // from the caller.
            PdfConfig.ReaderIntentBuilder i = createPdfReader(doc, f, false, append);
            i.setTitle(doc.getName());
            i.getIntent().putExtra("publisherName", getString(R.string.app_title));
            // The animation runs only after a successful start. A null document, or any exception
            // while building or starting the reader, yields false.
            boolean started = i.start();
            if (started) {
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
            }
            return started;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * StartupTask callback: flag selects the restored or the failed message, and any failure while
     * showing the dialog is swallowed.
     */
    @Override
    public void onDone(boolean flag) {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(flag ? R.string.aboRestoredOK : R.string.aboRestoreFailed);
            b.setPositiveButton(android.R.string.ok, null);
            b.create().show();
        } catch (Exception e) {
        }
    }

    public void launchRestore(View v) {
        // This activity is both the context and the listener, so the result arrives in onDone
        // above.
        new StartupTask(this, this).execute(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets are locked to portrait; phones keep the orientation set elsewhere.
        if (PNPApp.getInstance2().isTablet2()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FCMIntentService.setActive(this, true);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so the service stops treating this activity as active
        // before the pause proceeds.
        FCMIntentService.setActive(this, false);
        super.onPause();
    }

    @Override
    public boolean openCloudIssue(BookmarkItem bookmark) {
        if (bookmark == null)
            return false;
        try {
            // A null bookmark is rejected before super is called, and any exception from super
            // yields false.
            boolean started = super.openCloudIssue(bookmark);
            if (started) {
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
            }
            return started;
        } catch (Exception e) {
            return false;
        }
    }
}
