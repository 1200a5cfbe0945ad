/*
 * Starts one Tomcat for the whole class and drives it with plain HttpURLConnection posts: GWT-RPC
 * bodies built by call go to /gwt, JSON command batches to /services/json/v1, and raw bytes or
 * form data to /versionupload and /go. A caller-owned cookie map links the requests, because read
 * stores each Set-Cookie in it and post sends it back. A GWT log-in therefore binds every later
 * call made with the same map, while a new map starts with no session. Reviews, users and versions
 * are made directly through the engine inside the web application's naming context, not over HTTP.
 */
package com.welvitro.ccollab.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.server.ServerMain;
import com.welvitro.util.Hashing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The browser client's GWT-RPC calls (written by hand in the GWT-RPC wire format) reach
 * RpcGwtServlet at /gwt: the log-in binds the session, a review read returns its data and a file
 * upload adds the file's version to the review, and to no version of another changelist; a
 * non-administrator of the unlicensed server is refused where the code checks the licence. Beside
 * them: the JSON API's SCM service wants a login (and an administrator to sync users), and the
 * pages' database command leaves a database that needs no upgrade alone.
 */
public class RpcGwtServletTest {

    /**
     * Interface name placed at string-table entry 3 of every request that call builds.
     */
    private static final String API = "com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApi";
    private static Tomcat tomcat;
    private static String base;

