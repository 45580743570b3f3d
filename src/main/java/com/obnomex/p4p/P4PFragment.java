/*
 * Fragment base that gives screens typed access to the hosting P4PActivity and forwards issue
 * update popup events to it. Each visibility state has three helper forms: one id under a layout,
 * several ids under a layout, or view references, and missing views are skipped. Single-id forms
 * return whether the view was found, while multi forms return true whenever they were given input,
 * even if no view matched.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.compat.BaseFragment;

public class P4PFragment extends BaseFragment {
	public P4PFragment() {
		super();
	}
	
	/**
	 * Lets UI handlers ignore events while the fragment is paused or being removed.
	 */
	public boolean canHandleUIEvent() {
		return isResumed() && !isRemoving();
	}
		
	/**
	 * Throws ClassCastException if the host is another activity type, and returns null while
	 * detached.
	 */
	public P4PActivity getP4PActivity() {
		return (P4PActivity) getActivity();
	}
	
	/**
	 * Delegates to the activity, so the fragment must be attached.
	 */
	public int getScreenHeightPx() {
		return getP4PActivity().getDisplayHeight();
	}
	
	public int getScreenWidthPx() {
		return getP4PActivity().getDisplayWidth();
	}
	
	public void hideKeyboard(View view) {
		try {
			InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		} catch (Throwable e) {}
	}
	
	/**
	 * Unlike the other helpers, a detached fragment drops the action silently.
	 */
	public void runOnUiThread(Runnable action) {
		if (getActivity() != null) getActivity().runOnUiThread(action);
	}
	
	/**
	 * Default popup handlers that subclasses can override; UpdatePopupClickListener calls them
	 * through the activity's pendingCallback.
	 */
	protected void issueUpdatePopupOnUpdate(PdfDocument issue, Object extra) {
		getP4PActivity().applyIssueUpdate(issue);
	}
	
	protected void issueUpdatePopupOnOpen(PdfDocument issue, Object extra) {
		getP4PActivity().handleIssueOpen(issue);
	}

	/**
	 * Passes this fragment with the issue and extra to the activity and returns whatever the
	 * activity reports.
	 */
	protected boolean issueUpdatePopupShow(PdfDocument issue, Object extra) {
		return getP4PActivity().showIssueUpdatePopup(this, issue, extra);
	}
	
	public final boolean viewGONE(View contentLayout, int v_id) {
		if(contentLayout == null) return false;
		
		View vto = contentLayout.findViewById(v_id);
		if (vto != null) { vto.setVisibility(View.GONE); return true; } else return false;
	}
	
	/**
	 * For example ids a and b with only a present hides a and still returns true; false comes only
	 * from a null layout or no ids.
	 */
	public final boolean viewGONE(View contentLayout, int... v_ids) {
		if(contentLayout == null || v_ids == null || v_ids.length == 0) return false;
		View vto;
		
		for(int i=0; i < v_ids.length; i++) {
			vto = contentLayout.findViewById(v_ids[i]);
			if (vto != null)
				vto.setVisibility(View.GONE);
		}
		
		
		return true; 
	}
	
	/**
	 * Null entries are skipped; returns false only for a null or empty argument list.
	 */
	public final boolean viewGONE(View... vs) {
		if(vs == null || vs.length == 0)
			return false;
			
		for(int i=0; i < vs.length; i++) {
			if(vs[i] != null)
				vs[i].setVisibility(View.GONE);
		}
		
		return true;
	}
	
	public final boolean viewINVISIBLE(View contentLayout, int v_id) {
		if(contentLayout == null) return false;
		
		View vto = contentLayout.findViewById(v_id);
		if (vto != null) { vto.setVisibility(View.INVISIBLE); return true; } else return false;
	}
	
	public final boolean viewINVISIBLE(View contentLayout, int... v_ids) {
		if(contentLayout == null || v_ids == null || v_ids.length == 0) return false;
		View vto;
		
		for(int i=0; i < v_ids.length; i++) {
			vto = contentLayout.findViewById(v_ids[i]);
			if (vto != null)
				vto.setVisibility(View.INVISIBLE);
		}
		
		
		return true; 
	}
	
	public final boolean viewINVISIBLE(View... vs) {
		if(vs == null || vs.length == 0)
			return false;
			
		for(int i=0; i < vs.length; i++) {
			if(vs[i] != null)
				vs[i].setVisibility(View.INVISIBLE);
		}
		
		return true;
	}
	
	public final boolean viewVISIBLE(View contentLayout, int v_id) {
		if(contentLayout == null) return false;
		
		View vto = contentLayout.findViewById(v_id);
		if (vto != null) { vto.setVisibility(View.VISIBLE); return true; } else return false;
	}
	
	public final boolean viewVISIBLE(View contentLayout, int... v_ids) {
		if(contentLayout == null || v_ids == null || v_ids.length == 0) return false;
		View vto;
		
		for(int i=0; i < v_ids.length; i++) {
			vto = contentLayout.findViewById(v_ids[i]);
			if (vto != null)
				vto.setVisibility(View.VISIBLE);
		}
		
		
		return true; 
	}
	
	public final boolean viewVISIBLE(View... vs) {
		if(vs == null || vs.length == 0)
			return false;
			
		for(int i=0; i < vs.length; i++) {
			if(vs[i] != null)
				vs[i].setVisibility(View.VISIBLE);
		}
		
		return true;
	}
}
