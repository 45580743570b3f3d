/*
 * Base activity that owns one indeterminate loading dialog, shown and hidden through the
 * BlockingProgressIndicator methods, and closes itself without a transition animation. Cancelling
 * that dialog closes the activity. It also answers link dialogs: with a URL it opens the address
 * in a viewer and closes, and without one it lists the update check results.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.catalog.UpdateChecks;
import com.obnomex.util.gui.BlockingProgressIndicator;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.Objects;

public class PdfTestActivity extends P4PActivity implements BlockingProgressIndicator {
  private ProgressDialog pDlg;

  protected void closeActivity() {
    // overridePendingTransition(0, 0) must follow finish to suppress the exit animation of this
    // close.
    finish();
    overridePendingTransition(0, 0);
  }

  /**
   * Closes the activity; takes a View so it can be bound as a click handler.
   * 
   * @param v the clicked view
   */
  public void finishFromLayout(View v) {
    closeActivity();
  }

  @Override
  public void hideBlockingProgressDialog() {
    // The null check covers calls before onCreate has built the dialog; dismiss runs only while it
    // is showing.
    if (pDlg != null) {
      if (pDlg.isShowing()) {
        pDlg.dismiss();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    pDlg = new ProgressDialog(this);
    pDlg.setMessage(getText(R.string.loading));
    pDlg.setIndeterminate(true);
    pDlg.setCanceledOnTouchOutside(false);
    // Back cancels the dialog while a touch outside does not, and cancelling closes the whole
    // activity.
    pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        closeActivity();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu, menu);
    return true;
  }

  @Override
  public void showBlockingProgressDialog() {
    if (pDlg == null) {
      return;
    }
    pDlg.show();
  }

  @Override
  protected void showLinkDialog(String keyToday, String message,
      final String url) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(R.string.ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A non-empty URL opens in a new task via ACTION_VIEW and this activity closes; a null
            // or empty one instead shows the results of UpdateChecks.collectResults for the app's
            // config in a second dialog.
            if (url != null && url.length() > 0) {
              Intent gotoIntent = new Intent(Intent.ACTION_VIEW);
              gotoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              gotoIntent.setData(Uri.parse(url));
              startActivity(gotoIntent);
              closeActivity();
            } else if (url == null || url.length() == 0) {
              hideBlockingProgressDialog();
              PdfTestActivity activity = PdfTestActivity.this;
              Objects.requireNonNull(activity);
              ArrayList<String> results = UpdateChecks.collectResults(
                  App.getInstance().getAppState().getConfig());
              AlertDialog.Builder b = new AlertDialog.Builder(activity);
              b.setTitle("ForceUpdateCheck test results");
              b.setMessage(TextUtils.join("\n", results));
              AlertDialog dlg = b.create();
              dlg.show();
            }
          }
        });
    // Not cancelable, so the dialog ends only through its OK button.
    builder.setCancelable(false);
    AlertDialog aDlg = builder.create();
    aDlg.show();
  }
}
