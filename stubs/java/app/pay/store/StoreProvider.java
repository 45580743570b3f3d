/*
 * STAND-IN for the Play billing provider (Google Play Billing is a host service that is not
 * rebuilt here). It answers unpaid: the requested products are listed without price and not
 * owned, no purchase is ever owned or restored, nothing is entitled, and a purchase flow ends as
 * not bought. Only a test's own call (reportPurchaseForTest) makes the next purchase of one SKU
 * end as bought, with the order id and token the test gives.
 */
package app.pay.store;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.pay.PaymentLibrary;
import app.pay.Product;

import com.obnomex.p4p.catalog.PageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreProvider extends PaymentLibrary
{
	/** purchases armed by a test: alias or SKU (lower case) -> {orderId, purchaseToken} */
	private static final Map<String, String[]> testPurchases = new HashMap<String, String[]>();

	private final Handler handler = new Handler(Looper.getMainLooper());

	public StoreProvider(Context context, String configStr)
	{
		super(context);
	}

	/** For tests only: the next purchase of this product (alias or SKU) ends as bought. */
	public static void reportPurchaseForTest(String skuOrAlias, String orderId, String purchaseToken)
	{
		synchronized (testPurchases)
		{
			testPurchases.put(skuOrAlias.toLowerCase(), new String[] { orderId, purchaseToken });
		}
	}

	@Override
	public void requestProducts(final ProductsCallback callback, List<String> list, String locale)
	{
		final List<Product> products = new ArrayList<Product>();
		if (list != null)
		{
			for (String alias : list)
			{
				// state 2: not owned
				products.add(new Product(alias, 2, false));
			}
		}
		if (callback == null) return;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onProductsLoaded(products);
			}
		});
	}

	@Override
	public String startPurchase(Activity activity, final PurchaseCallback callback, final Product product, final Object payload)
	{
		if (product == null) return null;
		String[] armed = null;
		synchronized (testPurchases)
		{
			String alias = product.getSkuAlias();
			String sku = product.getSku();
			if (alias != null) armed = testPurchases.remove(alias.toLowerCase());
			if (armed == null && sku != null) armed = testPurchases.remove(sku.toLowerCase());
		}
		final String[] result = armed;
		if (result != null)
		{
			product.setOrderId(result[0]);
			product.setPurchaseToken(result[1]);
			product.setPayload(payload);
			product.updateState(true);
		}
		if (callback != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (result != null)
						callback.onPurchaseResult("OK", product, true, payload);
					else
						callback.onPurchaseResult("BILLING_UNAVAILABLE", product, false, payload);
				}
			});
		}
		return product.getSku();
	}

	@Override
	public boolean consumePurchase(PaymentRequest request, Object payload)
	{
		return false;
	}

	@Override
	public void release()
	{
	}

	@Override
	public boolean restorePurchases(List<PageInfo> productsInfo)
	{
		return false;
	}
}
