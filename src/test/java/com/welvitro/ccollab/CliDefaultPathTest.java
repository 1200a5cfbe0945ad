/*
 * Starts one Tomcat server in-process for the whole class, on a free port with a fresh data
 * directory and a fresh client profile, and logs admin in once. Each test drives ccollab through
 * Main.doMain with stdout and stderr captured. It then checks the printed text and exit status,
 * and reads back stored state through JSON API calls authenticated with the ticket saved in the
 * profile. All tests share the server and the stored ticket, so review IDs are parsed from command
 * output instead of assumed. A test that logs in as someone else logs admin back in from its
 * finally block, so later tests still run as admin.
 */
package com.welvitro.ccollab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.ccollab.client.LoginUtils;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.server.ServerMain;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs ccollab commands with default options through Main.doMain against the web server started
 * in-process, and reads what they stored through the JSON API.
 */
public class CliDefaultPathTest {
	/**
	 * These are shared by every test and set once in startServerAndLogIn; url has no trailing
	 * slash, and paths are appended to it.
	 */
	private static Tomcat tomcat;
	private static String url;

	@BeforeClass
	public static void startServerAndLogIn() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The profile must exist before the login below, because the ticket is written there and
		// json() reads it back through ConfigUtils.
		System.setProperty("smartbear.profile", Files.createTempDirectory("ccollab-profile").toString());
		tomcat = ServerMain.start(port, Files.createTempDirectory("collab-server").toFile(), new File("002_com/src/main/webapp"));
		url = "http://127.0.0.1:" + port;
		run(0, "--url", url, "--user", "admin", "--password", "", "login");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	public void commandWithOnlyTheLegacyFormRunsOnTheDefaultPath() throws Exception {
		// This command has only the legacy form, and the user it creates is read back below over
		// the JSON API to show that the full name was stored.
		run(0, "admin", "user", "create", "--full-name", "Dora D", "dora");
		assertTrue(json("{\"command\":\"UserService.findUserByLogin\",\"args\":{\"login\":\"dora\"}}").contains("\"fullName\":\"Dora D\""));

		// A nonexistent review ends with status 1, while a missing required argument ends with
		// status -1, so the two failures are told apart by status.
		assertTrue(run(1, "admin", "review", "comment", "create", "999999", "text").contains("Review does not exist: ID 999999"));
		assertTrue(run(-1, "admin", "user", "create").contains("Missing value(s) user"));
	}

	@Test
	public void userEditWithANewLoginNamesTheOldAndTheNewLogin() throws Exception {
		run(0, "admin", "user", "create", "hal");
		String output = run(0, "admin", "user", "edit", "--new-login", "hal2", "hal");
		assertTrue(output, output.contains("Changed login of User 'hal' to 'hal2'"));
	}

	@Test
	public void reviewCreatePrintsTheReviewItMadeWithADeadline() throws Exception {
		String output = run(0, "admin", "review", "create", "--title", "Dated", "--deadline", "2099-01-31");
		assertTrue(output, output.contains("New review created: Review #" + reviewId(output) + ": \"Dated\""));
	}

	@Test
	public void batchRunsEachCommandThroughItsFormWithRepeatedElementsAndSavesTheirChanges() throws Exception {
		// The comment ID is taken from the first "commentId" in the getComments reply for this
		// review.
		int firstReviewId = reviewId(run(0, "admin", "review", "create", "--title", "Commented"));
		run(0, "admin", "review", "comment", "create", String.valueOf(firstReviewId), "to be redacted");
		Matcher comment = Pattern.compile("\"commentId\":(\\d+)").matcher(json("{\"command\":\"ReviewService.getComments\",\"args\":{\"reviewId\":" + firstReviewId + "}}"));
		assertTrue(comment.find());

		File batch = File.createTempFile("batch", ".xml");
		// Element names are command words joined by underscores, and the repeated participant
		// elements give set-participants two values. The value "last" names the review that the
		// batch itself just created.
		Files.write(batch.toPath(), ("<batch-commands>"
				+ "<admin_review_create><title>Batch</title></admin_review_create>"
				+ "<admin_user_create><user>fred</user></admin_user_create>"
				+ "<admin_review_set-participants><review>last</review>"
				+ "<participant>author=admin</participant><participant>reviewer=fred</participant>"
				+ "</admin_review_set-participants>"
				+ "<admin_review_comment_redact><comment-id>" + comment.group(1) + "</comment-id></admin_review_comment_redact>"
				+ "</batch-commands>").getBytes(StandardCharsets.UTF_8));

		// The batch's review create prints the same "New review created" line that reviewId
		// parses.
		int reviewId = reviewId(run(0, "admin", "batch", batch.getPath()));
		String participants = json("{\"command\":\"ReviewService.getParticipants\",\"args\":{\"reviewId\":" + reviewId + "}}");
		assertTrue(participants, participants.contains("\"user\":\"admin\""));
		assertTrue(participants, participants.contains("\"user\":\"fred\""));
		// A second redact fails with "already redacted", which shows that the redact inside the
		// batch was saved.
		assertTrue(run(1, "admin", "review", "comment", "redact", comment.group(1)).contains("Comment already redacted"));
	}

