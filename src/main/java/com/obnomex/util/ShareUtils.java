/*
 * Shares a bitmap or mail text through Android's app chooser. shareImage2 starts an AsyncTask that
 * shows a progress dialog and compresses the bitmap off the main thread into a timestamped file in
 * the app's external cache dir. It turns the file into a URI, then back on the main thread opens a
 * chooser that offers ACTION_SEND targets plus ACTION_ATTACH_DATA intents for the matching apps.
 * Failures are logged under TAG and end without a chooser.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ShareUtils {

    /**
     * The title string is resolved on the caller's thread; the method returns at once while the
     * task runs.
     */
    public static void shareImage2(Activity activity, Bitmap bitmap, String mimeType, int titleRes) {
        ShareImageTask task = new ShareImageTask(activity, bitmap, mimeType, activity.getString(titleRes));

        task.execute((Void) null);
    }

    private static class ShareImageTask extends AsyncTask<Void, Void, Uri> {
        protected Bitmap bitmap;
        protected String mimeType;
        protected Activity activity;
        protected ProgressDialog progressDialog;
        protected String title;

        public ShareImageTask(Activity activity, Bitmap bitmap, String mimeType, String title) {
            this.bitmap = bitmap;
            this.mimeType = mimeType;
            this.activity = activity;
            this.title = title;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so the dialog is visible
            // during compression.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.pdf_generating_page_to_share);
            progressDialog.show();
        }

        @Override
        protected Uri doInBackground(Void... params) {
            FileOutputStream output = null;
            Uri uri = null;

            try {
                File dir = App.getInstance().getExternalCacheDir();

                if (!dir.exists()) {
                    dir.mkdirs();
                }

                Bitmap.CompressFormat format = null;
                // The file name is the resource string, a dash and the current seconds since the
                // epoch, so two shares in the same second write to the same file.
                String ext = activity.getString(R.string.pdf_share_document_cut_name) + "-" + (System.currentTimeMillis() / 1000L);

                // The mime type is matched ignoring case; only JPEG and PNG pick a format and
                // extension.
                if (mimeType.equalsIgnoreCase("image/jpeg")) {
                    format = Bitmap.CompressFormat.JPEG;
                    ext += ".jpg";
                } else if (mimeType.equalsIgnoreCase("image/png")) {
                    format = Bitmap.CompressFormat.PNG;
                    ext += ".png";
                }

                File tempFile = new File(dir, ext);

                output = new FileOutputStream(tempFile);

                // Quality 85 applies to JPEG; PNG is lossless and ignores the quality value.
                bitmap.compress(format, 85, output);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", tempFile);
                } else {
                    uri = Uri.fromFile(tempFile);
                }

            } catch (Throwable t) {
                // uri may still be null here, and onPostExecute then returns without showing
                // anything.
                Log.e(TAG, "FAILED ImgShareTask( " + mimeType + ": " + uri + " )", t);
            } finally {
                try {
                    // Errors while closing are ignored so that the URI already built is still
                    // returned.
                    output.close();
                } catch (Throwable t2) {
                }
            }

            return uri;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            // The dialog is dismissed before the null check, so it closes on failure too.
            if (progressDialog != null) progressDialog.dismiss();
            if (uri == null) {
                return;
            }
            try {
                Activity context = activity;
                String mimeType = ShareImageTask.this.mimeType;

                PackageManager packageManager = context.getPackageManager();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // shareIntent2 is used only to ask the package manager which activities take
                // ACTION_SENDTO for this type.
                Intent shareIntent2 = new Intent(Intent.ACTION_SENDTO);

                shareIntent.setType(mimeType);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                shareIntent2.setType(mimeType);
                shareIntent2.putExtra(Intent.EXTRA_STREAM, uri);

                Intent chooserIntent = Intent.createChooser(shareIntent, title);
                List<ResolveInfo> resolves = packageManager.queryIntentActivities(shareIntent2, 0);
                Intent allIntents[] = new Intent[resolves.size()];

                // Each matching activity becomes an explicit ACTION_ATTACH_DATA intent carrying
                // the same stream, listed through EXTRA_INITIAL_INTENTS beside the normal send
                // targets.
                for (int i = 0; i < resolves.size(); i++) {
                    ResolveInfo info = resolves.get(i);
                    String packageName = info.activityInfo.packageName;
                    Intent intent = new Intent();

                    intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                    intent.setAction(Intent.ACTION_ATTACH_DATA);
                    intent.setType(mimeType);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    allIntents[i] = new Intent(intent);
                }

                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents);
                context.startActivity(chooserIntent);
            } catch (Throwable t) {
                Log.e(TAG, "FAILED shareImage( " + mimeType + ": " + uri + " )", t);
            }
        }
    }

    public static final String TAG = "j";

    /**
     * subject and htmlText are optional; text is parsed with Html.fromHtml and sent as styled
     * EXTRA_TEXT, while htmlText goes out unchanged as EXTRA_HTML_TEXT.
     */
    public static void shareByMail(Context context, String subject, String text, String htmlText) {
        Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        intent.setType("text/plain");
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));

        if (htmlText != null) {
            intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
        }

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_mail_choose_app)));
    }
}
