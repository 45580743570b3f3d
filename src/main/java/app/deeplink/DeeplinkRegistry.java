package app.deeplink;

import java.util.ArrayList;
import java.util.List;

public abstract class DeeplinkRegistry
{
	private static List<DeeplinkHandler> handlers = new ArrayList<DeeplinkHandler>();


	/**
	 * Returns the first handler whose prefix matches, so registration order decides between
	 * overlapping prefixes; null when none match.
	 */
	public static DeeplinkHandler findHandler(String url)
	{
		synchronized (handlers)
		{
			int n = handlers.size();

			for (int i = 0; i < n; i++)
			{
				DeeplinkHandler h = handlers.get(i);
				if (url.startsWith(h.prefix))
					return h;
			}
		}

		return null;
	}


	static
	{
		handlers.add(new BuyDeeplinkHandler());
		handlers.add(new RedeemDeeplinkHandler());
	}
}