    /**
     * Binding port 0 lets the OS pick a free port, and the socket is closed so Tomcat can bind it;
     * the data folder is a new temporary directory.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        tomcat = ServerMain.start(port, Files.createTempDirectory("collab-gwt").toFile(), new File("002_com/src/main/webapp"));
        base = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    public void browserLogsInReadsAReviewAndStartsAFileUpload() throws Exception {
        String reviewId = createReview(null);

        // read fills this map from each Set-Cookie, so the log-in's session cookie goes with every
        // later call that passes the same map.
        Map<String, String> session = new HashMap<String, String>();
        // Tokens 2|5|5|6|7 mean two parameters, both of type entry 5 (java.lang.String), with
        // values from entries 6 ("admin") and 7 (the empty password); the answer ends in an empty
        // string table, flags 0 and version 7.
        assertEquals("//OK[1,[],0,7]", gwt(session, null, call("login", "java.lang.String/2004016611|admin|", "2|5|5|6|7")));
        // A new review has no file versions, so the answer is an empty ArrayList whose type name
        // is the answer's only string.
        assertEquals("//OK[0,1,[\"java.util.ArrayList/4159755760\"],0,7]", gwt(session, null, fileVersions(reviewId)));
        // Tokens 2|5|6|id|6|1|7|8 mean an int (entry 5, "I") holding the review id, then an
        // ArrayList (entry 6) of size 1 whose one element is a String (entry 7) with value "a.txt"
        // (entry 8).
        gwt(session, null, call("startFileUpload", "I|java.util.ArrayList/4159755760|java.lang.String/2004016611|a.txt",
                "2|5|6|" + reviewId + "|6|1|7|8"));
        // The answer (a Pair) needs the web client's serialization policy; the changelist is the database's first
        HttpURLConnection upload = post("/versionupload?changelistId=1&versionId=1", session, "application/octet-stream",
                "uploaded".getBytes(StandardCharsets.UTF_8), null);
        // read is the message argument, so it runs first: it sends the request and stores cookies
        // before the status is checked, and a failure shows the body.
        assertEquals(read(upload, session), 200, upload.getResponseCode());
        // A version made apart from this upload, in a changelist of its own, is refused for
        // changelist 1 with 403.
        HttpURLConnection elsewhere = post("/versionupload?changelistId=1&versionId=" + createVersion(), session,
                "application/octet-stream", "uploaded".getBytes(StandardCharsets.UTF_8), null);
        assertEquals(read(elsewhere, session), 403, elsewhere.getResponseCode());
        // Two int parameters, both of entry 5, with the review id and 1 as values; the answer
        // carries no value, only the empty string table, flags and version.
        assertEquals("//OK[[],0,7]", gwt(session, null, call("endFileUpload", "I", "2|5|5|" + reviewId + "|1")));
        // A new cookie map with Basic credentials for the administrator's empty password now finds
        // an Integer in the file list, where the first read found none.
        assertTrue(gwt(new HashMap<String, String>(), "admin:", fileVersions(reviewId)).contains("java.lang.Integer/3438268394"));
        assertFalse(gwt(new HashMap<String, String>(), "admin:", fileVersions("999")).startsWith("//OK"));
    }

    @Test
    public void nonAdministratorIsToldTheServerHasNoLicence() throws Exception {
        // Creates the user with password pw and a review owned by the administrator, not by that
        // user.
        String reviewId = createReview("bob");
        String ticket = loginTicket("bob", "pw");
        // Both commands are in one batch, so getReviewSummary runs as the user the first command
        // authenticates.
        String answer = json("[{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"bob\",\"ticket\":\"" + ticket + "\"}},"
                + "{\"command\":\"ReviewService.getReviewSummary\",\"args\":{\"reviewId\":" + reviewId + ",\"clientGuid\":\"g\",\"clientBuild\":9000,\"active\":true}}]");
        assertTrue(answer, answer.contains("This server has no currently valid license."));

        Map<String, String> session = new HashMap<String, String>();
        // The user is refused both at the GWT log-in and with Basic credentials, while the
        // administrator can read the same review.
        assertFalse(gwt(session, null, call("login", "java.lang.String/2004016611|bob|pw", "2|5|5|6|7")).startsWith("//OK"));
        assertFalse(gwt(session, "bob:pw", fileVersions(reviewId)).startsWith("//OK"));
        assertTrue(gwt(new HashMap<String, String>(), "admin:", fileVersions(reviewId)).startsWith("//OK"));
    }

    @Test
    public void onlyAnAdministratorSyncsUsers() throws Exception {
        createReview("dave");
        String sync = "{\"command\":\"ScmService.syncUsers\",\"args\":{\"p4Users\":[{\"login\":\"carol\"}]}}";
        // The same sync runs three times: with no authenticate command, as a non-administrator,
        // and as the administrator with the empty password.
        assertTrue(json("[" + sync + "]").contains("AuthenticationError"));
        assertTrue(json("[" + authenticate("dave", "pw") + "," + sync + "]").contains("AuthorizationError"));
        String admin = json("[" + authenticate("admin", "") + "," + sync + "]");
        assertTrue(admin, admin.contains("\"success\":true"));
    }

    @Test
    public void renumberingAChangelistWantsALogin() throws Exception {
        String update = "{\"command\":\"ScmService.updatechangelistid\",\"args\":{\"oldId\":\"5\",\"newId\":\"6\","
                + "\"configList\":[\"perforce:1666\",\"user\",\"\",\"client\",\"\"]}}";
        // Unauthenticated, the command is refused; as the administrator, the answer holds no error
        // of any kind.
        assertTrue(json("[" + update + "]").contains("AuthenticationError"));
        String admin = json("[" + authenticate("admin", "") + "," + update + "]");
        assertFalse(admin, admin.contains("Error"));
    }

    @Test
    public void databaseCommandLeavesAValidDatabaseAlone() throws Exception {
        // Collects what Engine's log4j logger writes while the command runs.
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger(Engine.class).addAppender(appender);
        try {
            HttpURLConnection page = post("/go", new HashMap<String, String>(), "application/x-www-form-urlencoded",
                    "updatecmd=initdb".getBytes(StandardCharsets.UTF_8), null);
            assertEquals(200, page.getResponseCode());
        } finally {
            // Removed in finally, so the shared logger stops writing to this test's writer even
            // when the request fails.
            Logger.getLogger(Engine.class).removeAppender(appender);
        }
        // A database that needs no upgrade must never reach upgradeDataStore, and the captured log
        // becomes the failure message.
        assertFalse(log.toString(), log.toString().contains("upgradeDataStore"));
    }

    /** A GWT-RPC (version 7) request: string table from index 5 on, then the call's tokens. */
    private static String call(String method, String strings, String tokens) {
        // Entry 1 is a module base URL, 2 the strong name that post also sends as
        // X-GWT-Permutation, 3 the interface, 4 the method, and the given strings start at entry
        // 5.
        String table = "http://x/script/com.welvitro.ccollab.CcollabWebclient/|0123456789ABCDEF|" + API + "|" + method + "|" + strings;
        // The -1 limit keeps trailing empty strings, so a table ending in "|" counts its empty
        // last entry: for login with strings "java.lang.String/2004016611|admin|" the count is 7.
        // The tokens 1|2|3|4 then name module, strong name, interface and method.
        return "7|0|" + table.split("\\|", -1).length + "|" + table + "|1|2|3|4|" + tokens + "|";
    }

