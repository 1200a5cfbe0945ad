package com.welvitro.examples;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.welvitro.ccollab.CollaboratorPreInstallAction;
import com.welvitro.ccollab.installer.CollaboratorSetupScreen;
import com.welvitro.ccollab.installer.InstallP4VPluginAction;
import com.welvitro.ccollab.installer.RemoveDefunctJarsAction;
import com.welvitro.ccollab.installer.RemoveOldPluginsAction;
import com.welvitro.ccollab.installer.ShutdownGuiAction;
import com.welvitro.ccollab.installer.WindowsPostInstaller;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

/**
 * Plays install4j's part for the installer's actions and its server connection screen (011, 006):
 * runs each action, in the installer's order, on the installation folder it is given, then shows the
 * screen, types the server URL, user and password into it and presses Next, which checks the
 * connection and saves the client configuration.
 * Usage: InstallerExample install-folder [server-url user password]
 */
public class InstallerExample
{
	public static void main(String[] args) throws Exception
	{
		File installDir = new File(args[0]);
		ProgressInterface progress = (ProgressInterface) Proxy.newProxyInstance(ProgressInterface.class.getClassLoader(),
				new Class<?>[] { ProgressInterface.class }, (proxy, method, a) -> {
					if (method.getName().equals("setStatusMessage") || method.getName().equals("showFailure"))
						System.out.println("  " + method.getName() + ": " + a[0]);
					return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
				});
		InstallerContext context = (InstallerContext) Proxy.newProxyInstance(InstallerContext.class.getClassLoader(),
				new Class<?>[] { InstallerContext.class }, (proxy, method, a) -> switch (method.getName()) {
					case "getInstallationDirectory" -> installDir;
					case "getProgressInterface" -> progress;
					default -> method.getReturnType() == boolean.class ? false : null;
				});

		InstallAction[] actions = { new ShutdownGuiAction(), new CollaboratorPreInstallAction(), new RemoveDefunctJarsAction(),
				new RemoveOldPluginsAction(), new WindowsPostInstaller(), new InstallP4VPluginAction() };
		for (InstallAction action : actions)
		{
			System.out.println(action.getClass().getSimpleName() + ":");
			System.out.println("  " + (action.install(context) ? "done" : "failed"));
		}
		if (args.length < 4)
			return;

		CollaboratorSetupScreen screen = new CollaboratorSetupScreen();
		screen.setInstallerContext(context);
		List<JTextField> fields = new ArrayList<JTextField>();
		textFields(screen.createComponent(), fields);
		// URL, user and password, the fields in the order the screen shows them
		for (int i = 0; i < 3; i++)
			fields.get(i).setText(args[i + 1]);
		System.out.println(screen.getTitle() + ": " + (screen.next() ? "client configuration saved" : "stays on the screen"));
	}

	private static void textFields(Container container, List<JTextField> fields)
	{
		for (Component child : container.getComponents())
		{
			if (child instanceof JTextField)
				fields.add((JTextField) child);
			else if (child instanceof Container)
				textFields((Container) child, fields);
		}
	}
}
