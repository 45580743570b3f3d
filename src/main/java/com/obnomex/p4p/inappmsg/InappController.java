package com.obnomex.p4p.inappmsg;

import java.util.ArrayList;
import java.util.List;

/**
 * In-App Kommunikationssystem
 * 
 * This class provides access to the in-app messaging system. You
 * can fetch messages for the currently present user, confirm 
 * messages and access pending messages anywhere.
 * 
 */
@SuppressWarnings("rawtypes")
class InappController
{
	private String					confirmUrl;
	private String					fetchUrl;
	private InappMessageStore		store;

	/**
	 * The store is built first and loaded before the URLs are set; with loadStore false it starts
	 * empty.
	 */
	InappController( String file, byte[] encryptionKey, String fetchUrl, String confirmUrl, boolean loadStore,
	                 int capacity )
	{
		super();
		this.store = new InappMessageStore( file, encryptionKey, capacity );
		if ( loadStore )
		{
			this.store.load();
		}
		this.fetchUrl = fetchUrl;
		this.confirmUrl = confirmUrl;
	}

	/**
	 * Fetches pending pushs messages from server, asynchronously unless
	 * <code>runSync</code> is set
	 * 
	 * @param callback is notified of all callbacks
	 * @param applicationId used for fetching
	 * @param udid used for fetching
	 */
	@SuppressWarnings("unchecked")
	void fetch( InappCallback callback, String applicationId, String udid, boolean runSync )
	{
		@SuppressWarnings("rawtypes")
		FetchTask fetchTask = new FetchTask( this.store, callback, this.fetchUrl );
		if ( runSync )
		{
			fetchTask.runSync( applicationId, udid );
		}
		else
		{
			fetchTask.execute( new String[] { applicationId, udid } );
		}
	}

	/**
	 * Confirms a in-app message to server (asynchronously)
	 * 
	 * @param callback is notified of callbacks
	 * @param applicationId used for confirming
	 * @param udid used for confirming
	 * @param message is confirmed
	 */
	void confirm( InappCallback callback, String applicationId, String udid, InappMessage message, boolean isResend )
	{
		// The resend flag is written into the message JSON before the request so it is persisted
		// with the message.
		message.setResend( isResend );
		new ConfirmTask( this.store, callback, message, this.confirmUrl, isResend )
										.execute( new String[] { applicationId,
													udid } );
	}

	/**
	 * 
	 * @return current list of received messages
	 */
	List < InappMessage > getPendingMessages()
	{
		return this.store.getMessages();
	}

	/**
	 * 
	 * @return current list of unshown messages
	 */
	List < InappMessage > getResendMessages()
	{
		return this.store.getUnshownMessages();
	}

	/**
	 * Confirms all current pending message to server (asynchronously)
	 * 
	 * @param callback is notified of callbacks
	 * @param applicationId used for confirming
	 * @param udid used for confirming
	 */
	void confirmAll( InappCallback callback, String applicationId, String udid )
	{
		// Starts one independent confirmation task per pending message; the callback fires once
		// for each.
		List < InappMessage > list = this.store.getPendingMessages();
		for ( InappMessage message : list )
		{
			new ConfirmTask( this.store, callback, message, this.confirmUrl, message.isResend() )
				.execute(new String[] { applicationId, udid } );
		}
	}
}
