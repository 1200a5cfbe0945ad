/*
 * Starts one embedded Tomcat server for the whole class on a port found free just before, and logs
 * the client in once as admin. Each command then runs through Main.doMain with empty standard
 * input and with standard output and error captured. Some tests bypass the client and talk to the
 * server over HTTP. They authenticate with a login ticket from the JSON API, sent either as a
 * request header or as login cookies. Tests share the server and the stored login, so each one
 * creates its own review and refers to it as last in the commands that follow.
 */
package com.welvitro.ccollab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvitro.ccollab.server.ServerMain;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Runs the command-line client through Main.doMain against the web server started by ServerMain on a
 * free loopback port: page requests through CollabServerSession, the login ticket sent alone, the
 * review-pool membership query and the text of a SOAP fault.
 */
public class ServerSessionRequestsTest {
	/**
	 * Shared by all tests, then stopped and destroyed in stopServer.
	 */
	private static Tomcat tomcat;
	private static String url;

	/** A page request that never gets a connection fails its test instead of hanging the run. */
	@Rule
	public final Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void startServerAndLogIn() throws Exception {
		int port;
		// Port 0 makes the system pick a free port, which is read and then released so the server
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The client's preferences, including the login made below, go into a new temporary
		// profile.
		System.setProperty("smartbear.profile", Files.createTempDirectory("ccollab-profile").toString());
		tomcat = ServerMain.start(port, Files.createTempDirectory("collab-server").toFile(), new File("002_com/src/main/webapp"));
		url = "http://127.0.0.1:" + port;
		// Later run calls pass no credentials, so every test depends on this login having
		// succeeded.
		Result login = run("login", url, "admin", "");
		assertEquals(login.err, 0, login.status);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	public void reviewXmlAndWgetReadPagesWithoutHanging() {
		assertEquals(0, run("admin", "review", "create", "--title", "Paged").status);

		Result xml = run("admin", "review-xml", "last");
		assertTrue(xml.err, xml.out.contains("<title>Paged</title>"));
		Result page = run("admin", "wget", "/opensearch.xml");
		assertTrue(page.err, page.out.contains("<OpenSearchDescription"));
	}

	@Test
	public void ticketSentAloneKeepsTheTicket() throws Exception {
		CollaboratorJsonApi jsonApi = new CollaboratorJsonApi();
		jsonApi.getConnectionOptions().setServerUrl(new URL(url + "/"));
		String ticket = jsonApi.sessionApi().getLoginTicket("admin", "");

		// Sent twice so the ticket is shown to work on a repeated request, echoed back each time,
		// with no not-logged-in header.
		for (int i = 0; i < 2; i++) {
			HttpURLConnection page = (HttpURLConnection) new URL(url + "/opensearch.xml").openConnection();
			page.setRequestProperty("WWW-authenticate-CodeCollabTicket", ticket);
			assertEquals(200, page.getResponseCode());
			assertNull(page.getHeaderField("X-Smart-Bear-Not-Logged-In"));
			assertEquals(ticket, page.getHeaderField("WWW-authenticate-CodeCollabTicket"));
		}
	}

	@Test
	public void memberOfThePoolGroupTakesThePool() {
		assertEquals(0, run("admin", "review", "create", "--title", "Pooled").status);
		// The pool is named as role=guid, using the guid of the first group element in the
		// review's XML.
		Matcher group = Pattern.compile("<group guid=\"(\\w+)\"").matcher(run("admin", "review-xml", "last").out);
		assertTrue(group.find());
		String pool = "Reviewer=" + group.group(1);
		assertEquals(0, run("admin", "review", "pool", "create", "last", pool).status);

		Result take = run("admin", "review", "pool", "take", "last", pool);
		assertEquals(take.err, 0, take.status);
		assertTrue(run("admin", "review-xml", "last").out.contains("<role>Reviewer</role>"));
	}

	@Test
	public void legacyCommandPrintsTheServersReason() {
		assertEquals(0, run("admin", "review", "create", "--title", "Open").status);

		// The global --use-legacy-api flag goes before the command; reopening a review that is not
		// complete must print the server's own message.
		Result reopen = run("--use-legacy-api", "admin", "review", "reopen", "last");
		assertTrue(reopen.err, reopen.err.contains("is not currently complete"));
	}

	@Test
	public void reviewXmlWithoutReviewIdIsAnEmptyReviewsDocument() throws Exception {
		// No review id is given; the reply must still be 200 and hold a reviews element.
		HttpURLConnection xml = page("/data/server?reviewxml=1");
		assertEquals(200, xml.getResponseCode());
		assertTrue(new String(xml.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<reviews"));
	}

	@Test
	public void diffOfAnAddedFileHoldsThatFileAlone() throws Exception {
		assertEquals(0, run("admin", "review", "create", "--title", "Added").status);
		File dir = Files.createTempDirectory("added").toFile();
		Files.write(new File(dir, "one.txt").toPath(), "first\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "two.txt").toPath(), "second\n".getBytes(StandardCharsets.UTF_8));
		Result add = run("addfiles", "last", new File(dir, "one.txt").getPath(), new File(dir, "two.txt").getPath());
		assertEquals(add.err, 0, add.status);
		String xml = run("admin", "review-xml", "last").out;
		Matcher review = Pattern.compile("reviewId=\"(\\d+)\"").matcher(xml);
		// Captures the versionId attribute of the element whose path ends in one.txt, so the diff
		// below asks for that file alone.
		Matcher version = Pattern.compile("versionId=\"(\\d+)\"[^>]*>\\s*<path>[^<]*one\\.txt<").matcher(xml);
		assertTrue(xml, review.find() && version.find());

		// diffversionids pairs version 0 with one.txt's version; the body must name one.txt but
		// not two.txt, which was added in the same command.
		HttpURLConnection diff = page("/diff?reviewid=" + review.group(1) + "&diffversionids=0," + version.group(1));
		String body = new String(diff.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(body, body.contains("one.txt") && !body.contains("two.txt"));
	}

	/**
	 * Gets a fresh ticket on each call and sends it as login cookies, unlike the header used in
	 * ticketSentAloneKeepsTheTicket.
	 */
	private static HttpURLConnection page(String path) throws Exception {
		CollaboratorJsonApi jsonApi = new CollaboratorJsonApi();
		jsonApi.getConnectionOptions().setServerUrl(new URL(url + "/"));
		String ticket = jsonApi.sessionApi().getLoginTicket("admin", "");
		HttpURLConnection page = (HttpURLConnection) new URL(url + path).openConnection();
		page.setRequestProperty("Cookie", "CodeCollaboratorLogin=admin; CodeCollaboratorTicketId=" + ticket);
		return page;
	}

	private static Result run(String... args) {
		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		Result result = new Result();
		try {
			// Empty standard input makes any prompt get end of input at once instead of waiting on
			// the console.
			System.setIn(new ByteArrayInputStream(new byte[0]));
			System.setOut(new PrintStream(outBytes, true, StandardCharsets.UTF_8));
			System.setErr(new PrintStream(errBytes, true, StandardCharsets.UTF_8));
			result.status = Main.doMain(Main.EXE_NAME, args);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
		result.out = outBytes.toString(StandardCharsets.UTF_8);
		result.err = errBytes.toString(StandardCharsets.UTF_8);
		return result;
	}

	private static final class Result {
		int status;
		String out;
		String err;
	}

	@Test
	public void editTheServerRefusesSavesNothing() {
		assertEquals(0, run("admin", "review", "create", "--title", "Unrefused").status);

		// The title change and the access restriction are sent in one edit; the refused access
		// policy must also leave the title unsaved.
		Result edit = run("admin", "review", "edit", "last", "--title", "Refused", "--restrict-access", "group-and-participants");
		assertTrue(edit.err, edit.err.contains("Cannot set access policy"));
		assertTrue(run("admin", "review-xml", "last").out.contains("<title>Unrefused</title>"));
	}
}
