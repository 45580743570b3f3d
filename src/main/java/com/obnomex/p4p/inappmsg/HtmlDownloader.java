/*
 * Downloads the page whose URL is the message text into index.html inside the message's directory,
 * the file getIndexUrl looks for. It runs on its own thread when started, as getIndexUrl does, or
 * inline when run is called, as the fetch does. Every error is swallowed, and a copy that fails
 * midway is deleted.
 */
package com.obnomex.p4p.inappmsg;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.obnomex.util.HttpRequests;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * synchrone Implementierung fuer Downloads.
 * Wird gestartet, sofern html angefordert wird
 * @see InappMessage#getIndexUrl()
 *
 */
class HtmlDownloader extends Thread
{

	@Override
	public void run()
	{
		FileOutputStream outputStream = null;
		InputStream inputStream = null;
		try
		{
			File outDir = this.message.getDirectory();
			if ( !outDir.isDirectory() )
			{
				outDir.mkdirs();
			}
			File outFile = new File( outDir, "index.html" );

			OkHttpClient client = HttpRequests.createDefaultClient();
			Request.Builder b = new Request.Builder();
			b.url( this.message.getText() );
			Response response = client.newCall( b.build() ).execute();
			// The file is written only for status 200, so a failed download leaves no
			// index.html that getIndexUrl would report as present.
			if ( response.code() == 200 )
			{
				outputStream = new FileOutputStream( outFile );
				inputStream = response.body().byteStream();
				try
				{
					// Copies in 10240-byte chunks until read returns -1 at the end of the stream.
					byte[] buffer = new byte[1024 * 10];
					int count = 0;
					while ( ( count = inputStream.read( buffer, 0, buffer.length ) ) != -1 )
					{
						outputStream.write( buffer, 0, count );
					}
				}
				catch ( Exception e )
				{
					try
					{
						outputStream.close();
					}
					catch ( Throwable ignore )
					{}
					// Deleting the partial file keeps getIndexUrl from serving a truncated page.
					outFile.delete();
				}
			}
		}
		catch ( Throwable ignore )
		{}
		finally
		{
			// Either stream is still null when the status was not 200 or the request threw; the
			// exception that close then raises is ignored.
			try
			{
				inputStream.close();
			}
			catch ( Throwable ignore )
			{}
			try
			{
				outputStream.close();
			}
			catch ( Throwable ignore )
			{}
		}
	}

	InappMessage	message;

	public HtmlDownloader( InappMessage message )
	{
		this.message = message;
	}
}
