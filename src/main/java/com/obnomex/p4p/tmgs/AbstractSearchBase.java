/*
 * Supplies the search manager with app-specific settings and services. Most values come from
 * GS-prefixed parameters in the app configuration, with a fallback to the superclass default when
 * a parameter is missing or malformed. Other sources are the download manager (downloaded issues),
 * Glide (thumbnails) and AppSession (app and SSO ids). The constructor subscribes the instance to
 * two event-bus events. An SSO change triggers a topic-monitor merge and reload. App-init
 * completion clears the cached phrase limits and minimum date so that they are read again from the
 * current configuration.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductCatalog;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.sso.SsoConfig;
import com.obnomex.util.download.DownloadManager;
import com.obnomex.util.download.ZipDir;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractSearchBase extends TMGSManager implements EventListener {
    /**
     * -1 means "not read yet", and the getters parse the configuration lazily on that value. The
     * cache is also reset to -1 on evAppInitDone.
     */
    private int mMinSearchPhraseLength = -1;
    private int mMaxSearchPhraseLength = -1;
    private Date mMinSelectableDate;

    public AbstractSearchBase() {
        EventBus.register("evSsoStateChanged", this);
        EventBus.register("evAppInitDone", this);
    }

    @Override
    protected List<PdfDocument> genDownloadedIssues() {
        List<PdfDocument> res = new ArrayList<PdfDocument>();
        try {
            ProductCatalog cat = App.getInstance().getAppState().getRemoteConfig();
            List<ZipDir> zips = DownloadManager.getInstance().listZips();
            // Only zips whose state equals 3 and whose numeric id resolves to a document in the
            // remote catalog are collected. Any exception ends the loop and returns the documents
            // gathered so far.
            for (ZipDir zip : zips) {
                if (zip.getState() == 3) {
                    PdfDocument d = cat.getDocument(zip.getNumericId());
                    if (d != null) {
                        res.add(d);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return res;
    }

    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.QueryType orderPlace) {
        String r = App.getInstance().getAppState().getConfig().getParameter("GSSearchRange");
        int range = 0;
        // A missing or non-numeric GSSearchRange leaves the range at 0, which still produces
        // entries. Only a negative value yields an empty array.
        try{range=Integer.parseInt(r);}catch(Throwable t){}

        JSONArray res = new JSONArray();
        if (range < 0)
            return res;

        List<ProductGroup> l = getSearchablePdfGroups(orderPlace);
        for (int i = 0; i < l.size(); i++) {
            try {
                JSONObject o = new JSONObject();
                // Each searchable group becomes its own single-key object. For example, groups 12
                // and 15 with range 7 give [{"12":7},{"15":7}].
                o.put(Integer.toString(l.get(i).getGroupId()), range);
                res.put(o);
            } catch (Throwable t) {
            }
        }
        return res;
    }


    @Override
    public void loadImage(final Activity activity, String url, String signature, ImageView hostV) {
        // The signature becomes part of Glide's cache key. A new signature for the same URL
        // therefore forces a fresh load even with the ALL disk-cache strategy.
        Glide.with(activity)
                .load(url)
                .signature(new ObjectKey(signature))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(hostV);
    }

    @Override
    public void loadImage(Fragment fr, String url, String signature, ImageView hostV) {
        Glide.with(fr)
                .load(url)
                .signature(new ObjectKey(signature))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(hostV);
    }


    @Override
    public int getResultsPagingItemsCount() {
        try {
            // A missing parameter makes parseInt throw as well, so any absent or non-numeric
            // GSItemsPerPage falls back to the superclass count.
            return Integer.parseInt(App.getInstance().getAppState().getConfig().getParameter("GSItemsPerPage"));
        } catch (Throwable t) {
            return super.getResultsPagingItemsCount();
        }
    }

    @Override
    public String getAppId() {
        return AppSession.getInstance().getAppId();
    }

    @Override
    public String getSsoid() {
        return AppSession.getInstance().getSsoId();
    }

    @Override
    public String tmgsGetAPIBaseUrl() {
        return App.getInstance().getAppState().getConfig().getParameter("GSBaseURL");
    }

    @Override
    public boolean isIssueAccessible(PdfDocument issue) {
        return App.getInstance().getIssueStore().isAccessible(issue);
    }

    @Override
    public String getFilterDateSetParam() {
        String dateset = App.getInstance().getAppState().getConfig().getParameter("GSDateSet");
        // Both a null and an empty GSDateSet fall back to the superclass value.
        return dateset != null && dateset.length() > 0 ? dateset : super.getFilterDateSetParam();
    }

    @Override
    public String getSelectableDateRangeLimitParam() {
        try {
            // Only an exception while fetching reaches the fallback. A null parameter is returned
            // as null.
            return App.getInstance().getAppState().getConfig().getParameter("GSRangeLimit");
        } catch (Throwable t) {
            return super.getSelectableDateRangeLimitParam();
        }
    }

    @Override
    public boolean uiEvent(String evt, Object payload) {
        if (evt.equals("evSsoStateChanged")) {
            SsoConfig s = (SsoConfig) payload;
            // The merge runs only while an SSO id is present, but the topic monitor is reloaded on
            // every SSO state change.
            if (AppSession.getInstance().getSsoId() != null) {
                TMGSManager2.get().executeTopicMonitorMerge();
            }
            TMGSManager2.get().loadTopicMonitorOnStart(true);
            return true;
        } else if (evt.equals("evAppInitDone")) {
            // Resetting to -1 and null makes the next getter call re-read GSPhraseLimit and
            // GSMinDate.
            mMinSearchPhraseLength = mMaxSearchPhraseLength = -1;
            mMinSelectableDate = null;
            return true;
        }
        return false;
    }


    @Override
    public int getMinSearchPhraseLength() {
        if (mMinSearchPhraseLength < 0) {
            try {
                // GSPhraseLimit holds "min,max", so "3,50" gives 3 here and 50 in the max getter.
                // A missing parameter or a non-numeric part caches the superclass value instead.
                mMinSearchPhraseLength = Integer.parseInt(App.getInstance().getAppState().getConfig().getParameter("GSPhraseLimit").split(",")[0]);
            } catch (Throwable t) {
                mMinSearchPhraseLength = super.getMinSearchPhraseLength();
            }
        }
        return mMinSearchPhraseLength;
    }

    @Override
    public int getMaxSearchPhraseLength() {
        if (mMaxSearchPhraseLength < 0) {
            try {
                // A value without a comma makes index 1 throw, so only the maximum falls back to
                // the superclass while the minimum is still parsed.
                mMaxSearchPhraseLength = Integer.parseInt(App.getInstance().getAppState().getConfig().getParameter("GSPhraseLimit").split(",")[1]);
            } catch (Throwable t) {
                mMaxSearchPhraseLength = super.getMaxSearchPhraseLength();
            }
        }
        return mMaxSearchPhraseLength;
    }


    @Override
    public Date getMinSelectableDate() {
        try {
            String minDate = App.getInstance().getAppState().getConfig().getParameter("GSMinDate");
            // Without GSMinDate the manager's minimum search date is returned and nothing is
            // cached.
            if (minDate == null) {
                return getMinSearchDate();
            }

            if (mMinSelectableDate == null)
                mMinSelectableDate = new SimpleDateFormat("yyyy-MM-dd").parse(minDate);
            return mMinSelectableDate;
        } catch (Throwable t) {
        }
        return getMinSearchDate();
    }
}
