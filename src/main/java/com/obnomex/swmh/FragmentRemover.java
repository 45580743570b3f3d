/*
 * Runnable that removes the given BuyFragment from its activity's support fragment manager when
 * run. It commits with state loss allowed and ignores any exception, such as the one raised when
 * the fragment has no activity.
 */
package com.obnomex.swmh;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

public final class FragmentRemover implements Runnable {
    public final BuyFragment buyFragment;

    public FragmentRemover(BuyFragment buyFragment) {
        this.buyFragment = buyFragment;
    }


    @Override
    public final void run() {
        Fragment fragment = (Fragment) this.buyFragment;
        SupplementList supplementList = BuyFragment.selectedItem;
        try {
            FragmentTransaction fragmentTransaction=fragment.getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }
}
