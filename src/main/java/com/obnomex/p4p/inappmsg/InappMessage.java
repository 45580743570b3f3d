/*
 * Represents one in-app message keyed by its numeric id. It holds the text, format, type,
 * confirmation and sync flags, and the JSON entry it came from. It can be written and restored
 * both as an Android Parcel and through DataOutput/DataInput. Both forms store the JSON text in
 * place of the plain text when JSON is present, and re-derive the text from its msg field on
 * reading. HTML pages live as index.html in a per-id folder of the manager's messages directory.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class InappMessage implements Parcelable
{
	private int				messageId;
	private String			text, format, type;
	private boolean			confirmed, sync;
	private File			indexFile;
	private JSONObject		json;

	/**
	 * Builds and caches the File once, for example messagesDir/42/index.html for id 42. It returns
	 * a file URL when that file exists and null otherwise. Each call on an HTML message whose file
	 * is missing starts another background HtmlDownloader.
	 */
	public String getIndexUrl()
	{
		File file;
		if ( indexFile == null )
		{
			file = new File( InappMessageManager.getInstance().getMessagesDir()
			                                    .getAbsolutePath() + "/" + this.messageId + "/index.html" );
			indexFile = file;
		}
		else
		{
			file = indexFile;
		}
		if ( file.exists() )
		{
			return "file://" + file.getAbsolutePath();
		}

		if ( type.equals( "HTML" ) )
		{
			new HtmlDownloader( this ).start();
		}
		return null;
	}

	InappMessage( int messageId, String messageText, String format, String type, JSONObject json )
	{
		this.messageId = messageId;
		this.text = messageText;
		this.format = format;
		this.type = type;
		this.confirmed = false;
		this.sync = false;
		this.json = json;
	}

	InappMessage( Parcel in )
	{
		// Fields are read in the exact order writeToParcel writes them.
		this.messageId = in.readInt();
		this.text = in.readString();
		try
		{
			// Text that parses as JSON keeps the JSON and takes msg as the text. Plain text fails
			// to parse and stays as the text, with json null. JSON lacking msg keeps json but
			// leaves text as the whole JSON string.
			this.json = new JSONObject( this.text );
			this.text = json.getString( "msg" );
		}
		catch ( Throwable ignore )
		{}
		this.format = in.readString();
		this.type = in.readString();
		this.confirmed = in.readByte() == (byte) 1;
		this.sync = in.readByte() == (byte) 1;
	}

	InappMessage( DataInput in ) throws IOException
	{
		this.messageId = in.readInt();
		this.text = in.readUTF();
		// Same JSON recovery as the Parcel constructor; the read order must match writeTo.
		try
		{
			this.json = new JSONObject( this.text );
			this.text = json.getString( "msg" );
		}
		catch ( Throwable ignore )
		{}
		this.format = in.readUTF();
		this.type = in.readUTF();
		this.confirmed = in.readBoolean();
		this.sync = in.readBoolean();
	}

	public File getDirectory()
	{
		return new File( InappMessageManager.getInstance().getMessagesDir()
		                                    .getAbsolutePath() + "/" + this.messageId + "/" );
	}

	public Integer getId()
	{
		return messageId;
	}

	public String getText()
	{
		return text;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public int getResendAfterHours()
	{
		if ( this.json == null ) return -1;

		// Returns -1 when there is no JSON or no resendAfterHours key.
		return this.json.optInt( "resendAfterHours", -1 );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
		{
			return true;
		}
		if ( obj == null )
		{
			return false;
		}
		if ( getClass() != obj.getClass() )
		{
			return false;
		}
		InappMessage other = (InappMessage) obj;
		// Equality and hashCode use only messageId, so hash-based collections treat two messages
		// with the same id as one, whatever their text or flags.
		return this.messageId == other.messageId;
	}

	/**
	 * Liefert am angegebenen Key einen JSON-String, sofern die Daten als JSON abgespeichert wurden
	 * (nur dann), sonst null
	 */
	public String getJsonString( String key, String defaultValue )
	{
		if ( this.json == null ) return null;
		// Returns null when there is no JSON or the key is absent.
		return this.json.optString( key, null );
	}

	public String getType()
	{
		return type;
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// For example, id 7 hashes to 31 * 1 + 7 = 38.
		result = prime * result + this.messageId;
		return result;
	}

	public boolean isSync()
	{
		return sync;
	}

	public boolean isResend()
	{
		// True only when the JSON holds resend set to true, as setResend writes it.
		return this.json != null && this.json.optBoolean( "resend", false );
	}

	void writeTo( DataOutput out ) throws IOException
	{
		out.writeInt( this.messageId );
		// Writing the JSON text instead of the plain text lets the reading constructor rebuild
		// both json and text.
		out.writeUTF( this.json != null ? this.json.toString() : this.text );
		out.writeUTF( this.format );
		out.writeUTF( this.type );
		out.writeBoolean( this.confirmed );
		out.writeBoolean( this.sync );
	}

	void setConfirmed( boolean confirmed )
	{
		this.confirmed = confirmed;
	}

	public void setResend( boolean isResend )
	{
		try
		{
			// Without JSON the put throws and is ignored, so isResend stays false for such a
			// message.
			this.json.put( "resend", isResend );
		}
		catch ( Throwable ignore )
		{}
	}

	void setSync( boolean sync )
	{
		this.sync = sync;
	}

	void setType( String type )
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		return "InappMessage [mId=" + this.messageId + ", mMessgeText=" + this.text + ", mFormat=" + this.format
			+ ", mType=" + this.type + ", mConfirmed=" + this.confirmed + ", mSync=" + this.sync + "]";
	}

	public static final Creator < InappMessage > CREATOR = new Creator < InappMessage >()
	{

		public InappMessage createFromParcel( Parcel in )
		{
			return new InappMessage( in );
		}

		public InappMessage[] newArray( int size )
		{
			return new InappMessage[size];
		}
	};

	@Override
	public void writeToParcel( Parcel out, int flags )
	{
		out.writeInt( this.messageId );
		out.writeString( this.json != null ? this.json.toString() : this.text );
		out.writeString( this.format );
		out.writeString( this.type );
		out.writeByte( (byte) ( this.confirmed ? 1 : 0 ) );
		out.writeByte( (byte) ( this.sync ? 1 : 0 ) );
	}

	public String getFormat()
	{
		return format;
	}

	/** The name the message dialogs use for getText(). */
	public String getContent()
	{
		return getText();
	}

	/** The name the message dialogs use for getIndexUrl(). */
	public String getUrl()
	{
		return getIndexUrl();
	}
}