	@Test
	public void promptsReadPipedAnswersInTurn() throws Exception {
		run(0, "admin", "user", "create", "--password", "pw", "--full-name", "Erin E", "erin");
		InputStream originalIn = System.in;
		// The three piped lines answer the URL, login and password prompts in the order login asks
		// them.
		System.setIn(new ByteArrayInputStream((url + "\nerin\npw\n").getBytes(StandardCharsets.UTF_8)));
		try {
			assertTrue(runInteractive(0, "login").contains("Connected as: Erin E (erin)"));
		} finally {
			System.setIn(originalIn);
			// Admin is logged back in whether or not the assertion passed, because every later
			// test relies on admin's stored ticket.
			run(0, "--url", url, "--user", "admin", "--password", "", "login");
		}
	}

	@Test
	public void passwordTypedAfterLogoutRunsTheCommandAndTheNextOneOnItsTicket() throws Exception {
		run(0, "admin", "user", "create", "--password", "gpw", "gina");
		run(0, "--url", url, "--user", "gina", "--password", "gpw", "login");
		// Logout leaves no usable ticket, so the next interactive command has to prompt for the
		// password.
		run(0, "logout");
		InputStream originalIn = System.in;
		System.setIn(new ByteArrayInputStream("gpw\n".getBytes(StandardCharsets.UTF_8)));
		try {
			// Without --non-interactive the command can prompt, and it reads the password from the
			// piped stdin.
			String reviewId = String.valueOf(reviewId(runInteractive(0, "--no-browser", "admin", "review", "create", "--title", "Typed")));
			// This run is non-interactive and cannot prompt, so its success shows that the typed
			// password left a stored ticket.
			assertTrue(run(0, "admin", "review-xml", reviewId).contains("Typed"));
		} finally {
			System.setIn(originalIn);
			run(0, "--url", url, "--user", "admin", "--password", "", "login");
		}
	}

	@Test
	public void printToReviewAttachesEveryPageAndEndsATruncatedDocumentWithTheInstalledPage() throws Exception {
		String reviewId = String.valueOf(reviewId(run(0, "admin", "review", "create", "--title", "Printed")));
		File page = File.createTempFile("page", ".png");
		// The image is a 20 by 10 RGB PNG and is small enough never to be truncated.
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", page);
		// over the 4 MB that any truncation limit is raised to
		File bigPage = File.createTempFile("big", ".png");
		// The file is 4,194,304 + 1 = 4,194,305 bytes.
		Files.write(bigPage.toPath(), new byte[4 * 1024 * 1024 + 1]);
		// The relative bin directory is given as the install directory, which is where the test
		// name expects the installed page to come from.
		System.setProperty("ccollab.install.dir", "bin");
		try {
			run(0, "printtoreview", reviewId, "Manual", page.getPath(), page.getPath());
			System.setProperty("smartbear.ccollab.upload.truncate.size", "1");
			// Three files are passed here, yet the assertions below expect this document to have
			// two pages, the same count as the two-page Manual document.
			run(0, "printtoreview", reviewId, "Truncated", page.getPath(), bigPage.getPath(), page.getPath());
		} finally {
			System.clearProperty("smartbear.ccollab.upload.truncate.size");
			System.clearProperty("ccollab.install.dir");
		}
		String xml = run(0, "admin", "review-xml", reviewId);
		// Each expression matches a document's pages attribute followed, across any whitespace, by
		// its path element.
		assertTrue(xml, Pattern.compile("pages=\"2\">\\s*<path>Manual</path>").matcher(xml).find());
		assertTrue(xml, Pattern.compile("pages=\"2\">\\s*<path>Truncated</path>").matcher(xml).find());
	}

