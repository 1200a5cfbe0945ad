/*
 * Starts a local HTTP server that answers every request with a names map, giving customfield_1 the
 * name "Review Phase", and records the body of each PUT. It then starts the web server and creates
 * a JIRA remote system that points at the local server with updateReviewPhase set to true. A new
 * review is linked to issue 10042 before JiraService.updateReviewPhase is called. Exactly one PUT
 * must arrive, setting customfield_1 to the phase's name, and the finally block shuts both servers
 * down even when the assertion fails.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.server.ServerMain;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * A phase change is written to the Review Phase field of the review's JIRA issue (here a local
 * stand-in that records the updates).
 */
public class JiraServiceTest {

    @Test
    public void reviewPhaseFieldGetsTheNewPhase() throws Exception {
        // The handler runs on the HTTP server's thread while the test thread reads the list, so a
        // concurrent list is used.
        List<String> updates = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a port, which is read back later through
        // getAddress().getPort().
        HttpServer jira = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        jira.createContext("/", exchange -> {
            if ("PUT".equals(exchange.getRequestMethod())) {
                updates.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            }
            // Every request, PUTs included, gets this same body; the expected update uses
            // customfield_1 because that is the id mapped to "Review Phase" here.
            byte[] body = "{\"names\":{\"customfield_1\":\"Review Phase\"}}".getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length before the body itself is
            // written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        jira.start();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Tomcat tomcat = ServerMain.start(port, Files.createTempDirectory("collab-jira").toFile(), new File("002_com/src/main/webapp"));
        Context context = (Context) tomcat.getHost().findChild("");
        // The thread's class loader is switched to the web application's, and the previous one is
        // returned so that unbind can restore it.
        ClassLoader loader = context.bind(false, null);
        try {
            Engine engine = CollabReusable.getEngine(null);
            engine.remoteSystemCreate("JIRA", "Jira", "{\"url\":\"http://127.0.0.1:" + jira.getAddress().getPort()
                    + "\",\"username\":\"u\",\"password\":\"p\",\"updateReviewPhase\":true}");
            Review review = engine.reviewCreate(engine.userByLogin("admin"), "T");
            // The issue id has to be saved on the review before updateReviewPhase runs.
            review.setJiraIssueId("10042");
            review.save();
            new JiraService().updateReviewPhase(review, Phase.INSPECTING);
            // Comparing with List.of requires exactly one recorded PUT with exactly this body.
            assertEquals(List.of("{\"fields\":{\"customfield_1\":\"" + Phase.INSPECTING.getName() + "\"}}"), updates);
        } finally {
            // The session is closed while the web application's loader is still bound, and only
            // then is the loader unbound.
            CollabReusable.closeSession(false);
            context.unbind(false, loader);
            tomcat.stop();
            tomcat.destroy();
            jira.stop(0);
        }
    }
}
