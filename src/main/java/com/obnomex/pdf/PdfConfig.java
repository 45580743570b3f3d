/*
 * Holds the process-wide reader setup and turns it into launch intents. A PdfConfigBuilder checks
 * in the manifest that the reader activity and each optional activity run in the package's
 * ".pdfreader" process, and build() stores the result in the static INSTANCE. createIntentBuilder
 * reads INSTANCE, so build() must run first. ReaderIntentBuilder then fills an Intent with the
 * file path, search flags and company id, optional setters add extras, and start() launches it.
 * Template directories under the app's external storage are computed on first request and kept in
 * static fields.
 */
package com.obnomex.pdf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;

import java.io.File;

public class PdfConfig {


    /**
     * Public and not final, so any caller can change it; nothing in this class reads it.
     */
    public static int DEFAULT_CACHE_SIZE = 512;


    /**
     * Set only by PdfConfigBuilder.build() and null until then; createIntentBuilder refuses to
     * work while it is null.
     */
    protected static PdfConfig INSTANCE;

    public static PdfConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The reader class becomes the target component of every launch intent; the other three stay
     * null unless their builder setter was called.
     */
    protected Class<? extends PdfReaderActivity> readerActivityClass;
    protected Class<? extends PdfArticleViewActivity> articleActivityClass;
    protected Class<? extends PdfIndexActivity> indexActivityClass;
    protected Class<? extends PdfHTML5Activity> html5ActivityClass;

    /**
     * build() forces both flags to true, and each intent carries them as search extras.
     */
    protected boolean serverTextSearchEnabled = true;
    protected boolean localTextSearchEnabled = true;


    /**
     * Checks each activity declaration as it is supplied, so a bad manifest entry fails at setup
     * with an IllegalArgumentException rather than at launch.
     */
    public static class PdfConfigBuilder {

        protected Context context;
        protected Class<? extends PdfReaderActivity> readerClass = null;
        protected Class<? extends PdfArticleViewActivity> articleClass = null;
        protected Class<? extends PdfIndexActivity> indexClass = null;
        protected Class<? extends PdfHTML5Activity> html5Class = null;
        protected String packageName;

        public PdfConfigBuilder(Context context, Class<? extends PdfReaderActivity> reader) {
            // Using the application context means the builder keeps no reference to the caller's
            // activity.
            this.context = context.getApplicationContext();
            this.packageName = this.context.getPackageName();
            {
                ComponentName cn = new ComponentName(this.context, reader);
                try {
                    // Looks up the reader's manifest entry; for package name P its process must be
                    // exactly P.pdfreader, and a missing entry throws here.
                    ActivityInfo aInfo = this.context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
                    String expectedPN = this.packageName + ".pdfreader";
                    if (!aInfo.processName.equals(expectedPN)) {
                        throw new IllegalArgumentException("processName IS:" + aInfo.processName + " SHOULD BE: " + expectedPN);
                    }
                } catch (Throwable e) {
                    throw new IllegalArgumentException("PdfReaderActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " + e.getMessage());
                }

                this.readerClass = reader;

            }

            // The service is checked only when logging is enabled, and it must run in the main
            // process, whose name equals the package name.
            if (AppConfig.logEnabled) {
                ComponentName cn = new ComponentName(this.context, PdfPPDService.class);
                try {
                    ServiceInfo sInfo = this.context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
                    String expectedPN = this.packageName;
                    if (!sInfo.processName.equals(expectedPN)) {
                        throw new IllegalArgumentException("processName IS:" + sInfo.processName + " SHOULD BE: " + expectedPN);
                    }
                } catch (Throwable e) {
                    throw new IllegalArgumentException("PdfPPDService not properly defined in Manifest!\nERRMSG: " + e.getMessage());
                }

            }
        }

