package app.pay;

import android.app.Activity;
import android.content.Context;

import com.obnomex.p4p.catalog.PageInfo;

import java.util.List;

/**
 * Stand-by provider that does nothing: products never load, callbacks are never called, and every
 * operation reports failure.
 */
class NoOpPaymentProvider extends PaymentLibrary
{
	protected NoOpPaymentProvider(Context context)
	{
		super(context);
	}


	@Override
	public void requestProducts(ProductsCallback callback, List<String> keys,
			String locale)
	{
	}


	@Override
	public boolean restorePurchases(List<PageInfo> productsInfo)
	{
		return false;
	}


	@Override
	public String startPurchase(Activity activity, PurchaseCallback callback,
			Product product, Object payload)
	{
		// Null means no purchase was started.
		return null;
	}


	@Override
	public void release()
	{
	}


	@Override
	public boolean consumePurchase(PaymentRequest request, Object payload)
	{
		return false;
	}
}
