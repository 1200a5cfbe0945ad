/*
 * Starts the server once in a child JVM, then runs each add command through ccollab in a child JVM
 * of its own. All client runs share one temporary user.home. The commands run inside git, hg, svn
 * or cvs work trees, plain folders, or a folder holding a shell script that answers as p4. Each
 * test finds the review the client recorded as last-review in that home's config file. It reads
 * the review's versions back through a batched JSON request and compares action, md5 and base md5
 * per path with md5s of the written content. One test runs CommandAddChangelist in this JVM
 * instead. startServer must succeed first, since every JSON call reuses its ticket.
 */
package com.welvitro.ccollab.client.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.beans.ScmOptions;
import com.welvitro.ccollab.client.commands.argrefs.ChangelistRefById;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;
import com.welvitro.scm.ScmEmptyChangelistException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.subversion.SubversionSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the add commands of the command-line client as bin/ccollab does, each in its own JVM (one, with
 * an integration's setting, in this one) in a git, hg, svn or cvs work tree made in a temporary folder, against the web server started as
 * bin/collab-server does on a free loopback port. The stored versions are read back over the JSON API: their md5s must be those of
 * the files.
 */
public class AddCommandsUploadTest {

	/**
	 * Holds the server data and log, the client home and every work tree; deleted after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Process server;
	private static String url;
	/**
	 * user.home for every client JVM, so all runs share one stored configuration and one
	 * last-review value.
	 */
	private static File home;
	/**
	 * Admin login ticket from startServer, used by versions and by tests that call the JSON API
	 * directly.
	 */
	private static String ticket;

	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// In its own JVM, as bin/collab-server runs it: a second server started in one JVM shares
		// the first one's static state.
		server = new ProcessBuilder(java(), "-Dcollab.port=" + port, "-Dcollab.webapp=002_com/src/main/webapp",
				"-cp", System.getProperty("java.class.path"), "com.welvitro.ccollab.server.ServerMain",
				tmp.newFolder("data").getPath()).redirectErrorStream(true)
				.redirectOutput(tmp.newFile("server.log")).start();
		url = "http://127.0.0.1:" + port;
		home = tmp.newFolder("home");
		// Polls up to 240 times at half-second intervals, about two minutes, until the server
		// answers; an IOException means it is not listening yet.
		for (int k = 0; k < 240 && ticket == null; k++) {
			try {
				ticket = json("{\"command\":\"SessionService.getLoginTicket\",\"args\":{\"login\":\"admin\",\"password\":\"\"}}")
						.get(0).path("result").path("loginTicket").textValue();
			} catch (IOException e) {
				Thread.sleep(500);
			}
		}
		// A null ticket means the server never answered in time; server.log in the temporary
		// folder holds its output.
		assertNotNull(ticket);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// waitFor after destroy makes sure the child has exited before the temporary folder is
		// deleted.
		server.destroy();
		server.waitFor();
	}

	/**
	 * The java executable of the running runtime, so child JVMs match this one and can use its
	 * class path.
	 */
	private static String java() {
		return new File(System.getProperty("java.home"), "bin/java").getPath();
	}

	/** Runs ccollab in dir; returns its exit status followed by its output. */
	private static String ccollab(File dir, String... args) throws Exception {
		// Every run gets the server URL, admin credentials and --non-interactive first; the test's
		// own arguments may add more global options before the command.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				java(), "-Duser.home=" + home,
				"-cp", System.getProperty("java.class.path"), "com.welvitro.ccollab.Main",
				"--url", url, "--user", "admin", "--password", "", "--non-interactive"));
		cmd.addAll(Arrays.asList(args));
		// Input comes from /dev/null, so any prompt gets end of input instead of waiting.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is read in full before waitFor, so the child cannot block on a full pipe; the
		// status goes first so ok() can check for the prefix 0 and a newline.
		return p.waitFor() + "\n" + out;
	}

	private static void ok(String result) {
		// The failure message is the whole result, status and output.
		assertTrue(result, result.startsWith("0\n"));
	}

	/**
	 * Unlike ccollab, this fails the test at once on a non-zero exit, naming the command and
	 * showing its output.
	 */
	private static void sh(File dir, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(Arrays.toString(cmd) + ": " + out, 0, p.waitFor());
	}

	private static File write(File dir, String name, String content) throws Exception {
		File file = new File(dir, name);
		// Creates missing parent folders, so nested paths such as sub/deep/a.txt are written in
		// one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String md5(String content) throws Exception {
		StringBuilder hex = new StringBuilder();
		// Two lower-case hex digits per byte, the form compared with the md5 fields the server
		// returns.
		for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/**
	 * Sends the commands as one JSON array and returns the parsed array of replies, one per
	 * command; a refused connection throws IOException, which startServer's polling relies on.
	 */
	private static JsonNode json(String... commands) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + "/services/json/v1").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("[" + String.join(",", commands) + "]").getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new ObjectMapper().readTree(in);
		}
	}

	/**
	 * Reads last-review from the client config under the shared home; a missing file or key makes
	 * the test fail with an exception.
	 */
	private static int lastReview() throws Exception {
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(new File(home, ".smartbear/ccollab-config.properties"))) {
			config.load(in);
		}
		return Integer.parseInt(config.getProperty("last-review"));
	}

	/** The versions of the review, by path: "ACTION md5 base-md5" (base "-" when none). */
	private static Map<String, String> versions(int reviewId) throws Exception {
		// Authentication and the query share one batch; reply 1 belongs to getVersions.
		JsonNode result = json(
				"{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + ticket + "\"}}",
				"{\"command\":\"ReviewService.getVersions\",\"args\":{\"reviewId\":" + reviewId + "}}").get(1);
		Map<String, String> byPath = new HashMap<String, String>();
		// Versions from every changelist go into one map, so a later version of a path replaces an
		// earlier one.
		for (JsonNode changelist : result.path("result").path("changelists")) {
			for (JsonNode v : changelist.path("versions")) {
				JsonNode base = v.path("baseVersion");
				// A missing baseVersion node, as for an added file, gives "-" instead of an empty
				// md5.
				byPath.put(v.path("scmPath").asText(), v.path("action").asText() + " " + v.path("md5").asText() + " "
						+ (base.isMissingNode() ? "-" : base.path("md5").asText()));
			}
		}
		return byPath;
	}

	/**
	 * The md5 every test expects as the content of a deleted file's version.
	 */
	private static final String EMPTY = "d41d8cd98f00b204e9800998ecf8427e";

	@Test
	public void gitLocalChangesCommitsAndTrigger() throws Exception {
		File repo = tmp.newFolder("git");
		sh(repo, "git", "init", "-q");
		sh(repo, "git", "config", "user.email", "a@localhost");
		sh(repo, "git", "config", "user.name", "A");
		write(repo, "m.txt", "one\n");
		write(repo, "sub/deep/d.txt", "gone\n");
		sh(repo, "git", "add", ".");
		sh(repo, "git", "commit", "-q", "-m", "first");
		write(repo, "m.txt", "one\ntwo\n");
		write(repo, "sub/deep/a.txt", "added\n");
		sh(repo, "git", "add", ".");
		sh(repo, "git", "rm", "-q", "sub/deep/d.txt");

		// Staged but uncommitted: m.txt modified, sub/deep/a.txt added, sub/deep/d.txt removed;
		// all three must be stored against their committed bases.
		ok(ccollab(repo, "--use-legacy-api", "addchanges", "new", "."));
		Map<String, String> local = versions(lastReview());
		assertEquals(local.toString(), 3, local.size());
		assertEquals("MODIFIED " + md5("one\ntwo\n") + " " + md5("one\n"), local.get("m.txt"));
		assertEquals("ADDED " + md5("added\n") + " -", local.get("sub/deep/a.txt"));
		assertEquals("DELETED " + EMPTY + " " + md5("gone\n"), local.get("sub/deep/d.txt"));

		// The commit on the default path: a new review, saved as the last one.
		sh(repo, "git", "commit", "-q", "-m", "second");
		int before = lastReview();
		// After the commit, the same three changes taken from HEAD must give versions equal to the
		// local ones.
		ok(ccollab(repo, "--scm", "git", "addchangelist", "new", "HEAD"));
		assertNotEquals(before, lastReview());
		assertEquals(local, versions(lastReview()));

		// The trigger's create-review path on HEAD must give the same versions again.
		ok(ccollab(repo, "--scm", "git", "admin", "trigger", "create-review", "HEAD"));
		assertEquals(local, versions(lastReview()));
		// Its line counts are taken against the base versions
		String xml = ccollab(repo, "admin", "review-xml", Integer.toString(lastReview())).replaceAll("\\s+", " ");
		// Whitespace was collapsed, so each version's attributes and path sit on one line: m.txt
		// gained one line and d.txt lost its only line.
		assertTrue(xml, xml.contains("lines-added=\"1\" lines-changed=\"0\" lines-deleted=\"0\"> <path>m.txt</path>")
				&& xml.contains("lines-added=\"0\" lines-changed=\"0\" lines-deleted=\"1\"> <path>sub/deep/d.txt</path>"));

		String unknown = ccollab(repo, "--scm", "git", "addchangelist", "last", "nosuchrev");
		// An unknown revision must fail with a bad revision message naming it.
		assertTrue(unknown, !unknown.startsWith("0\n") && unknown.contains("bad revision 'nosuchrev'"));
	}

	@Test
	public void diffsOfTwoFoldersWithAddedAndDeletedFiles() throws Exception {
		File dir = tmp.newFolder("folders");
		write(dir, "before/m.txt", "old\n");
		write(dir, "before/sub/deep/gone.txt", "gone\n");
		write(dir, "after/m.txt", "new\n");
		write(dir, "after/sub/deep/born.txt", "born\n");

		// The two folders are compared; every path is keyed under the absolute after folder,
		// including gone.txt, which exists only in before.
		ok(ccollab(dir, "--use-legacy-api", "adddiffs", "new", "before", "after"));
		Map<String, String> stored = versions(lastReview());
		String after = new File(dir, "after").getAbsolutePath();
		assertEquals(stored.toString(), 3, stored.size());
		assertEquals("MODIFIED " + md5("new\n") + " " + md5("old\n"), stored.get(after + "/m.txt"));
		assertEquals("ADDED " + md5("born\n") + " -", stored.get(after + "/sub/deep/born.txt"));
		assertEquals("DELETED " + EMPTY + " " + md5("gone\n"), stored.get(after + "/sub/deep/gone.txt"));

		// Both paths are missing, so the command must report that the files were not found.
		String missing = ccollab(dir, "--use-legacy-api", "adddiffs", "last", "before/no.txt", "after/no.txt");
		assertTrue(missing, missing.contains("specified files not found."));
	}

	@Test
	public void fileSubscriptionWithAQuestionMarkTakesTheAddedFile() throws Exception {
		File dir = tmp.newFolder("subscribed");
		write(dir, "sub/a.txt", "watched\n");
		ok(ccollab(dir, "admin", "user", "create", "watcher"));
		// The pattern's ? must match the u of sub, which makes the watcher an observer of the
		// review addfiles creates.
		json("{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + ticket + "\"}}",
				"{\"command\":\"UserService.createFileSubscription\",\"args\":{\"login\":\"watcher\",\"filePattern\":\""
						+ dir.getAbsolutePath() + "/s?b/*.txt\",\"role\":\"OBSERVER\"}}");

		ok(ccollab(dir, "addfiles", "new", "sub/a.txt"));
		String xml = ccollab(dir, "admin", "review-xml", Integer.toString(lastReview())).replaceAll("\\s+", " ");
		assertTrue(xml, xml.contains("<login>watcher</login> <email></email> <role>Observer</role>"));
	}

	@Test
	public void versionsGivenOnTheCommandLine() throws Exception {
		File dir = tmp.newFolder("svn");
		sh(dir, "svnadmin", "create", "repo");
		sh(dir, "svn", "checkout", "-q", "file://" + new File(dir, "repo").getAbsolutePath(), "wc");
		File wc = new File(dir, "wc");
		write(wc, "s1.txt", "v1\n");
		sh(wc, "svn", "add", "-q", "s1.txt");
		sh(wc, "svn", "commit", "-q", "-m", "one");
		write(wc, "s1.txt", "v2\n");
		sh(wc, "svn", "commit", "-q", "-m", "two");
		write(wc, "s1.txt", "v3\n");
		sh(wc, "svn", "commit", "-q", "-m", "three");

		// With revisions 3 and 2 given, the stored version holds r3's content with r2's as its
		// base, under the repository path /s1.txt.
		ok(ccollab(wc, "--use-legacy-api", "--scm", "subversion", "addversions", "new", "s1.txt", "3", "2"));
		assertEquals("{/s1.txt=MODIFIED " + md5("v3\n") + " " + md5("v2\n") + "}", versions(lastReview()).toString());
	}

	@Test
	public void emptyChangelistsPassedOverForANewReviewAreReportedWhenAllAreEmpty() throws Exception {
		File dir = tmp.newFolder("svnempty");
		sh(dir, "svnadmin", "create", "repo");
		sh(dir, "svn", "checkout", "-q", "file://" + new File(dir, "repo").getAbsolutePath(), "wc");
		File wc = new File(dir, "wc");
		// Revision 1 changes only a property, so the changelist has no file to review.
		sh(wc, "svn", "propset", "-q", "p", "v", ".");
		sh(wc, "svn", "commit", "-q", "-m", "property only");

		// As an integration runs it: empty changelists passed over, here for a new review
		CommandAddChangelist command = new CommandAddChangelist(ScmUtils.requireScm(wc, new ScmOptions(), null,
				new NullProgressMonitor(), SubversionSystem.INSTANCE));
		// Set on the command built directly in this JVM with Subversion forced, so empty
		// changelists are passed over.
		command.setIgnoreEmptyChangelists(true);
		command.setChangelists(new IChangelistRef[] { new ChangelistRefById("1") });
		try {
			// With every given changelist empty, executeJson must throw
			// ScmEmptyChangelistException instead of making a review.
			command.executeJson(null, new NullProgressMonitor());
			fail("no review was made");
		} catch (ScmEmptyChangelistException expected) {
		}
	}

	@Test
	public void hgDiffsKeepRepositoryPaths() throws Exception {
		File repo = tmp.newFolder("hg");
		sh(repo, "hg", "init");
		// A repository hgrc gives hg a username, so commit works without a user configuration.
		write(repo, ".hg/hgrc", "[ui]\nusername = A <a@localhost>\n");
		write(repo, "m.txt", "one\n");
		write(repo, "sub/d.txt", "gone\n");
		// hg add with no paths adds every untracked file.
		sh(repo, "hg", "add", "-q");
		sh(repo, "hg", "commit", "-q", "-m", "first");
		write(repo, "m.txt", "one\ntwo\n");
		write(repo, "sub/deep/a.txt", "added\n");
		sh(repo, "hg", "add", "-q");
		sh(repo, "hg", "rm", "-q", "sub/d.txt");

		// addhgdiffs takes the working changes, and paths stay relative to the repository root.
		ok(ccollab(repo, "--use-legacy-api", "addhgdiffs", "new"));
		Map<String, String> stored = versions(lastReview());
		assertEquals(stored.toString(), 3, stored.size());
		assertEquals("MODIFIED " + md5("one\ntwo\n") + " " + md5("one\n"), stored.get("m.txt"));
		assertEquals("ADDED " + md5("added\n") + " -", stored.get("sub/deep/a.txt"));
		assertEquals("DELETED " + EMPTY + " " + md5("gone\n"), stored.get("sub/d.txt"));
	}

	@Test
	public void cvsDiffsTakeAddedAndRemovedFiles() throws Exception {
		File dir = tmp.newFolder("cvs");
		String root = new File(dir, "root").getAbsolutePath();
		sh(dir, "cvs", "-d", root, "init");
		// The import folder's contents become the module proj.
		File imp = write(dir, "import/m.txt", "one\n").getParentFile();
		write(imp, "d.txt", "gone\n");
		sh(imp, "cvs", "-Q", "-d", root, "import", "-m", "first", "proj", "vendor", "start");
		sh(dir, "cvs", "-Q", "-d", root, "checkout", "-d", "wc", "proj");
		File wc = new File(dir, "wc");
		write(wc, "m.txt", "one\ntwo\n");
		write(wc, "a.txt", "added\n");
		sh(wc, "cvs", "-Q", "add", "a.txt");
		// cvs remove needs the file gone from the work tree first.
		new File(wc, "d.txt").delete();
		sh(wc, "cvs", "-Q", "remove", "d.txt");

		ok(ccollab(wc, "--use-legacy-api", "addcvsdiffs", "new"));
		Map<String, String> stored = versions(lastReview());
		assertEquals(stored.toString(), 3, stored.size());
		// cvs versions are keyed by the work-tree path as File.getPath gives it.
		assertEquals("MODIFIED " + md5("one\ntwo\n") + " " + md5("one\n"), stored.get(new File(wc, "m.txt").getPath()));
		assertEquals("ADDED " + md5("added\n") + " -", stored.get(new File(wc, "a.txt").getPath()));
		assertEquals("DELETED " + EMPTY + " " + md5("gone\n"), stored.get(new File(wc, "d.txt").getPath()));
	}

	/** Runs the command in dir; returns its output. */
	private static String out(File dir, String... cmd) throws Exception {
		// Fails the test on a non-zero exit, as sh does.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void preCommitSvnReviewOfAnOldAndANewFolderCommitsAsOneRevision() throws Exception {
		File dir = tmp.newFolder("svncommit");
		String repo = "file://" + new File(dir, "repo").getAbsolutePath();
		sh(dir, "svnadmin", "create", "repo");
		sh(dir, "svn", "checkout", "-q", repo, "wc");
		File wc = new File(dir, "wc");
		write(wc, "old/a.txt", "one\n");
		sh(wc, "svn", "add", "-q", "old");
		sh(wc, "svn", "commit", "-q", "-m", "first");
		write(wc, "old/a.txt", "one\ntwo\n");
		write(wc, "new/deep/b.txt", "born\n");
		sh(wc, "svn", "add", "-q", "new");

		// A modified file in a committed folder plus a new nested folder, both uncommitted.
		ok(ccollab(wc, "addchanges", "new", "."));
		// Committing the reviewed changes must produce one new revision, r2, holding both the
		// added and the modified path.
		ok(ccollab(wc, "commit", "--force", "--comment", "Reviewed", Integer.toString(lastReview())));
		String log = out(wc, "svn", "log", "-v", "-r", "HEAD", repo);
		assertTrue(log, log.contains("r2 ") && log.contains("A /new/deep/b.txt") && log.contains("M /old/a.txt"));
	}

	/** One record as "p4 -G" writes it: python-marshal strings, each key before its value. */
	private static byte[] p4Record(String... keysAndValues) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// '{' opens the dict; each string is 's', a four-byte little-endian length and the UTF-8
		// bytes, and '0' closes it. For example, "code" becomes s, 04 00 00 00, c o d e.
		out.write('{');
		for (String s : keysAndValues) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			out.write('s');
			out.writeBytes(java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(b.length).array());
			out.writeBytes(b);
		}
		out.write('0');
		return out.toByteArray();
	}

	@Test
	public void p4JobAndDiffsWithAP4ThatAnswersAsDashG() throws Exception {
		File p4 = tmp.newFolder("p4");
		// The p4 answers each command from the file of its name; print from print.<revision>.
		File exe = write(p4, "p4", "#!/bin/sh\nd=$(dirname \"$0\")\ncase \" $* \" in *\" -x - \"*) cat >/dev/null;; esac\n"
				+ "for a; do case $a in print) eval \"r=\\${$#}\"; exec cat \"$d/print.${r##*#}\";;\n"
				+ "info|client|job|fixes|describe|fstat|filelog|change|diff2) exec cat \"$d/$a\";; esac; done\nexit 1\n");
		// Input is discarded when -x - is passed. The revision is the text after the last # in the
		// final argument, so //depot/a.txt#2 reads print.2. Any command not listed exits 1.
		exe.setExecutable(true);
		// The client root is the p4 folder itself, where the client is run.
		write(p4, "info", "User name: u1\nClient name: ws\nClient root: " + p4 + "\nServer address: localhost:1666\n"
				+ "Server version: P4D/LINUX26X86_64/2015.1/1028542 (2015/03/20)\nCase Handling: sensitive\n");
		Files.write(new File(p4, "client").toPath(), p4Record("code", "stat", "Client", "ws", "Root", p4.getPath(), "Owner", "u1"));
		Files.write(new File(p4, "job").toPath(), p4Record("code", "stat", "Job", "JOB1", "Date", "2024/05/06 07:08:09"));
		Files.write(new File(p4, "fixes").toPath(), p4Record("code", "stat", "Job", "JOB1", "Change", "12"));
		Files.write(new File(p4, "describe").toPath(), p4Record("code", "stat", "change", "12", "user", "u1", "client", "ws",
				"status", "submitted", "time", "1715000000", "desc", "c\n", "depotFile0", "//depot/a.txt", "action0", "edit", "rev0", "2"));
		Files.write(new File(p4, "fstat").toPath(), p4Record("code", "stat", "depotFile", "//depot/a.txt", "headAction", "edit",
				"headType", "text", "headRev", "2", "headChange", "12"));
		// filelog lists rev 2 (change 12, edit) and rev 1 (change 11, add), so the edit in change
		// 12 has rev 1 as its base.
		Files.write(new File(p4, "filelog").toPath(), p4Record("code", "stat", "depotFile", "//depot/a.txt",
				"rev0", "2", "change0", "12", "action0", "edit", "type0", "text", "time0", "1715000000", "user0", "u1", "client0", "ws",
				"rev1", "1", "change1", "11", "action1", "add", "type1", "text", "time1", "1714000000", "user1", "u1", "client1", "ws"));
		Files.write(new File(p4, "change").toPath(), p4Record("code", "stat", "Change", "12", "Client", "ws", "User", "u1",
				"Status", "submitted", "Date", "2024/05/06 07:08:09", "Description", "c\n"));
		// diff2 reports a content change between #1 and #2, the pair addp4diffs is given below.
		Files.write(new File(p4, "diff2").toPath(), p4Record("code", "stat", "status", "content", "depotFile", "//depot/a.txt",
				"rev", "1", "type", "text", "depotFile2", "//depot/a.txt", "rev2", "2", "type2", "text"));
		write(p4, "print.1", "one\n");
		write(p4, "print.2", "one\ntwo\n");
		List<String> options = Arrays.asList("--scm", "perforce", "--p4", exe.getPath(), "--p4-port", "localhost:1666",
				"--p4-user", "u1", "--p4-client", "ws");
		// Both commands must store a.txt as modified from print.1's content to print.2's.
		String stored = "{//depot/a.txt=MODIFIED " + md5("one\ntwo\n") + " " + md5("one\n") + "}";

		// The fixes record links JOB1 to change 12, whose describe holds the edit of a.txt at rev
		// 2.
		List<String> job = new ArrayList<String>(options);
		job.addAll(Arrays.asList("addp4job", "new", "JOB1"));
		ok(ccollab(p4, job.toArray(new String[0])));
		assertEquals(stored, versions(lastReview()).toString());

		List<String> diffs = new ArrayList<String>(options);
		diffs.addAll(Arrays.asList("addp4diffs", "new", "//depot/a.txt#1", "//depot/a.txt#2"));
		ok(ccollab(p4, diffs.toArray(new String[0])));
		assertEquals(stored, versions(lastReview()).toString());
	}

	/** Thirty lines, the fifteenth as given. */
	private static String thirty(String line15) {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 30; i++)
			text.append(i == 15 ? line15 : "line " + i).append('\n');
		return text.toString();
	}

	@Test
	public void gitDiffsAndBranchStoreWholeFiles() throws Exception {
		File repo = tmp.newFolder("gitwhole");
		sh(repo, "git", "init", "-q");
		// HEAD points at master before the first commit, so the branch name does not depend on
		// git's configured default.
		sh(repo, "git", "symbolic-ref", "HEAD", "refs/heads/master");
		sh(repo, "git", "config", "user.email", "a@localhost");
		sh(repo, "git", "config", "user.name", "A");
		write(repo, "sub/deep/t.txt", thirty("line 15"));
		sh(repo, "git", "add", ".");
		sh(repo, "git", "commit", "-q", "-m", "first");
		sh(repo, "git", "checkout", "-q", "-b", "feature");
		// With master as its upstream, gitaddbranch can find the base with no arguments.
		sh(repo, "git", "branch", "-q", "--set-upstream-to=master");
		write(repo, "sub/deep/t.txt", thirty("changed"));
		sh(repo, "git", "commit", "-q", "-a", "-m", "second");

		String whole = "{sub/deep/t.txt=MODIFIED " + md5(thirty("changed")) + " " + md5(thirty("line 15")) + "}";
		ok(ccollab(repo, "addgitdiffs", "new", "master", "feature"));
		assertEquals(whole, versions(lastReview()).toString());
		// On default options, with the branch checked out and its upstream configured
		ok(ccollab(repo, "gitaddbranch", "new"));
		assertEquals(whole, versions(lastReview()).toString());
	}

	@Test
	public void cvsDiffsStoreWholeFiles() throws Exception {
		File dir = tmp.newFolder("cvswhole");
		String root = new File(dir, "root").getAbsolutePath();
		sh(dir, "cvs", "-d", root, "init");
		// Three getParentFile calls climb from t.txt back to the import folder, so the module
		// keeps the sub/deep path.
		File imp = write(dir, "import/sub/deep/t.txt", thirty("line 15")).getParentFile().getParentFile().getParentFile();
		sh(imp, "cvs", "-Q", "-d", root, "import", "-m", "first", "proj", "vendor", "start");
		sh(dir, "cvs", "-Q", "-d", root, "checkout", "-d", "wc", "proj");
		File wc = new File(dir, "wc");
		write(wc, "sub/deep/t.txt", thirty("changed"));

		ok(ccollab(wc, "addcvsdiffs", "new"));
		assertEquals("{" + new File(wc, "sub/deep/t.txt").getPath() + "=MODIFIED " + md5(thirty("changed")) + " "
				+ md5(thirty("line 15")) + "}", versions(lastReview()).toString());
	}

	@Test
	public void addfilesRefusesAMissingFileNextToARealOne() throws Exception {
		File dir = tmp.newFolder("missing");
		write(dir, "sub/real.txt", "real\n");
		// One real and one missing file: the whole command must fail, naming the missing one.
		String missing = ccollab(dir, "addfiles", "new", "sub/real.txt", "sub/no.txt");
		assertTrue(missing, !missing.startsWith("0\n") && missing.contains("File does not exist: sub/no.txt"));
	}

	@Test
	public void addfilesRefusesAFolder() throws Exception {
		File dir = tmp.newFolder("folder");
		write(dir, "sub/real.txt", "real\n");
		String folder = ccollab(dir, "addfiles", "new", "sub");
		assertTrue(folder, !folder.startsWith("0\n") && folder.contains("Expected file but found directory: sub"));
	}

	@Test
	public void addchangesRefusesAMissingFile() throws Exception {
		File repo = tmp.newFolder("gitmissing");
		sh(repo, "git", "init", "-q");
		// A new repository has no changes, so naming a file that does not exist finds nothing to
		// add.
		String missing = ccollab(repo, "addchanges", "new", "nosuch.txt");
		assertTrue(missing, !missing.startsWith("0\n") && missing.contains("No modified files found"));
	}
}
