/*
 * Starts an embedded server on a free loopback port and saves a client configuration that points
 * at it. It builds a Git repository whose feature branch modifies the one file committed on
 * master. It then runs the add-to-review job with a Git diff command between the two branches and
 * waits for it. The result is checked through a raw JSON batch: the job's review must list
 * hello.txt as MODIFIED.
 */
package com.welvitro.collaborator.ui.ide.jobs;

import static org.junit.Assert.assertTrue;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.ScmOptions;
import com.welvitro.ccollab.client.commands.diffs.CommandAddGitDiffs;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.server.ServerMain;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.eclipse.jgit.api.Git;
import org.junit.Test;

/**
 * The Eclipse plug-ins' add-to-review job, on the client's default settings (the JSON API), adds
 * the diff of two Git branches to a new review on a server started on a free loopback port.
 */
public class AddToReviewJobTest {

	@Test
	public void addsTheBranchDiffToANewReview() throws Exception {
		// The profile is set only when none exists, so a profile chosen by an earlier test in the
		// same JVM is kept.
		if (System.getProperty("smartbear.profile") == null)
			System.setProperty("smartbear.profile", Files.createTempDirectory("ccollab-profile").toString());
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Tomcat tomcat = ServerMain.start(port, Files.createTempDirectory("collab-server").toFile(), new File("002_com/src/main/webapp"));
		try {
			String url = "http://127.0.0.1:" + port;
			ConfigUtils.saveConfig("url", url);
			ConfigUtils.saveConfig("user", "admin");
			// Null is saved for the legacy-API switch and the stored ticket, and the cached ticket
			// on Product.current is also nulled; the change event then lets Collaborator pick the
			// settings up before the job runs.
			ConfigUtils.saveConfig("use-legacy-api", null);
			ConfigUtils.saveConfig("login-ticket-id", null);
			Product.current.setCachedLoginTicketId(null);
			Collaborator.fireConnectionConfigChanged();

			File dir = Files.createTempDirectory("branches").toFile();
			// The diff below names refs/heads/master, so it relies on the repository's initial
			// branch being master.
			Git git = Git.init().setDirectory(dir).call();
			Files.writeString(new File(dir, "hello.txt").toPath(), "one\n");
			git.add().addFilepattern("hello.txt").call();
			git.commit().setMessage("first").call();
			// The new branch starts at the "first" commit and is checked out, so the next commit
			// lands on feature only.
			git.checkout().setCreateBranch(true).setName("feature").call();
			Files.writeString(new File(dir, "hello.txt").toPath(), "one\ntwo\n");
			// setAll(true) stages modified tracked files, so no separate add is needed for the
			// second commit.
			git.commit().setAll(true).setMessage("second").call();
			CommandAddGitDiffs command = new CommandAddGitDiffs();
			command.setUserDiffArgs(new String[] { "refs/heads/master", "refs/heads/feature" });
			ScmOptions scmOptions = new ScmOptions();
			scmOptions.setScm("git");
			scmOptions.setGitRepository(dir);

			AddToReviewJob job = new AddToReviewJob("Add Git Diffs", command, scmOptions);
			job.schedule();
			// join blocks until the job has finished, so its result and review id are set before
			// they are read.
			job.join();

			assertTrue(job.getResult().getMessage(), job.getResult().isOK());
			CollaboratorJsonApi jsonApi = new CollaboratorJsonApi();
			jsonApi.getConnectionOptions().setServerUrl(new URL(url + "/"));
			String ticket = jsonApi.sessionApi().getLoginTicket("admin", "");
			String batch = "[{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + ticket
					+ "\"}},{\"command\":\"ReviewService.getVersions\",\"args\":{\"reviewId\":" + job.getReviewId() + "}}]";
			String versions = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/services/json/v1"))
					.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(batch)).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			// The two substrings may match in different entries; with a single file in the diff
			// they describe hello.txt.
			assertTrue(versions, versions.contains("\"scmPath\":\"hello.txt\"") && versions.contains("\"action\":\"MODIFIED\""));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