	@Test
	public void addsvndiffsOfAnUnknownRevisionGivesSvnsMessage() throws Exception {
		File repository = Files.createTempDirectory("svn-repo").toFile();
		// A freshly created repository has only revision 0, so revision 99 does not exist.
		assertEquals(0, new ProcessBuilder("svnadmin", "create", repository.getPath()).start().waitFor());
		String reviewId = String.valueOf(reviewId(run(0, "admin", "review", "create")));
		System.setProperty("ccollab.install.dir", "bin");
		try {
			String output = run(1, "addsvndiffs", reviewId, "-r", "99", "file://" + repository.getAbsolutePath());
			// Status 1 together with this text shows that the svn error message reaches the user.
			assertTrue(output, output.contains("No such revision 99"));
		} finally {
			System.clearProperty("ccollab.install.dir");
		}
	}

	/**
	 * The assertion uses the full output as its message, so a missing "New review created" line
	 * fails with what was printed.
	 */
	private static int reviewId(String output) {
		Matcher matcher = Pattern.compile("New review created: Review #(\\d+)").matcher(output);
		assertTrue(output, matcher.find());
		return Integer.parseInt(matcher.group(1));
	}

	/** Runs ccollab without prompts or browser and returns what it printed. */
	private static String run(int expectedStatus, String... args) {
		// The array is two longer than args so that the two fixed flags can go first.
		String[] all = new String[args.length + 2];
		all[0] = "--non-interactive";
		all[1] = "--no-browser";
		System.arraycopy(args, 0, all, 2, args.length);
		return runInteractive(expectedStatus, all);
	}

