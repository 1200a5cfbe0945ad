/*
 * Shows the logged-in user's action items in a window that stays open until it is closed or until
 * a local process sends "shutdown" on the shutdown port. run builds the list and the buttons,
 * fills the list once through refresh, starts the listener thread, then runs the event loop until
 * the shell is disposed. The listener touches the shell only through display.asyncExec.
 */
package com.welvitro.collaborator.ui.standalone;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.ccollab.client.LoginUtils;
import com.welvitro.ccollab.client.NullClient;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * The main window: the current user's action items (as "ccollab actionitems") with a Refresh
 * button, and the shutdown port that the installer connects to.
 */
public class CollabGUIApp extends StandaloneApplication
{
	protected Shell shell;
	protected org.eclipse.swt.widgets.List items;

	protected String getTitle()
	{
		return "Collaborator";
	}

	protected int getShutdownPort()
	{
		return ConfigUtils.getGuiShutdownPort();
	}

	@Override
	protected Object run()
	{
		shell = new Shell(display);
		shell.setText(getTitle());
		shell.setLayout(new GridLayout());
		items = new org.eclipse.swt.widgets.List(shell, SWT.BORDER | SWT.V_SCROLL);
		items.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new RowLayout());
		addButtons(buttons);
		refresh();
		listenForShutdown();
		shell.setSize(640, 360);
		shell.open();
		loop(shell);
		return EXIT_OK;
	}

	protected void addButtons(Composite buttons)
	{
		addButton(buttons, "Refresh", new Runnable()
		{
			public void run()
			{
				refresh();
			}
		});
	}

	protected static void addButton(Composite parent, String text, final Runnable action)
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				action.run();
			}
		});
	}

	/** Reloads the action items of the user the options log in. */
	protected void refresh()
	{
		// Cleared first, so a failed reload shows only its error line and no stale items.
		items.removeAll();
		try
		{
			// the action items are read through the legacy API, whatever the setting, as "ccollab actionitems" does
			GlobalOptions options = (GlobalOptions) GlobalOptions.copy(globalOptions);
			options.setUseLegacyApi(Boolean.TRUE);
			User user = LoginUtils.login(options, new NullClient());
			try
			{
				List<ActionItem> actionItems = user.getActionItems();
				// The header line comes first, e.g. "2 action items for <display name>:" followed
				// by two titles; a null title shows as an empty line.
				items.add(actionItems.size() + " action items for " + user.getDisplayName() + ":");
				for (ActionItem item : actionItems)
					items.add(StringUtils.defaultString(item.getTitle()));
			}
			finally
			{
				// Runs whether or not reading the items fails, but only once login has succeeded
				// and user exists.
				user.getEngine().close(true);
			}
		}
		catch (Exception e)
		{
			items.add("Could not load the action items: " + e.getMessage());
		}
	}

	/** Closes the window when "shutdown" comes in on the shutdown port (-1: none). */
	protected void listenForShutdown()
	{
		if (getShutdownPort() == -1)
			return;
		final ServerSocket server;
		try
		{
			// Bound to the loopback address with a backlog of one, so only processes on this
			// machine can connect.
			server = new ServerSocket(getShutdownPort(), 1, InetAddress.getLoopbackAddress());
		}
		catch (IOException e)
		{
			// another instance listens already
			return;
		}
		Thread listener = new Thread("shutdown listener")
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						Socket socket = server.accept();
						try
						{
							// Only the first line counts; other text, or a stream that ends at
							// once and gives null, is ignored, the socket is closed and the loop
							// waits for the next connection.
							if ("shutdown".equals(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine()))
							{
								// The shell belongs to the UI thread, so disposal is queued there,
								// and that ends loop in run.
								display.asyncExec(new Runnable()
								{
									public void run()
									{
										shell.dispose();
									}
								});
								return;
							}
						}
						finally
						{
							socket.close();
						}
					}
				}
				catch (IOException e)
				{
					// the port is closed
				}
				finally
				{
					try
					{
						server.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		};
		// A daemon thread, so a listener still waiting in accept does not keep the JVM alive.
		listener.setDaemon(true);
		listener.start();
	}
}
