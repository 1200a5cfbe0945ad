/*
 * Describes the Perforce integration to the host as a single enum constant, covering display
 * names, tokens, feature flags and revision formatting. Its main work is getClientConfiguration,
 * which reads port, client, user, password and charset settings from the options and builds a
 * masking command runner. It then opens a command-line connection and loads the connection info
 * and client spec. The result is null when the checkout lies outside the client root or the
 * executable is missing. Configuration and communication errors are rethrown as
 * ScmConfigurationException.
 */
package com.welvitro.scm.impl.newp4;

import com.google.common.collect.ImmutableSet;
import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.cmd.ICmdRunner;
import com.welvitro.scm.cmd.impl.AutoDebugCommandRunner;
import com.welvitro.scm.cmd.impl.CommandRunner;
import com.welvitro.scm.cmd.impl.DefaultPasswordMasker;
import com.welvitro.scm.cmd.impl.ScmCmdRunner;
import com.welvitro.scm.impl.SCMSubmittedChangelistText;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;
import com.welvitro.scm.impl.newp4.cli.P4CliConn;
import com.welvitro.scm.impl.newp4.cli.P4ConfigException;
import com.welvitro.scm.impl.newp4.cli.P4LoginCmd;
import com.welvitro.util.PathUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An SCM system.
 */
public enum P4System implements IScmSystem {
    INSTANCE;
    
    private static final Log log = LogFactory.getLog(P4System.class);
    public String getName() {
        return "Perforce";
    }

    public String getToken() {
        return "perforce";
    }

    public Set<String> getTokenAliases() {
        return Collections.singleton("p4");
    }

    public String getVendorName() {
        return "Perforce";
    }

    public String getSubmittedAtomicChangelistsText() {
        return SCMSubmittedChangelistText.PERFORCE.plural;
    }

    public String getLocalAtomicChangelistsText() {
        return "Pending Changelist";
    }

    public boolean supportsSubmittedAtomicChangelists() {
        return true;
    }

    public boolean supportsCheckingAccessPermission() {
        return true;
    }

    public boolean supportsLocalAtomicChangelists() {
        return true;
    }

    public boolean supportsDiffs() {
        return true;
    }

    public IScmClientConfiguration getClientConfiguration(IScmOptions options, IAskUser askUser,
            IProgressMonitor monitor) throws ScmConfigurationException {
        // Passing a null checkout skips the client-root check, so a configuration is returned
        // whenever the connection and both queries succeed.
        return getClientConfiguration(null, options, askUser, monitor);
    }

    public IScmClientConfiguration getClientConfiguration(File checkout, IScmOptions options,
            IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException {
        try {
            String P4PORT = options.getP4Port();
            String P4CLIENT = options.getP4Client();
            String P4USER = options.getP4User();
            String P4PASSWD = options.getP4Passwd();
            String P4CHARSET = getP4Charset(options);
            String P4COMMANDCHARSET = getP4CommandCharset(options);
            // When the options give no executable, the bare command name "p4" is used.
            String p4Exe = ObjectUtils.defaultIfNull(options.getP4(), "p4").toString();
            // Masking covers the -P argument, the P4PASSWD environment variable, and both the
            // input and the output of P4LoginCmd, which are the places the password can travel
            // through the runner.
            ICmdRunner cmdRunner = new AutoDebugCommandRunner(new CommandRunner(PathUtils.getDefaultWorkingDirectory()), new DefaultPasswordMasker() {
                @Override
                public Set<String> getMaskedCmdArguments() {
                    return ImmutableSet.of("-P");
                }

                @Override
                public Set<Class<?>> getMaskedCmdInput() {
                    return ImmutableSet.<Class<?>>of(P4LoginCmd.class);
                }

                @Override
                public Set<Class<?>> getMaskedCmdOutput() {
                    return ImmutableSet.<Class<?>>of(P4LoginCmd.class);
                }

                @Override
                public Set<String> getMaskedEnvVariables() {
                    return ImmutableSet.of("P4PASSWD");
                }
            });
            ScmCmdRunner runner = new ScmCmdRunner(cmdRunner);
            IP4Conn p4conn = new P4CliConn(runner, p4Exe, P4PORT, P4CLIENT, P4PASSWD, P4USER, P4CHARSET, P4COMMANDCHARSET);
            // Both queries go to the server through the connection, so a bad port, user or client
            // fails here and is converted by the catch blocks below.
            P4ConnectionInfo connInfo = p4conn.connectionInfo();
            P4ClientSpec clientSpec = p4conn.clientSpec();
            // A checkout that is not under the client spec root is treated as not belonging to
            // this workspace. For example, root /ws with checkout /other/dir returns null instead
            // of a configuration.
            if(checkout != null && !PathUtils.isParentPath(clientSpec.root, checkout.getAbsolutePath(), true)) {
                return null;
            } else {
                return new P4ClientConf(p4conn, connInfo, clientSpec, options.isP4ChangeContentTrigger());
            }
        } catch (P4ConfigException e) {
            // Only the message of the configuration error is carried into the
            // ScmConfigurationException.
            throw new ScmConfigurationException(e.getMessage());
        } catch (CommandLineExeMissingException e) {
            // A missing command-line executable is not an error here: the caller simply gets no
            // Perforce configuration.
            return null;
        } catch (ScmCommunicationException e) {
            throw new ScmConfigurationException(e.getMessage(), e);
        }
    }

    /**
     * P4CHARSET is not used when it is set to none, or when it is blank and the P4CHARSET
     * environment variable is none.
     */
    private String getP4Charset(IScmOptions options) {
        // For example, an option of "NONE" gives "". A blank option with the environment variable
        // set to none also gives "". A blank option with the variable unset returns the blank
        // value unchanged, and "utf8" is returned as is.
        String p4Charset = options.getP4Charset();
        if ("none".equalsIgnoreCase(p4Charset)
                 || StringUtils.isBlank(p4Charset) && "none".equalsIgnoreCase(System.getenv("P4CHARSET"))) {
            p4Charset = "";
        }
        return p4Charset;
    }

    /**
     * The result is handed to P4CliConn as its command charset argument, so an empty string means
     * no command charset is requested.
     */
    private String getP4CommandCharset(IScmOptions options) {
        if (options.getSpecifyP4CommandCharset()) {
            return "utf8";
        } else {
            return "";
        }
    }

    public String formatVersion(String versionNumber) {
        // A char plus a String concatenates, so "3" becomes "#3".
        return '#' + versionNumber;
    }

    public String formatChangelist(String changeId) {
        // For example, "1234" becomes "@1234", the changelist form of a revision spec.
        return '@' + changeId;
    }

    public String formatClientConfiguration(IScmConnectionParameters connectionParams) {
        // No textual form is produced for connection parameters; callers receive null.
        return null;
    }

    public IScmConnectionParameterLabels getClientConfigurationLabels() {
        return new ScmConnectionParameterLabels("P4PORT", "Server Address");
    }

    public boolean canMapToServer(IScmConnectionParameters config) {
        // Because mapping to a server is never offered, initializeServer below has nothing to set
        // up.
        return false;
    }

    public void initializeServer(IScmServer server, IScmConnectionParameters connectionParams) {
        // NOP
    }

    public Tuple<String> getNamedVersionDescription() {
        // Labels for the two parts of a named version: the depot path and the revision.
        return Tuple.of("Depot Path", "Version");
    }

    public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath,
            String user, InetAddress host, IProgressMonitor monitor) throws ScmConfigurationException,
                ScmCommunicationException, ScmAccessControlException {
        // nop 
   }
}
