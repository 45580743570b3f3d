/*
 * Dialog fragment base with helpers for UI-event gating, hiding the soft keyboard, setting a
 * view's visibility by id and wiring a button to dismiss the dialog. The keyboard and
 * dismiss-button helpers swallow every error, so a missing view or a detached activity fails
 * silently.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.compat.BaseDialogFragment;

public class P4PDialogFragment extends BaseDialogFragment {
	public P4PDialogFragment() {
		super();
	}
	
	/**
	 * True only while resumed and not being removed, so handlers can skip events that arrive
	 * during teardown.
	 */
	public boolean canHandleUIEvent() {
		return isResumed() && !isRemoving();
	}

	public void hideKeyboard(View view) {
		try {
			InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		} catch (Throwable e) {}
	}
	
	public P4PActivity getP4PActivity() {
		return (P4PActivity) getActivity();
	}
	
	/**
	 * getActivity is not null-checked here, so the fragment must be attached.
	 */
	public void runOnUiThread(Runnable action) {
		getActivity().runOnUiThread(action);
	}
	
	/**
	 * Returns false when no view with that id exists; contentLayout itself must be non-null,
	 * unlike in P4PFragment.
	 */
	public final boolean viewGONE(View contentLayout, int v_id) {
		View vto = contentLayout.findViewById(v_id);
		if (vto != null) { vto.setVisibility(View.GONE); return true; } else return false;
	}
	
	public final boolean viewINVISIBLE(View contentLayout, int v_id) {
		View vto = contentLayout.findViewById(v_id);
		if (vto != null) { vto.setVisibility(View.INVISIBLE); return true; } else return false;
	}
	
	public final boolean viewVISIBLE(View contentLayout, int v_id) {
		View vto = contentLayout.findViewById(v_id);
		if (vto != null) { vto.setVisibility(View.VISIBLE); return true; } else return false;
	}
	
	public void addDismissBtn(View layout, int rid) {
		try {
			layout.findViewById(rid).setOnClickListener(mDismissFragmentOnClickHandler);
		} catch (Throwable e) {}
	}	
	
	private View.OnClickListener mDismissFragmentOnClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
}
