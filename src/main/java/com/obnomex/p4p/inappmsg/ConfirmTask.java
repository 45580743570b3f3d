/*
 * Confirms one in-app message to the server on a background thread, then records the outcome on
 * the message and in the shared InappMessageStore. The caller passes the application id and udid
 * as the two execute arguments. doInBackground adds the message id, an optional resend flag and
 * the bundle helper's parameters, sends a GET with headers, and reads the first object of the JSON
 * array reply. onPostExecute then hands the result to the callback on the UI thread.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.util.HttpRequests;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"deprecation", "rawtypes"})
class ConfirmTask extends AsyncTask
{
	// ConfirmResult carries only the success flag from the background thread to onPostExecute.
	class ConfirmResult
	{
		private boolean success;

		boolean isSuccess()
		{
			return success;
		}

		void setSuccess( boolean val )
		{
			success = val;
		}
	}

	private InappCallback		callback;
	private InappMessageStore	controller;
	private InappMessage		message;
	private boolean				resend	= false;
	private String				url;

	ConfirmTask( InappMessageStore controller, InappCallback callback, InappMessage message, String url, boolean resend )
	{
		super();
		this.controller = controller;
		this.callback = callback;
		this.url = url;
		this.message = message;
		this.resend = resend;
	}

	@Override
	protected Object doInBackground( Object[] args )
	{
		String[] arrs = (String[]) args;
		final ConfirmResult result = new ConfirmResult();
		try
		{
			// Prepare request parameters

			HashMap < String, String > map = new HashMap < String, String >();
			map.put( "applicationId", arrs[0] );
			map.put( "udid", arrs[1] );
			map.put( "msgId", "" + this.message.getId() );
			// The resend key is added only when the flag is true, so a first confirmation sends no
			// resend key at all.
			if ( this.resend )
			{
				map.put( "resend", "1" );
			}
			App.getInstance().getBundleHelper().putParams(map);

			// Request message confirmation

			HttpRequests.HttpResponse < String > response =
				HttpRequests.getWithHeaders( HttpRequests.getCachedClient( AppConfig.current.keyF,
				                                                            AppConfig.current.keyG ),
				                             this.url, map );
			if ( !response.isSuccessful() )
			{
				result.setSuccess( false );
				// A failed HTTP call still marks the message confirmed, but leaves sync false; a
				// successful reply sets both to true.
				this.message.setConfirmed( true );
				this.message.setSync( false );
			}
			else
			{
				JSONArray arr = new JSONArray( response.getBody() );
				JSONObject obj = arr.getJSONObject( 0 );
				this.message.setConfirmed( true );
				this.message.setSync( true );
				if ( obj.getString( "status" ).equalsIgnoreCase( "ok" ) )
				{
					result.setSuccess( true );
				}
				else
				{
					obj.getString( "error" );
					result.setSuccess( false );
				}
			}

			// Remember message in memory message store

			if ( !controller.hasMessage( this.message ) )
			{
				controller.addMessage( this.message );
			}
			// Trimming after the possible add keeps the store within its configured capacity even
			// when this message was new.
			controller.trimToCapacity();
		}
		catch ( Exception e )
		{
			// Any exception ends as failure, including a body that is not a JSON array or lacks a
			// status key. Flags and store changes made before the throw are kept.
			result.setSuccess( false );
		}
		return result;
	}

	@Override
	protected void onPostExecute( Object result )
	{
		final ConfirmResult fetchResult = (ConfirmResult) result;
		if ( callback != null )
		{
			callback.onConfirmed( message, !fetchResult.isSuccess() );
		}
	}
}
