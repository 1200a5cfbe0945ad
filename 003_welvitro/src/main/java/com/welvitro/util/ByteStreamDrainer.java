package com.welvitro.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads all data from the given input stream and keeps it in raw bytes. Blocks
 * until all data has been read, or an error occurs. If an error occurs, keeps
 * whatever data may have been read.
 * 
 * 
 */
public class ByteStreamDrainer implements Runnable
{
	private final ByteArrayOutputStream result = new ByteArrayOutputStream();

	private final InputStream inputSream;

	/**
	 * Creates a new incoming stream drainer. Retrieve data with getBytes()
	 * 
	 * @param inputStream
	 *           the input stream to read from until EOF or until error.
	 */
	public ByteStreamDrainer( InputStream inputStream )
	{
		this.inputSream = inputStream;
	}

	public void run()
	{
		try
		{
			byte buffer[] = new byte[4096];
			int n;

			// Reads until end of stream. On an IOException, everything read so far stays
			// available.
			while( ( n = inputSream.read( buffer ) ) > 0 )
			{
				synchronized( this )
				{
					this.result.write( buffer, 0, n );
					// Wakes threads waiting on this drainer as each chunk arrives. The finally
					// block wakes them once more at end or error.
					this.notifyAll();
				}
			}
		}
		catch( IOException ioe )
		{
			// Ignore.
		}
		finally
		{
			synchronized( this )
			{
				notifyAll();
			}
		}
	}

	/**
	 * Synchronized so the copy never interleaves with a write.
	 */
	public synchronized byte[] getBytes()
	{
		return this.result.toByteArray();
	}
}
