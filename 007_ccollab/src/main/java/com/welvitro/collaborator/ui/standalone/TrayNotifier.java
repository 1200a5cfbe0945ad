package com.welvitro.collaborator.ui.standalone;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.client.GuiLauncher;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * The notifier: the action items in a small window and, where the desktop has a system tray, an
 * icon there; both open the main window. It has a shutdown port of its own.
 */
public class TrayNotifier extends CollabGUIApp
{
	@Override
	protected String getTitle()
	{
		return "Collaborator Notifier";
	}

	@Override
	protected int getShutdownPort()
	{
		return ConfigUtils.getTrayNotifierShutdownPort();
	}

	@Override
	protected void addButtons(Composite buttons)
	{
		addButton(buttons, "Refresh", new Runnable()
		{
			public void run()
			{
				refresh();
			}
		});
		addButton(buttons, "Open Collaborator", new Runnable()
		{
			public void run()
			{
				openMainWindow();
			}
		});
		Tray tray = display.getSystemTray();
		if (tray != null)
		{
			TrayItem item = new TrayItem(tray, SWT.NONE);
			item.setImage(display.getSystemImage(SWT.ICON_INFORMATION));
			item.setToolTipText(getTitle());
			item.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event event)
				{
					openMainWindow();
				}
			});
		}
	}

	private void openMainWindow()
	{
		try
		{
			GuiLauncher.MAIN_GUI_APP.launch();
		}
		catch (IOException e)
		{
			items.add(e.getMessage());
		}
	}
}
