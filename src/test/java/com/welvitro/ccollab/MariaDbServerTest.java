package com.welvitro.ccollab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.welvitro.ccollab.server.ServerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Test;

/**
 * Starts the server through ServerMain on a new MariaDB database, given by the collab.db.* settings
 * with an encoded password, adds a file to a new review with the command-line client and reads it
 * back with review-xml and from the database's version table. Assumes a MariaDB server on
 * localhost:3306 that the `mariadb` client, run as this OS user, reaches as the database root over
 * the unix socket (Debian's default for root); without one the test is skipped.
 */
public class MariaDbServerTest {
	private final String name = "collab_test_" + ProcessHandle.current().pid();

	@After
	public void dropDatabase() throws Exception {
		mariadb("DROP DATABASE IF EXISTS " + name + "; DROP USER IF EXISTS " + name + "@localhost");
	}

	private static boolean mariadb(String sql) throws InterruptedException {
		try {
			return new ProcessBuilder("mariadb", "-e", sql).inheritIO().start().waitFor() == 0;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void reviewWithAFileIsStoredInTheDatabase() throws Exception {
		assumeTrue("no MariaDB server reachable as root", mariadb("CREATE DATABASE " + name + "; CREATE USER "
				+ name + "@localhost IDENTIFIED BY 'pw-" + name + "'; GRANT ALL ON " + name + ".* TO " + name + "@localhost"));
		String jdbcUrl = "jdbc:mysql://localhost:3306/" + name;
		System.setProperty("collab.db.url", jdbcUrl);
		System.setProperty("collab.db.user", name);
		System.setProperty("collab.db.password", CollaboratorBasicDataSourceFactory.encodeDataSourcePassword("pw-" + name, "aes256"));
		System.setProperty("smartbear.profile", Files.createTempDirectory("ccollab-profile").toString());
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File dir = Files.createTempDirectory("collab-mariadb").toFile();
		File file = new File(dir, "hello.txt");
		Files.write(file.toPath(), "hello\n".getBytes(StandardCharsets.UTF_8));
		Tomcat tomcat = ServerMain.start(port, dir, new File("002_com/src/main/webapp"));
		try {
			assertEquals(0, ccollab("login", "http://127.0.0.1:" + port, "admin", ""));
			assertEquals(0, ccollab("admin", "review", "create", "--title", "On MariaDB"));
			assertEquals(0, ccollab("addfiles", "last", file.getPath()));
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			PrintStream out = System.out;
			System.setOut(new PrintStream(xml, true, StandardCharsets.UTF_8));
			try {
				assertEquals(0, ccollab("admin", "review-xml", "last"));
			} finally {
				System.setOut(out);
			}
			String review = xml.toString(StandardCharsets.UTF_8);
			assertTrue(review, review.contains("<title>On MariaDB</title>") && review.contains("<path>" + file.getPath() + "</path>"));
			// the driver's DATETIME values read as dates, not as the epoch
			assertTrue(review, !review.contains("<creationDate>1970-01-01"));

			try (Connection db = DriverManager.getConnection(jdbcUrl, name, "pw-" + name);
					PreparedStatement query = db.prepareStatement("SELECT version_contentmd5 FROM version WHERE version_filepath = ?")) {
				query.setString(1, file.getPath());
				ResultSet rows = query.executeQuery();
				assertTrue(rows.next());
				assertEquals("b1946ac92492d2347c6235b4d2611184", rows.getString(1));
			}
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}

	private static int ccollab(String... args) {
		return Main.doMain(Main.EXE_NAME, args);
	}
}
