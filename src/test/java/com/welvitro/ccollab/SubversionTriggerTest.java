/*
 * Builds a Subversion repository with the svnadmin and svn tools and makes two commits. It then
 * starts an embedded server and runs the subversiontrigger entry point twice: on revision 2, and
 * on a revision that does not exist. The resulting review is read over the JSON API in one batched
 * request that authenticates and then asks for review 1 and its versions. Those are checked by
 * title, revision, each path and the deleted action.
 */
package com.welvitro.ccollab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.junit.Test;

/**
 * The Subversion post-commit trigger, run outside any working copy against a file:// repository,
 * creates a review holding the committed revision with its modified, added, deleted and nested
 * files; an unknown revision is reported.
 */
public class SubversionTriggerTest {

	/**
	 * Runs a tool in dir with stderr merged into stdout. A non-zero exit fails the test, showing
	 * that output.
	 */
	private static void run(File dir, String... command) throws Exception {
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
	}

	@Test
	public void createReviewAddsTheCommittedRevision() throws Exception {
		File tmp = Files.createTempDirectory("svn-trigger").toFile();
		File repo = new File(tmp, "repo");
		File wc = new File(tmp, "wc");
		String url = "file://" + repo.getAbsolutePath();
		run(tmp, "svnadmin", "create", repo.getPath());
		run(tmp, "svn", "checkout", "-q", url, wc.getPath());
		new File(wc, "sub/deep").mkdirs();
		Files.writeString(new File(wc, "a.txt").toPath(), "one\n");
		Files.writeString(new File(wc, "gone.txt").toPath(), "gone\n");
		Files.writeString(new File(wc, "sub/deep/n.txt").toPath(), "nested\n");
		run(wc, "svn", "add", "-q", "a.txt", "gone.txt", "sub");
		// Revision 1 creates all three files, so revision 2 can modify, add next to and delete
		// them.
		run(wc, "svn", "commit", "-q", "-m", "first");
		Files.writeString(new File(wc, "a.txt").toPath(), "one\ntwo\n");
		Files.writeString(new File(wc, "sub/deep/n.txt").toPath(), "nested, changed\n");
		Files.writeString(new File(wc, "sub/new.txt").toPath(), "new\n");
		run(wc, "svn", "add", "-q", "sub/new.txt");
		run(wc, "svn", "rm", "-q", "gone.txt");
		// Revision 2 modifies a.txt and sub/deep/n.txt, adds sub/new.txt and deletes gone.txt; the
		// message's first line is the title checked below.
		run(wc, "svn", "commit", "-q", "-m", "Second change\n\nwith a body");

		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Tomcat tomcat = ServerMain.start(port, new File(tmp, "data"), new File("002_com/src/main/webapp"));
		try {
			// The client profile goes into the same temporary folder as the repository and the
			// server data.
			System.setProperty("smartbear.profile", new File(tmp, "profile").getPath());
			String server = "http://127.0.0.1:" + port;
			assertEquals(0, Main.doMain(Main.EXE_NAME,
					new String[] { "--url", server, "--user", "admin", "--password", "", "--non-interactive", "login" }));

			assertEquals(0, Main.doMain("subversiontrigger",
					SubversionTrigger.toStdArgs("createreview", repo.getPath(), "2", "svnlook", url)));
			// Revision 99 does not exist in this two-revision repository, so the trigger must
			// return a non-zero status.
			assertTrue(Main.doMain("subversiontrigger",
					SubversionTrigger.toStdArgs("createreview", repo.getPath(), "99", "svnlook", url)) != 0);

			CollaboratorJsonApi jsonApi = new CollaboratorJsonApi();
			jsonApi.getConnectionOptions().setServerUrl(new URL(server + "/"));
			String ticket = jsonApi.sessionApi().getLoginTicket("admin", "");
			// The first command authenticates the batch; review id 1 relies on the trigger having
			// made the first review in this new data folder.
			String body = "[{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + ticket
					+ "\"}},{\"command\":\"ReviewService.findReviewById\",\"args\":{\"reviewId\":1}},"
					+ "{\"command\":\"ReviewService.getVersions\",\"args\":{\"reviewId\":1}}]";
			String reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server + "/services/json/v1"))
					.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			assertTrue(reply, reply.contains("\"title\":\"Second change\""));
			assertTrue(reply, reply.contains("\"scmId\":\"2\""));
			for (String file : new String[] { "\"/a.txt\"", "\"/sub/deep/n.txt\"", "\"/sub/new.txt\"", "\"/gone.txt\"" }) {
				assertTrue(file + " in " + reply, reply.contains("\"scmPath\":" + file + ",\"scmVersionName\":\"2\""));
			}
			assertTrue(reply, reply.contains("\"action\":\"DELETED\""));
			// No second review exists, so the failed run for revision 99 created none.
			assertTrue(reply, !reply.contains("\"reviewId\":2"));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
