package com.welvitro.ccollab.controllers;

import static org.junit.Assert.assertTrue;

import com.welvitro.ccollab.server.ServerMain;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The review detail report page of a server started by the launcher, opened by the logged-in
 * system administrator for a review that has a URL and no binary file.
 */
public class ReviewDetailReportTest {
    private static Tomcat tomcat;
    private static String base;
    private static HttpClient browser;

    @BeforeClass
    public static void startServerAndLogIn() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        tomcat = ServerMain.start(port, Files.createTempDirectory("collab-detail").toFile(), new File("002_com/src/main/webapp"));
        base = "http://127.0.0.1:" + port;
        browser = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
        send(HttpRequest.newBuilder(URI.create(base + "/go?page=Admin")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=")));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    public void materialsSummaryShowsTheBinaryInspectionRateOfBinaryFiles() throws Exception {
        String ticket = json("{\"command\":\"SessionService.getLoginTicket\",\"args\":{\"login\":\"admin\",\"password\":\"\"}}", "loginTicket");
        String review = json("{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + ticket + "\"}},"
                + "{\"command\":\"ReviewService.addUrls\",\"args\":{\"urls\":[\"http://example.test/page\"],\"comment\":\"A page\"}}", "reviewId");

        String page = send(HttpRequest.newBuilder(URI.create(base + "/go?page=ReviewDetailReport&formSubmittedreportConfig=1&reviewId="
                + review + "&materialsFormat=10")));
        // No rate can be given for a review with no binary file and no time spent
        assertTrue(page, page.contains("Binary Inspection Rate:</th><td nowrap >N&#x2f;A  binaries&#x2f;hr")
                && !page.contains("&infin;  binaries"));
    }

    private static String json(String commands, String field) throws Exception {
        String answer = send(HttpRequest.newBuilder(URI.create(base + "/services/json/v1")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("[" + commands + "]")));
        Matcher value = Pattern.compile("\"" + field + "\":\"?([^\",}]*)").matcher(answer);
        assertTrue(answer, value.find());
        return value.group(1);
    }

    private static String send(HttpRequest.Builder request) throws Exception {
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
    }
}