        /**
         * Creates a fresh config on each call, so a second build() replaces the previous INSTANCE
         * with only the classes set on this builder.
         */
        public void build() {
            PdfConfig cfg = new PdfConfig();

            PdfConfig.INSTANCE = cfg;

            cfg.readerActivityClass = this.readerClass;
            cfg.articleActivityClass = this.articleClass;
            cfg.html5ActivityClass = this.html5Class;
            cfg.indexActivityClass = this.indexClass;
            cfg.serverTextSearchEnabled = true;
            cfg.localTextSearchEnabled = true;

        }

        /**
         * Applies the same manifest check as the constructor: the activity must run in the
         * .pdfreader process, or an IllegalArgumentException is thrown; returns the builder for
         * chaining.
         */
        public PdfConfigBuilder setHtml5Activity(Class<? extends PdfHTML5Activity> html5ActivityClass) {
            {
                // Re-reads the package name, the same value the constructor stored.
                this.packageName = this.context.getPackageName();
                ComponentName cn = new ComponentName(this.context, html5ActivityClass);
                try {
                    ActivityInfo aInfo = this.context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
                    String expectedPN = this.packageName + ".pdfreader";
                    if (!aInfo.processName.equals(expectedPN)) {
                        throw new IllegalArgumentException("processName IS:" + aInfo.processName + " SHOULD BE: " + expectedPN);

                    }
                } catch (Throwable e) {
                    throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " + e.getMessage());
                }

                this.html5Class = html5ActivityClass;
            }
            return this;
        }

        /**
         * Same process check and chaining as setHtml5Activity, storing the article activity class.
         */
        public PdfConfigBuilder setArticleActivity(Class<? extends PdfArticleViewActivity> articleActivityClass) {
            {
                this.packageName = this.context.getPackageName();
                ComponentName cn = new ComponentName(this.context, articleActivityClass);
                try {
                    ActivityInfo aInfo = this.context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
                    String expectedPN = this.packageName + ".pdfreader";
                    if (!aInfo.processName.equals(expectedPN)) {
                        throw new IllegalArgumentException("processName IS:" + aInfo.processName + " SHOULD BE: " + expectedPN);

                    }
                } catch (Throwable e) {
                    throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " + e.getMessage());
                }

                this.articleClass = articleActivityClass;
            }
            return this;


        }

        /**
         * Same process check and chaining as setHtml5Activity, storing the index activity class.
         */
        public PdfConfigBuilder setIndexActivity(Class<? extends PdfIndexActivity> indexActivityClass) {

            {
                this.packageName = this.context.getPackageName();
                ComponentName cn = new ComponentName(this.context, indexActivityClass);
                try {
                    ActivityInfo aInfo = this.context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
                    String expectedPN = this.packageName + ".pdfreader";
                    if (!aInfo.processName.equals(expectedPN)) {
                        throw new IllegalArgumentException("processName IS:" + aInfo.processName + " SHOULD BE: " + expectedPN);

                    }
                } catch (Throwable e) {
                    throw new IllegalArgumentException("PdfIndexActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " + e.getMessage());
                }

                this.indexClass = indexActivityClass;
            }
            return this;


        }

    }


    /**
     * Created on the first getTemplateDir call and reused after that, so it keeps the external
     * storage dir that was current at that first call.
     */
    private static File templateDir;

    public static File getTemplateDir() {
        if (templateDir == null) {
            templateDir = new File(App.getInstance().getExternalStorageDir(), "avHtmlTemplate");
        }
        return templateDir;
    }

    private static SparseArray<File> templateDirs = new SparseArray<>();

    /**
     * Caches one File per index; for example, index 3 maps to avHtmlTemplate-3 under the external
     * storage dir, and a second call for 3 returns the same File object.
     */
    public static File getIndexedTemplateDir(int dirIdx) {
        File ret = templateDirs.get(dirIdx);
        if (ret == null) {
            ret = new File(App.getInstance().getExternalStorageDir(), "avHtmlTemplate-" + dirIdx);
            templateDirs.put(dirIdx, ret);
        }
        return ret;
    }

