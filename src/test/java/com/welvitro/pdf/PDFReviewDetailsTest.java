package com.welvitro.pdf;

import static org.junit.Assert.assertTrue;

import com.welvitro.ccollab.server.ServerMain;

import java.io.ByteArrayInputStream;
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
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The review details PDF that a server started by the launcher sends as the report-only archive
 * of a closed review that has a URL and no binary file.
 */
public class PDFReviewDetailsTest {
    private static Tomcat tomcat;
    private static String base;
    private static HttpClient browser;

    @BeforeClass
    public static void startServerAndLogIn() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        tomcat = ServerMain.start(port, Files.createTempDirectory("collab-details-pdf").toFile(), new File("002_com/src/main/webapp"));
        base = "http://127.0.0.1:" + port;
        browser = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
        browser.send(HttpRequest.newBuilder(URI.create(base + "/go?page=Admin")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=")).build(), HttpResponse.BodyHandlers.discarding());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    public void binaryInspectionRateIsThatOfBinaryFiles() throws Exception {
        String ticket = json("{\"command\":\"SessionService.getLoginTicket\",\"args\":{\"login\":\"admin\",\"password\":\"\"}}", "loginTicket");
        String review = json("{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + ticket + "\"}},"
                + "{\"command\":\"ReviewService.addUrls\",\"args\":{\"urls\":[\"http://example.test/page\"],\"comment\":\"A page\"}}", "reviewId");
        json("{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + ticket + "\"}},"
                + "{\"command\":\"ReviewService.cancel\",\"args\":{\"reviewId\":" + review + "}}", "result");

        byte[] pdf = browser.send(HttpRequest.newBuilder(URI.create(base + "/data?archive=1&option=onlyreport&reviewid=" + review)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        String text;
        try (PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf))) {
            text = new PDFTextStripper().getText(document);
        }
        // No rate can be given for a review with no binary file and no time spent
        assertTrue(text, text.contains("N/A  binaries/hr"));
    }

    private static String json(String commands, String field) throws Exception {
        String answer = browser.send(HttpRequest.newBuilder(URI.create(base + "/services/json/v1")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("[" + commands + "]")).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        Matcher value = Pattern.compile("\"" + field + "\":\"?([^\",}]*)").matcher(answer);
        assertTrue(answer, value.find());
        return value.group(1);
    }
}
