/*
 * Drawer menu with home, library, merk and login entries plus a search field, each routing its
 * action to the hosting MainActivity. Navigation taps switch the screen, mark the matching label
 * as selected and close the drawer. The login entry logs in or out depending on whether an
 * external abo exists. On resume the highlight follows the fragment MainActivity currently shows,
 * the access-update event is registered and the login label is refreshed; that event keeps the
 * label current afterwards.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.tortador.pnpdigital.R;

public class SmDrawerMenuFragment extends PNPFragment
        implements View.OnClickListener, com.obnomex.events.EventListener {

    /**
     * Assigned in onCreateView; onClick compares the clicked view with these references by
     * identity.
     */
    View homeButton, libraryButton, merkButton, loginButton, searchIcon;
    TextView homeText, libraryText, merkText, loginText;
    EditText phraseEdit;

    /**
     * Resets the other two navigation labels to normal and marks the given one; the login label is
     * never part of this highlighting.
     */
    private void highlightMenuItem(TextView clicked) {
        if (homeText != clicked)
            MainActivity.setMenuItemNormal(homeText);
        if (libraryText != clicked)
            MainActivity.setMenuItemNormal(libraryText);
        if (merkText != clicked)
            MainActivity.setMenuItemNormal(merkText);

        MainActivity.setMenuItemSelected(clicked);
    }

    private void updateLoginText() {
        if (loginText == null)
            return;
        // Shows the login text when no external abo exists and the logout text otherwise.
        loginText.setText(PNPApp.getInstance().getExternalAbo() == null ? R.string.extAboLogin : R.string.extAboLogout);
    }

    @Override
    public final boolean onEvent(String eventName, Object arg) {
        if (!isAdded())
            return false;
        // Matched case-insensitively; any other event is ignored but still returns true, since
        // isAdded was already checked above.
        if (eventName.equalsIgnoreCase("evDocAccessUpdated"))
            updateLoginText();
        return isAdded();
    }

    @Override
    public void onClick(View v) {
        // Each navigation branch asks MainActivity for the screen, moves the highlight to its
        // label, then closes the drawer.
        if (v == homeButton) {
            ((MainActivity) getActivity()).showHome();
            highlightMenuItem(homeText);
            ((MainActivity) getActivity()).closeDrawer();
        } else if (v == libraryButton) {
            ((MainActivity) getActivity()).showLibrary();
            highlightMenuItem(libraryText);
            ((MainActivity) getActivity()).closeDrawer();
        } else if (v == merkButton) {
            ((MainActivity) getActivity()).showMerk();
            highlightMenuItem(merkText);
            ((MainActivity) getActivity()).closeDrawer();
        } else if (v == loginButton) {
            // Without an external abo the tap opens the external abo view; with one, it logs out
            // and shows the logout popup, leaving the label to the access-update event.
            if (PNPApp.getInstance().getExternalAbo() == null)
                ((MainActivity) getActivity()).goToExternalAboView(null);
            else {
                PNPApp.getInstance().getExternalAbo().logout();
                ((MainActivity) getActivity()).showPopup(0, R.string.extAboPopupLogout, 0, null);
            }
        } else if (v == searchIcon)
            ((MainActivity) getActivity()).startSearch(phraseEdit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sm_drawer_menu_fragment, container, false);
        homeButton = v.findViewById(R.id.drawerMenuBtnHome);
        homeButton.setOnClickListener(this);

        libraryButton = v.findViewById(R.id.drawerMenuBtnLibrary);
        libraryButton.setOnClickListener(this);
        merkButton = v.findViewById(R.id.drawerMenuBtnMerk);
        merkButton.setOnClickListener(this);
        loginButton = v.findViewById(R.id.drawerMenuBtnLogin);
        loginButton.setOnClickListener(this);
        homeText = (TextView) v.findViewById(R.id.drawerMenuBtnHomeText);
        libraryText = (TextView) v.findViewById(R.id.drawerMenuBtnLibraryText);
        merkText = (TextView) v.findViewById(R.id.drawerMenuBtnMerkText);
        loginText = (TextView) v.findViewById(R.id.drawerMenuBtnLoginText);

        phraseEdit = (EditText) v.findViewById(R.id.searchFragmentPhraseEdit);
        // The editor action on the field is handled by DrawerSearchListener, while a tap on the
        // icon goes through onClick to MainActivity.startSearch.
        phraseEdit.setOnEditorActionListener(new DrawerSearchListener(this));
        searchIcon = v.findViewById(R.id.drawerMenuSearchIcon);
        searchIcon.setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the current fragment is none of the three, no label is changed and the previous
        // highlight stays.
        PNPFragment f = ((MainActivity) getActivity()).getCurrentFragment();
        if (f instanceof HomeFragment)
            highlightMenuItem(homeText);
        else if (f instanceof LibraryFragment)
            highlightMenuItem(libraryText);
        else if (f instanceof MerkFragment)
            highlightMenuItem(merkText);

        // Registered on each resume, then the label is refreshed directly so a change made while
        // paused still shows.
        com.obnomex.events.Events.register("evDocAccessUpdated", this);
        updateLoginText();
    }
}
