package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Engine;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/** This creates a trigger stream which processes asynchronously on a different thread.
 */
public final class AsynchTrigger extends TriggerWrapper
{
	/**
	 * Also serves as the run flag: the worker loop keeps going while this is non-null, and close()
	 * clears it.
	 */
	private Thread thread;

	/** The constructor connects the trigger stream to the actual trigger and handles synchronization.
	 *  @param targetEngine the collaborator engine to pass into the trigger
	 *  @param targetTrigger the trigger to synchronously call after reading from the stream  */
	public AsynchTrigger(final Engine targetEngine, final ITriggers targetTrigger)
	{
		try
		{
			// Trigger calls are serialized into one end of the pipe and replayed on the worker
			// thread from the other end.
			final PipedInputStream input= new PipedInputStream();
			final PipedOutputStream output= new PipedOutputStream(input);

			// ObjectOutputStream writes its stream header here, before the worker starts. The
			// ObjectInputStream built on the worker thread can then read that header without
			// waiting.
			trigger= new TriggerStreamWriter(new ObjectOutputStream(output));

			thread= new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						TriggerStreamReader reader= new TriggerStreamReader(targetEngine, targetTrigger, new ObjectInputStream(input));

						// Drains every ready event, then polls again after one second, until
						// close() clears the field.
						while (AsynchTrigger.this.thread != null)
						{
							while (reader.isReady())
							{
								reader.processOne();
							}

							try
							{
								Thread.sleep(1000);
							}
							catch (InterruptedException e)
							{
								// Processes what was written before close() before stopping.
								while (reader.isReady())
								{
									reader.processOne();
								}
								throw e;
							}
						}

						// Processes what was written before close() cleared the field.
						while (reader.isReady())
						{
							reader.processOne();
						}
					}
					catch (IOException e)
					{
						targetEngine.getLog().error("error in asynchronous trigger", e);
					}
					catch (InterruptedException e)
					{
						targetEngine.getLog().info("asynchronous trigger interrupted", e);
					}
				}
			};

			thread.start();
		}
		catch (IOException e)
		{
			// A failure here is only logged; no worker thread is started.
			targetEngine.getLog().error("error in asynchronous trigger", e);
		}
	}

	/** This stops the receiving thread, interrupting it until it has finished */
	public synchronized void close()
	{
		// Clears the flag first, then interrupts every 100 ms so a sleeping worker wakes, sees
		// null and exits. If the calling thread is itself interrupted, it stops waiting.
		Thread t= thread;
		thread= null;

		try
		{
			while (t != null && t.isAlive())
			{
				t.interrupt();
				Thread.sleep(100);
			}
		}
		catch (InterruptedException e) {}
	}
}
