/*
 * Starts one Tomcat for the class on a free loopback port with a new data folder, then sends plain
 * HTTP requests to it: page loads through /go and JSON command batches to /services/json/v1. No
 * cookies are kept between requests. Each JSON batch therefore authenticates itself with a new
 * ticket, and a page that needs a user gets Basic credentials.
 */
package com.welvitro.ccollab.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages of a new server started as bin/collab-server starts it (no reviews yet): the concurrent-server
 * check lets every page through on any of the server's threads, and the review detail report renders.
 */
public class NewServerPagesTest {

    private static Tomcat tomcat;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        tomcat = ServerMain.start(port, Files.createTempDirectory("collab-pages").toFile(), new File("002_com/src/main/webapp"));
        base = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    public void pagesAreServedOnThreadsThatServedOtherRequestsFirst() throws Exception {
        // These requests leave the server's threads having read the settings before any page ran
        for (int i = 0; i < 20; i++) {
            assertEquals(200, get("/opensearch.xml").getResponseCode());
        }
        // Twenty page loads follow; each must answer 200 without the concurrent-server message.
        for (int i = 0; i < 20; i++) {
            HttpURLConnection page = get("/go?page=Home");
            String body = read(page);
            assertEquals(body, 200, page.getResponseCode());
            assertTrue(body, !body.contains("Another server may have begun using the database"));
        }
    }

    @Test
    public void reviewDetailReportRendersOnAServerWithNoReviews() throws Exception {
        HttpURLConnection page = get("/go?page=ReviewDetailReport");
        // Headers must be set before read connects; "admin:" is the administrator with the empty
        // password.
        page.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:".getBytes(StandardCharsets.UTF_8)));
        String body = read(page);
        assertEquals(body, 200, page.getResponseCode());
        assertTrue(body, body.contains("Review ID"));
    }

    @Test
    public void groupSyncIsRefusedToAUserWhoIsNoAdministrator() throws Exception {
        // The administrator creates the user without a password, so authenticate can get its
        // ticket with the empty one; this answer is not checked.
        json("[" + authenticate("admin") + ",{\"command\":\"UserService.create\",\"args\":{\"login\":\"sam\"}}]");
        // The group XML travels Base64-encoded in syncXmlBytes.
        String answer = json("[" + authenticate("sam") + ",{\"command\":\"GroupService.syncGroup\",\"args\":{\"syncXmlBytes\":\""
                + Base64.getEncoder().encodeToString("<groups/>".getBytes(StandardCharsets.UTF_8)) + "\",\"deleteGroups\":true}}]");
        assertTrue(answer, answer.contains("AuthorizationError"));
    }

    private static String authenticate(String login) throws Exception {
        String answer = json("[{\"command\":\"SessionService.getLoginTicket\",\"args\":{\"login\":\"" + login + "\",\"password\":\"\"}}]");
        // [^\"]* also accepts an empty ticket; if the answer has none, the whole answer is kept.
        String ticket = answer.replaceAll("(?s).*\"loginTicket\":\"([^\"]*)\".*", "$1");
        return "{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"" + login + "\",\"ticket\":\"" + ticket + "\"}}";
    }

    private static String json(String commands) throws Exception {
        // get only builds the connection, so it can still switch to POST; read's getResponseCode
        // sends the request.
        HttpURLConnection c = get("/services/json/v1");
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(commands.getBytes(StandardCharsets.UTF_8));
        return read(c);
    }

    private static HttpURLConnection get(String path) throws Exception {
        // Opens no network connection yet, so callers can still set the method and headers.
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
