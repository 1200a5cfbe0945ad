/*
 * Starts one embedded Tomcat server for the whole class on a free port, with a new temporary data
 * directory, and logs in once as the administrator through the login form. Every request then goes
 * through one shared HttpClient, whose cookie manager carries that session into all tests. Page
 * tests fetch HTML with get, read a named form's fields with formFields and attribute, and send
 * them back with post, as a browser submit would. JSON tests go through adminJson, which puts an
 * authenticate command in front of each batch. Tests share the server's data, so users and reviews
 * made by one test stay for the others, and each test uses its own logins and titles.
 */
package com.welvitro.ccollab.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitro.ccollab.server.ServerMain;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web pages of a server started by the launcher, used as a browser uses them: the system
 * administrator logs in through the login form and keeps the session's cookies.
 */
public class WebPagesTest {
    private static Tomcat tomcat;
    /**
     * Scheme, host and port, prefixed to every path passed to get, post and json.
     */
    private static String base;
    /**
     * Its cookie manager keeps the session cookie from the login post, so every later request is
     * made as the logged-in administrator.
     */
    private static HttpClient browser;

    @BeforeClass
    public static void startServerAndLogIn() throws Exception {
        int port;
        // Binding port 0 lets the operating system pick a free port, and the socket is closed at
        // the end of the block so Tomcat can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File dataDir = Files.createTempDirectory("collab-pages").toFile();
        // The webapp path is relative, so it is resolved against the working directory of the test
        // run.
        tomcat = ServerMain.start(port, dataDir, new File("002_com/src/main/webapp"));
        base = "http://127.0.0.1:" + port;
        browser = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
        // Logs in as admin with an empty password; the answer is ignored, because only the session
        // cookie it sets is needed.
        post("/go?page=Admin", "j_username=admin&j_password=");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Stop comes before destroy, because Tomcat must be stopped before its components are
        // released.
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    public void adminFormRendersWholePostsAndShowsItsValueOnReload() throws Exception {
        String page = get("/go?page=Admin&step=AdminEmail");
        // A page ending in </html> was rendered to the end rather than cut short by an error.
        assertTrue(page.trim().endsWith("</html>"));
        assertTrue(page.contains("href=\"/go?page=Admin\""));

        // Starting from every field the form rendered, hidden ones included, lets the post carry
        // any token the form holds, which the check for an invalid token below relies on.
        Map<String, String> fields = formFields(page, "email");
        fields.put("smtp-host", "smtp.example.test");
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Puts '&' only between pairs, so fields {a=1, b="x y"} give "a=1&b=x+y".
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        String answer = post("/go", body.toString());
        assertTrue(answer, !answer.contains("Invalid security token"));

        // Reloading and reading the form again shows the value was stored, not only echoed.
        assertEquals("smtp.example.test", formFields(get("/go?page=Admin&step=AdminEmail"), "email").get("smtp-host"));
    }

    @Test
    public void reportShowsRowsAndExportsCsvAndPdf() throws Exception {
        // The angle brackets make admin match only as a whole element text.
        assertTrue(get("/go?page=ReportShow&reportid=1").contains(">admin<"));
        String csv = get("/report?reportid=1&format=csv");
        assertTrue(csv, csv.contains("1,admin,Administrator"));
        // A PDF file always starts with the bytes %PDF.
        assertTrue(get("/report?reportid=1&format=pdf").startsWith("%PDF"));
    }

    @Test
    public void reviewDetailReportPageAndPdfShowTheBinaryInspectionRateOfBinaryFiles() throws Exception {
        String review = adminJson("{\"command\":\"ReviewService.addUrls\",\"args\":{\"urls\":[\"http://example.test/page\"],\"comment\":\"A page\"}}", "reviewId");

        String page = get("/go?page=ReviewDetailReport&formSubmittedreportConfig=1&reviewId=" + review + "&materialsFormat=10");
        // No rate can be given for a review with no binary file and no time spent
        assertTrue(page, page.contains("Binary Inspection Rate:</th><td nowrap >N&#x2f;A  binaries&#x2f;hr")
                && !page.contains("&infin;  binaries"));

        adminJson("{\"command\":\"ReviewService.cancel\",\"args\":{\"reviewId\":" + review + "}}", "result");
        // get decodes with ISO-8859-1, which maps each byte to one char, so encoding with the same
        // charset gives back the exact PDF bytes.
        byte[] pdf = get("/data?archive=1&option=onlyreport&reviewid=" + review).getBytes(StandardCharsets.ISO_8859_1);
        try (PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf))) {
            String text = new PDFTextStripper().getText(document);
            // In the PDF text the slash is plain, where the HTML page escapes it as &#x2f;.
            assertTrue(text, text.contains("N/A  binaries/hr"));
        }
    }

    @Test
    public void userActivityListsTheReviewTheUserWorkedOn() throws Exception {
        String review = adminJson("{\"command\":\"ReviewService.createReview\",\"args\":{\"creator\":\"admin\",\"title\":\"Worked on\"}}", "reviewId");
        adminJson("{\"command\":\"ReviewService.getReviewSummary\",\"args\":{\"reviewId\":" + review
                + ",\"active\":true,\"clientBuild\":0,\"clientGuid\":\"test\"}}", "generalInfo");

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        long now = System.currentTimeMillis();
        // A window from the day before to the day after covers today, so the review made just now
        // falls inside it; 86400000 ms is 24 hours, so day D gives D-1 to D+1.
        String csv = get("/go?page=UserActivity&userId=1&mode=1&startDate=" + day.format(new Date(now - 86400000L))
                + "&endDate=" + day.format(new Date(now + 86400000L)));
        // Matches the review id and title as the first two CSV fields of a row.
        assertTrue(csv, csv.contains(review + ",Worked on,"));
    }

    @Test
    public void userMadeWithoutGuidGetsOneThatFitsItsColumn() throws Exception {
        // Both commands run in one batch after authenticate, and json returns the first guid in
        // the answer.
        String guid = adminJson("{\"command\":\"UserService.create\",\"args\":{\"login\":\"carol\"}},"
                + "{\"command\":\"UserService.findUserByLogin\",\"args\":{\"login\":\"carol\"}}", "guid");
        assertEquals(32, guid.length());
    }

    @Test
    public void deleteLinkOfACustomFieldRemovesIt() throws Exception {
        String step = "/go?page=Admin&step=AdminDefectCustomFields";
        Map<String, String> fields = formFields(get(step), "AdminDefectFieldsnewField");
        fields.put("type", "SELECTION");
        fields.put("title", "Colour");
        fields.put("select_possible_values", "red\ngreen");
        for (String ordering : new String[] {"select_ordering", "treeselect_ordering", "multiselect_ordering"}) {
            fields.put(ordering, "N");
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        // The answer is not checked; the reload below shows whether the field was added.
        post("/go", body.toString());
        String page = get(step);
        assertTrue(page, page.contains("CUSTOM FIELD:&nbsp;&nbsp;Colour<"));

        String delete = null;
        // Only links above the new field's heading are searched, and the loop keeps the last
        // match, so delete ends as the delete link nearest above that heading; unescapeHtml turns
        // &amp; in the href into &.
        Matcher link = Pattern.compile("href=\"[^\"]*(/go\\?[^\"]*cmd=delete)\"").matcher(page.substring(0, page.indexOf("CUSTOM FIELD:&nbsp;&nbsp;Colour<")));
        while (link.find()) {
            delete = StringEscapeUtils.unescapeHtml(link.group(1));
        }
        get(delete);
        page = get(step);
        // Severity must still be listed, so only the one field was removed.
        assertTrue(page, !page.contains("CUSTOM FIELD:&nbsp;&nbsp;Colour<") && page.contains("CUSTOM FIELD:&nbsp;&nbsp;Severity<"));
    }

    /**
     * @return the values a browser submits with the named form of the page
     */
    private static Map<String, String> formFields(String page, String formName) {
        // DOTALL lets the match span lines, and the reluctant .*? stops at the first </form> after
        // the form's start.
        Matcher form = Pattern.compile("<form name=\"" + formName + "\".*?</form>", Pattern.DOTALL).matcher(page);
        assertTrue(form.find());
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher input = Pattern.compile("<input([^>]*)>").matcher(form.group());
        while (input.find()) {
            String name = attribute(input.group(1), "name");
            // When inputs share a name, only the first one's value is kept.
            if (name != null && !fields.containsKey(name)) {
                String value = attribute(input.group(1), "value");
                fields.put(name, value == null ? "" : value);
            }
        }
        // A select's value is its first option marked selected, or "" when none is; it replaces
        // any input of the same name.
        Matcher select = Pattern.compile("<select[^>]*name=\"([^\"]*)\"(.*?)</select>", Pattern.DOTALL).matcher(form.group());
        while (select.find()) {
            Matcher option = Pattern.compile("<option value=\"([^\"]*)\"[^>]*selected").matcher(select.group(2));
            fields.put(select.group(1), option.find() ? option.group(1) : "");
        }
        return fields;
    }

    private static String attribute(String tag, String name) {
        // The leading space keeps "name" from matching inside an attribute such as data-name; only
        // double-quoted values are found, with HTML entities decoded.
        Matcher value = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(tag);
        return value.find() ? StringEscapeUtils.unescapeHtml(value.group(1)) : null;
    }

    /**
     * @return the first value of the field in the JSON API's answer to the commands, run by the
     *         system administrator
     */
    private static String adminJson(String commands, String field) throws Exception {
        // A new login ticket is fetched on every call, then used by the authenticate command sent
        // first in the batch.
        String ticket = json("{\"command\":\"SessionService.getLoginTicket\",\"args\":{\"login\":\"admin\",\"password\":\"\"}}", "loginTicket");
        return json("{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + ticket + "\"}},"
                + commands, field);
    }

    private static String json(String commands, String field) throws Exception {
        String answer = browser.send(HttpRequest.newBuilder(URI.create(base + "/services/json/v1"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("[" + commands + "]")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // The optional quote lets both strings and numbers match, and the value runs up to the
        // next quote, comma or brace: "reviewId":42, gives 42 and "guid":"abc" gives abc; only the
        // first occurrence counts.
        Matcher value = Pattern.compile("\"" + field + "\":\"?([^\",}]*)").matcher(answer);
        assertTrue(answer, value.find());
        return value.group(1);
    }

    private static String get(String path) throws Exception {
        // ISO-8859-1 keeps every byte of a binary answer, such as a PDF, as one char.
        return browser.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1)).body();
    }

    private static String post(String path, String form) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void usersStepAndSearchRenderWholeWithTextInTheirDateColumns() throws Exception {
        adminJson("{\"command\":\"UserService.create\",\"args\":{\"login\":\"dana\"}}", "result");
        adminJson("{\"command\":\"ReviewService.createReview\",\"args\":{\"creator\":\"admin\",\"title\":\"Searchable\"}}", "reviewId");

        String users = get("/go?page=Admin&step=AdminUsers");
        // The new user has never logged in, so that text must appear in the date column.
        assertTrue(users, users.trim().endsWith("</html>") && users.contains(">dana<") && users.contains("(never logged in)"));
        String search = get("/go?page=SuperSearch&searchAlways=1&superSearchField=Searchable");
        assertTrue(search, search.trim().endsWith("</html>") && search.contains("title=\"Open Review\""));
    }

    @Test
    public void searchHighlightsTheMatchAfterLettersThatLowerCaseLonger() throws Exception {
        adminJson("{\"command\":\"ReviewService.createReview\",\"args\":{\"creator\":\"admin\",\"title\":\"\u0130\u0130 Findme\"}}", "reviewId");
        String search = get("/go?page=SuperSearch&searchAlways=1&superSearchField=Findme");
        assertTrue(search, search.contains("<span class=SearchHighlight>Findme</span>"));
    }

    @Test
    public void editingAnAutomaticLinkThatIsGoneShowsAnError() throws Exception {
        // These error tests use ids of 9999, which no test creates, and each also checks the page
        // still renders to </html>.
        String page = get("/go?page=Admin&step=AdminAutomaticLinks&externalLinkId=9999&action=EDIT");
        assertTrue(page, page.contains("No Automatic Link with id 9999") && page.trim().endsWith("</html>"));
    }

    @Test
    public void disablingAChecklistThatIsGoneShowsAnError() throws Exception {
        String page = get("/go?page=Admin&step=AdminChecklists&checklistId=9999&action=disable");
        assertTrue(page, page.contains("No checklist with id 9999") && page.trim().endsWith("</html>"));
    }

    @Test
    public void groupThatIsGoneLeadsToTheGroupsStepWithAnError() throws Exception {
        String page = get("/go?page=EditGroup&groupid=9999");
        assertTrue(page, page.contains("The requested group could not be found") && page.trim().endsWith("</html>"));
    }

    @Test
    public void reportThatIsGoneShowsItsErrorPage() throws Exception {
        String page = get("/go?page=ReportShow&reportid=9999");
        assertTrue(page, page.contains("Error loading report.") && page.trim().endsWith("</html>"));
    }

    @Test
    public void preferencesOfAUserThatIsGoneShowTheOwnPreferences() throws Exception {
        String page = get("/go?page=UserPrefs&userid=9999");
        assertTrue(page, page.contains("Preferences for ") && page.trim().endsWith("</html>"));
    }
}
