package app.attrs;

/**
 * Attribute id arrays; element order matters to code that indexes into them.
 */
public final class AttrIds
{
	public static final int[] viewAttrIds = 
		{
			16842752,
			16842970,
			2130968675,
			2130968773,
			2130968774,
			2130968775,
			2130968966,
			2130968967,
			2130969102
		};

	public static final int[] tabAttrIds =
		{
			2130969111
		};

	public static final int[] dialogAttrIds =
		{
			2130969037,
			2130969038,
			2130969039,
			2130969040,
			2130969041,
			2130969042,
			2130969043
		};
}
