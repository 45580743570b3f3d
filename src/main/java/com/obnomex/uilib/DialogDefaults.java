/*
 * Holds DEFAULT_VALUE, a shared integer constant equal to zero.
 */
package com.obnomex.uilib;

public abstract class DialogDefaults {
	public static final int DEFAULT_VALUE = 0;
}
