/*
 * Base fragment adding a phone-layout position limit, a non-editable default and access to the
 * app's publications.
 */
package com.obnomex.swmh;

import com.obnomex.p4p.P4PFragment;

import java.util.List;

public class PNPFragment extends P4PFragment {
    public static final String TAG = "PNPFragment";

    public final boolean isRestrictedPosition(int position){

        // On phones, MerkFragment restricts positions from 1 on, other subclasses from 3 on.
        int div = this instanceof MerkFragment ? 0 : 2;
        return PNPApp.getInstance().isPhoneLayout() && position > div;
    }

    public boolean isEditable(){
        return false;
    }

    public static List<Publication> getPublications () {
        return PNPApp.getInstance().getPublications();
    }
}
