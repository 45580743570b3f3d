package com.obnomex.p4p.inappmsg;

import g.a0;
import g.d0;
import g.x;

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

	/**
	 * Blocking download of the message text URL into index.html in the message directory.
	 */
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
			if ( !outFile.exists() )
			{
				outFile.createNewFile();
			}
			// Opening the stream truncates any existing file before the request succeeds, so a
			// failed download leaves an empty or partial index.html that getIndexUrl then reports
			// as present.
			outputStream = new FileOutputStream( outFile );

			x client = HttpRequests.createDefaultClient();
			a0.a b = new a0.a();
			b.g( this.message.getText() );
			d0 ores = client.m( b.b() ).c();
			// Any status other than 200 leaves the truncated file in place.
			if ( ores.l() == 200 )
			{
				inputStream = ores.c().c();
				try
				{
					byte[] buffer = new byte[1024 * 10];
					int count = 0;
					while ( ( count = inputStream.read( buffer, 0, buffer.length ) ) != -1 )
					{
						outputStream.write( buffer, 0, count );
					}
				}
				catch ( Exception e )
				{}
			}
		}
		catch ( Throwable ignore )
		{}
		finally
		{
			try
			{
				// Either stream may be null here; the resulting exception is ignored.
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
