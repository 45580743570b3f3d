package com.obnomex.util.thumbs;

/**
 * The manager calls this once an entry's bitmap has been set.
 */
public interface ThumbListener {
	/**
	 * ThumbsManager does not read the returned flag.
	 */
	public boolean thumbAvailable(ThumbRequest thumb);

	/**
	 * Called when a thumbnail could not be loaded; the default ignores it.
	 */
	default void thumbError(ThumbRequest thumb, int error) {
	}
}
