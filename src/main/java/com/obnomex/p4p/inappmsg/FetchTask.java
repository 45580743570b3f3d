/*
 * Fetches the pending in-app messages for an application id and udid, either on an AsyncTask
 * background thread or synchronously through runSync. Both paths use the typed doInBackground. It
 * sends a GET with headers and expects a JSON array whose first object has a status and a messages
 * list. It builds an InappMessage from each entry, merges them into the shared InappMessageStore
 * and trims it, then downloads each HTML message's page before returning. The untyped override
 * routes AsyncTask calls to the typed method, and both runSync and onPostExecute report the
 * messages and success flag to the callback.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.p4p.AppConfig;
import com.obnomex.util.HttpRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"deprecation", "rawtypes"})
class FetchTask extends AsyncTask
{
	// messages stays null unless the status was ok, so the callback receives null on every
	// failure.
	class FetchResult
	{
		private List < InappMessage >	messages;
		private boolean					success;

		List < InappMessage > getMessages()
		{
			return messages;
		}

		boolean isSuccess()
		{
			return success;
		}

		void setMessages( List < InappMessage > messages )
		{
			this.messages = messages;
		}

		void setSuccess( boolean val )
		{
			success = val;
		}
	}

	private InappCallback		callback;
	private String				url;
	private InappMessageStore	controller;

	FetchTask( InappMessageStore controller, InappCallback callback, String url )
	{
		super();
		this.controller = controller;
		this.callback = callback;
		this.url = url;
	}

	@SuppressWarnings("unchecked")
	protected FetchResult doInBackground( String... obnomex )
	{
		final FetchResult result = new FetchResult();
		try
		{
			// Prepare request parameters

			HashMap < String, String > map = new HashMap < String, String >();
			// obnomex[0] is the application id and obnomex[1] the udid; an array with fewer than
			// two elements throws, which the catch turns into failure.
			map.put( "applicationId", obnomex[0] );
			map.put( "udid", obnomex[1] );

			// Fetch messages for udid

			HttpRequests.HttpResponse < String > response =
				HttpRequests.getWithHeaders( HttpRequests.getCachedClient( AppConfig.current.keyF,
				                                                            AppConfig.current.keyG ),
				                             this.url, map );
			if ( !response.isSuccessful() )
			{
				result.setSuccess( false );
				return result;
			}
			JSONArray j = new JSONArray( response.getBody() );
			JSONObject obj = j.getJSONObject( 0 );
			if ( obj.getString( "status" ).equalsIgnoreCase( "ok" ) )
			{
				// Collect response messages

				JSONArray data = obj.getJSONArray( "messages" );
				List < InappMessage > retval = new ArrayList < InappMessage >();
				for ( int i = 0 ; i < data.length() ; i++ )
				{
					JSONObject d = data.getJSONObject( i );
					// Every entry needs id, msg, format and type. If any is missing, a
					// JSONException fails the whole fetch, and nothing reaches the store because
					// storing happens only after this loop.
					int id = d.getInt( "id" );
					String msg = d.getString( "msg" );
					String f = d.getString( "format" );
					String t = d.getString( "type" );
					// The whole entry object is kept as the message's JSON, so keys such as
					// couponCode, resend and resendAfterHours stay readable later.
					InappMessage m = new InappMessage( id, msg, f, t, d );
					retval.add( m );
				}
				result.setMessages( retval );
				result.setSuccess( true );

				// Remember messages in memory

				for ( InappMessage message : retval )
				{
					// Ids already in the store are bumped instead of added; InappMessage equality
					// compares ids only.
					if ( controller.hasMessage( message ) )
					{
						controller.bump( message );
					}
					else
					{
						controller.addMessage( message );
					}
				}
				controller.trimToCapacity();

				// Prefetch HTML-messages

				for ( InappMessage m : retval )
				{
					if ( m.getType().equals( "HTML" ) )
					{
						// run() is called directly, not start(), so each HTML page is downloaded
						// on this thread before the result is returned.
						new HtmlDownloader( m ).run();
					}
				}
			}
			else
			{
				obj.getString( "error" );
				result.setSuccess( false );
			}
		}
		catch ( JSONException je )
		{
			result.setSuccess( false );
		}
		catch ( Exception e )
		{
			result.setSuccess( false );
		}
		return result;
	}

	// Runs the fetch and the callback on the calling thread, bypassing AsyncTask.
	void runSync( String applicationId, String udid )
	{
		final FetchResult fetchResult = doInBackground( new String[] { applicationId, udid } );
		if ( callback != null )
		{
			callback.onFetched( fetchResult.getMessages(), fetchResult.isSuccess() );
		}
	}

	@Override
	protected void onPostExecute( Object result )
	{
		final FetchResult fetchResult = (FetchResult) result;
		if ( callback != null )
		{
			callback.onFetched( fetchResult.getMessages(), fetchResult.isSuccess() );
		}
	}

	@Override
	protected Object doInBackground( Object[] params )
	{
		return doInBackground( (String[]) params );
	}
}
