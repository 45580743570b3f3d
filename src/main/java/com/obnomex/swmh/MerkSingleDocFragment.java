/*
 * Shows the saved bookmarks of one document in a single grid list, or all bookmarks when no
 * document is set. The document comes from setDocument, or after recreation from the id that
 * onSaveInstanceState stored and onCreateView looks up in the library. loadItems gathers the
 * items, through the static listItemsFor when a document is set, and builds an ItemSource for
 * period filtering. It restores the last chosen period from zeitraumFrom and zeitraumTo, and
 * setItems puts every item into the Zeitungen list. Each resume, each evBookmarksUpdated event
 * received while attached and each applyFilter call ends by showing that list.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventCenter;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.model.Document;
import com.obnomex.swmh.xmlfeatures.ExtraBookmark;
import com.obnomex.swmh.xmlfeatures.ExtraBookmarkManager;
import com.obnomex.uilib.EditModeHelper;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MerkSingleDocFragment extends PNPFragment implements View.OnClickListener, EventListener, SelectionListener<BookmarkItem> {
    public static final String TAG4 = "MerkSingleDocFragment";

    protected TextView zeitraumButton;
    protected TextView zeitungenButton;
    protected TextView beilagenButton;
    protected TextView prospektButton;
    protected RecyclerView grid;
    protected GridLayoutManager gridLayoutManager;

    protected SingleDocBookmarkAdapter zeitungenAdapter;
    protected SingleDocBookmarkAdapter beilagenAdapter;
    protected SingleDocBookmarkAdapter prospektAdapter;
    protected View staticAdvertView;
    protected ImageView dynamicAdvertImage;
    protected EditModeHelper editModeHelper;
    protected TextView titleView;
    protected TextView dateView;
    protected View backButton;

    protected ZeitraumFragment zeitraumFragment;

    protected List<BookmarkItem> zeitungenItems = new ArrayList<>();
    protected List<BookmarkItem> beilagenItems = new ArrayList<>();
    protected List<BookmarkItem> prospektItems = new ArrayList<>();
    protected ItemSource<BookmarkItem> zeitraumFilter;
    protected Document document;

    protected int zeitraumFrom = Integer.MAX_VALUE;
    protected int zeitraumTo = Integer.MAX_VALUE;
    /**
     * -1 means no document; it is the value saved to, and read back from, the bundle key when none
     * was set.
     */
    private int docId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.merk_single_doc_fragment, container, false);

        zeitraumButton = (TextView) ret.findViewById(R.id.merkZeitraumBtn);

        zeitungenButton = (TextView) ret.findViewById(R.id.merkTopBtnZeitungen);
        // The three tab buttons are hidden, and in this method only the back button gets this
        // fragment as its click listener.
        zeitungenButton.setVisibility(View.GONE);

        beilagenButton = (TextView) ret.findViewById(R.id.merkTopBtnBeilagen);
        beilagenButton.setVisibility(View.GONE);

        prospektButton = (TextView) ret.findViewById(R.id.merkTopBtnProspekte);
        prospektButton.setVisibility(View.GONE);

        staticAdvertView = ret.findViewById(R.id.merkStaticAdvertView);

        dynamicAdvertImage = (ImageView) ret.findViewById(R.id.advertImageDynamic);
        if (null != dynamicAdvertImage)
            dynamicAdvertImage.setOnClickListener(((MainActivity) getActivity()).getAdvertClickListener());

        grid = (RecyclerView) ret.findViewById(R.id.merkGrid);

        grid.a(true);

        gridLayoutManager = new GridLayoutManager((MainActivity) getActivity(), getResources().getInteger(R.integer.gridColumnCount), GridLayoutManager.VERTICAL, false);

        grid.setLayoutManager(gridLayoutManager);

        // create adapters
        zeitungenAdapter = new SingleDocBookmarkAdapter(this, R.layout.merk_zeitung_single_item);
        beilagenAdapter = new SingleDocBookmarkAdapter(this, R.layout.merk_zeitung_single_item);
        prospektAdapter = new SingleDocBookmarkAdapter(this, R.layout.merk_zeitung_single_item);

        titleView = (TextView) ret.findViewById(R.id.merkTitle);
        dateView = (TextView) ret.findViewById(R.id.merkDate);

        // After recreation the document field is empty, so the id saved by onSaveInstanceState is
        // read back and resolved through the library. A document set through setDocument before
        // this point takes precedence.
        if (null == document && null != savedInstanceState) {
            docId = savedInstanceState.getInt("doc id bundle key", -1);
            if (-1 != docId)
                document = App.getInstance().getDataStore().getLibrary().getDocumentById(docId);
        }

        if (null != document) {
            // The header uses the document title, or the group name when the title is null; with
            // no document both views keep their layout text.
            titleView.setText(document.getTitle() != null ? document.getTitle() : document.getGroup().getName());
            dateView.setText(PNPApp.getInstance().formatDate(document.getDate()));
        }
        //for edit mode
        backButton = ret.findViewById(R.id.merkBackBtn);
        backButton.setOnClickListener(this);
        View editCancelBtn = ret.findViewById(R.id.contentEditCancelBtn);
        View editConfBtn = ret.findViewById(R.id.contentEditConfirmBtn);
        View[] editButtons = new View[]{editCancelBtn, editConfBtn};
        // When the app shows the back button in edit mode, it is left out of the group passed as
        // hidden views; otherwise it joins the edit button, title and date there.
        View[] hideButtons = PNPApp.getInstance().showsBackButtonInEditMode()
                ? new View[]{ret.findViewById(R.id.contentEditBtn), titleView, dateView}
                : new View[]{ret.findViewById(R.id.contentEditBtn), titleView, dateView, backButton};
        editModeHelper = new MerkSingleDocEditModeHelper(this, (MainActivity) getActivity(),
                ret.findViewById(R.id.contentEditBtn),
                editCancelBtn,
                editConfBtn, editButtons, hideButtons, getString(R.string.bookmarkDeleteConfirmMsg),
                getText(R.string.libraryDeleteTaskProgressText));

        return ret;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A visible period popup is dismissed when the view goes away; the instance is kept for
        // reuse on the next open.
        if (null != zeitraumFragment && zeitraumFragment.isVisible()) zeitraumFragment.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The same dismissal on pause, so no popup stays open while the fragment is in the
        // background.
        if (null != zeitraumFragment && zeitraumFragment.isVisible()) zeitraumFragment.dismiss();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Registering and reloading on each resume picks up bookmark changes made while the
        // fragment was paused.
        EventCenter.addListener("evBookmarksUpdated", this);
        refreshAll();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View view) {
        if (view == zeitraumButton) {
            // The popup is built and positioned once. On phone layouts it sits centered
            // horizontally at a fixed y offset, as wide as the measured period button plus the
            // side margin; elsewhere it sits at fixed x and y offsets.
            if (null == zeitraumFragment) {
                zeitraumFragment = new ZeitraumFragment();
                if (PNPApp.getInstance().isPhoneLayout()) {
                    zeitraumFragment.setPosY(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
                    zeitraumFragment.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    zeitraumFragment.setWidth(zeitraumButton.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.librarySideMargin));
                } else {
                    zeitraumFragment.setPosition(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupX),
                        getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
                }
            }
            // init runs on every open, so the popup sees the current ItemSource and the last
            // chosen bounds.
            zeitraumFragment.init(zeitraumFilter, this, zeitraumFrom, zeitraumTo);
            zeitraumFragment.show(getChildFragmentManager(), "zeitraum");
        } else if (view == zeitungenButton) {
            showZeitungen();
        } else if (view == beilagenButton) {
            showBeilagen();
        } else if (view == prospektButton) {
            ((MainActivity) getActivity()).setTabButtonActive(prospektButton);
            ((MainActivity) getActivity()).setTabButtonInactive(beilagenButton);
            ((MainActivity) getActivity()).setTabButtonInactive(zeitungenButton);
            prospektAdapter.setItems(prospektItems);
            grid.a(beilagenAdapter);
        } else if (view == backButton) {
            ((MainActivity) getActivity()).onBackPressed();
        }
    }

    /**
     * Both scroll listeners are created at construction and hold a reference to this fragment.
     */
    protected androidx.recyclerview.widget.ab primaryScrollListener = new MerkSingleDocPrimaryScrollListener(this);

    protected androidx.recyclerview.widget.ab secondaryScrollListener = new MerkSingleDocSecondaryScrollListener(this);

    /**
     * Reloading always ends on the Zeitungen list, the only one setItems fills.
     */
    private void refreshAll() {

        loadItems();

        showZeitungen();
    }

    @Override
    public final boolean onEvent(String name, Object o) {
        // While detached it returns false without refreshing, since the refresh needs the activity
        // and string resources; otherwise it returns true for any event name.
        if (!isAdded()) return false;

        if (name.equals("evBookmarksUpdated")) {
            refreshAll();
        }
        return true;
    }

    @Override
    public final void applyFilter(List<BookmarkItem> filtered, String title, final int from, final int to) {
        // The new title and bounds are stored so a later loadItems can look up the same period;
        // the filtered items then replace the displayed list.
        zeitraumButton.setText(title);

        zeitraumFrom = from;
        zeitraumTo = to;

        setItems(filtered);
        showZeitungen();
    }

    public final void setDocument(Document doc) {
        // doc must not be null, since its id is read at once. Calling this before onCreateView
        // lets the header show the title and date.
        document = doc;
        docId = doc.getId();
    }

    public final void loadItems() {
        try {
            List<BookmarkItem> items;
            // With no document, every cloud and extra bookmark is loaded: the same set
            // listItemsFor starts from before narrowing it to one document.
            if (document == null) {
                items = new ArrayList<>();

                // load & wrap bookmarks
                List<CloudBookmark> temp = CloudManager.getInstance().getBookmarks(true);
                for (int i = 0; i < temp.size(); ++i) {
                    items.add(new BookmarkItem(temp.get(i)));
                }
                // load & wrap bookmark extras
                List<Bookmark> extr = ExtraBookmarkManager.getInstance().getBookmarks();
                for (int i = 0; i < extr.size(); ++i) {
                    // Each extra bookmark is cast to ExtraBookmark; a failed cast ends the load in
                    // the catch below.
                    items.add(new BookmarkItem((ExtraBookmark) extr.get(i)));
                }
            } else {
                items = listItemsFor(document);
            }


            Collections.sort(items);

            zeitraumFilter = new ItemSource<>(items, new ZeitraumRule[]{new IntervalZeitraumRule(30)});
            // The stored bounds are looked up in the new ItemSource. When no period matches, all
            // items are shown, the button gets the all-option text and the bounds go back to
            // Integer.MAX_VALUE.
            ZeitraumItem sel = zeitraumFilter.findZeitraum(zeitraumFrom, zeitraumTo);
            if (null != sel) {
                setItems(sel.getItems());
                zeitraumButton.setText(sel.getTitle(getString(R.string.zeitraumAllOption), true));
            } else {
                setItems(items);
                zeitraumButton.setText(getString(R.string.zeitraumAllOption));
                zeitraumFrom = Integer.MAX_VALUE;
                zeitraumTo = Integer.MAX_VALUE;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Static, so it works without a fragment instance, and a null document yields an empty list.
     * All bookmarks are wrapped and sorted first. The iterator then removes null items, items
     * without a document and items whose document id differs, keeping the sorted order. Example:
     * for document id 7 and items with document ids 7, 3 and none, only the first remains.
     */
    public static List<BookmarkItem> listItemsFor(Document doc) {
        List<BookmarkItem> items = new ArrayList<>();

        if (null == doc) return items;

        // load & wrap bookmarks
        List<CloudBookmark> temp = CloudManager.getInstance().getBookmarks(true);
        for (int i = 0; i < temp.size(); ++i) {
            items.add(new BookmarkItem(temp.get(i)));
        }
        // load & wrap bookmark extras
        List<Bookmark> extr = ExtraBookmarkManager.getInstance().getBookmarks();
        for (int i = 0; i < extr.size(); ++i) {
            items.add(new BookmarkItem((ExtraBookmark) extr.get(i)));
        }

        Collections.sort(items);
        // keep only the bookmarks of the given document
        for (Iterator<BookmarkItem> iterator = items.iterator(); iterator.hasNext(); ) {

            BookmarkItem item = iterator.next();
            // The null checks come first, so getDocument().getId() is never called on a missing
            // value.
            if (null == item || null == item.getDocument()) {
                iterator.remove();
                continue;
            }
            if (item.getDocument().getId() != doc.getId()) {
                iterator.remove();
            }
        }
        return items;
    }

    /**
     * After all three lists are cleared, every item goes to zeitungenItems regardless of category,
     * so the Beilagen and Prospekte lists end up empty.
     */
    private void setItems(List<BookmarkItem> items) {
        zeitungenItems.clear();
        beilagenItems.clear();
        prospektItems.clear();

        for (int i = 0; i < items.size(); ++i) {
            BookmarkItem item = items.get(i);

            List<BookmarkItem> targetList = zeitungenItems;

            targetList.add(item);
        }
    }

    /**
     * Marks the Zeitungen button active and the others inactive through MainActivity, then gives
     * the adapter the Zeitungen list.
     */
    public final void showZeitungen() {
        ((MainActivity) getActivity()).setTabButtonActive(zeitungenButton);
        ((MainActivity) getActivity()).setTabButtonInactive(beilagenButton);
        ((MainActivity) getActivity()).setTabButtonInactive(prospektButton);
        zeitungenAdapter.setItems(zeitungenItems);
        grid.a(zeitungenAdapter);
    }

    /**
     * The same pattern for the Beilagen tab, whose list setItems leaves empty.
     */
    public final void showBeilagen() {
        ((MainActivity) getActivity()).setTabButtonActive(beilagenButton);
        ((MainActivity) getActivity()).setTabButtonInactive(zeitungenButton);
        ((MainActivity) getActivity()).setTabButtonInactive(prospektButton);
        beilagenAdapter.setItems(beilagenItems);
        grid.a(beilagenAdapter);

    }

    public final boolean isZeitungenSelected() {
        return zeitungenButton.isActivated();
    }

    public final boolean isBeilagenSelected() {
        return beilagenButton.isActivated();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves -1 when no document was set, which onCreateView then treats as nothing to restore.
        outState.putInt("doc id bundle key", docId);
    }


}
