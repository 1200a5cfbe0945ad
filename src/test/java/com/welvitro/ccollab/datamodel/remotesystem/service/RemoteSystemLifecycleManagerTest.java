/*
 * Saving a remote system over an existing one is refused when the new config has a blank URL, and
 * the refusal is a RemoteSystemInformationException that carries the validation message. A Tomcat
 * server is started on a free port and its webapp class loader is bound to the test thread, so the
 * engine calls run as they would inside the server. The finally block tears everything down
 * whatever the outcome.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemInformationException;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.server.ServerMain;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * Saving a remote system reports what stops it from being saved or started.
 */
public class RemoteSystemLifecycleManagerTest {

    @Test
    public void overridingWithAConfigThatFailsValidationIsReported() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again before Tomcat starts
        // so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Tomcat tomcat = ServerMain.start(port, Files.createTempDirectory("collab-remote").toFile(), new File("002_com/src/main/webapp"));
        Context context = (Context) tomcat.getHost().findChild("");
        ClassLoader loader = context.bind(false, null);
        try {
            Engine engine = CollabReusable.getEngine(null);
            // The stored system has a non-blank URL; only the config passed to saveOrUpdate below
            // is blank.
            RemoteSystem remoteSystem = engine.remoteSystemCreate("JIRA", "Jira", "{\"url\":\"http://127.0.0.1:1\",\"username\":\"u\",\"password\":\"p\"}");
            try {
                RemoteSystemLifecycleManager.saveOrUpdate(engine.userByLogin("admin"), RemoteSystemToken.JIRA, "Jira",
                        "{\"url\":\"\",\"username\":\"u\",\"password\":\"p\"}", engine, remoteSystem, true);
                fail("A config without a JIRA URL was taken as saved");
            } catch (RemoteSystemInformationException e) {
                assertEquals("JIRA URL must not be blank.", e.getMessage());
            }
        } finally {
            // Teardown undoes setup in reverse: the session is closed, the class loader that bind
            // returned is put back, then the server is stopped and destroyed.
            CollabReusable.closeSession(false);
            context.unbind(false, loader);
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
