package com.welvitro.scm.impl.mks;

import com.mks.api.CmdRunner;
import com.mks.api.IntegrationPoint;
import com.mks.api.IntegrationPointFactory;
import com.mks.api.Session;
import com.mks.api.response.APIException;
import com.mks.api.response.Response;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.ShutdownHooks;
import com.welvitro.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Wraps one PTC command runner on the common session. The runner is created lazily and can be
 * released and created again. The connection name and user are recorded once, from the first
 * successful connect.
 */
public class MksConnection {

    /**
     * API versions 4.9 through 4.12 are tried, oldest first.
     */
    private static final int API_VERSION_MAJOR = 4;
    private static final int API_VERSION_MINOR_MIN = 9;
    private static final int API_VERSION_MINOR_MAX = 12;

    private String user;
    private String connectionName;

    /**
     * Transient, so toString leaves it out. Null means the runner has not been created yet or has
     * been released.
     */
    private transient CmdRunner runner;

    /**
     * Get the PTC {@link CmdRunner} for this connection, creating the runner if required.
     *
     * @return The {@link CmdRunner} for this connection.
     * @throws ScmCommunicationException If a PTC error occurs creating the {@link CmdRunner} instance.
     */
    public CmdRunner getRunner() throws ScmCommunicationException {
        if (runner == null) {
            try {
                File logFile = PathUtils.createTempFile("mksapi", ".log");
                // Only the file name is put in the property, not the full path. If the log file
                // cannot be created, the failure is logged and the connection goes ahead.
                System.setProperty("IntegrityAPI.log.filename", logFile.getName());
            } catch (IOException e) {
                LOG.info("Unable to create PTC client log file");
            }

            // First get an IntegrationPointFactory instance
            try {
                IntegrationPointFactory factory = IntegrationPointFactory.getInstance();
                // Each APIException moves on to the next minor version. An APIException on 4.12
                // stops the search with the cause attached.
                int minor = API_VERSION_MINOR_MIN;
                IntegrationPoint integrationPoint = null;

                // Attempt to connect to supported API versions in order of oldest to newest
                while (integrationPoint == null && API_VERSION_MINOR_MAX >= minor) {
                    try {
                        integrationPoint = factory.createLocalIntegrationPoint(API_VERSION_MAJOR, minor);
                    } catch (APIException e) {
                        if (minor < API_VERSION_MINOR_MAX) {
                            LOG.debug("Minor version unsupported: 4." + minor + ". Retrying with next version");
                            minor++;
                        } else {
                            throw new ScmCommunicationException("No supported API Version found", e);
                        }
                    }
                }
                // Covers the case where the loop never runs, for example if the minimum version is
                // raised above the maximum.
                if (integrationPoint == null) {
                    throw new ScmCommunicationException("No supported API Version found");
                }
                integrationPoint.setAutoStartIntegrityClient(true);
                Session session = integrationPoint.getCommonSession();
                session.setAutoReconnect(true);
                runner = session.createCmdRunner();

            } catch (APIException e) {
                throw new ScmCommunicationException(e);
            }

            // A hook is added each time a runner is created, so after a release and a new runner,
            // release can run more than once at shutdown. Release does nothing to the runner once
            // it is null.
            ShutdownHooks.add(new MksRelease(this));
        }
        return runner;
    }


    /**
     * Shutdown task that releases the connection without reporting progress.
     */
    static class MksRelease implements Runnable {
        private final MksConnection connection;

        public MksRelease(MksConnection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            connection.release(new NullProgressMonitor());
        }
    }

