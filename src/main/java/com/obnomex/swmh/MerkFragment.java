/*
 * Shows the saved bookmarks in a grid split into tabs. loadItems merges cloud bookmarks and extra
 * bookmarks, sorts them and wraps them in an ItemSource for period filtering. distributeItems then
 * sorts them into per-tab lists, and each show method hands one list to its adapter and marks the
 * matching tab button. A period popup (ZeitraumFragment) is built on demand and given this
 * fragment as listener. applyFilter takes a filtered list and its bounds, which zeitraumFrom and
 * zeitraumTo keep so a reload can restore the same period. Each resume, and each
 * evBookmarksUpdated event received while attached, reloads everything and returns to the
 * Zeitungen tab.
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

import com.obnomex.events.EventListener;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.swmh.xmlfeatures.ExtraBookmark;
import com.obnomex.swmh.xmlfeatures.ExtraBookmarkManager;
import com.obnomex.uilib.EditModeHelper;

import de.tortador.pnpdigital.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MerkFragment extends PNPFragment implements View.OnClickListener, EventListener, SelectionListener<BookmarkItem>{

    protected TextView zeitraumButton;
    protected TextView zeitungenButton;
    protected TextView beilagenButton;
    protected TextView prospektButton;
    protected RecyclerView grid;
    protected GridLayoutManager gridLayoutManager;

    protected BookmarkAdapter zeitungenAdapter;
    protected BookmarkAdapter beilagenAdapter;
    protected BookmarkAdapter prospektAdapter;
    protected View staticAdvertView;
    protected ImageView dynamicAdvertImage;
    protected EditModeHelper editModeHelper;

    protected ZeitraumFragment zeitraumFragment;

    protected List<BookmarkItem> zeitungenItems = new ArrayList<>();
    protected List<BookmarkItem> beilagenItems = new ArrayList<>();
    protected List<BookmarkItem> prospektItems = new ArrayList<>();
    protected ItemSource<BookmarkItem> zeitraumFilter;

    /**
     * Both bounds start at Integer.MAX_VALUE, the same pair loadItems writes back when
     * findZeitraum finds no match for the stored bounds, so this pair stands for the all-items
     * choice.
     */
    protected int zeitraumFrom = Integer.MAX_VALUE;
    protected int zeitraumTo = Integer.MAX_VALUE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.merk_fragment, container, false);

        zeitraumButton = (TextView) ret.findViewById(R.id.merkZeitraumBtn);
        zeitraumButton.setOnClickListener(this);

        zeitungenButton = (TextView) ret.findViewById(R.id.merkTopBtnZeitungen);
        zeitungenButton.setOnClickListener(this);

        beilagenButton = (TextView) ret.findViewById(R.id.merkTopBtnBeilagen);
        beilagenButton.setOnClickListener(this);

        prospektButton = (TextView) ret.findViewById(R.id.merkTopBtnProspekte);
        prospektButton.setOnClickListener(this);

        staticAdvertView = ret.findViewById(R.id.merkStaticAdvertView);

        dynamicAdvertImage = (ImageView) ret.findViewById(R.id.advertImageDynamic);
        // The dynamic advert image may be absent from this layout, hence the null check; its
        // clicks go to the listener MainActivity supplies.
        if(null!=dynamicAdvertImage) dynamicAdvertImage.setOnClickListener(((MainActivity)getActivity()).getAdvertClickListener());

        grid = (RecyclerView) ret.findViewById(R.id.merkGrid);

        grid.a(true);

        gridLayoutManager = new GridLayoutManager((MainActivity) getActivity(), getResources().getInteger(R.integer.gridColumnCount), GridLayoutManager.VERTICAL, false);

        grid.setLayoutManager(gridLayoutManager);

        // create adapters
        zeitungenAdapter = new BookmarkAdapter(this, R.layout.merk_zeitung_item);
        beilagenAdapter = new BookmarkAdapter(this, R.layout.merk_zeitung_item);
        prospektAdapter = new BookmarkAdapter(this, R.layout.merk_zeitung_item);

        //for edit mode
        View editConfManageBookmarksBtn = ret.findViewById(R.id.contentEditBtn);
        View editCancelBtn = ret.findViewById(R.id.contentEditCancelBtn);
        View editConfBtn = ret.findViewById(R.id.contentEditConfirmBtn);
        View[] editButtons = new View[] {editCancelBtn, editConfBtn};
        View[] hideButtons = new View[] {editConfManageBookmarksBtn, ret.findViewById(R.id.merkTabCtrlLayout),
                ret.findViewById(R.id.merkZeitraumBtn)} ;
        editModeHelper = new MerkEditModeHelper(this, getActivity(), editConfManageBookmarksBtn, editCancelBtn,
                editConfBtn, editButtons, hideButtons, getString(R.string.pinboardDeleteConfirmMsg),
                getText(R.string.libraryDeleteTaskProgressText));

        return ret;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing a visible period popup when the view goes away keeps it from outliving the
        // grid it filters; the instance itself is kept and reused on the next click.
        if(null!=zeitraumFragment && zeitraumFragment.isVisible()) zeitraumFragment.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The same dismissal on pause, so the popup does not stay open while the fragment is in
        // the background.
        if(null!=zeitraumFragment && zeitraumFragment.isVisible()) zeitraumFragment.dismiss();
    }


    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered on each resume and the list is reloaded at once, so changes
        // made while paused appear without waiting for an event.
        com.obnomex.events.EventCenter.addListener("evBookmarksUpdated", this);
        refreshAll();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View view) {
        if(view == zeitraumButton){
            // The popup is created once and positioned only then. On phone layouts it is centered
            // horizontally at a fixed y offset and made as wide as the period button, measured at
            // the first click, plus the side margin. Otherwise it is placed at fixed x and y
            // offsets.
            if(null==zeitraumFragment){
                zeitraumFragment = new ZeitraumFragment();
                if (PNPApp.getInstance().isPhoneLayout()) {
                    zeitraumFragment.setPosY(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
                    zeitraumFragment.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
                    zeitraumFragment.setWidth(zeitraumButton.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.librarySideMargin));
                } else {
                    zeitraumFragment.setPosition(getResources().getDimensionPixelSize(R.dimen.zeitraumPopupX),
                        getResources().getDimensionPixelSize(R.dimen.zeitraumPopupY));
                }
            }
            // init runs on every click, so the popup works on the current ItemSource and starts
            // from the bounds last chosen.
            zeitraumFragment.init(zeitraumFilter, this, zeitraumFrom, zeitraumTo);
            zeitraumFragment.show(getChildFragmentManager(), "zeitraum");
        } else if(view == zeitungenButton){
            showZeitungen();
        } else if(view == beilagenButton){
            showBeilagen();
        } else if(view == prospektButton){
            showProspekte();
        }
    }

    /**
     * Reloading always switches back to the Zeitungen tab, even after a failed load, so a refresh
     * from onResume or an event resets the tab selection.
     */
    private void refreshAll(){
        loadItems();
        showZeitungen();
    }

    @Override
    public final boolean onEvent(String name, Object o) {
        // Returns false and skips the refresh while detached, because the refresh needs
        // getActivity and string resources; otherwise it returns true, even for event names it
        // ignores.
        if(!isAdded()) return false;

        if(name.equals("evBookmarksUpdated")){
            refreshAll();
        }
        return true;
    }

    @Override
    public final void applyFilter(List<BookmarkItem> filtered, String title, final int from, final int to) {
        // SelectionListener callback: the title becomes the button text, and the bounds are stored
        // so loadItems can find the same period again after a reload.
        zeitraumButton.setText(title);

        zeitraumFrom = from;
        zeitraumTo = to;

        distributeItems(filtered);
        // Only the tab whose button is activated is redrawn, so the user stays on the current tab;
        // distributeItems has already refilled all tab lists.
        if(zeitungenButton.isActivated()) showZeitungen();
        if(beilagenButton.isActivated()) showBeilagen();
        if(prospektButton.isActivated()) showProspekte();
    }

    public final void loadItems(){
        try{
            List<BookmarkItem> items = new ArrayList<>();

            // load & wrap bookmarks
            List<CloudBookmark> temp = com.obnomex.p4p.cloud.CloudManager.getInstance().getBookmarks(true);
            for(int i = 0; i < temp.size(); ++i){
                items.add(new BookmarkItem(temp.get(i)));
            }
            // load & wrap bookmark extras
            List<Bookmark> extr = ExtraBookmarkManager.getInstance().getBookmarks();
            for(int i = 0; i < extr.size(); ++i){
                // Every extra bookmark must be an ExtraBookmark; a ClassCastException here aborts
                // the whole load and lands in the catch below.
                items.add(new BookmarkItem((ExtraBookmark) extr.get(i)));
            }

            Collections.sort(items);

            zeitraumFilter = new ItemSource<>(items, new ZeitraumRule[] {new IntervalZeitraumRule(30)});
            // The stored bounds are matched against the periods of the fresh ItemSource. If one
            // matches, its items and title are shown; otherwise all items are shown and the bounds
            // fall back to the Integer.MAX_VALUE pair.
            ZeitraumItem sel = zeitraumFilter.findZeitraum(zeitraumFrom , zeitraumTo);
            if (null != sel) {
                distributeItems(sel.getItems());
                zeitraumButton.setText(sel.getTitle(getString(R.string.zeitraumAllOption), true));
            } else{
                distributeItems(items);
                zeitraumButton.setText(getString(R.string.zeitraumAllOption));
                zeitraumFrom = Integer.MAX_VALUE;
                zeitraumTo = Integer.MAX_VALUE;
            }
        } catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Each call rebuilds the three tab lists from scratch. An item goes to beilagenItems when
     * PNPApp reports its category as a Beilage, and to zeitungenItems otherwise. Example: items
     * with categories Beilage, other, other give one Beilage and two Zeitungen.
     */
    private void distributeItems(List<BookmarkItem> items){
        zeitungenItems.clear();
        beilagenItems.clear();
        prospektItems.clear();

        // everything that is not a Beilage is shown as Zeitung
        for(int i = 0; i < items.size(); ++i){
            BookmarkItem item = items.get(i);
            List<BookmarkItem> targetList = (PNPApp.getInstance().isBeilage(item.getCategory()))? beilagenItems : zeitungenItems;
            targetList.add(item);
        }
    }

    /**
     * Marks this tab active and the other two inactive through MainActivity, then gives the
     * adapter the current Zeitungen list; showBeilagen and showProspekte follow the same pattern
     * for their tabs.
     */
    public final void showZeitungen(){
        ((MainActivity) getActivity()).setTabButtonActive(zeitungenButton);
        ((MainActivity) getActivity()).setTabButtonInactive(beilagenButton);
        ((MainActivity) getActivity()).setTabButtonInactive(prospektButton);
        zeitungenAdapter.setItems(zeitungenItems);
        grid.a(zeitungenAdapter);
    }

    public final void showBeilagen(){
        ((MainActivity) getActivity()).setTabButtonActive(beilagenButton);
        ((MainActivity) getActivity()).setTabButtonInactive(zeitungenButton);
        ((MainActivity) getActivity()).setTabButtonInactive(prospektButton);
        beilagenAdapter.setItems(beilagenItems);
        grid.a(beilagenAdapter);

    }

    private void showProspekte(){
        ((MainActivity) getActivity()).setTabButtonActive(prospektButton);
        ((MainActivity) getActivity()).setTabButtonInactive(beilagenButton);
        ((MainActivity) getActivity()).setTabButtonInactive(zeitungenButton);
        prospektAdapter.setItems(prospektItems);
        grid.a(prospektAdapter);

    }

    public final boolean isZeitungenSelected(){
        return zeitungenButton.isActivated();
    }
    public final boolean isBeilagenSelected(){
        return beilagenButton.isActivated();
    }

    /**
     * Both scroll listeners are created when the fragment is constructed and hold a reference to
     * it.
     */
    protected androidx.recyclerview.widget.ab primaryScrollListener = new MerkPrimaryScrollListener(this);

    protected androidx.recyclerview.widget.ab secondaryScrollListener = new MerkSecondaryScrollListener(this);
}
