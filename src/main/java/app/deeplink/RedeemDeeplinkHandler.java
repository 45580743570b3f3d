package app.deeplink;

import com.obnomex.p4p.App;
import com.obnomex.p4p.PdfDocumentsTask;
import com.obnomex.p4p.ServerApi;

import de.tortador.pnpdigital.R;

import java.util.Vector;

/**
 * Redeems the coupon code that follows the prefix by loading documents for it.
 */
public class RedeemDeeplinkHandler extends DeeplinkHandler implements PdfDocumentsTask.PdfDocumentsListener
{
	@Override
	public boolean handleUrl(String url)
	{
		try
		{
			// The whole remainder of the url is sent as the code, with no decoding or trimming.
			String code = url.substring(prefix.length());
			new PdfDocumentsTask(App.getInstance().getActivity(), this).executeOnP4PExecutor(code);

			return true;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return false;
		}
	}


	public RedeemDeeplinkHandler()
	{
		super("obnomex://engine/redeem/");
	}


	@Override
	public void onDocumentsLoaded(ServerApi.Result<Vector<ServerApi.PdfDocument>> res)
	{
		try
		{
			// A success dialog appears only when at least one document came back; failures and
			// exceptions stay silent.
			if (res.success && res.value.size() > 0)
				App.getInstance().getActivity().showMsgOkDialog(R.string.couponDeeplinkRedeemSuccessMsgTitle,
						R.string.couponDeeplinkRedeemSuccessMsgText, 0, null);
		}
		catch (Throwable e)
		{
		}
	}
}
