/*
 * Drives a two-mode list screen. The edit button hides the normal views, shows the selection views
 * and enters selection mode; items are then added or removed through toggleSelection, which keeps
 * the confirm button enabled only while something is selected. Confirm either hands a copy of the
 * selection to onConfirmSelection at once or first asks through a yes/no dialog. After a yes it
 * leaves selection mode the same way cancel does. Subclasses implement both abstract callbacks and
 * get the shared progress dialog to show while they work.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import de.tortador.pnpdigital.R;

import java.util.HashSet;

public abstract class SelectionController implements View.OnClickListener, DialogInterface.OnClickListener
{
	protected View editButton;
	protected View cancelButton;
	protected View confirmButton;
	protected View[] selectionViews;
	protected View[] normalViews;

	protected AlertDialog confirmDialog;
	protected ProgressDialog progressDialog;

	protected boolean inSelectionMode = false;
	/**
	 * Emptied only by the cancel path, which a yes in the dialog also runs.
	 */
	protected HashSet<Object> selectedItems = new HashSet<Object>();

	public SelectionController(Activity context,
	                           View editButton, View cancelButton, View confirmButton,
	                           View[] selectionViews, View[] normalViews,
	                           CharSequence confirmText, CharSequence progressText)
	{
		this.editButton = editButton;
		// The edit button may be null, but the cancel and confirm buttons are dereferenced
		// unconditionally and must be given.
		if(editButton != null)
			editButton.setOnClickListener(this);
		this.cancelButton = cancelButton;
		cancelButton.setOnClickListener(this);
		this.confirmButton = confirmButton;
		confirmButton.setOnClickListener(this);

		this.normalViews = normalViews;
		this.selectionViews = selectionViews;

		// Without confirm text no dialog exists, and confirming calls onConfirmSelection straight
		// away.
		if(confirmText != null)
			this.confirmDialog = new AlertDialog.Builder(context)
				.setMessage(confirmText)
				.setPositiveButton(R.string.yes, this)
				.setNegativeButton(R.string.no, this)
				.create();

		// This class never shows it; it is passed to onConfirmSelection, and being non-cancelable
		// the subclass must dismiss it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(progressText);
	}

	@Override
	public void onClick(View v)
	{
		// Buttons are matched by identity, so only the exact View instances passed to the
		// constructor trigger these branches.
		if(v == editButton)
		{
			for(int i = 0; i < normalViews.length; i++)
				normalViews[i].setVisibility(View.INVISIBLE);
			for(int i = 0; i < selectionViews.length; i++)
				selectionViews[i].setVisibility(View.VISIBLE);
			// Stays disabled until toggleSelection adds an item.
			confirmButton.setEnabled(false);
			inSelectionMode = true;
			onSelectionModeChanged(true);
		}
		else if(v == cancelButton)
		{
			for(int i = 0; i < selectionViews.length; i++)
				selectionViews[i].setVisibility(View.INVISIBLE);
			for(int i = 0; i < normalViews.length; i++)
				normalViews[i].setVisibility(View.VISIBLE);
			inSelectionMode = false;
			onSelectionModeChanged(false);
			// Cleared after the callback, so isSelected still reports the old selection inside
			// onSelectionModeChanged(false).
			selectedItems.clear();
		}
		else if(v == confirmButton)
		{
			if(confirmDialog == null)
				onConfirmSelection(new HashSet<Object>(selectedItems), progressDialog);
			else
				confirmDialog.show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// A negative answer only closes the dialog and keeps the current selection.
		if(which == DialogInterface.BUTTON_POSITIVE)
		{
			// A copy is passed so the clear done by the cancel path on the next line does not
			// empty the subclass's set.
			onConfirmSelection(new HashSet<Object>(selectedItems), progressDialog);
			onClick(cancelButton);
		}
	}

	public boolean toggleSelection(Object item)
	{
		// Returns the new state: toggling item A once adds it and enables confirm (true); toggling
		// it again removes it, the set is empty, confirm is disabled (false).
		if(selectedItems.remove(item))
		{
			if(selectedItems.size() == 0)
			{
				confirmButton.setEnabled(false);
				confirmButton.postInvalidate();
			}
			return false;
		}

		selectedItems.add(item);
		confirmButton.setEnabled(true);
		confirmButton.postInvalidate();
		return true;
	}

	public boolean isSelected(Object item)
	{
		return selectedItems.contains(item);
	}

	public boolean isInSelectionMode()
	{
		return inSelectionMode;
	}

	public abstract void onConfirmSelection(HashSet<Object> selection, ProgressDialog progressDialog);
	public abstract void onSelectionModeChanged(boolean selectionModeActive);
}
