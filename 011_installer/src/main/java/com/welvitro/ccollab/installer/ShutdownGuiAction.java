/*
 * Install and uninstall action that asks two locally running applications to exit. For each one it
 * connects to the configured shutdown port on the local machine, sends the line shutdown, then
 * pauses so the application can close. The GUI is handled before the tray notifier, each in its
 * own try, so a failure with one is logged and the other is still attempted. The pause length
 * comes from an installer variable and falls back to two seconds.
 */
package com.welvitro.ccollab.installer;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.welvitro.beans.ConfigUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Attempts to gracefully shutdown the GUI and Tray Notifiers.
 * Can be invoked during either installation or uninstallation.
 */
public class ShutdownGuiAction extends AbstractInstallOrUninstallAction 
{
	private static final String CCOLLABTRAY = "Review Tray Notifier";
	private static final String CCOLLABGUI = "Review GUI Client";
	/**
	 * Keeps the installer from hanging when nothing listens on the port. A refused or timed-out
	 * connect throws, and the caller logs it.
	 */
	private static final int SOCKET_CONNECT_TIMEOUT_MS = 500;
	private static final int DEFAULT_SHUTDOWN_WAIT_MS = 2000;
	/**
	 * Name of the installer variable. It must hold an Integer because the value is cast. When it
	 * is unset, the wait is 2000 ms.
	 */
	private static final String SHUTDOWN_WAIT_MS_VARIABLE = "shutdownWaitMs";

	@Override
	public boolean install(InstallerContext context) throws UserCanceledException 
	{
		safeShutdown(context);
		return true;
	}

	@Override
	public boolean uninstall(UninstallerContext context) throws UserCanceledException 
	{
		safeShutdown(context);
		return true;
	}
	
	public void safeShutdown(Context context)
	{
		final ProgressInterface progress = context.getProgressInterface();
		// The same wait is used for each of the two applications, so the total pause can reach
		// twice this value.
		final int shutdownWaitMs = ObjectUtils.defaultIfNull(
				(Integer)context.getVariable(SHUTDOWN_WAIT_MS_VARIABLE), DEFAULT_SHUTDOWN_WAIT_MS);
		safeShutdown(progress, shutdownWaitMs);
	}

	private void safeShutdown(final ProgressInterface progress, int shutdownWaitMs)
	{
		try
		{
			shutdown(progress, shutdownWaitMs, ConfigUtils.getGuiShutdownPort(), CCOLLABGUI);
		}
		catch (Exception e) 
		{
			Util.logInfo(this, "Error shutting down " + CCOLLABGUI + ": " + e.getMessage());
		}
		
		try
		{
			shutdown(progress, shutdownWaitMs, ConfigUtils.getTrayNotifierShutdownPort(), CCOLLABTRAY);
		} 
		catch (Exception e) 
		{
			Util.logInfo(this, "Error shutting down " + CCOLLABTRAY + ": " + e.getMessage());
		}
	}

	private void shutdown(final ProgressInterface progress, int shutdownWaitMs, final int shutdownPort, final String appName) throws Exception
	{
		// A port of -1 means shutdown is not configured. The application is skipped with no status
		// message.
		if (shutdownPort == -1)
			// Not configured for shutdown
			return;

		progress.setStatusMessage("Shutting down " + appName);
		
		Socket socket = null;
		OutputStreamWriter outputStreamWriter = null;
		BufferedWriter bufferedWriter = null;
		
		try
		{ 
			socket = new Socket();
			socket.connect(new InetSocketAddress(shutdownPort), SOCKET_CONNECT_TIMEOUT_MS);
			outputStreamWriter = new OutputStreamWriter(socket.getOutputStream());
			bufferedWriter = new BufferedWriter(outputStreamWriter);
			
			// The newline ends the command, and flush pushes it through the writer buffers before
			// the wait starts.
			bufferedWriter.write("shutdown\n");
			bufferedWriter.flush();
			
			// The above should trigger the application to shutdown.  Wait a bit for it to start closing.
			progress.setDetailMessage("Waiting for " + appName + " to shutdown...");
			try {
				progress.setIndeterminateProgress(true);
				// A fixed sleep. The code does not check whether the application actually exited.
				Thread.sleep(shutdownWaitMs);
			}
			finally {
				progress.setIndeterminateProgress(false);
				progress.setDetailMessage("");
			}
		}
		finally
		{
			// Each close is tried on its own and any IOException is ignored, so cleanup never
			// replaces an exception from the connect or the write.
			if (outputStreamWriter != null)
			{
				try
				{
					outputStreamWriter.close();
				}
				catch (IOException e) {}
			}
			if (bufferedWriter != null)
			{
				try
				{
					bufferedWriter.close();
				}
				catch (IOException e) {}
			}
			try
			{
				socket.close();
			}
			catch (IOException e) {}
		}
	}
}
