/*
 * Runs the server in embedded Tomcat on a free loopback port and points the saved client
 * configuration at it. The example is run with its standard output captured, and the review number
 * is parsed from what it printed. The review's versions are then fetched with a hand-written JSON
 * batch. Each staged path must appear with the MD5 of its index blob, and notes.txt must be
 * absent. A second run on a directory without changes must print the failure message and create no
 * review, checked by the next review id being unknown to the server.
 */
package com.welvitro.collaborator.ui.ide.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.server.ServerMain;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.examples.EclipseLocalChangesExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.junit.Assume;
import org.junit.Test;

/**
 * "Add Local Changes to Review" on a project shared with Git, with the example playing Eclipse's
 * part: the staged files go to a new review with the content of the index, the file changed but not
 * staged stays out; the project without changes gets the command's message and no review. Needs a
 * display (run under xvfb-run).
 */
public class AddLocalChangesToReviewHandlerTest {

	@Test
	public void addsTheStagedChangesOfTheSelectedProject() throws Exception {
		// Skips the test, rather than failing it, when no display is available.
		Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		// A fresh profile directory keeps the configuration saved below out of the user's own
		// profile.
		System.setProperty("smartbear.profile", Files.createTempDirectory("ccollab-profile").toString());
		int port;
		// Binding port 0 and closing the socket yields a port number that was free a moment ago,
		// which Tomcat then binds.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The webapp path is relative, so the test must run from the directory that contains
		// 002_com.
		Tomcat tomcat = ServerMain.start(port, Files.createTempDirectory("collab-server").toFile(), new File("002_com/src/main/webapp"));
		try {
			String url = "http://127.0.0.1:" + port;
			// The example reads the server and user from this saved configuration.
			ConfigUtils.saveConfig("url", url);
			ConfigUtils.saveConfig("user", "admin");

			File dir = Files.createTempDirectory("local-changes").toFile();
			// The test later opens dir as a Git repository, so the example run must create one
			// there.
			String out = runExample(dir.getPath());
			Matcher review = Pattern.compile("Review (\\d+) holds the local changes").matcher(out);
			assertTrue(out, review.find());
			String versions = getVersions(url, Integer.parseInt(review.group(1)));
			Repository repository = Git.open(dir).getRepository();
			for (String path : new String[] { "src/Main.java", "doc/new.txt" }) {
				// The blob id comes from the index rather than the working tree, so the hash is of
				// the staged content, which differs from the file on disk when it was changed
				// after staging.
				byte[] staged = repository.open(repository.readDirCache().getEntry(path).getObjectId()).getBytes();
				// Both substrings may match anywhere in the response, not necessarily within the
				// same version entry.
				assertTrue(versions, versions.contains("\"scmPath\":\"" + path + "\"") && versions.contains("\"md5\":\"" + DigestUtils.md5Hex(staged) + "\""));
			}
			assertFalse(versions, versions.contains("notes.txt"));

			out = runExample(Files.createTempDirectory("unchanged").toString(), "unchanged");
			assertTrue(out, out.contains("Failed: No modified files found in the given directories"));
			// With sequential ids, e.g. review 1 from the first run, asking for review 2 must
			// answer ReviewNotFound, showing the second run created nothing.
			String next = getVersions(url, Integer.parseInt(review.group(1)) + 1);
			assertTrue(next, next.contains("ReviewNotFound"));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}

	/**
	 * Swaps System.out for an auto-flushing buffer and restores it in finally, so a throwing main
	 * still leaves the console intact; returns everything printed.
	 */
	private static String runExample(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			EclipseLocalChangesExample.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/**
	 * Logs in as admin with an empty password to get a ticket, then posts authenticate plus
	 * getVersions as a raw batch and returns the body unparsed; error answers come back in the
	 * body too, which is how ReviewNotFound is seen.
	 */
	private static String getVersions(String url, int reviewId) throws Exception {
		CollaboratorJsonApi jsonApi = new CollaboratorJsonApi();
		jsonApi.getConnectionOptions().setServerUrl(new URL(url + "/"));
		String ticket = jsonApi.sessionApi().getLoginTicket("admin", "");
		String batch = "[{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + ticket
				+ "\"}},{\"command\":\"ReviewService.getVersions\",\"args\":{\"reviewId\":" + reviewId + "}}]";
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/services/json/v1"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(batch)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}
}
