/*
 * Each webhook test starts its own Tomcat on a free loopback port with an empty data folder and
 * stops it in finally. The GitHub tests answer repository API calls from a JDK HttpServer on
 * another loopback port. Its handler runs on the server's threads and logs each request into a
 * list that the test thread later reads. The integration test creates the remote-system
 * integration over the JSON API, posts the pull_request payload, then reads the resulting review
 * back as XML. Two tests call library code directly: the history sort of commits and GitHubAPI's
 * removal of a required status check.
 */
package com.welvitro.ccollab.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubAPI;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.GitHubCommit;
import com.welvitro.ccollab.datamodel.remotesystem.service.GitHistoryHelper;
import com.welvitro.ccollab.server.ServerMain;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * A GitHub pull_request webhook posted to /services/webhooks/github reaches GitHubProcessor: for a
 * repository without an integration it answers the processor's message; for one integrated over the
 * JSON API the processor asks the repository's API (here a local stand-in that records the requests)
 * for the pull request's commits and files, and the review it makes counts each file's lines against
 * the pull request's base.
 */
public class WebhookServletTest {

    @Test
    public void pullRequestWebhookReachesTheGitHubProcessor() throws Exception {
        // Written on the HttpServer's handler threads and read on the test thread, hence a
        // copy-on-write list.
        List<String> apiRequests = new CopyOnWriteArrayList<>();
        // Keyed by path plus query, as the handler looks requests up; any other URI gets "[]" with
        // status 200.
        Map<String, String> answers = new HashMap<>();
        HttpServer gitHub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gitHub.createContext("/", exchange -> {
            apiRequests.add(exchange.getRequestURI().getPath());
            byte[] body = answers.getOrDefault(exchange.getRequestURI().toString(), "[]").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gitHub.start();
        // The pull request's repository URL points at this server, so the processor's API calls
        // land here under /api/v3/repos/o/r/.
        String repo = "http://127.0.0.1:" + gitHub.getAddress().getPort() + "/o/r";
        // The pull request's one commit modifies a.txt (line 5 changed, line 8 deleted, two lines
        // appended), adds n.txt and removes r.txt
        String api = "/api/v3/repos/o/r/", head = "c".repeat(40), base = "b".repeat(40);
        // The commit list holds only the head commit, whose parent is the base.
        answers.put(api + "pulls/1/commits/", "[" + commit(repo, head, base, "") + "]");
        // Only the head commit's answer lists its files with their statuses; commit appends this
        // text right after parents, so it begins with a comma.
        answers.put(api + "commits/" + head, commit(repo, head, base, ",\"files\":[{\"filename\":\"a.txt\",\"status\":\"modified\",\"sha\":\"1\"},"
                + "{\"filename\":\"n.txt\",\"status\":\"added\",\"sha\":\"2\"},{\"filename\":\"r.txt\",\"status\":\"removed\",\"sha\":\"3\"}]"));
        answers.put(api + "commits/" + head + "/status", "{\"statuses\":[]}");
        // The base commit, with a third id as its parent.
        answers.put(api + "commits/" + base, commit(repo, base, "a".repeat(40), ""));
        answers.put(api + "contents/a.txt?ref=" + base, content("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n"));
        answers.put(api + "contents/a.txt?ref=" + head, content("1\n2\n3\n4\nfive\n6\n7\n9\n10\n11\n12\n"));
        // n.txt exists only at the head (3 lines, all added) and r.txt only at the base (4 lines,
        // all deleted).
        answers.put(api + "contents/n.txt?ref=" + head, content("x\ny\nz\n"));
        answers.put(api + "contents/r.txt?ref=" + base, content("r1\nr2\nr3\nr4\n"));

        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Tomcat starts after the HttpServer and the answers are ready, so no API call from a
        // webhook can find them missing.
        Tomcat tomcat = ServerMain.start(port, Files.createTempDirectory("collab-webhook").toFile(), new File("002_com/src/main/webapp"));
        try {
            URL url = new URL("http://127.0.0.1:" + port + "/services/webhooks/github");
            // The repository's html_url is the only place in the payload where "/o/r" appears.
            String payload = "{\"action\":\"opened\",\"number\":1,\"pull_request\":{\"id\":11,\"number\":1,\"title\":\"T\",\"state\":\"open\",\"user\":{\"login\":\"dev\"},"
                    + "\"head\":{\"ref\":\"feature\",\"sha\":\"" + head + "\"},\"base\":{\"ref\":\"main\",\"sha\":\"" + base + "\"}},"
                    + "\"repository\":{\"full_name\":\"o/r\",\"html_url\":\"" + repo + "\",\"default_branch\":\"main\"},"
                    + "\"sender\":{\"login\":\"dev\"}}";

            // The integration is made as `ccollab admin config remote-system-integration create` makes it
            String config = "{\\\"repoURI\\\":\\\"" + repo + "\\\",\\\"apiToken\\\":\\\"t\\\",\\\"branch\\\":\\\"main\\\"}";
            // The administrator logs in with the empty password, and the regex keeps only the
            // ticket value.
            String ticket = json(port, "[{\"command\":\"SessionService.getLoginTicket\",\"args\":{\"login\":\"admin\",\"password\":\"\"}}]")
                    .replaceAll("(?s).*\"loginTicket\":\"([^\"]+)\".*", "$1");
            // Authenticate and create share one batch, so the integration is made as the
            // administrator. config is JSON text inside a JSON string, so its quotes are written
            // \\\" in Java and go on the wire as \".
            String created = json(port, "[{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + ticket + "\"}},"
                    + "{\"command\":\"SystemAdminService.createRemoteSystemIntegration\",\"args\":{\"token\":\"github\",\"title\":\"o/r\",\"config\":\"" + config + "\"}}]");
            assertTrue(created, created.contains("\"id\""));
            // With the integration in place the webhook must get 200, and the processor must have
            // asked for the pull request's commits.
            HttpURLConnection integrated = post(url, payload);
            assertEquals(read(integrated), 200, integrated.getResponseCode());
            assertTrue(apiRequests.toString(), apiRequests.stream().anyMatch(path -> path.contains("/pulls/1/commits")));
            // The review's files store their lines counted against the pull request's base
            HttpURLConnection reviewXml = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/data/server?reviewxml=1&reviewid=1").openConnection();
            // The login and ticket from above, sent as cookies, authenticate the GET; reviewid=1
            // is the first review of this new database, the one the webhook made.
            reviewXml.setRequestProperty("Cookie", "CodeCollaboratorLogin=admin; CodeCollaboratorTicketId=" + ticket);
            // Collapsing whitespace to single spaces lets the checks below match attributes and
            // the next path element regardless of the XML's line breaks and indentation.
            String xml = read(reviewXml).replaceAll("\\s+", " ");
            assertTrue(xml, xml.contains("lines=\"11\" lines-added=\"2\" lines-changed=\"1\" lines-deleted=\"1\"> <path>a.txt</path>")
                    && xml.contains("lines-added=\"0\" lines-changed=\"0\" lines-deleted=\"4\"> <path>r.txt</path>")
                    && xml.contains("lines-added=\"3\" lines-changed=\"0\" lines-deleted=\"0\"> <path>n.txt</path>"));

            // full_name has no leading slash, so only html_url changes, now naming a repository
            // with no integration.
            HttpURLConnection unknownRepo = post(url, payload.replace("/o/r", "/o/other"));
            assertEquals(400, unknownRepo.getResponseCode());
            assertEquals("No remote system found for repo URI " + repo.replace("/o/r", "/o/other"), read(unknownRepo));
        } finally {
            // Tomcat stops first, then the HttpServer it was calling.
            tomcat.stop();
            tomcat.destroy();
            gitHub.stop(0);
        }
    }

    /**
     * A pull request's own commit and a submodule's commit made at the same second are both kept
     * when the commits are put in history order.
     */
    @Test
    public void commitsWithTheSameDateFromTwoRepositoriesAreAllKept() {
        Date date = new Date(1767225600000L);
        // Both commits get one date, and each has a different parent, so neither is the other's
        // parent.
        GitHubCommit own = new GitHubCommit("c".repeat(40)), submodule = new GitHubCommit("s".repeat(40));
        own.setParents(Collections.singletonList(new GitHubCommit("b".repeat(40))));
        submodule.setParents(Collections.singletonList(new GitHubCommit("p".repeat(40))));
        own.setCommitDate(date);
        submodule.setCommitDate(date);
        // Two in, two out: the sort drops neither commit although their dates are equal.
        assertEquals(2, GitHistoryHelper.sortAsGitLogReversed(Arrays.asList(own, submodule)).size());
    }

    /**
     * Taking the required status check off a branch sends a DELETE that carries the check's name
     * as its body.
     */
    @Test
    public void requiredStatusCheckIsRemovedByADeleteWithBody() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer gitHub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gitHub.createContext("/", exchange -> {
            // Each entry records the method, path and body of one request.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            // 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        gitHub.start();
        try {
            // Built on the server's root URL with token "t"; the recorded path shows /api/v3/repos
            // added in front of the repository name.
            GitHubAPI.build("http://127.0.0.1:" + gitHub.getAddress().getPort(), "t").removeRequiredStatusCheckContext("o/r", "main");
            // Exactly one request: a DELETE whose body is a JSON array holding the check's context
            // name.
            assertEquals("[DELETE /api/v3/repos/o/r/branches/main/protection/required_status_checks/contexts [\"Collaborator\"]]",
                    requests.toString());
        } finally {
            gitHub.stop(0);
        }
    }

    /**
     * Builds a commit answer with one parent; files is appended raw after parents, so it is either
     * empty or starts with a comma.
     */
    private static String commit(String repo, String sha, String parent, String files) {
        String who = "{\"name\":\"dev\",\"email\":\"dev@localhost\",\"date\":\"2026-01-01T00:00:00Z\"}";
        return "{\"sha\":\"" + sha + "\",\"html_url\":\"" + repo + "/commit/" + sha + "\",\"author\":{\"login\":\"dev\"},"
                + "\"commit\":{\"author\":" + who + ",\"committer\":" + who + ",\"message\":\"m\"},\"parents\":[{\"sha\":\"" + parent + "\"}]" + files + "}";
    }

    private static String content(String text) {
        // Wraps text as a contents answer with base64 encoding.
        return "{\"encoding\":\"base64\",\"content\":\"" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\"}";
    }

    /**
     * Posts a command batch with no cookies, so identity comes only from an authenticate command
     * in the same batch.
     */
    private static String json(int port, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/services/json/v1").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    private static HttpURLConnection post(URL url, String payload) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Every post is marked as a pull_request event, the Azure push included.
        c.setRequestProperty("X-GitHub-Event", "pull_request");
        try (OutputStream out = c.getOutputStream()) {
            out.write(payload.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        // Bodies of statuses 400 and above come from the error stream.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * An Azure push without repository.project, which its processor cannot read, is answered as a
     * repository without an integration is: 400 with the processor's message.
     */
    @Test
    public void unreadableAzurePushGetsItsMessage() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Tomcat tomcat = ServerMain.start(port, Files.createTempDirectory("collab-webhook").toFile(), new File("002_com/src/main/webapp"));
        try {
            // The payload's repository has an id, name and remote URL but no project.
            HttpURLConnection push = post(new URL("http://127.0.0.1:" + port + "/services/webhooks/azure/git"),
                    "{\"eventType\":\"git.push\",\"resource\":{\"repository\":{\"id\":\"x\",\"name\":\"r\",\"remoteUrl\":\"http://localhost/o/_git/r\"}}}");
            assertEquals(400, push.getResponseCode());
            String message = read(push);
            // The 400 body must be the processor's own text naming the project, not an HTML error
            // page.
            assertTrue(message, message.contains("project") && !message.contains("<html"));
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
