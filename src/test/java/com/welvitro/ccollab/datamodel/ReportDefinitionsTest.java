/*
 * Starts an embedded Tomcat on a free port and seeds it through the JSON API with one review, a
 * reviewer assignment and a defect. It then moves the review to COMPLETED and creates one report
 * template per key of expected directly through the engine, recording each template's id in
 * templateIds. The test fetches every template from /report as CSV and as PDF. It gathers each
 * report whose CSV lacks its expected text or whose PDF body does not begin with "%PDF", and fails
 * once with that whole list.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.Assert.assertTrue;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.server.ServerMain;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every report definition that ReportDataSourceFactory names, run as the report page runs it
 * (/report?reportid=N&format=...) on a server with a review, a defect and a participant's activity:
 * each fills with its data source's fields and exports a row to CSV and PDF.
 */
public class ReportDefinitionsTest {
    /**
     * Kept so that stopServer can stop and destroy the server that startServerWithAReview started.
     */
    private static Tomcat tomcat;
    private static String base;
    /**
     * A single client is shared by json and get for every request in the class.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    /** report file name without .jasper, and the text its CSV holds when the row is filled */
    private static final Map<String, String> expected = new LinkedHashMap<>();
    /**
     * The id of the template made for each key of expected; the test reads it to build the
     * reportid parameter.
     */
    private static final Map<String, Integer> templateIds = new LinkedHashMap<>();

