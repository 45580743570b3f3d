package app.deeplink;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.catalog.AboProduct;
import com.obnomex.p4p.catalog.PageInfo;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductGroup;

import app.attrs.DateUtils2;
import app.pay.PaymentLibrary;
import app.pay.Product;

import de.tortador.pnpdigital.R;

import java.util.List;

/**
 * Handles buy deeplinks of the form prefix + productId/productKey; the purchase flow continues
 * asynchronously through the product and purchase callbacks.
 */
public class BuyDeeplinkHandler extends DeeplinkHandler implements PaymentLibrary.ProductsCallback, PaymentLibrary.PurchaseCallback
{
	protected ProductGroup catalog;
	protected int productId;
	protected String productKey;
	protected AboProduct product;
	protected PdfDocument purchaseInfo;
	protected Product selectedProduct;


	@Override
	public boolean handleUrl(String url)
	{
		try
		{
			// Assumes url starts with prefix, as checked by DeeplinkRegistry.findHandler.
			String s = url.substring(prefix.length());
			// A missing key segment throws ArrayIndexOutOfBounds, caught below, and the link is
			// reported as unhandled.
			String[] parts = s.split("/");

			// A non-numeric product id falls back to 0.
			productId = DateUtils2.parseInt(parts[0], 0);
			productKey = parts[1];
			catalog = App.getInstance().getIssueStore().getProductGroup(productId);

			product = catalog.getProduct(productKey);
			purchaseInfo = catalog.findDocumentForProduct(product);
			// Without a document matched to the product, the latest document is used as purchase
			// context.
			if (purchaseInfo == null)
				purchaseInfo = catalog.getLatestDocument();

			PaymentLibrary.getInstance().requestProducts(this,
					AboProduct.singletonIds(product), AppSession.getInstance().getLocale());

			return true;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return false;
		}
	}


	public BuyDeeplinkHandler()
	{
		super("obnomex://engine/buy/");
	}


	@Override
	public void onProductsLoaded(List<Product> res)
	{
		try
		{
			// Only the first returned product is offered; an empty or null result silently drops
			// the purchase.
			if (res != null && res.size() > 0)
			{
				selectedProduct = res.get(0);
				final PageInfo purchaseTag = new PageInfo(product, purchaseInfo, selectedProduct);

				App.getInstance().sendPurchaseToPush(App.getInstance().getActivity(), this, product,
						selectedProduct, purchaseTag);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public void onPurchaseResult(String responseCode, Product purchased, boolean success, Object payload)
	{
		if (success)
		{
			try
			{
				// The payload is the PageInfo passed in onProductsLoaded; failed purchases are
				// ignored.
				PageInfo item = (PageInfo) payload;
				App.getInstance().addPendingPurchase(item, purchased.getDescription(), false);

				App.getInstance().getActivity().showMsgOkDialog(R.string.buyProductDeeplinkPurchaseSuccessMsgTitle,
						R.string.buyProductDeeplinkPurchaseSuccessMsgText, 0, null);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
}
