/*
 * A local server answers every batch with a debugLogId and echoes the query at
 * /services/jsonDebugLog. The test sends a batch with debug on and expects that echoed text to be
 * appended to BatchRequest.LOG_FILE. It also snapshots the JVM-wide default SSL socket factory,
 * hostname verifier and Authenticator, and asserts afterwards that the same objects are still
 * installed.
 */
package com.welvitro.collaborator.json.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

/**
 * A batch sent with debug on, against a local HTTP server that answers with a debug log id and
 * serves that log at /services/jsonDebugLog.
 */
public class BatchRequestTest {

    /**
     * Sends text as UTF-8 with its exact byte count as the length and closes the body so the
     * client sees the end of the response.
     */
    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void debugLogIsFetchedWithoutChangingTheJvmWideConnectionSettings() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> answer(exchange, "[{\"debugLogId\":\"42\"}]"));
        // HttpServer routes to the longest matching context, so log requests reach this handler
        // and every other path reaches "/".
        server.createContext("/services/jsonDebugLog",
                exchange -> answer(exchange, "log of " + exchange.getRequestURI().getQuery() + "\n"));
        server.start();
        File log = new File(BatchRequest.LOG_FILE);
        // Existence and length are recorded first so that only bytes appended by this run are
        // compared, and so the file is deleted afterwards only if this test created it.
        boolean logExisted = log.exists();
        long logLength = log.length();
        SSLSocketFactory socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        Authenticator authenticator = Authenticator.getDefault();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort());
            new BatchRequest(url, "alice", "secret", null, null, false, null, -1, "", "", "").send(true);

            byte[] content = Files.readAllBytes(log.toPath());
            // Compares only the tail past the old length; e.g. a log of 100 bytes before the run
            // is read from offset 100, which must hold exactly "log of id=42\n".
            assertEquals("log of id=42\n", new String(content, (int) logLength, content.length - (int) logLength,
                    StandardCharsets.UTF_8));
            assertSame(socketFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertSame(hostnameVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
            assertSame(authenticator, Authenticator.getDefault());
        } finally {
            server.stop(0);
            if (!logExisted) {
                log.delete();
            }
        }
    }
}