	/**
	 * Stdout and stderr both go to one autoflushing stream, so their lines stay in the order they
	 * were printed. The original streams are restored even if doMain throws.
	 */
	private static String runInteractive(int expectedStatus, String... args) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int status;
		try {
			PrintStream captured = new PrintStream(output, true, StandardCharsets.UTF_8);
			System.setOut(captured);
			System.setErr(captured);
			status = Main.doMain(Main.EXE_NAME, args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String text = output.toString(StandardCharsets.UTF_8);
		// The captured text is the failure message, so a wrong status shows what the command
		// printed.
		assertEquals(text, expectedStatus, status);
		return text;
	}

	/** Sends one JSON API command as admin with the stored login ticket; returns the answer. */
	private static String json(String command) throws Exception {
		// Authentication and the command go in one request, so the command runs as admin. The body
		// is whatever the server answered, and callers only search it for substrings.
		String body = "[{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\""
				+ ConfigUtils.getLoginTicketId() + "\"}}," + command + "]";
		HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/services/json/v1"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	public void reviewEditedTwiceKeepsItsGroupAndDisplayChangelistsAsIsTaken() throws Exception {
		// The group must allow association with reviews for the --group option in the next command
		// to be accepted.
		run(0, "admin", "group", "create", "--title", "Kept", "--allow-associate-with-reviews", "true", "kept");
		int reviewId = reviewId(run(0, "admin", "review", "create", "--title", "Grouped", "--group", "kept", "--display-changelists-as", "single"));
		run(0, "admin", "review", "edit", String.valueOf(reviewId), "--title", "Edited");
		run(0, "admin", "review", "edit", String.valueOf(reviewId), "--title", "Edited twice");
		String info = json("{\"command\":\"ReviewService.findReviewById\",\"args\":{\"reviewId\":" + reviewId + "}}");
		// Two edits in a row are made so that the check covers the group surviving more than one
		// edit.
		assertTrue(info, info.contains("\"groupGuid\":\"kept\"") && info.contains("\"title\":\"Edited twice\""));
		GlobalOptions legacy = new GlobalOptions();
		legacy.setUrl(new URL(url));
		legacy.setUser("admin");
		legacy.setUseLegacyApi(true);
		// The legacy API login gives an engine, through which the review object shows whether
		// "single" was stored as consolidated.
		User user = LoginUtils.login(legacy, new CommandLineClient(legacy));
		try {
			assertTrue(user.getEngine().loadEngineObjectById(Review.class, reviewId).isConsolidated());
		} finally {
			// The engine is closed in finally so that the legacy session does not outlive the
			// test.
			user.getEngine().close(false);
		}
	}

	@Test
	public void loginOverTheDefaultJsonApiGivesTheUser() throws Exception {
		GlobalOptions options = new GlobalOptions();
		options.setUrl(new URL(url));
		options.setUser("admin");
		User user = LoginUtils.login(options, new CommandLineClient(options));
		try {
			assertEquals("admin", user.getLogin());
		} finally {
			user.getEngine().close(false);
		}
	}

	@Test
	public void reviewWaitOutsideInspectionGivesTheWorkflowsReason() {
		String reviewId = String.valueOf(reviewId(run(0, "admin", "review", "create", "--title", "Waiting")));
		// Only an author is set; the assertion below expects the wait to fail with the workflow's
		// own reason and no "Unexpected exception".
		run(0, "admin", "review", "set-participants", reviewId, "--participant", "author=admin");
		String output = run(1, "admin", "review", "wait", reviewId);
		assertTrue(output, output.contains("You can only choose to wait in Inspection phase") && !output.contains("Unexpected exception"));
	}

	@Test
	public void reviewEditAskTakesTheAnsweredReviewWithoutOfferingNew() throws Exception {
		String reviewId = String.valueOf(reviewId(run(0, "admin", "review", "create", "--title", "Asked")));
		InputStream originalIn = System.in;
		System.setIn(new ByteArrayInputStream((reviewId + "\n").getBytes(StandardCharsets.UTF_8)));
		try {
			// "ask" as the review ID makes the command prompt, and the piped line answers with the
			// existing review's ID.
			String output = runInteractive(0, "--no-browser", "admin", "review", "edit", "ask", "--title", "Answered");
			assertTrue(output, !output.contains("to create a new review"));
		} finally {
			System.setIn(originalIn);
		}
		String info = json("{\"command\":\"ReviewService.findReviewById\",\"args\":{\"reviewId\":" + reviewId + "}}");
		assertTrue(info, info.contains("\"title\":\"Answered\""));
	}

	@Test
	public void reviewEditNewIsRefusedAndCreatesNoReview() {
		// The last-review value stays the same only if the refused command created no review.
		int lastReview = ConfigUtils.getLastReview();
		assertTrue(run(1, "admin", "review", "edit", "new", "--title", "Never").contains("Not allowed to create a new review"));
		assertEquals(lastReview, ConfigUtils.getLastReview());
	}

	@Test
	public void gitEnsureReviewStartedFindsTheReviewOfCreateReview() throws Exception {
		File repository = repositoryWithOneCommit("git-trigger", "a.txt", "one\n");
		String commit = git(repository, "rev-parse", "HEAD");
		run(0, "--scm", "git", "--git-repository", repository.getPath(), "admin", "trigger", "create-review", commit);
		run(0, "--scm", "git", "--git-repository", repository.getPath(), "admin", "trigger", "ensure-review-started", commit);
	}

	@Test
	public void gitEnsureContentReviewedComparesTheCompletedReviewWithItsCommit() throws Exception {
		File repository = repositoryWithOneCommit("git-content", "b.txt", "reviewed\n");
		String commit = git(repository, "rev-parse", "HEAD");
		run(0, "--scm", "git", "--git-repository", repository.getPath(), "admin", "trigger", "create-review", commit);
		run(0, "admin", "user", "create", "--full-name", "Carl C", "carl");
		run(0, "admin", "review", "set-participants", "last", "--participant", "author=carl", "--participant", "reviewer=admin");
		// Finish is run twice before the content check, which then has to pass with status 0.
		run(0, "admin", "review", "finish", "last");
		run(0, "admin", "review", "finish", "last");
		run(0, "--scm", "git", "--git-repository", repository.getPath(), "admin", "trigger", "ensure-content-reviewed", commit);

		// The commit's file now reads otherwise than its review
		Files.writeString(new File(repository, "other").toPath(), "committed\n");
		// Git replace makes the commit's b.txt resolve to the new blob written by hash-object, so
		// the commit hash stays the same while its file content no longer matches what was
		// reviewed.
		git(repository, "replace", commit + ":b.txt", git(repository, "hash-object", "-w", "other"));
		String output = run(1, "--scm", "git", "--git-repository", repository.getPath(), "admin", "trigger", "ensure-content-reviewed", commit);
		assertTrue(output, output.contains("This file has been changed between the time it was reviewed"));
		// The legacy API path is checked too and must report the same mismatch.
		output = run(1, "--use-legacy-api", "--scm", "git", "--git-repository", repository.getPath(), "admin", "trigger", "ensure-content-reviewed", commit);
		assertTrue(output, output.contains("This file has been changed between the time it was reviewed"));
	}

	/** Runs git in the repository and returns what it printed, trimmed. */
	private static File repositoryWithOneCommit(String prefix, String file, String content) throws Exception {
		// A committer name and email are passed with -c, so the commit works without any git
		// configuration.
		File repository = Files.createTempDirectory(prefix).toFile();
		Files.writeString(new File(repository, file).toPath(), content);
		git(repository, "init", "-q");
		git(repository, "add", file);
		git(repository, "-c", "user.name=A", "-c", "user.email=a@b", "commit", "-qm", file);
		return repository;
	}

	/**
	 * Stdout is read before waitFor and then trimmed, so a single printed hash comes back without
	 * its line break. A nonzero exit fails the assertion.
	 */
	private static String git(File repository, String... args) throws Exception {
		String[] all = new String[args.length + 1];
		all[0] = "git";
		System.arraycopy(args, 0, all, 1, args.length);
		Process process = new ProcessBuilder(all).directory(repository).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(0, process.waitFor());
		return output;
	}

	@Test
	public void editedIntegrationTakesTheWebhooksOfItsNewRepository() throws Exception {
		// The %s is filled with the repository name, so the create and the edit use URIs that
		// differ only in that name.
		String config = "{\"repoURI\":\"http://127.0.0.1:1/o/%s\",\"apiToken\":\"t\"}";
		run(0, "admin", "config", "remote-system-integration", "create", "github", "o/old", String.format(config, "old"));
		Matcher id = Pattern.compile("Integration #(\\d+):\\s*title: o/old").matcher(run(0, "admin", "config", "remote-system-integration", "list"));
		assertTrue(id.find());
		// The edit replaces the integration's config, and with it the repository URI, under the
		// same integration ID.
		run(0, "admin", "config", "remote-system-integration", "edit", id.group(1), "--config", String.format(config, "new"));

		String payload = "{\"action\":\"opened\",\"number\":1,\"pull_request\":{\"id\":11,\"number\":1,\"title\":\"T\",\"user\":{\"login\":\"dev\"},"
				+ "\"head\":{\"ref\":\"f\",\"sha\":\"a\"},\"base\":{\"ref\":\"main\",\"sha\":\"b\"}},\"repository\":{\"full_name\":\"o/new\","
				+ "\"html_url\":\"http://127.0.0.1:1/o/new\",\"default_branch\":\"main\"},\"sender\":{\"login\":\"dev\"}}";
		// The builder is reused, and each POST below sets its own body before build.
		HttpRequest.Builder webhook = HttpRequest.newBuilder(URI.create(url + "/services/webhooks/github")).header("X-GitHub-Event", "pull_request");
		assertEquals(200, HttpClient.newHttpClient().send(webhook.POST(HttpRequest.BodyPublishers.ofString(payload)).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());
		// The same payload pointed at the old repository finds no integration, which shows the
		// edit dropped the old URI.
		assertEquals("No remote system found for repo URI http://127.0.0.1:1/o/old", HttpClient.newHttpClient().send(
				webhook.POST(HttpRequest.BodyPublishers.ofString(payload.replace("/o/new", "/o/old"))).build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	@Test
	public void gitTriggersRunInABareRepository() throws Exception {
		File repository = Files.createTempDirectory("git-trigger").toFile();
		File bare = new File(Files.createTempDirectory("git-bare").toFile(), "x.git");
		Files.writeString(new File(repository, "b.txt").toPath(), "two\n");
		git(repository, "init", "-q");
		git(repository, "add", "b.txt");
		git(repository, "-c", "user.name=A", "-c", "user.email=a@b", "commit", "-qm", "bare");
		git(repository, "clone", "-q", "--bare", ".", bare.getPath());
		// The commit hash is read from the bare clone, which has the same history as the working
		// repository.
		String commit = git(bare, "rev-parse", "HEAD");
		// Before create-review there is no review for the commit, so the check fails with status
		// 1.
		assertTrue(run(1, "--scm", "git", "--git-repository", bare.getPath(), "admin", "trigger", "ensure-review-started", commit).contains("has not been reviewed"));
		run(0, "--scm", "git", "--git-repository", bare.getPath(), "admin", "trigger", "create-review", commit);
		run(0, "--scm", "git", "--git-repository", bare.getPath(), "admin", "trigger", "ensure-review-started", commit);
	}
}