    /**
     * Connect the MKS client to the PTC VCS server.
     *
     * <p>
     * If the version control host, port or user have been specified then they are used as the defaults for the
     * connection.
     *
     * @param options The version control options for the connection.
     * @param monitor Progress monitor.
     * @throws ScmCommunicationException If a PTC error occurs making the connection.
     */
    public void connect(IScmOptions options, IProgressMonitor monitor) throws ScmCommunicationException {

        String host = options.getMksHost();
        int port = NumberUtils.parseInteger(options.getMksPort(), 0);
        // This local shadows the user field. The field is filled only from the connect response in
        // setName.
        String user = options.getMksUser();
        String password = options.getMksPasswd();

        monitor.beginTask("Connecting to PTC", 2);
        // Creates the runner if needed. The steps below use the runner field directly and depend
        // on this call.
        getRunner();
        monitor.worked(1);

        if (StringUtils.isNotBlank(host)) {
            runner.setDefaultHostname(host);
        }
        // A port of 0 or less is not applied, so the runner keeps its own default port.
        if (port > 0) {
            runner.setDefaultPort(port);
        }
        if (StringUtils.isNotBlank(user)) {
            // The password is only applied together with a non-blank user.
            runner.setDefaultUsername(user);
            runner.setDefaultPassword(password);
        }

        // capture the client's console output as UTF-8 while connecting, then log it
        PrintStream systemOut = System.out;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // System.out is replaced for the whole JVM, so output from other threads during the
            // connect is captured too.
            System.setOut(new PrintStream(buffer, false, StandardCharsets.UTF_8.displayName()));
            MksCommandConnect cmd = new MksCommandConnect(null);
            // execute command
            cmd.execute(getRunner(), new SubProgressMonitor(monitor, 1));
            // add response data to connection
            setName(cmd.getResponse());
            LOG.debug(buffer.toString(StandardCharsets.UTF_8.displayName()));
        } catch (Exception e) {
            // Only a "Connection refused" message on Linux or on a 64-bit Windows JRE gets a
            // platform hint. Every other failure is wrapped as it is.
            if (StringUtils.contains(e.getMessage(), "Connection refused")) {
                if (SystemUtils.IS_OS_LINUX) {
                    throw new ScmCommunicationException("Verify the PTC Integrity client installation directory is in environment variables PATH and LD_LIBRARY_PATH", e);
                }
                if (SystemUtils.IS_OS_WINDOWS && StringUtils.contains(SystemUtils.OS_ARCH, "64")) {
                    throw new ScmCommunicationException("PTC not supported on a 64-bit Windows JRE", e);
                }
            }
            throw new ScmCommunicationException(e);
        } finally {
            // Restored even when the connect fails, so standard output is never left redirected.
            System.setOut(systemOut);
        }

        // Not reached when the connect throws.
        monitor.done();
    }

    /**
     * Release the command runner and session for this PTC connections.
     *
     * @param monitor Progress monitor.
     */
    public void release(IProgressMonitor monitor) {
        monitor.beginTask("Release PTC command runner", 2);
        Session session = null;
        if (runner != null) {
            try {
                // The session is taken before the runner is released so it can still be released
                // afterwards.
                session = runner.getSession();
                runner.release();
            } catch (APIException e) {
                LOG.error("Failed to release the PTC runner", e);
            } finally {
                // Cleared even if the release fails, so the next getRunner builds a new runner.
                runner = null;
            }
        }
        monitor.worked(1);

        try {
            if (session != null) {
                session.release(true);
                session = null;
            }
        } catch (IOException e) {
            LOG.error("Failed to clearly release the PTC session i/o error.", e);
        } catch (APIException e) {
            LOG.error("Failed to clearly release the session to the PTC Client.", e);
        } catch (Throwable e) {
            LOG.error("Unexpected error releasing PTC session", e);
        } finally {
            session = null;
        }
        monitor.worked(1);
        monitor.done();
    }

    /**
     * Get the user name for this connection.
     *
     * @return The PTC user name.
     */
    public String getUser() {
        // Never null: an unknown user is returned as an empty string.
        return StringUtils.defaultString(user);
    }

    /**
     * Get the name of this connection, built from the host and port information for the server.
     *
     * @return The name of this connection.
     */
    public String getName() {
        // Null until a connect succeeds, and stays null if the server reports a blank host or a
        // port of 0 or less.
        return connectionName;
    }

    /**
     * Set the name for this connection, built from the host and port information for this server.
     *
     * @param response The {@link Response} received from the PTC server when initiating this connection.
     */
    private void setName(Response response) {
        // Name and user are taken only from the first response. Later connects keep them.
        if (StringUtils.isEmpty(connectionName)) {
            String hostName = response.getConnectionHostname();
            try {
                InetAddress host = InetAddress.getByName(hostName);
                String canonicalHostName = host.getCanonicalHostName();
                LOG.debug("getCanonicalHostName for PTC server is " + canonicalHostName);
                // If the canonical name looks like a truncated form of the reported host name, keep the reported
                // host name instead of the canonical one.
                boolean truncated = canonicalHostName.length() < hostName.length() && Strings.startsWithIgnoreCase(hostName, canonicalHostName);
                if (!truncated) {
                    hostName = canonicalHostName;
                }
            } catch (UnknownHostException e) {
                LOG.debug("Unable to canonicalize PTC hostname", e);
            }
            connectionName = createConnectionName(hostName, response.getConnectionPort());
            LOG.debug("PTC connection name set to " + connectionName);
        }
        if (StringUtils.isEmpty(user)) {
            user = response.getConnectionUsername();
        }
    }

    /**
     * Get a multi-line string representing this connection and it's state.
     */
    @Override
    public String toString() {
        // The false argument leaves transient fields out, so the runner is not printed.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE, false);
    }

    /**
     * Create the connection name, i.e. the fully qualified string representing the host, port combination for the PTC
     * server.
     */
    private static String createConnectionName(String host, int port) {
        // Host "h" and port 7001 give "h:7001".
        if (StringUtils.isNotBlank(host) && port > 0) {
            return host + ':' + port;
        }
        return null;
    }

    private static final Log LOG = LogFactory.getLog(MksConnection.class);

}
