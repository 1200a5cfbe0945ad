/*
 * Starts a server on a free loopback port and fills the setup screen's first three text fields
 * with its URL, the admin login and an empty password. It then checks that next succeeds and that
 * the saved client configuration reads back the same URL and user.
 */
package com.welvitro.ccollab.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.server.ServerMain;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * The installer's server connection screen: the URL, user and password typed into it are checked
 * against a server started on a free loopback port and saved as the client configuration.
 */
public class CollaboratorSetupScreenTest {

	@Test
	public void nextChecksTheConnectionAndSavesTheConfiguration() throws Exception {
		// Set only when unset, so a profile directory given to the test run is kept.
		if (System.getProperty("smartbear.profile") == null)
			System.setProperty("smartbear.profile", Files.createTempDirectory("ccollab-profile").toString());
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Tomcat tomcat = ServerMain.start(port, Files.createTempDirectory("collab-server").toFile(), new File("002_com/src/main/webapp"));
		try {
			CollaboratorSetupScreen screen = new CollaboratorSetupScreen();
			List<JTextField> fields = new ArrayList<JTextField>();
			textFields(screen.createComponent(), fields);
			// Relies on the screen's text fields coming in the order URL, user, password.
			fields.get(0).setText("http://127.0.0.1:" + port);
			fields.get(1).setText("admin");
			fields.get(2).setText("");

			assertTrue(screen.next());
			assertEquals("http://127.0.0.1:" + port, ConfigUtils.loadConfigFiles().getA().getUrl().toString());
			assertEquals("admin", ConfigUtils.loadConfigFiles().getA().getUser());
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}

	/**
	 * Walks the component tree depth first in child order; a text field is itself a Container, so
	 * it is collected without looking inside it.
	 */
	private static void textFields(Container container, List<JTextField> fields) {
		for (Component child : container.getComponents()) {
			if (child instanceof JTextField)
				fields.add((JTextField) child);
			else if (child instanceof Container)
				textFields((Container) child, fields);
		}
	}
}