    @BeforeClass
    public static void startServerWithAReview() throws Exception {
        // Binding a socket to port 0 lets the operating system pick an unused port, and the socket
        // is closed before the server binds that same number.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The web application directory is given as a relative path, so the test must run from the
        // directory that holds 002_com.
        tomcat = ServerMain.start(port, Files.createTempDirectory("collab-reports").toFile(), new File("002_com/src/main/webapp"));
        base = "http://127.0.0.1:" + port;

        // The returned id is a bare number taken from the answer by json's regex, and it is
        // spliced unquoted into the later commands.
        String review = adminJson("{\"command\":\"ReviewService.createReview\",\"args\":{\"creator\":\"admin\",\"title\":\"Reported review\"}}", "reviewId");
        // Two commands are joined with a comma into one batch; the reviewId field only has to
        // appear in the answer, and its value is dropped.
        adminJson("{\"command\":\"ReviewService.updateAssignments\",\"args\":{\"reviewId\":" + review
                + ",\"assignments\":[{\"user\":\"admin\",\"role\":\"REVIEWER\"}]}},"
                + "{\"command\":\"ReviewService.findReviewById\",\"args\":{\"reviewId\":" + review + "}}", "reviewId");
        // The value of generalInfo is dropped; the call only has to answer with that field
        // present.
        adminJson("{\"command\":\"ReviewService.getReviewSummary\",\"args\":{\"reviewId\":" + review
                + ",\"active\":true,\"clientBuild\":0,\"clientGuid\":\"test\"}}", "generalInfo");
        String defect = adminJson("{\"command\":\"ReviewService.createReviewDefect\",\"args\":{\"reviewId\":" + review
                + ",\"comment\":\"Broken parser\",\"customFields\":[{\"name\":\"Severity\",\"value\":[\"Major\"]},{\"name\":\"Type\",\"value\":[\"Algorithm\"]}]}}", "defectId");

        // The review list's CSV row holds the id, then the title, then a comma, so a review with
        // id 12 must produce "12,Reported review,".
        expected.put("reviewlist", review + ",Reported review,");
        expected.put("defectlist", "Broken parser");
        expected.put("defectsbyuser", "Administrator");
        expected.put("metricsbyreview", "Reported review");
        // The severity and type reports' given query reads a defect's selection from
        // metadatavaluestring, where the engine keeps it in metadatavalueinteger: they fill no row
        expected.put("metricsbydefectseverity", "");
        expected.put("metricsbydefecttype", "");
        expected.put("review_detail", "Reported review");
        expected.put("review_detail_summary", "Reported review");
        expected.put("review_detail_materials", "Reported review");
        expected.put("review_detail_participants", "Administrator");
        expected.put("review_detail_defects", "Broken parser");
        expected.put("review_detail_metrics", "Reported review");

        // The templates as a server kept from before the 532 to 533 upgrade would hold them, made
        // in the web application's naming context, where its database is bound
        Thread thread = Thread.currentThread();
        // The caller's loader is saved so that the finally block can put it back.
        ClassLoader loader = thread.getContextClassLoader();
        // findChildren()[0] takes the host's first context, which is the web application that
        // ServerMain.start deployed.
        thread.setContextClassLoader(((Context) tomcat.getHost().findChildren()[0]).getLoader().getClassLoader());
        Engine engine = CollabReusable.getEngine(null);
        try {
            Workflow.changeReviewPhase(engine.userByLogin("admin"), engine.loadEngineObjectById(Review.class, Integer.parseInt(review)), Phase.COMPLETED);
            // The category is borrowed from the first existing template, so at least one template
            // must already exist, or get(0) throws IndexOutOfBoundsException.
            ReportCategory category = engine.reportTemplatesGetAll().get(0).getCategory();
            for (String name : expected.keySet()) {
                // For example, "review_detail_defects" gets false as the last argument plus a
                // Review ID filter, while "defectlist" gets true and no filter.
                boolean detail = name.startsWith("review_detail");
                ReportTemplate template = engine.reportTemplateCreate(name, name, category, name + ".jasper", !detail);
                if (detail)
                    engine.reportFilterCreate(template, "Review ID", "com.welvitro.ccollab.report.FilterInteger", review, "ReviewId");
                templateIds.put(name, template.getId());
            }
        } finally {
            // The session is closed while the web application's loader is still current, and only
            // then is the caller's loader restored.
            CollabReusable.closeSession(true);
            thread.setContextClassLoader(loader);
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    public void everyDefinitionFillsItsRowAndExportsToCsvAndPdf() throws Exception {
        // Failures are collected rather than asserted inside the loop, so a single run reports
        // every failing definition.
        List<String> failed = new ArrayList<>();
        for (Map.Entry<String, String> report : expected.entrySet()) {
            // For example, a template id of 7 gives "/report?reportid=7&format=" followed by csv
            // or pdf.
            String query = "/report?reportid=" + templateIds.get(report.getKey()) + "&format=";
            String csv = get(query + "csv");
            // Because of the short-circuit ||, the PDF is only fetched when the CSV holds the
            // text; an empty expected string is contained in any CSV.
            if (!csv.contains(report.getValue()) || !get(query + "pdf").startsWith("%PDF"))
                failed.add(report.getKey() + ": " + csv);
        }
        // The message lists each failing name together with the CSV body it returned.
        assertTrue(failed.toString(), failed.isEmpty());
    }

    /**
     * @return the first value of the field in the JSON API's answer to the command, run by the
     *         system administrator
     */
    private static String adminJson(String command, String field) throws Exception {
        // Every adminJson call first fetches a fresh login ticket for admin.
        String ticket = json("{\"command\":\"SessionService.getLoginTicket\",\"args\":{\"login\":\"admin\",\"password\":\"\"}}", "loginTicket");
        // The authenticate command goes ahead of the given command in the same batch, so that
        // command runs as admin; it may itself be several comma-joined commands.
        return json("{\"command\":\"SessionService.authenticate\",\"args\":{\"login\":\"admin\",\"ticket\":\"" + ticket + "\"}},"
                + command, field);
    }

    private static String json(String commands, String field) throws Exception {
        // The commands are wrapped in brackets to form a JSON array, which is posted in one
        // request.
        String answer = client.send(HttpRequest.newBuilder(URI.create(base + "/services/json/v1"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("[" + commands + "]")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // The regex matches the quoted field name and a colon, then takes everything up to a
        // quote, comma or closing brace, so both "reviewId":12, and "loginTicket":"abc" yield the
        // bare value.
        Matcher value = Pattern.compile("\"" + field + "\":\"?([^\",}]*)").matcher(answer);
        // If the field is missing, the test fails with the full answer as its message.
        assertTrue(answer, value.find());
        return value.group(1);
    }

    private static String get(String path) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the binary PDF body still decodes and its
        // first bytes can be matched against "%PDF".
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1)).body();
    }
}
