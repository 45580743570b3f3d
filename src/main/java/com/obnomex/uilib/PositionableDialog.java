/*
 * A dialog fragment base that places its frameless window at a requested position, size and
 * gravity. setPositionX and setPositionY turn screen coordinates into offsets from the target root
 * view's visible display frame and keep that frame. They and the gravity and size setters store
 * each value both in a field and in the arguments bundle, which onCreate reads back. onResume
 * applies the values to the window attributes and caps a StrictBoundsRelativeLayout root to the
 * space left inside the frames.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obnomex.p4p.P4PDialogFragment;

import de.tortador.pnpdigital.R;

public abstract class PositionableDialog extends P4PDialogFragment {
	public static final String ARG_REQUESTED_X = "REQUESTED_X";
	public static final String ARG_REQUESTED_Y = "REQUESTED_Y";
	public static final String ARG_REQUESTED_GRAVITY = "REQUESTED_GRAVITY";
	public static final String ARG_REQUESTED_WIDTH = "REQUESTED_WIDTH";
	public static final String ARG_REQUESTED_HEIGHT = "REQUESTED_HEIGHT";

	/**
	 * Integer.MIN_VALUE means not requested; onResume then keeps the window's own value, or uses
	 * TOP|LEFT for gravity.
	 */
	private int mRequestedX = Integer.MIN_VALUE;
	private int mRequestedY = Integer.MIN_VALUE;
	private int mRequestedGravity = Integer.MIN_VALUE;
	private int mRequestedWidth = Integer.MIN_VALUE;
	private int mRequestedHeight = Integer.MIN_VALUE;

	/**
	 * Visible display frames captured by setPositionX and setPositionY; they live only in fields
	 * and never in the arguments, so onCreate cannot restore them.
	 */
	private Rect mXTargetsRootViewWindowVisibleFrame;
	private Rect mYTargetsRootViewWindowVisibleFrame;

	@Override
	public void onResume() {
		super.onResume();
		final Dialog dialog = getDialog();
		if (dialog != null) {
			// Applied on every resume, so a touch outside the window always cancels the dialog.
			dialog.setCanceledOnTouchOutside(true);

			final View content = getView();

			if (mRequestedX != Integer.MIN_VALUE
					|| mRequestedY != Integer.MIN_VALUE
					|| mRequestedGravity != Integer.MIN_VALUE
					|| mRequestedWidth != Integer.MIN_VALUE
					|| mRequestedHeight != Integer.MIN_VALUE) {
				// Any requested value without both frames dismisses the dialog; this covers a
				// dialog recreated from its arguments and one given only a size or a gravity.
				if (mXTargetsRootViewWindowVisibleFrame == null ||
						mYTargetsRootViewWindowVisibleFrame == null) {
					dismiss();
					return;
				}

				final Window window = getDialog().getWindow();
				final int gravity = mRequestedGravity == Integer.MIN_VALUE ? Gravity.TOP | Gravity.LEFT : mRequestedGravity;
				window.setGravity(gravity);

				final WindowManager.LayoutParams glp = window.getAttributes();
				glp.x = mRequestedX == Integer.MIN_VALUE ? glp.x : mRequestedX;
				glp.y = mRequestedY == Integer.MIN_VALUE ? glp.y : mRequestedY;
				glp.width = mRequestedWidth == Integer.MIN_VALUE ? glp.width : mRequestedWidth;
				glp.height = mRequestedHeight == Integer.MIN_VALUE ? glp.height : mRequestedHeight;
				// Space from the window origin to the frame's far edge. Example: a frame with left
				// 0 and right 1080, and x 200, give a maximum width of 880.
				int maxWidth = mXTargetsRootViewWindowVisibleFrame.right - mXTargetsRootViewWindowVisibleFrame.left - glp.x;
				int maxHeight =
						mYTargetsRootViewWindowVisibleFrame.bottom - mYTargetsRootViewWindowVisibleFrame.top - glp.y;

				window.setAttributes(glp);

				// Only a StrictBoundsRelativeLayout root receives the caps, as AT_MOST measure
				// specs; other root views get no cap here.
				if (content instanceof StrictBoundsRelativeLayout) {
					StrictBoundsRelativeLayout layout = (StrictBoundsRelativeLayout) content;
					layout.maxHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
					layout.maxWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
				}
			}
		}
	}

	/**
	 * Creates and attaches an empty Bundle when none exists, so setters can record values for
	 * onCreate to read back.
	 */
	private Bundle ensureArgs() {
		Bundle arguments = getArguments();
		if (arguments == null) {
			arguments = new Bundle();
			setArguments(arguments);
		}
		return arguments;
	}

	public void setHeight(int height) {
		mRequestedHeight = height;
		ensureArgs().putInt(ARG_REQUESTED_HEIGHT, height);
	}

	public void setWidth(int width) {
		mRequestedWidth = width;
		ensureArgs().putInt(ARG_REQUESTED_WIDTH, width);
	}

	protected int getStyle() {
		return R.style.PositionableDialogTheme;
	}

	/**
	 * The default of false reports a back press as not handled; subclasses may override it.
	 */
	public boolean handleBackPressed() {
		return false;
	}

	/**
	 * On tablets, which the subclass decides through isSmartphone, a cancel also dismisses the
	 * fragment.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (isTablet()) {
			dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the dialog frame and applies the theme from getStyle, which subclasses may
		// override.
		int style = STYLE_NO_FRAME;
		setStyle(style, getStyle());

		Bundle arguments = getArguments();
		if (arguments != null) {
			// Any key missing from the arguments falls back to Integer.MIN_VALUE, the unset
			// marker.
			mRequestedX = arguments.getInt(ARG_REQUESTED_X, Integer.MIN_VALUE);
			mRequestedY = arguments.getInt(ARG_REQUESTED_Y, Integer.MIN_VALUE);
			mRequestedWidth = arguments.getInt(ARG_REQUESTED_WIDTH, Integer.MIN_VALUE);
			mRequestedHeight = arguments.getInt(ARG_REQUESTED_HEIGHT, Integer.MIN_VALUE);
			mRequestedGravity = arguments.getInt(ARG_REQUESTED_GRAVITY, Integer.MIN_VALUE);
		}
	}


	public void setGravity(int gravity) {
		mRequestedGravity = gravity;
		ensureArgs().putInt(ARG_REQUESTED_GRAVITY, gravity);
	}

	public void setPositionX(int x, View rootViewOfTarget) {
		if (rootViewOfTarget == null) throw new IllegalArgumentException();
		mXTargetsRootViewWindowVisibleFrame = new Rect();
		rootViewOfTarget.getWindowVisibleDisplayFrame(mXTargetsRootViewWindowVisibleFrame);

		Rect locatedPos = new Rect();
		rootViewOfTarget.getGlobalVisibleRect(locatedPos);
		if (!mXTargetsRootViewWindowVisibleFrame.contains(locatedPos)) {
			// target not inside the visible frame -> use absolute coords
			mXTargetsRootViewWindowVisibleFrame.offsetTo(mXTargetsRootViewWindowVisibleFrame.left, 0);
		}

		// Stores x relative to the frame's left edge. Example: x 300 with a frame left of 40
		// stores 260.
		mRequestedX = x - mXTargetsRootViewWindowVisibleFrame.left;
		ensureArgs().putInt(ARG_REQUESTED_X, mRequestedX);
	}

	public void setPositionY(int y, View rootViewOfTarget) {
		if (rootViewOfTarget == null) throw new IllegalArgumentException();
		mYTargetsRootViewWindowVisibleFrame = new Rect();
		rootViewOfTarget.getWindowVisibleDisplayFrame(mYTargetsRootViewWindowVisibleFrame);

		Rect locatedPos = new Rect();
		rootViewOfTarget.getGlobalVisibleRect(locatedPos);
		// When the root view's visible rectangle is not inside the frame, the frame's top moves to
		// 0 and its size is kept, so y is stored unchanged and maxHeight becomes the frame height
		// minus y.
		if (!mYTargetsRootViewWindowVisibleFrame.contains(locatedPos)) {
			// target not inside the visible frame -> use absolute coords
			mYTargetsRootViewWindowVisibleFrame.offsetTo(mYTargetsRootViewWindowVisibleFrame.left, 0);
		}

		// Example: y 500 with a frame top of 60 stores 440.
		mRequestedY = y - mYTargetsRootViewWindowVisibleFrame.top;
		ensureArgs().putInt(ARG_REQUESTED_Y, mRequestedY);
	}

	/**
	 * Subclasses decide the device class; isTablet is its negation and controls the dismiss in
	 * onCancel.
	 */
	public abstract boolean isSmartphone();

	public boolean isTablet() {
		return !isSmartphone();
	}
}
