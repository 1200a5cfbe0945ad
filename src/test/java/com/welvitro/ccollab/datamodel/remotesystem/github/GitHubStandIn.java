package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.sun.net.httpserver.HttpServer;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.server.ServerMain;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.kohsuke.github.GHEventInfo;
import org.kohsuke.github.GitHubBuilder;

/**
 * For the tests of the GitHub event handlers: a local stand-in for the GitHub API, which answers each
 * request path from {@link #answers} (the user admin and the repository o/r to begin with), and the
 * web server whose engine the handlers work on.
 */
public abstract class GitHubStandIn {

    protected static final Map<String, String> answers = new HashMap<>();
    private static HttpServer gitHub;
    private static Tomcat tomcat;
    private static Context context;
    private static ClassLoader loader;

    @BeforeClass
    public static void start() throws Exception {
        answers.put("/user", "{\"login\":\"admin\"}");
        answers.put("/users/admin", "{\"login\":\"admin\"}");
        answers.put("/repos/o/r", "{\"id\":1,\"name\":\"r\",\"full_name\":\"o/r\",\"owner\":{\"login\":\"o\"},"
                + "\"clone_url\":\"https://github.com/o/r.git\"}");
        gitHub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gitHub.createContext("/", exchange -> {
            String answer = answers.get(exchange.getRequestURI().getPath());
            byte[] body = (answer == null ? "{\"message\":\"Not Found\"}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gitHub.start();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        tomcat = ServerMain.start(port, Files.createTempDirectory("collab-github").toFile(), new File("002_com/src/main/webapp"));
        context = (Context) tomcat.getHost().findChild("");
        loader = context.bind(false, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        CollabReusable.closeSession(false);
        context.unbind(false, loader);
        tomcat.stop();
        tomcat.destroy();
        gitHub.stop(0);
    }

    /**
     * @return the event of o/r with the given type and payload, as GitHub lists it
     */
    protected static GHEventInfo event(String type, String payload) throws Exception {
        answers.put("/repos/o/r/events", "[{\"id\":\"2\",\"type\":\"" + type + "\",\"actor\":{\"login\":\"admin\"},"
                + "\"repo\":{\"name\":\"o/r\"},\"payload\":" + payload + "}]");
        return new GitHubBuilder().withEndpoint("http://127.0.0.1:" + gitHub.getAddress().getPort()).withOAuthToken("t")
                .build().getRepository("o/r").listEvents().iterator().next();
    }

    /**
     * @return the engines of the test's session, as a handler acquires and puts them back
     */
    protected static IEngineManager engines() {
        return new IEngineManager() {
            public Engine acquire() {
                return CollabReusable.getEngine(null);
            }

            public void putBack(Engine released, boolean rebuild) {
                CollabReusable.closeSession(rebuild);
            }
        };
    }
}
