package app.attrs;

import de.tortador.pnpdigital.R;

/**
 * Attribute id arrays; element order matters to code that indexes into them. The ids must
 * ascend (obtainStyledAttributes), so the app's attributes are declared in this order
 * (res/values/attrs_core.xml).
 */
public final class AttrIds
{
	public static final int[] viewAttrIds = 
		{
			android.R.attr.theme,
			android.R.attr.focusable,
			R.attr.dsReserved,
			R.attr.dsScaleByHeightFlags,
			R.attr.dsScaleByWidthFlags,
			R.attr.dsSourceDevice
		};

	public static final int[] tabAttrIds =
		{
			R.attr.p4pTint
		};

	public static final int[] dialogAttrIds =
		{
			R.attr.swipeContentView,
			R.attr.swipeRightThreshold,
			R.attr.swipeRightView,
			R.attr.swipeRightViewWidth,
			R.attr.swipeLeftThreshold,
			R.attr.swipeLeftView,
			R.attr.swipeLeftViewWidth
		};
}