    /**
     * Throws IllegalStateException unless build() has run in this process; the returned builder
     * copies the config's reader class and search flags into its intent.
     */
    public static ReaderIntentBuilder createIntentBuilder(Context context, File file) {
        final PdfConfig cfg = PdfConfig.INSTANCE;

        if (cfg == null) {
            throw new IllegalStateException("PdfReader not initialized!");
        }


        return new ReaderIntentBuilder(cfg, context, file);
    }


    /**
     * Wraps one Intent; each setter adds or overwrites an extra and returns this, so calls chain
     * and a later setter for the same key wins.
     */
    public static class ReaderIntentBuilder {

        Context context;
        Intent intent;

        protected ReaderIntentBuilder(PdfConfig cfg, Context context, File file) {
            this.context = context;
            this.intent = new Intent(context, cfg.readerActivityClass);

            // The file travels as its absolute path string, because the extra holds the path
            // rather than the File.
            this.intent.putExtra("PDF_FILE_PATH", file.getAbsolutePath());
            this.intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", cfg.serverTextSearchEnabled);
            this.intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", cfg.localTextSearchEnabled);
            // The server config's company; -1, the reader's own default, while none is loaded.
            AppState state = App.getInstance().getAppState();
            this.intent.putExtra("COMPANY_ID", state == null || state.getConfig() == null ? -1 : state.getConfig().getCompanyId());
        }

        public Intent getIntent() {
            return this.intent;
        }

        /**
         * Any failure to launch, such as no matching activity, is caught and reported only as
         * false.
         */
        public boolean start() {
            try {
                this.context.startActivity(this.intent);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }


        /**
         * Stores the prefix under PDF_BOOKMARKS_PREFFIX; a null prefix first removes the extra,
         * and putExtra then runs in either case.
         */
        public ReaderIntentBuilder setBookmarksPrefix(String prefix) {

            if (prefix == null) {
                this.intent.removeExtra("PDF_BOOKMARKS_PREFFIX");
            }
            this.intent.putExtra("PDF_BOOKMARKS_PREFFIX", prefix);

            return this;
        }

        public ReaderIntentBuilder setHasMedia(boolean v) {
            this.intent.putExtra("PDF_HAS_MEDIA", v);
            return this;
        }

        public ReaderIntentBuilder setLandscape50Zoom(boolean enabled) {
            this.intent.putExtra("pdfLandscape50zoom", enabled);
            return this;
        }

        public ReaderIntentBuilder setPortrait50Zoom(boolean enabled) {
            this.intent.putExtra("pdfPortrait50zoom", enabled);
            return this;
        }

        /**
         * Shares the PDF_PREVIEW_MAX_PAGES key with setPreviewMaxPages, writing 0; whichever of
         * the two is called last sets the value.
         */
        public ReaderIntentBuilder disablePreview() {
            this.intent.putExtra("PDF_PREVIEW_MAX_PAGES", 0);
            return this;
        }


        public ReaderIntentBuilder setPreviewMaxPages(int numPages) {
            this.intent.putExtra("PDF_PREVIEW_MAX_PAGES", numPages);
            return this;
        }

        public ReaderIntentBuilder setSendPageByEmail(boolean value) {
            this.intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", value);
            return this;
        }

        /**
         * Logical and raw start indexes use separate keys, so setting one does not clear the
         * other.
         */
        public ReaderIntentBuilder setStartLogicalPageIndex(int value) {
            this.intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", value);
            return this;
        }

        public ReaderIntentBuilder setStartRawPageIndex(int value) {
            this.intent.putExtra("PDF_START_RAW_PAGE_IDX", value);
            return this;
        }

        public ReaderIntentBuilder setTitle(String title) {
            this.intent.putExtra("PDF_TITLE", title);
            return this;
        }


    }

    /**
     * Null unless setArticleActivity was called before build().
     */
    public Class<? extends PdfArticleViewActivity> getArticleActivityClass() {
        return articleActivityClass;
    }
}
