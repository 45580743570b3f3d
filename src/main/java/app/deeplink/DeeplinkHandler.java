/*
 * Subclasses get a fixed prefix through the constructor and decide in handleUrl whether they
 * consumed a url.
 */
package app.deeplink;

/** Handles the deeplinks that start with its prefix. */
public abstract class DeeplinkHandler
{
	protected final String prefix;

	protected DeeplinkHandler(String prefix)
	{
		this.prefix = prefix;
	}

	/** @return whether the url was handled */
	public abstract boolean handleUrl(String url);
}
