package app.pay;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obnomex.p4p.catalog.PageInfo;

import app.pay.store.StoreProvider;

import java.util.List;

import org.json.JSONObject;

public abstract class PaymentLibrary
{
	private static PaymentLibrary instance;
	protected Context context;
	/**
	 * Strips a version suffix such as ".v12" from product ids; it can be replaced by the
	 * "suffixesRegEx" config entry.
	 */
	protected String suffixPattern = "\\.v[0-9]{1,3}\\b";
	protected JSONObject settings;


	public static boolean initialize(Context context, String configStr,
			boolean forceFlag)
	{
		boolean res = false;

		// Clears any SKU mapping left from an earlier initialization; setSkuMapping has to be
		// called again afterwards.
		Product.skuMapping = null;

		// The previous provider is released before a new one is built, so it leaves no stale store
		// state.
		if (instance != null)
		{
			instance.release();
			instance = null;
		}

		try
		{

			instance = new StoreProvider(context, configStr);
			res = true;
		}
		catch (Throwable e)
		{

		}

		return res;
	}


	public static boolean configure(String configStr)
	{
		PaymentLibrary plib = instance;

		if (plib == null || configStr == null)
			return false;

		try
		{
			// Settings are replaced even if the regex lookup throws later, which can leave
			// suffixPattern unchanged.
			plib.settings = new JSONObject(configStr);

			if (plib.settings.has("suffixesRegEx"))
			{
				plib.suffixPattern = plib.settings.getString("suffixesRegEx");
				// Removed so that the remaining settings hold only per-product suffix entries read
				// by appendSuffix.
				plib.settings.remove("suffixesRegEx");
			}

			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}


	public static SkuMapping getSkuMapping()
	{
		return Product.skuMapping;
	}


	public static void setSkuMapping(String skuMappingJsonStr)
	{
		try
		{
			Product.skuMapping = new SkuMapping(skuMappingJsonStr);
		}
		catch (Throwable e)
		{
			Log.e("PayLib", "setDictionarySkuMapping failed on skuMappingJsonStr: "
					+ skuMappingJsonStr, e);
			// A bad mapping string clears the mapping, so Product falls back to raw SKUs.
			Product.skuMapping = null;
		}
	}


	protected PaymentLibrary(Context context)
	{
		this.context = context;
	}


	public static boolean isEntitled(String productId)
	{
		PaymentLibrary plib = instance;

		if (plib != null)
		{

		}

		return false;
	}


	public synchronized String getAccountUid()
	{
		return "NULL_ACCOUNT_UID";
	}


	public abstract void requestProducts(ProductsCallback callback,
			List<String> list, String locale);


	public abstract String startPurchase(Activity activity,
			PurchaseCallback callback, Product product, Object payload);


	public abstract boolean consumePurchase(PaymentRequest request, Object payload);


	public abstract void release();


	public abstract boolean restorePurchases(List<PageInfo> productsInfo);


	protected String stripSuffix(String productId)
	{
		String x = productId;

		// Only the first match is removed: "a.v2.v3" becomes "a.v3".
		if (suffixPattern != null)
			x = productId.replaceFirst(suffixPattern, "");

		return x;
	}


	protected String appendSuffix(String productId)
	{
		String x = productId;

		if (settings != null)
		{
			// Appends the suffix configured for this id, e.g. "abo" with {"abo":".v2"} gives
			// "abo.v2"; unconfigured ids are returned unchanged.
			String s = settings.optString(productId, null);

			if (s != null)
				x = x + s;
		}

		return x;
	}


	public boolean hasConfigKey(String key)
	{
		if (settings != null)
			return settings.has(key);
		else
			return false;
	}


	public static PaymentLibrary getInstance()
	{
		return instance;
	}


	/**
	 * Replaces any current provider with the no-op one so that getInstance is non-null.
	 */
	public static boolean initFallback(Context context)
	{
		if (instance != null)
		{
			instance.release();
			instance = null;
		}

		try
		{
			instance = new NoOpPaymentProvider(context);
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	public static interface PurchaseCallback
	{
		public abstract void onPurchaseResult(String responseCode, Product product, boolean purchased, Object payload);
	}


	public static interface ProductsCallback
	{
		public abstract void onProductsLoaded(List<Product> productList);
	}

	public static interface PaymentRequest
	{
	}
}
