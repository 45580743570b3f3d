/*
 * Turns a coupon in-app message into a local HTML page. doInBackground reads couponCode from the
 * message JSON and asks the server for the coupon's PDF documents, passing them to
 * trackCouponPurchases. It then downloads the HTML template named by the message text and fills
 * its placeholders from the issue store's catalog entries tagged for the coupon. The page is
 * written as index.html in the message directory, and onPostExecute asks the current activity to
 * show new messages. On early exits and errors, saveMessage is used instead; it displays the
 * message unchanged when its flag is true.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PAsyncTask2;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.catalog.ProductCatalog;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.catalog.entries.CatalogEntry;
import com.obnomex.p4p.catalog.entries.DocumentEntry;
import com.obnomex.p4p.catalog.entries.GroupEntry;
import com.obnomex.util.HttpRequests;

import de.tortador.pnpdigital.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Vector;

public class HtmlRenderTask extends P4PAsyncTask2
{
	@Override
	protected Object doInBackground(Object[] params)
	{
		// Only the first message passed to execute is used.
		InappMessage[] messages = (InappMessage[]) params;
		InappMessage msg = null;
		FileOutputStream fos = null;
		try
		{
			msg = messages[0];
			final String couponCode = msg.getJsonString( "couponCode", null );
			if ( couponCode == null )
			{
				// Without a coupon code there is nothing to render, so the message is displayed as
				// received and the task returns false.
				this.saveMessage( msg, true );
				return Boolean.FALSE;
			}

			final ServerApi.Result couponApiResult = ServerApi.loadPdfDocuments(couponCode);
			if (!couponApiResult.success)
			{
				// A failed coupon lookup passes false, so the message is not displayed at all.
				this.saveMessage(msg, false);
				return Boolean.FALSE;
			}
			final Vector couponDocumentNumbers = (Vector)couponApiResult.value;
			// The server value is read as a Vector of document numbers; a null or empty one leaves
			// nothing to render, so the message is shown as is.
			if ((couponDocumentNumbers == null) || couponDocumentNumbers.isEmpty())
			{
				this.saveMessage(msg, true);
				return Boolean.FALSE;
			}

			App.getInstance().trackCouponPurchases((Vector)couponApiResult.value);

			final SimpleDateFormat dateFormat = new SimpleDateFormat(App.getInstance().getString(R.string.couponInappMsgDateFormat));
			final String firstPdfPlaceFormat = App.getInstance().getString(R.string.couponInappMsgFirstPdfPlaceFormat);
			final String pdfPlaceFormat = App.getInstance().getString(R.string.couponInappMsgPdfPlaceFormat);

			final String firstSingleIssueFormat = App.getInstance().getString(R.string.couponInappMsgFirstSingleIssueFormat);
			final String singleIssueFormat = App.getInstance().getString(R.string.couponInappMsgSingleIssueFormat);

			final HttpRequests.HttpResponse<String> htmlResponse = HttpRequests.get(msg.getText());
			// A template the server refuses is not rendered; the message is shown as it is.
			if (!htmlResponse.isSuccessful())
			{
				this.saveMessage(msg, true);
				return Boolean.FALSE;
			}

			final ProductCatalog catalog = App.getInstance().getAppState().getRemoteConfig();

			final StringBuilder singleIssues = new StringBuilder();
			final StringBuilder pdfPlaces = new StringBuilder();
			String pdfPlacesHtml = null;
			String singleIssue = null;

			String couponDays = null;
			String couponStartDate = null;
			String couponEndDate = null;

			final Iterator<CatalogEntry> catalogEntries = App.getInstance().getIssueStore().getCatalogEntries().iterator();
			while (catalogEntries.hasNext())
			{
				CatalogEntry catalogEntry = catalogEntries.next();
				// Only entries tagged with this exact coupon code contribute; for code ABC the tag
				// must be COUPON-ABC.
				if (!catalogEntry.getTag().equals("COUPON-" + couponCode)) continue;

				if (catalogEntry instanceof GroupEntry)
				{
					GroupEntry groupEntry = (GroupEntry)catalogEntry;
					ProductGroup group = catalog.getGroup(groupEntry.getGroupId());

					// Only the first matching group sets the coupon days and dates and fills
					// COUPON_PDF_PLACE; each later group only adds its name to COUPON_PDF_PLACES.
					// With three matching groups, the first goes to the single placeholder and the
					// other two to the list.
					if (pdfPlacesHtml == null)
					{
						pdfPlacesHtml = String.format(firstPdfPlaceFormat,
							group.getGroupName(),
							couponDays = Integer.toString(groupEntry.getDays()),
							couponStartDate = groupEntry.getStartDate() == null ? "" : dateFormat.format(groupEntry.getStartDate()),
							couponEndDate = groupEntry.getEndDate() == null ? "" : dateFormat.format(groupEntry.getEndDate()));
					}
					else
					{
						pdfPlaces.append(String.format(pdfPlaceFormat, group.getGroupName()));
					}
				}
				else if (catalogEntry instanceof DocumentEntry)
				{
					PdfDocument document = catalog.getDocument(((DocumentEntry)catalogEntry).getDocumentId());

					// Unlike groups, the first document appears in both COUPON_SINGLE_ISSUE and
					// COUPON_SINGLE_ISSUES, since it is also appended to the list.
					if (singleIssue == null) singleIssue = String.format(firstSingleIssueFormat,
						document.getName(),
						dateFormat.format(document.getReleaseDateFull()));

					singleIssues.append(String.format(singleIssueFormat,
						document.getName(),
						dateFormat.format(document.getReleaseDateFull())));
				}
			}

			// Place values in HTML-Template:
			String html = htmlResponse.getBody();
			// Each of these placeholders without a matching entry is replaced by an empty string,
			// so its marker does not remain in the page.
			html = ((couponDays != null) ? html.replace("{{COUPON_DAYS}}", couponDays) : html.replace("{{COUPON_DAYS}}", ""));
			html = ((couponStartDate == null) ? html.replace("{{COUPON_ABO_START_DATE}}", "") : html.replace("{{COUPON_ABO_START_DATE}}", couponStartDate));
			html = ((couponEndDate == null) ? html.replace("{{COUPON_ABO_END_DATE}}", "") : html.replace("{{COUPON_ABO_END_DATE}}", couponEndDate));
			html = ((pdfPlacesHtml == null) ? html.replace("{{COUPON_PDF_PLACE}}", "") : html.replace("{{COUPON_PDF_PLACE}}", pdfPlacesHtml));
			html = ((singleIssue == null) ? html.replace("{{COUPON_SINGLE_ISSUE}}", "") : html.replace("{{COUPON_SINGLE_ISSUE}}", singleIssue));
			html = html.replace("{{COUPON_SINGLE_ISSUES}}", singleIssues.toString())
			           .replace("{{COUPON_PDF_PLACES}}", pdfPlaces.toString());

			File outDir = msg.getDirectory();
			if (!outDir.isDirectory()) outDir.mkdirs();

			File outFile = new File(outDir, "index.html");
			if (!outFile.exists()) outFile.createNewFile();

			fos = new FileOutputStream(outFile);
			// The page is written as UTF-8. close also closes fos, so the later close in finally
			// is a second attempt whose errors are ignored.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(fos, "utf-8"));
			out.print(html);
			out.flush();
			out.close();

			// The type is set only after a successful write, so any failure leaves the message
			// with its original type.
			msg.setType("HTML");

			return Boolean.TRUE;
		}
		catch ( Throwable e )
		{
			// Any error while rendering or writing falls back to displaying the unrendered
			// message; msg is null here only if params was empty.
			this.saveMessage( msg, true );
		}
		finally
		{
			try
			{
				fos.close();
			}
			catch ( Throwable ignore )
			{}
		}
		return Boolean.FALSE;
	}

	/**
	 * Displays the message through InappMessageManager only when msg is non-null and isSuccess is
	 * true; the return value is always false.
	 */
	protected boolean saveMessage( InappMessage msg, boolean isSuccess )
	{
		if ( msg != null && isSuccess )
		{
			InappMessageManager.getInstance()
			                   .display( null, msg );
		}
		return false;
	}

	@Override
	protected void onPostExecute( Object isSuccess )
	{
		// Only a rendered page triggers the activity refresh; any error there, such as no current
		// activity, is ignored.
		if ( (Boolean) isSuccess )
		{
			try
			{
				App.getInstance()
				   .getActivity()
				   .layoutShowNewInappMessages( null );
			}
			catch ( Throwable ta )
			{}
		}
	}
}
