package com.obnomex.util.thumbs;

/**
 * The manager calls this once an entry's bitmap has been set.
 */
public interface ThumbListener {
	/**
	 * ThumbsManager does not read the returned flag.
	 */
	public boolean thumbAvailable(ThumbEntry thumb);
}