    /**
     * Makes a review of the administrator's, and the user of that login with password "pw", in
     * the web application's own naming context (which gives the engine its database).
     */
    private static String createReview(String login) {
        // The root web application is the child named ""; bind sets its naming context and class
        // loader on this thread and returns the previous loader, which unbind restores.
        Context context = (Context) tomcat.getHost().findChild("");
        ClassLoader loader = context.bind(false, null);
        try {
            Engine engine = CollabReusable.getEngine(null);
            if (login != null) {
                User user = engine.userCreate(login);
                user.setPasswordPlainText("pw");
                user.save();
            }
            return engine.reviewCreate(engine.userByLogin("admin"), "GWT").getId().toString();
        } finally {
            // closeSession runs before unbind, while the naming context is still bound to the
            // thread.
            CollabReusable.closeSession(true);
            context.unbind(false, loader);
        }
    }

    /** Makes a changelist with one version, as an upload of another session would, and gives the version's id. */
    private static int createVersion() {
        Context context = (Context) tomcat.getHost().findChild("");
        ClassLoader loader = context.bind(false, null);
        try {
            Engine engine = CollabReusable.getEngine(null);
            // A changelist with no SCM, a new GUID and the current time, with one version
            // "other.txt"; it belongs to no GWT upload of the test.
            Changelist changelist = engine.changelistCreate(null, engine.scmNone(), Hashing.getGuid(), new Date(), "admin", "");
            return engine.versionCreate(changelist, "other.txt", null, "unversioned", ChangeType.UPLOADED, FileSource.LOCAL).getId();
        } finally {
            CollabReusable.closeSession(true);
            context.unbind(false, loader);
        }
    }

    /**
     * Fetches a new ticket for the login on each call and wraps it in an authenticate command for
     * a JSON batch.
     */
    private static String authenticate(String login, String password) throws IOException {
        return "{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"" + login + "\",\"ticket\":\""
                + loginTicket(login, password) + "\"}}";
    }

    private static String fileVersions(String reviewId) {
        return call("getReviewSummaryFileVersions", "I", "1|5|" + reviewId);
    }

    /**
     * basicAuth is "login:password" and is sent Base64-encoded; when it is null, only the session
     * cookies can identify the caller.
     */
    private static String gwt(Map<String, String> session, String basicAuth, String payload) throws IOException {
        String auth = basicAuth == null ? null : "Basic " + Base64.getEncoder().encodeToString(basicAuth.getBytes(StandardCharsets.UTF_8));
        return read(post("/gwt", session, "text/x-gwt-rpc; charset=utf-8", payload.getBytes(StandardCharsets.UTF_8), auth), session);
    }

    private static String loginTicket(String login, String password) throws IOException {
        String answer = json("[{\"command\":\"SessionService.getLoginTicket\",\"args\":{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}}]");
        // (?s) lets .* cross newlines, so only the loginTicket value is kept; with no ticket in
        // the answer, replaceAll returns the whole answer unchanged.
        return answer.replaceAll("(?s).*\"loginTicket\":\"([^\"]+)\".*", "$1");
    }

    private static String json(String body) throws IOException {
        // Each batch gets a new, empty cookie map, so only an authenticate command in the same
        // batch can identify the caller.
        return read(post("/services/json/v1", new HashMap<String, String>(), "application/json", body.getBytes(StandardCharsets.UTF_8), null), new HashMap<String, String>());
    }

    private static HttpURLConnection post(String path, Map<String, String> session, String contentType, byte[] body, String auth) throws IOException {
        // Nothing is sent until the output stream opens; the response is read later through read
        // or getResponseCode.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        // Sent with every post, using the strong name from entry 2 of call's string table.
        c.setRequestProperty("X-GWT-Permutation", "0123456789ABCDEF");
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        StringBuilder cookies = new StringBuilder();
        // Every map entry is sent as name=value; an empty map sends an empty Cookie header.
        session.forEach((name, value) -> cookies.append(name).append('=').append(value).append("; "));
        c.setRequestProperty("Cookie", cookies.toString());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return c;
    }

    private static String read(HttpURLConnection c, Map<String, String> session) throws IOException {
        for (String cookie : c.getHeaderFields().getOrDefault("Set-Cookie", Collections.<String>emptyList())) {
            // Keeps what comes before the first ';' and splits at the first '=' only, so
            // "JSESSIONID=A1; Path=/" stores JSESSIONID with value A1, and a value that contains
            // '=' stays whole.
            String[] nameValue = cookie.split(";")[0].split("=", 2);
            session.put(nameValue[0], nameValue[1]);
        }
        // For statuses of 400 and above the body is on the error stream; a null stream, as for an
        // answer with no body, gives "".
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
    }
}
