/*
 * Shows a frameless dialog whose window is placed at a requested position, size and gravity
 * relative to the visible display frame of an anchor view. Each setter stores its value in a field
 * and in the arguments bundle; onCreate reloads the values from the bundle, so setters should run
 * before the fragment is created. The frame rectangles themselves live only in fields. onResume
 * applies the values to the window attributes and limits a StrictBoundsRelativeLayout root to the
 * space left to the right of and below the window's top-left corner. Subclasses decide through
 * isCancelHandled whether a cancel also dismisses.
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

import com.obnomex.R;
import com.obnomex.p4p.P4PDialogFragment;

public abstract class PositionableDialogFragment extends P4PDialogFragment {

	private Rect xBounds;
	private Rect yBounds;

	/**
	 * Integer.MIN_VALUE means "not requested"; each such value leaves the window's own setting as
	 * it is.
	 */
	private int requestedX = Integer.MIN_VALUE;
	private int requestedY = Integer.MIN_VALUE;
	private int requestedGravity = Integer.MIN_VALUE;
	private int requestedWidth = Integer.MIN_VALUE;
	private int requestedHeight = Integer.MIN_VALUE;

	public PositionableDialogFragment() {
		
	}

	/**
	 * Creates the arguments lazily so the setters work on a fresh instance that has none yet.
	 */
	private Bundle ensureArguments() {
		Bundle result = getArguments();
		if(null == result) {
			result = new Bundle();
			setArguments(result);
		}
		return result;
	}
	
	public final void setRequestedGravity(int gravity) {
		this.requestedGravity = Gravity.TOP | Gravity.LEFT;
		ensureArguments().putInt("REQUESTED_GRAVITY", requestedGravity);
	}
	
	public final void setPositionX(int x, View relativePos) {
		if(null == relativePos) {
			throw new IllegalArgumentException();
		}
		
		xBounds = new Rect();
		// The frame is the part of the anchor's window that is not covered by system bars.
		relativePos.getWindowVisibleDisplayFrame(xBounds);
		final Rect tmp = new Rect();
		relativePos.getGlobalVisibleRect(tmp);
		// When the anchor's visible rect is not inside that frame, the frame is moved to top 0,
		// keeping its size.
		if(!xBounds.contains(tmp)) {
			xBounds.offsetTo(xBounds.left, 0);
		}

		// Converts the screen x into an offset from the frame's left edge. Example: x 200 with a
		// frame left of 48 gives 152.
		requestedX = x - xBounds.left;
		ensureArguments().putInt("REQUESTED_X", requestedX);
	}
	
	public final void setRequestedWidth(int width) {
		this.requestedWidth = width;
		ensureArguments().putInt("REQUESTED_WIDTH", requestedWidth);
	}

	public final void setPositionY(int y, View relativePos) {
		if(null == relativePos) {
			throw new IllegalArgumentException();
		}
		
		yBounds = new Rect();
		relativePos.getWindowVisibleDisplayFrame(yBounds);
		final Rect tmp = new Rect();
		relativePos.getGlobalVisibleRect(tmp);
		if(!yBounds.contains(tmp)) {
			yBounds.offsetTo(yBounds.left, 0);
		}		

		// Converts the screen y into an offset from the frame's top. Example: y 300 with a frame
		// top of 24 gives 276; a frame moved to top 0 leaves y unchanged.
		requestedY = y - yBounds.top;
		ensureArguments().putInt("REQUESTED_Y", requestedY);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Subclasses that handle cancel themselves return true and keep the dialog open.
		if(!isCancelHandled()) {
			dismiss();
		}
	}
	
	public abstract boolean isCancelHandled();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate because the style must be fixed before the dialog is created.
		setStyle(STYLE_NO_FRAME, R.style.PositionableDialogTheme);
		final Bundle tmp = getArguments();
		if(null != tmp) {
			// Restores the values the setters put into the arguments; any key not set keeps the
			// MIN_VALUE "not requested" meaning.
			this.requestedX = tmp.getInt("REQUESTED_X", Integer.MIN_VALUE);
			this.requestedY = tmp.getInt("REQUESTED_Y", Integer.MIN_VALUE);
			this.requestedWidth = tmp.getInt("REQUESTED_WIDTH", Integer.MIN_VALUE);
			this.requestedHeight = tmp.getInt("REQUESTED_HEIGHT", Integer.MIN_VALUE);
			this.requestedGravity = tmp.getInt("REQUESTED_GRAVITY", Integer.MIN_VALUE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Dialog d = getDialog();
		if(null == d) {
			return;
		}
		d.setCanceledOnTouchOutside(true);
		final View v = getView();

		// Nothing is positioned when no value was requested, leaving the default dialog placement.
		if(!(requestedX == Integer.MIN_VALUE && requestedY == Integer.MIN_VALUE && requestedGravity == Integer.MIN_VALUE
				&& requestedWidth == Integer.MIN_VALUE && requestedHeight == Integer.MIN_VALUE)) {
			// The frames are never stored in the arguments, so both setPositionX and setPositionY
			// must have run on this instance.
			if(null == xBounds || null == yBounds) {
				dismiss(); // this dialog was opened from an unsupported place without required arguments.
			} else {
				final Window dialogWnd = getDialog().getWindow();
				// Top-left gravity by default, so x and y act as offsets from the frame's top-left
				// corner.
				dialogWnd.setGravity(requestedGravity == Integer.MIN_VALUE ? Gravity.TOP | Gravity.LEFT : requestedGravity);
				WindowManager.LayoutParams params = dialogWnd.getAttributes();
				params.x = requestedX == Integer.MIN_VALUE ? params.x : requestedX;
				params.y = requestedY == Integer.MIN_VALUE ? params.y : requestedY;
				params.width  = requestedWidth == Integer.MIN_VALUE ? params.width : requestedWidth;
				params.height  = requestedHeight == Integer.MIN_VALUE ? params.height : requestedHeight;
				// Space left to the frame's right and bottom edges from the window origin.
				// Example: a frame 1080 wide and x 152 give a maximum width of 928.
				final int maxWidth = xBounds.right - xBounds.left - params.x;
				final int maxHeight = yBounds.bottom - yBounds.top - params.y;
				dialogWnd.setAttributes(params);
				// Only a StrictBoundsRelativeLayout root receives the AT_MOST limits; other roots
				// are left unconstrained.
				if(v instanceof StrictBoundsRelativeLayout) {
					StrictBoundsRelativeLayout r = (StrictBoundsRelativeLayout)v;
					r.setMaxHeightSpec(View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
					r.setMaxWidthSpec(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST));
				}
			}
		}
		
	}
}
