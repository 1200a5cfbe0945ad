/*
 * Sets up a one-file Subversion repository with one committed version and an uncommitted change,
 * plus an executable shell shim that runs SmartBearDiffShim on the test's own JVM and class path.
 * It then starts the web server in-process on a free port and logs in through Main.doMain. Next it
 * runs addsvndiffs to create a new review and checks, over the JSON API, that the MD5 sums of both
 * file contents were stored. The install directory property is cleared and Tomcat is stopped in
 * the finally block whether or not the checks pass.
 */
package com.welvitro.ccollab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitro.ccollab.client.commands.diffs.SmartBearDiffShim;
import com.welvitro.ccollab.server.ServerMain;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

/**
 * addsvndiffs finds the diff shim in the install directory, hands it to "svn diff", and uploads the
 * before and after contents the shim recorded. The shim here is started as bin/smartbear-diff-shim
 * starts it, with the test's class path.
 */
public class AddSvnDiffsShimTest {

	/**
	 * Output is read to the end before waitFor, so a child that fills the pipe is never left
	 * blocked. Because stderr is merged into stdout, the combined output becomes the assertion
	 * message when the exit code is not 0.
	 */
	private static void run(File dir, String... command) throws Exception {
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
	}

	@Test
	public void uploadsWhatTheShimRecorded() throws Exception {
		File tmp = Files.createTempDirectory("svn-shim").toFile();
		File wc = new File(tmp, "wc");
		run(tmp, "svnadmin", "create", "repo");
		run(tmp, "svn", "checkout", "-q", "file://" + new File(tmp, "repo").getAbsolutePath(), "wc");
		Files.writeString(new File(wc, "a.txt").toPath(), "one\n");
		run(wc, "svn", "add", "-q", "a.txt");
		run(wc, "svn", "commit", "-q", "-m", "first");
		// This change is left uncommitted, so svn diff sees "one\n" before and "one\ntwo\n" after,
		// which are the two contents whose MD5 sums are checked below.
		Files.writeString(new File(wc, "a.txt").toPath(), "one\ntwo\n");

		File installDir = new File(tmp, "install");
		installDir.mkdir();
		File shim = new File(installDir, "smartbear-diff-shim");
		Files.writeString(shim.toPath(), "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
				+ System.getProperty("java.class.path") + "' " + SmartBearDiffShim.class.getName() + " \"$@\"\n");
		shim.setExecutable(true);
		System.setProperty("ccollab.install.dir", installDir.getPath());

		int port;
		// Binding port 0 lets the system pick a free port, and the socket is closed straight away
		// so Tomcat can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Tomcat tomcat = ServerMain.start(port, new File(tmp, "data"), new File("002_com/src/main/webapp"));
		try {
			// This is set before login so the ticket is saved in this profile, where the later
			// addsvndiffs run looks for it.
			System.setProperty("smartbear.profile", new File(tmp, "profile").getPath());
			String server = "http://127.0.0.1:" + port;
			assertEquals(0, Main.doMain(Main.EXE_NAME,
					new String[] { "--url", server, "--user", "admin", "--password", "", "--non-interactive", "login" }));
			assertEquals(0, Main.doMain(Main.EXE_NAME,
					new String[] { "--non-interactive", "--use-legacy-api", "addsvndiffs", "new", wc.getAbsolutePath() }));

			CollaboratorJsonApi jsonApi = new CollaboratorJsonApi();
			jsonApi.getConnectionOptions().setServerUrl(new URL(server + "/"));
			String ticket = jsonApi.sessionApi().getLoginTicket("admin", "");
			// The data directory is new, so the review made by "new" is review 1. Authenticate
			// comes first in the batch so that getVersions runs as admin.
			String body = "[{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + ticket
					+ "\"}},{\"command\":\"ReviewService.getVersions\",\"args\":{\"reviewId\":1}}]";
			String reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server + "/services/json/v1"))
					.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			assertTrue(reply, reply.contains("\"md5\":\"" + DigestUtils.md5Hex("one\ntwo\n") + "\""));
			assertTrue(reply, reply.contains("\"md5\":\"" + DigestUtils.md5Hex("one\n") + "\""));
		} finally {
			System.clearProperty("ccollab.install.dir");
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
