package com.welvitro.ccollab.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * Starts the web application through the launcher on a free loopback port with a new data folder:
 * the first start builds the HSQLDB database, and the system administrator it creates gets a login
 * ticket over /services/json/v1 through the JSON client library.
 */
public class ServerMainTest {

    @Test
    public void firstStartBuildsTheDatabaseAndAdminGetsALoginTicket() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File dataDir = Files.createTempDirectory("collab-server").toFile();
        Tomcat tomcat = ServerMain.start(port, dataDir, new File("002_com/src/main/webapp"));
        try {
            CollaboratorJsonApi jsonApi = new CollaboratorJsonApi();
            jsonApi.getConnectionOptions().setServerUrl(new URL("http://127.0.0.1:" + port + "/"));

            String ticket = jsonApi.sessionApi().getLoginTicket("admin", "");
            assertEquals(32, ticket.length());

            try {
                jsonApi.sessionApi().getLoginTicket("admin", "wrong");
                fail("a wrong password must be refused");
            } catch (CollabClientException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("AuthenticationFailed"));
            }
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
