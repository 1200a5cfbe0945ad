/*
 * Starts an embedded server, then binds the thread to the web application's class loader so the
 * server's Engine can be used directly. Through the Engine it creates accounts and sets their
 * passwords, one of them as a bare MD5 hash. After unbinding, it compares the stored hashes. It
 * then logs in each account, and admin, through the JSON session API, and expects a wrong password
 * to fail with AuthenticationFailed.
 */
package com.welvitro.ccollab.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.server.ServerMain;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.util.Hashing;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * Passwords set on the running server's engine are checked by the server's own accounts at the
 * log-in over /services/json/v1.
 */
public class CollaboratorUserAuthenticatorTest {

    /**
     * Two accounts given the same password keep different stored hashes, neither the password's
     * MD5, and each logs in with it; an account still holding an MD5 hash, as older databases and
     * data packages do, logs in too.
     */
    @Test
    public void passwordsAreStoredSaltedAndOldHashesStillLogIn() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Tomcat tomcat = ServerMain.start(port, Files.createTempDirectory("collab-auth").toFile(), new File("002_com/src/main/webapp"));
        try {
            Context context = (Context) tomcat.getHost().findChild("");
            // The Engine lookups below run under the web application's class loader; the previous
            // loader returned here is handed back to unbind.
            ClassLoader loader = context.bind(false, null);
            String carol;
            String dave;
            try {
                Engine engine = CollabReusable.getEngine(null);
                for (String login : new String[] { "carol", "dave" }) {
                    User user = engine.userCreate(login);
                    user.setPasswordPlainText("pw");
                    user.save();
                }
                User erin = engine.userCreate("erin");
                erin.setPasswordHash(Hashing.getMD5Ascii("old"));
                erin.save();
                // The hashes are read back through new lookups by login, after save, while still
                // bound.
                carol = engine.userByLogin("carol").getPasswordHash();
                dave = engine.userByLogin("dave").getPasswordHash();
            } finally {
                // The session is closed and the loader unbound even if account creation throws, so
                // the thread does not keep the web application's loader.
                CollabReusable.closeSession(true);
                context.unbind(false, loader);
            }
            assertFalse(carol.equalsIgnoreCase(Hashing.getMD5Ascii("pw")));
            assertNotEquals(carol, dave);

            CollaboratorJsonApi jsonApi = new CollaboratorJsonApi();
            jsonApi.getConnectionOptions().setServerUrl(new URL("http://127.0.0.1:" + port + "/"));
            // A login ticket is checked only by its 32-character length.
            assertEquals(32, jsonApi.sessionApi().getLoginTicket("carol", "pw").length());
            assertEquals(32, jsonApi.sessionApi().getLoginTicket("dave", "pw").length());
            assertEquals(32, jsonApi.sessionApi().getLoginTicket("erin", "old").length());
            assertEquals(32, jsonApi.sessionApi().getLoginTicket("admin", "").length());
            try {
                jsonApi.sessionApi().getLoginTicket("carol", "wrong");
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
