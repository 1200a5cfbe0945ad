/*
 * Hands trigger calls to a background thread. Calls go to a TriggerStreamWriter over an object
 * stream piped to a worker, which polls once a second and replays each pending entry through
 * TriggerStreamReader against the target engine and trigger. The shared thread field is the stop
 * signal: close() clears it and interrupts the worker, which drains pending entries before ending.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Engine;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class AsynchTrigger extends TriggerWrapper {
	
	public AsynchTrigger(final Engine targetEngine, final ITriggers targetTrigger) {
		
		try {
			final PipedInputStream input = new PipedInputStream();
			PipedOutputStream output = new PipedOutputStream(input);
			
			trigger = new TriggerStreamWriter(new ObjectOutputStream(output));
			
			thread = new Thread() {
				public void run() {
					try {
						// Built inside the worker because the ObjectInputStream constructor reads
						// the stream header that the writer's ObjectOutputStream wrote when it was
						// created.
						TriggerStreamReader reader = new TriggerStreamReader(targetEngine, targetTrigger, new ObjectInputStream(input));
						while (thread != null) {
							while (reader.isReady())
								reader.processOne();
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								// Processes what was written before close() before stopping.
								while (reader.isReady())
									reader.processOne();
								// Rethrowing ends run() through the outer handler, which logs the
								// interruption.
								throw e;
							}
						}
						// Processes what was written before close() cleared the field.
						while (reader.isReady())
							reader.processOne();
					} catch (IOException e) {
						targetEngine.getLog().error("error in asynchronous trigger", e);
					} catch (InterruptedException e) {
						targetEngine.getLog().info("asynchronous trigger interrupted", e);
					}
				}
			};
			
			thread.start();
		} catch (IOException e) {
			targetEngine.getLog().error("error in asynchronous trigger", e);
		}
	}
	
	public synchronized void close() {
		Thread t = thread;
		// Clearing the field ends the worker's polling loop.
		thread = null;
		
		try {
			// Retries the interrupt every 100 ms until the worker ends, so close() returns after
			// pending entries are processed, unless the closing thread is itself interrupted.
			while (t != null && t.isAlive()) {
				t.interrupt();
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			// do nothing
		}
	}
	
	private Thread thread;
}
