/*
 * Drives the side drawer menu, which has three navigation entries, a login or logout entry and a
 * search field. A navigation click shows its screen, highlights its label through the activity's
 * tab styling and closes the menu, and onResume highlights the label of whatever screen is
 * current. The login label follows the subscription state and is refreshed on resume and whenever
 * an evDocAccessUpdated event arrives through EventBus.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;

import de.tortador.pnpdigital.R;

public class DrawerMenuFragment extends BaseDocFragment implements View.OnClickListener, EventListener {
    View mBtnHome;
    TextView mBtnHomeText;
    View mBtnLibrary;
    TextView mBtnLibraryText;
    View mBtnMerk;
    TextView mBtnMerkText;
    View mBtnLogin;
    TextView mBtnLoginText;
    EditText mSearchEdit;
    View mSearchBtn;

    /**
     * Only the three navigation entries set view, so only they change the highlight and toggle the
     * menu; login and search leave the drawer open. Login opens the external subscription view
     * when there is no current subscription; otherwise it logs out from the external subscription
     * and shows an OK dialog with the extAboPopupLogout message.
     */
    public void onClick(View clickedView) {
        TextView view = null;
        if (clickedView == mBtnHome) {
            getMainActivity().showHomeScreen();
            view = mBtnHomeText;
        } else if (clickedView == mBtnLibrary) {
            getMainActivity().showLibraryScreen();
            view = mBtnLibraryText;
        } else if (clickedView == mBtnMerk) {
            getMainActivity().showMarkScreen();
            view = mBtnMerkText;
        } else if (clickedView == mBtnLogin) {
            if (PNPApp.getInstance2().getCurrentSubscription() == null) {
                getMainActivity().goToExternalAboView(null);
            } else {
                PNPApp.getInstance2().getCurrentSubscription().logoutFromExternal();
                getMainActivity().showMsgOkDialog(0, R.string.extAboPopupLogout, 0, null);
            }
        } else if (clickedView == mSearchBtn) {
            getMainActivity().performSearch(mSearchEdit);
        }
        if (view != null) {
            selectBtn(view);
            getMainActivity().toggleMainMenu();
        }
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.sm_drawer_menu_fragment, viewGroup, false);
        mBtnHome = inflate.findViewById(R.id.drawerMenuBtnHome);
        mBtnHome.setOnClickListener(this);
        mBtnLibrary = inflate.findViewById(R.id.drawerMenuBtnLibrary);
        mBtnLibrary.setOnClickListener(this);
        mBtnMerk = inflate.findViewById(R.id.drawerMenuBtnMerk);
        mBtnMerk.setOnClickListener(this);
        mBtnLogin = inflate.findViewById(R.id.drawerMenuBtnLogin);
        mBtnLogin.setOnClickListener(this);
        mBtnHomeText = (TextView) inflate.findViewById(R.id.drawerMenuBtnHomeText);
        mBtnLibraryText = (TextView) inflate.findViewById(R.id.drawerMenuBtnLibraryText);
        mBtnMerkText = (TextView) inflate.findViewById(R.id.drawerMenuBtnMerkText);
        mBtnLoginText = (TextView) inflate.findViewById(R.id.drawerMenuBtnLoginText);
        mSearchEdit = (EditText) inflate.findViewById(R.id.searchFragmentPhraseEdit);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Action id 3 is EditorInfo.IME_ACTION_SEARCH. Returning true consumes every
                // editor action, including those that do not start a search.
                if (i == 3) {
                    getMainActivity().performSearch(mSearchEdit);
                }
                return true;
            }
        });
        mSearchBtn = inflate.findViewById(R.id.drawerMenuSearchIcon);
        mSearchBtn.setOnClickListener(this);
        return inflate;
    }

    public void onResume() {
        super.onResume();
        // The Merk label is highlighted for LibraryFragment and the library label for
        // LibraryFragment2. For any other screen, the highlight is left unchanged.
        BaseDocFragment currentScreen = getMainActivity().getCurrentScreen();
        if (currentScreen instanceof HomeFragment) {
            selectBtn(mBtnHomeText);
        } else if (currentScreen instanceof LibraryFragment2) {
            selectBtn(mBtnLibraryText);
        } else if (currentScreen instanceof LibraryFragment) {
            selectBtn(mBtnMerkText);
        }
        // Subscribing here lets uiEvent refresh the login label whenever document access changes.
        EventBus.register("evDocAccessUpdated", this);
        setupLoginBtnState();
    }

    /**
     * Deactivates each of the three navigation labels except the target, then activates the
     * target. Passing any other view, such as the login label, deactivates all three and activates
     * that view.
     */
    public void selectBtn(TextView textView) {
        if (mBtnHomeText != textView) {
            getMainActivity().deactivateTab(mBtnHomeText);
        }
        if (mBtnLibraryText != textView) {
            getMainActivity().deactivateTab(mBtnLibraryText);
        }
        if (mBtnMerkText != textView) {
            getMainActivity().deactivateTab(mBtnMerkText);
        }
        getMainActivity().activateTab(textView);
    }

    protected void setupLoginBtnState() {
        // The null check covers calls made before onCreateView has bound the label.
        if (mBtnLoginText != null) {
            if (PNPApp.getInstance2().getCurrentSubscription() == null) {
                mBtnLoginText.setText(R.string.extAboLogin);
            } else {
                mBtnLoginText.setText(R.string.extAboLogout);
            }
        }
    }

    /**
     * Returns false when detached. Otherwise it handles evDocAccessUpdated, matched ignoring case,
     * and returns true for every event name, whether handled or not.
     */
    public boolean uiEvent(String str, Object obj) {
        if (!isAdded()) {
            return false;
        }
        if (str.equalsIgnoreCase("evDocAccessUpdated")) {
            setupLoginBtnState();
        }
        return isAdded();
    }
}
