/*
 * Adapts the P4Java library to the IPerforceClient interface. A static factory builds an IServer
 * from the scm options (port, password, user, charset, workspace), connects it and records the
 * server address. After that, each query or update goes through the shared run helper. That helper
 * swaps in a progress callback that forwards P4Java ticks to an Eclipse progress monitor. On an
 * access error about an expired session or a missing password, it logs in once with the stored
 * password and retries. File-spec results pass through processFileSpecs, which keeps valid
 * entries, logs info entries and turns error entries into exceptions, and each method wraps the
 * data in anonymous implementations of the program's own result interfaces.
 */
package com.welvitro.scm.impl.perforce;

import com.google.common.collect.Lists;
import com.perforce.p4java.Log;
import com.perforce.p4java.client.IClientSummary;
import com.perforce.p4java.client.IClientViewMapping;
import com.perforce.p4java.core.ChangelistStatus;
import com.perforce.p4java.core.IChangelist;
import com.perforce.p4java.core.IFix;
import com.perforce.p4java.core.IJob;
import com.perforce.p4java.core.IUserSummary;
import com.perforce.p4java.core.file.FileSpecOpStatus;
import com.perforce.p4java.core.file.IExtendedFileSpec;
import com.perforce.p4java.core.file.IFileRevisionData;
import com.perforce.p4java.core.file.IFileSpec;
import com.perforce.p4java.exception.AccessException;
import com.perforce.p4java.exception.ConfigException;
import com.perforce.p4java.exception.P4JavaException;
import com.perforce.p4java.impl.generic.core.file.FileSpec;
import com.perforce.p4java.impl.generic.sys.ISystemFileCommandsHelper;
import com.perforce.p4java.server.IServer;
import com.perforce.p4java.server.IServerImplMetadata;
import com.perforce.p4java.server.ServerFactory;
import com.perforce.p4java.server.callback.IProgressCallback;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.util.LoggingUtils;
import com.welvitro.util.SmartBearUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class P4JavaClient implements IPerforceClient {
    /**
     * Builds and connects a client from the options, splitting a 100-tick task into 30 ticks for
     * connecting, 40 for selecting the workspace and 30 for reading the server address; the order
     * matters because the workspace lookup and the address query both need a connected server.
     */
    static P4JavaClient create(IScmOptions options, IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException {
        // The configured port is appended unchanged after the p4jrpc scheme, so the port value
        // must be in whatever form P4Java accepts in a server URI.
        final String url = "p4jrpc://" + options.getP4Port();

        // The password is passed on whenever it is non-null, even if blank, while the user name
        // below is only set when it has non-whitespace text.
        Properties params = new Properties();
        if (options.getP4Passwd() != null) {
            params.setProperty("com.perforce.p4java.password", options.getP4Passwd());
        }
        if (StringUtils.isNotBlank(options.getP4User())) {
            params.setProperty("com.perforce.p4java.userName", options.getP4User());
        }
        final ISystemFileCommandsHelper newInstance;
        try {
            // The RPC file system helper is created reflectively, and any failure (class not
            // found, not instantiable, wrong type in the cast) becomes an unchecked
            // RuntimeException rather than a configuration error.
            newInstance = (ISystemFileCommandsHelper) Class.forName("com.perforce.p4java.impl.mapbased.rpc.sys.helper.RpcSystemFileCommandsHelper").newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The helper is registered on the factory before getServer so that the server created next
        // is built after it is in place.
        ServerFactory.setRpcFileSystemHelper(newInstance);
        final IServer server;
        try {
            // Library failures become P4JavaCommunicationException, while a port that makes the
            // URI malformed becomes a plain ScmCommunicationException.
            server = ServerFactory.getServer(url, params);
        } catch (P4JavaException e) {
            throw new P4JavaCommunicationException(e);
        } catch (URISyntaxException e) {
            throw new ScmCommunicationException(e);
        }

        // The charset is applied before connect so the connection uses it; a blank option leaves
        // the server's own default.
        if (StringUtils.isNotBlank(options.getP4Charset())) {
            server.setCharsetName(options.getP4Charset());
        }

        monitor.beginTask("Setting up server", 100);

        // Connecting runs through the run helper with an unknown tick count (-1). If the server
        // reports a password problem, a blank password yields PerforceNeedPasswordException and a
        // non-blank one triggers one login and a retry.
        run(new IP4JavaRunnable<Object>() {
                    @Override
                    public Object run() throws P4JavaException {
                        server.connect();
                        return null;
                    }
                },
                server, options.getP4Passwd(), new SubProgressMonitor(monitor, 30), -1);
        // When a workspace name is given, it is fetched by name and made the current client, which
        // the opened, resolved, where and diff methods require.
        if (StringUtils.isNotBlank(options.getP4Client())) {
            run(new IP4JavaRunnable<Object>() {
                        @Override
                        public Object run() throws P4JavaException {
                            server.setCurrentClient(server.getClient(options.getP4Client()));
                            return null;
                        }
                    },
                    server, options.getP4Passwd(), new SubProgressMonitor(monitor, 40), -1);
        } else {
            // The 40 ticks reserved for workspace selection are still consumed when no workspace
            // is configured, so the task total of 100 stays consistent.
            monitor.worked(40);
        }

        // create the P4JavaClient using the server
        P4JavaClient client = create(server, options.getP4Port(), options.getP4Passwd(), options.getP4IgnoreIntegrationHistory(),
                new SubProgressMonitor(monitor, 30));
        // Done is only reached on success; any exception above leaves this monitor's task
        // unfinished.
        monitor.done();
        return client;
    }

    /**
     * Wraps an already connected server by querying its server address once through the run
     * helper, so the address is fetched a single time and later served from the stored field.
     */
    public static P4JavaClient create(
            final IServer server,
            final String p4port,
            final String p4passwd,
            final boolean ignoreIntegrationHistory,
            IProgressMonitor monitor) throws ScmCommunicationException {
        final String serverAddress = run(new IP4JavaRunnable<String>() {
                    @Override
                    public String run() throws P4JavaException {
                        return server.getServerInfo().getServerAddress();
                    }
                },
                server, p4passwd, monitor, -1);
        return new P4JavaClient(server, p4port, p4passwd, serverAddress, ignoreIntegrationHistory);
    }

    /**
     * The connected server shared by every method; its current client and working directory act as
     * mutable state for the whole instance.
     */
    private final IServer server;
    final String p4port;
    /**
     * Kept so the run helper can log in again when a session expires; a blank value means a
     * password error becomes PerforceNeedPasswordException instead.
     */
    final String p4passwd;
    /**
     * The address reported by the server at creation time, not re-queried later.
     */
    final String serverAddress;
    final boolean isIgnoreIntegrationHistory;

    P4JavaClient(IServer server, String p4port, String p4passwd, String serverAddress, boolean ignoreIntegrationHistory) {
        this.server = server;
        this.p4port = p4port;
        this.p4passwd = p4passwd;
        this.serverAddress = serverAddress;
        this.isIgnoreIntegrationHistory = ignoreIntegrationHistory;
    }

    /**
     * @param runnable         the code to run (with the server already connected)
     * @param monitor          progress monitor
     * @param p4JavaProgressTicks number of ticks the runnable will give to {@code IProgressCallback.tick(...)}.
     *                         This is used as the "total work" for this task: the monitor is only incremented on each
     *                         P4Java progress tick, not on this method itself.
     */
    <R> R run(IP4JavaRunnable<R> runnable, IProgressMonitor monitor, int p4JavaProgressTicks) throws P4JavaCommunicationException, PerforceNeedPasswordException {
        // Instance form of the helper that supplies this client's server and stored password, so
        // instance methods only pass the body, the monitor and the expected tick count.
        return run(runnable, server, p4passwd, monitor, p4JavaProgressTicks);
    }

    /**
     * Runs one P4Java call with progress reporting and one re-login attempt. Registering null
     * returns the callback that was installed, which is kept and wrapped so outside listeners
     * still see every start, tick and stop. Each tick also advances the monitor by one unit, and a
     * total of -1 leaves the task size unknown to the monitor. The finally block always restores
     * the earlier callback and finishes the monitor, even when the call fails.
     */
    static <R> R run(IP4JavaRunnable<R> runnable, IServer server, final String p4passwd, final IProgressMonitor monitor, int p4JavaProgressTicks) throws P4JavaCommunicationException, PerforceNeedPasswordException {
        final IProgressCallback originalProgressCallback = server.registerProgressCallback(null);
        monitor.beginTask("Running P4Java operation", p4JavaProgressTicks);
        server.registerProgressCallback(new IProgressCallback() {
            @Override
            public boolean tick(int key, String tickMarker) {
                // When there is no earlier callback, the wrapper always asks P4Java to keep going;
                // otherwise the earlier callback's answer is returned, so its cancellation still
                // takes effect.
                boolean keepGoing = true;
                if (originalProgressCallback != null) {
                    keepGoing = originalProgressCallback.tick(key, tickMarker);
                }
                monitor.worked(1);

                return keepGoing;
            }

            @Override
            public void stop(int key) {
                if (originalProgressCallback != null) {
                    originalProgressCallback.stop(key);
                }
            }

            @Override
            public void start(int key) {
                if (originalProgressCallback != null) {
                    originalProgressCallback.start(key);
                }
            }
        });
        try {
            try {
                return runnable.run();
            } catch (AccessException e) {
                String message = e.getMessage();
                // Only access errors whose message matches one of the three PerforceSystem
                // patterns (invalid or unset password, expired session, logged-out session) lead
                // to the password handling; any other access error is rethrown as is.
                if (PerforceSystem.PASSWORD_INVALID_OR_UNSET_ERROR.matcher(message).find()
                        || PerforceSystem.SESSION_EXPIRED_ERROR.matcher(message).find()
                        || PerforceSystem.SESSION_LOGGED_OUT_ERROR.matcher(message).find()) {
                    if (StringUtils.isBlank(p4passwd)) {
                        // With no password to retry with, the caller gets a dedicated exception it
                        // can react to, for example by asking for a password.
                        throw new PerforceNeedPasswordException(message);
                    } else {
                        // attempt to log in again then try again
                        server.login(p4passwd);
                        // The retry happens once and outside the inner catch, so a second access
                        // error, or a failing login, falls through to the outer catch and is
                        // wrapped like any other library error.
                        return runnable.run();
                    }
                } else {
                    throw e;
                }
            }
        } catch (P4JavaException e) {
            // Every P4Java failure that reaches here is wrapped in P4JavaCommunicationException,
            // which keeps the original exception for callers such as testConnection.
            throw new P4JavaCommunicationException(e);
        } finally {
            server.registerProgressCallback(originalProgressCallback);
            monitor.done();
        }
    }

    /**
     * A body that runs against the connected server inside the run helper; it may throw any
     * P4JavaException, which the helper wraps.
     */
    private interface IP4JavaRunnable<R> {
        R run() throws P4JavaException;
    }

    @Override
    public void testConnection(IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException {
        try {
            run(new IP4JavaRunnable<Object>() {
                        @Override
                        public Object run() throws P4JavaException {
                            server.connect();
                            return null;
                        }
                    },
                    monitor, -1);
        } catch (P4JavaCommunicationException e) {
            // Configuration problems are rethrown as ScmConfigurationException; other failures propagate.
            if ((Object) e.getP4JavaException() instanceof ConfigException) {
                // Rethrowing with the underlying message and cause keeps the library's explanation
                // visible to whoever shows configuration errors.
                throw new ScmConfigurationException(e.getP4JavaException().getMessage(), e.getP4JavaException());
            }
            throw e;
        }
    }

    @Override
    public String getDisplayableConfiguration() {
        // Reads the user and current workspace from the server at call time, so it shows later
        // changes to the current client; with no workspace it reads "(no client)".
        return "Username=" + server.getUserName() +
                ", Client=" + (server.getCurrentClient() != null ? server.getCurrentClient().getName() : "(no client)");
    }

    @Override
    public IClient getP4Client(IProgressMonitor monitor) throws ScmCommunicationException {
        // Returns null when no workspace is current; otherwise converts the current workspace,
        // which can throw for submit options or line endings the conversion does not recognise.
        // The monitor is not used.
        return server.getCurrentClient() == null ? null : client(server.getCurrentClient());
    }

    @Override
    public String getP4Port() {
        return p4port;
    }

    @Override
    public String getServerAddress() {
        return serverAddress;
    }

    @Override
    public String getUserName() {
        return server.getUserName();
    }

    @Override
    public boolean isChangeContentTrigger() {
        // Always reports false for this implementation.
        return false;
    }

    @Override
    public boolean ignoreIntegrationHistory() {
        return isIgnoreIntegrationHistory;
    }

    @Override
    public void logStatus(org.apache.commons.logging.Log log, IProgressMonitor monitor) throws ScmCommunicationException {
        log.debug("Available P4Java impls:");
        for (IServerImplMetadata impl : ServerFactory.getAvailableImplementationMetadata()) {
            log.debug("P4Java impl: " + impl.toString());
            log.debug("screen name: " + impl.getScreenName());
            log.debug("class name: " + impl.getImplClassName());
            log.debug("impl type: " + impl.getImplType());
            log.debug("uri scheme: " + impl.getUriScheme());
            log.debug("minimum server level: " + impl.getMinimumServerLevel());
            log.debug("is default: " + impl.isDefault());
        }
        log.debug("Using IServer: " + server);
        log.debug("IServer class: " + server.getClass());
        log.debug("Server Status: " + server.getStatus());
        LoggingUtils.logProperties(log, server.getProperties());
        log.debug("Server UserName: " + server.getUserName());
        log.debug("Server CharsetName: " + server.getCharsetName());
        com.perforce.p4java.client.IClient client = server.getCurrentClient();
        if (client == null) {
            log.debug("(no client spec)");
        } else {
            log.debug("Client Name: " + client.getName());
            log.debug("Client Description: " + client.getDescription());
            log.debug("Client HostName: " + client.getHostName());
            log.debug("Client Owner Name: " + client.getOwnerName());
            log.debug("Client Root: " + client.getRoot());
        }
    }

    @Override
    public void change(final int change, final String description, IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("updating changelist", 100);
        final IChangelist changelist = run(new IP4JavaRunnable<IChangelist>() {
                    @Override
                    public IChangelist run() throws P4JavaException {
                        return server.getChangelist(change);
                    }
                },
                new SubProgressMonitor(monitor, 50), -1);
        // Only the local copy changes here; the server sees the new description after update runs
        // below.
        changelist.setDescription(description);
        run(new IP4JavaRunnable<Object>() {
                    @Override
                    public Object run() throws P4JavaException {
                        changelist.update();
                        return null;
                    }
                },
                new SubProgressMonitor(monitor, 50), -1);
        monitor.done();
    }

    @Override
    public IDescribe describe(final int change, IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("describing changelist", 100);
        final IChangelist changelist = run(new IP4JavaRunnable<IChangelist>() {
                    @Override
                    public IChangelist run() throws P4JavaException {
                        return server.getChangelist(change);
                    }
                },
                new SubProgressMonitor(monitor, 40), -1);
        List<IFileSpec> fileSpecs = run(new IP4JavaRunnable<List<IFileSpec>>() {
                    @Override
                    public List<IFileSpec> run() throws P4JavaException {
                        return changelist.getFiles(false);
                    }
                },
                new SubProgressMonitor(monitor, 60), -1);
        fileSpecs = processFileSpecs(fileSpecs, "Could not describe changelist " + change);
        final List<IDescribe.IDescribeFile> files = new ArrayList<IDescribe.IDescribeFile>(fileSpecs.size());
        // The wrappers read from the fetched file specs whenever a getter is called; the file
        // version is the end revision as a decimal string, and the action is the lowercased enum
        // name.
        for (final IFileSpec fileSpec : fileSpecs) {
            files.add(new IDescribe.IDescribeFile() {
                @Override
                public String getFileVersion() {
                    return Integer.toString(fileSpec.getEndRevision());
                }

                @Override
                public String getDepotPath() {
                    return fileSpec.getDepotPathString();
                }

                @Override
                public String getAction() {
                    return fileSpec.getAction().toString().toLowerCase();
                }
            });
        }
        // The result reads its fields from the fetched changelist at call time. It counts as
        // pending only when the status is exactly PENDING, and the change number is the one passed
        // in, not the one stored on the changelist.
        IDescribe describe = new IDescribe() {
            @Override
            public boolean isPending() {
                return ChangelistStatus.PENDING == changelist.getStatus();
            }

            @Override
            public String getDescription() {
                return changelist.getDescription();
            }

            @Override
            public Date getDate() {
                return changelist.getDate();
            }

            @Override
            public String getClient() {
                return changelist.getClientId();
            }

            @Override
            public int getChange() {
                return change;
            }

            @Override
            public String getAuthor() {
                return changelist.getUsername();
            }

            @Override
            public List<IDescribe.IDescribeFile> getFiles() {
                return files;
            }
        };
        monitor.done();
        return describe;
    }

    @Override
    public List<IDiff2> diff2(List<String> clientArgs, IProgressMonitor monitor) throws ScmCommunicationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<IFileLog> filelog(final String fullVersion, final int numRevisionsWanted, IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("getting log of file", 100);
        List<IFileSpec> fileSpecs = run(new IP4JavaRunnable<List<IFileSpec>>() {
                    @Override
                    public List<IFileSpec> run() throws P4JavaException {
                        return server.getDepotFiles(Collections.<IFileSpec>singletonList(new FileSpec(fullVersion)), false);
                    }
                },
                new SubProgressMonitor(monitor, 30), 1);
        fileSpecs = processFileSpecs(fileSpecs, "Could not find file " + fullVersion + " in depot", false/*could be empty or more than one*/);
        if (fileSpecs.size() == 0) {
            monitor.done();
            return Collections.emptyList();
        }
        if (fileSpecs.size() != 1) {
            // This leaves the monitor's task unfinished, unlike the empty case above.
            throw new ScmCommunicationException("Could not find file " + fullVersion + " in depot");
        }
        final IFileSpec file = SmartBearUtils.getFirstObject(fileSpecs);
        Map<IFileSpec, List<IFileRevisionData>> revisionHistory = run(new IP4JavaRunnable<Map<IFileSpec, List<IFileRevisionData>>>() {
                    @Override
                    public Map<IFileSpec, List<IFileRevisionData>> run() throws P4JavaException {
                        return file.getRevisionHistory(numRevisionsWanted, false, true, true, false);
                    }
                },
                new SubProgressMonitor(monitor, 70), numRevisionsWanted);
        // processFileSpecs throws if any key of the history map is an error entry. Otherwise
        // retainAll on the live key set removes map entries whose keys were only info entries, so
        // their revisions are not included.
        revisionHistory.keySet().retainAll(processFileSpecs(new ArrayList<IFileSpec>(revisionHistory.keySet()), "Could not get file history for " + fullVersion));

        List<IFileRevisionData> revisionData = new ArrayList<IFileRevisionData>();
        for (List<IFileRevisionData> fileRevisionData : revisionHistory.values()) {
            revisionData.addAll(fileRevisionData);
        }

        // the revisions may come from several files, so order them "latest first" by descending changelist id:
        Collections.sort(revisionData, new Comparator<IFileRevisionData>() {
            @Override
            public int compare(IFileRevisionData o1, IFileRevisionData o2) {
                // Negating the comparison reverses the order: revisions from changelists 7, 42 and
                // 10 come out as 42, 10, 7. Revisions in the same changelist keep their relative
                // order because the sort is stable.
                return -1 * NumberUtils.compare(o1.getChangelistId(), o2.getChangelistId());
            }
        });

        List<IFileLog> fileLogs = new ArrayList<IFileLog>(revisionData.size());
        for (final IFileRevisionData revisionDatum : revisionData) {
            // Each log entry reads from its revision record at call time; the change type is the
            // lowercased action enum name.
            fileLogs.add(new IFileLog() {
                @Override
                public String getRootDepotPath() {
                    return revisionDatum.getDepotFileName();
                }

                @Override
                public int getFileVersion() {
                    return revisionDatum.getRevision();
                }

                @Override
                public String getDescription() {
                    return revisionDatum.getDescription();
                }

                @Override
                public Date getDate() {
                    return revisionDatum.getDate();
                }

                @Override
                public String getChangeType() {
                    return revisionDatum.getAction().toString().toLowerCase();
                }

                @Override
                public int getChangeId() {
                    return revisionDatum.getChangelistId();
                }

                @Override
                public String getAuthor() {
                    return revisionDatum.getUserName();
                }
            });
        }
        monitor.done();
        return fileLogs;
    }

    @Override
    public Set<Integer> fixes(final String jobName, IProgressMonitor monitor) throws ScmCommunicationException {
        List<IFix> fixes = run(new IP4JavaRunnable<List<IFix>>() {
                    @Override
                    public List<IFix> run() throws P4JavaException {
                        return server.getFixList(null, -1, jobName, false, -1);
                    }
                },
                monitor, -1);
        Set<Integer> changelists = new HashSet<Integer>();
        for (IFix fix : fixes) {
            changelists.add(fix.getChangelistId());
        }
        return changelists;
    }

    @Override
    public List<IFstat> fstat(File localPath, IProgressMonitor monitor) throws ScmCommunicationException {
        FileSpec fileSpec = new FileSpec();
        fileSpec.setLocalPath(localPath.getAbsolutePath());
        return fstat(fileSpec, monitor);
    }

    @Override
    public List<IFstat> fstat(String depotPath, IProgressMonitor monitor) throws ScmCommunicationException {
        return fstat(new FileSpec(depotPath), monitor);
    }

    /**
     * Runs the extended-files query for one spec, with -1 for each numeric limit and null for the
     * other two arguments. Any error entry aborts. Each valid entry becomes a wrapper that reads
     * from it on demand.
     */
    private List<IFstat> fstat(final IFileSpec requestFileSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        List<IExtendedFileSpec> fileSpecs = run(new IP4JavaRunnable<List<IExtendedFileSpec>>() {
                    @Override
                    public List<IExtendedFileSpec> run() throws P4JavaException {
                        return server.getExtendedFiles(Collections.singletonList(requestFileSpec), -1, -1, -1, null, null);
                    }
                },
                monitor, 1);
        fileSpecs = processFileSpecs(fileSpecs, "Could not get fstat information on file " + requestFileSpec.getAnnotatedPreferredPathString());
        List<IFstat> fstats = new ArrayList<IFstat>(fileSpecs.size());
        for (final IExtendedFileSpec fileSpec : fileSpecs) {
            fstats.add(new IFstat() {
                @Override
                public String getLocalPath() {
                    return fileSpec.getClientPathString();
                }

                @Override
                public int getHeadRev() {
                    int headRev = fileSpec.getHeadRev();
                    // A head revision of -1 from P4Java is reported as 0; any other value passes
                    // through unchanged.
                    return headRev == -1 ? 0 : headRev;
                }

                @Override
                public int getHaveRev() {
                    int haveRev = fileSpec.getHaveRev();
                    // The have revision follows the same rule, so a -1 from P4Java reads as 0.
                    return haveRev == -1 ? 0 : haveRev;
                }

                @Override
                public String getDepotPath() {
                    return fileSpec.getDepotPathString();
                }

                @Override
                public String getAction() {
                    // Returns null when the file has no action instead of failing on the enum
                    // conversion.
                    return fileSpec.getAction() == null ? null : fileSpec.getAction().toString().toLowerCase();
                }

                @Override
                public String getType() {
                    return fileSpec.getFileType();
                }
            });
        }
        return fstats;
    }

    @Override
    public Date job(final String jobName, IProgressMonitor monitor) throws ScmCommunicationException {
        IJob job = run(new IP4JavaRunnable<IJob>() {
                    @Override
                    public IJob run() throws P4JavaException {
                        return server.getJob(jobName);
                    }
                },
                monitor, -1);
        if (job != null) {
            if (job.getRawFields().containsKey("Date")) {
                String dateString = (String) job.getRawFields().get("Date");
                try {
                    return PerforceSystem.getJobDateFormat().parse(dateString);
                } catch (ParseException e) {
                    throw new ScmCommunicationException("Perforce gave an unexpected date: " + dateString);
                }
            }
        }
        // Reached both when the server returns no job and when the job has no "Date" field, so
        // both cases are reported as a missing job.
        throw new ScmCommunicationException("Perforce job '" + jobName + "' does not exist");
    }

    @Override
    public List<IOpened> opened(IProgressMonitor monitor) throws ScmCommunicationException {
        // A null argument list makes the helper send the opened command with no arguments.
        return opened((List<String>) null, monitor);
    }

    @Override
    public IOpened opened(File localPath, IProgressMonitor monitor) throws ScmCommunicationException {
        // The absolute local path is the only argument, and the first parsed record is returned.
        return SmartBearUtils.getFirstObject(opened(Collections.singletonList(localPath.getAbsolutePath()), monitor));
    }

    /**
     * Runs the raw opened command through execMapCmd and turns each returned map into a record
     * with PerforceCommandOpened.parseRecord. The current client is only checked for presence; it
     * is not passed to the command.
     */
    private List<IOpened> opened(final List<String> args, IProgressMonitor monitor) throws ScmCommunicationException {
        com.perforce.p4java.client.IClient client = server.getCurrentClient();
        if (client == null) {
            throw new ScmCommunicationException("Cannot get opened data because no client is configured");
        }
        Map<String, Object>[] rawOpenedResults = run(new IP4JavaRunnable<Map<String, Object>[]>() {
                    @Override
                    public Map<String, Object>[] run() throws P4JavaException {
                        return server.execMapCmd("opened", args == null ? ArrayUtils.EMPTY_STRING_ARRAY : args.toArray(ArrayUtils.EMPTY_STRING_ARRAY), null);
                    }
                },
                monitor, -1);
        List<IOpened> results = Lists.newArrayListWithExpectedSize(rawOpenedResults.length);
        for (Map<String, Object> rawOpened : rawOpenedResults) {
            results.add(PerforceCommandOpened.parseRecord(rawOpened));
        }
        return results;
    }

    @Override
    public byte[] print(final String revisionPath, int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("printing file", 100);
        InputStream contents = null;
        byte[] bytes;
        try {
            contents = run(new IP4JavaRunnable<InputStream>() {
                        @Override
                        public InputStream run() throws P4JavaException {
                            return server.getFileContents(Collections.<IFileSpec>singletonList(new FileSpec(revisionPath)), false, true);
                        }
                    },
                    new SubProgressMonitor(monitor, 10), 1);
            try {
                // Every non-positive limit (0 or any negative) is turned into -1 before it is
                // handed to the reader, so callers may pass 0 and -1 alike.
                if (maxContentSize <= 0) {
                    maxContentSize = -1;
                }
                bytes = IOUtilsWithProgress.toByteArray(contents, maxContentSize, new SubProgressMonitor(monitor, 90));
            } catch (IOException e) {
                throw new ScmCommunicationException("Could not print file " + revisionPath, e);
            }
        } finally {
            // The stream is closed in every case, including when the read fails or the content
            // call throws before anything is assigned.
            IOUtils.closeQuietly(contents);
        }
        monitor.done();
        return bytes;
    }

    @Override
    public IProtects protects(String user, InetAddress host, String depotPath, IProgressMonitor monitor) throws ScmCommunicationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<IResolved> resolved(final String localPath, IProgressMonitor monitor) throws ScmCommunicationException {
        final com.perforce.p4java.client.IClient client = server.getCurrentClient();
        if (client == null) {
            throw new ScmCommunicationException("Cannot get resolved information because no client is configured");
        }
        final FileSpec file = new FileSpec();
        file.setClientPath(localPath);
        List<IFileSpec> fileSpecs = run(new IP4JavaRunnable<List<IFileSpec>>() {
                    @Override
                    public List<IFileSpec> run() throws P4JavaException {
                        return client.resolvedFiles(Collections.<IFileSpec>singletonList(file), true);
                    }
                },
                monitor, 1);
        fileSpecs = processFileSpecs(fileSpecs, "Could not get resolved information for " + localPath, false);
        List<IResolved> result = new ArrayList<IResolved>(fileSpecs.size());
        for (final IFileSpec fileSpec : fileSpecs) {
            // Each entry exposes the file it was resolved from and the end revision of that source
            // range, read from the spec at call time.
            result.add(new IResolved() {
                @Override
                public String getFromFile() {
                    return fileSpec.getFromFile();
                }

                @Override
                public int getEndFromRev() {
                    return fileSpec.getEndFromRev();
                }
            });
        }
        return result;
    }

    @Override
    public void submit(final int change, IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("submitting changelist", 100);
        final IChangelist changelist = run(new IP4JavaRunnable<IChangelist>() {
                    @Override
                    public IChangelist run() throws P4JavaException {
                        return server.getChangelist(change);
                    }
                },
                new SubProgressMonitor(monitor, 30), -1);
        run(new IP4JavaRunnable<Object>() {
                    @Override
                    public Object run() throws P4JavaException {
                        changelist.submit(false);
                        return null;
                    }
                },
                new SubProgressMonitor(monitor, 70), -1);
        monitor.done();
    }

    @Override
    public List<IPerforceUser> users(IProgressMonitor monitor) throws ScmCommunicationException {
        List<IUserSummary> p4jUsers = run(new IP4JavaRunnable<List<IUserSummary>>() {
                    @Override
                    public List<IUserSummary> run() throws P4JavaException {
                        return server.getUsers(null, -1);
                    }
                },
                monitor, -1);
        List<IPerforceUser> users = new ArrayList<IPerforceUser>(p4jUsers.size());
        for (final IUserSummary user : p4jUsers) {
            users.add(new IPerforceUser() {
                @Override
                public String getLogin() {
                    return user.getLoginName();
                }

                @Override
                public String getFullName() {
                    return user.getFullName();
                }

                @Override
                public String getEmail() {
                    return user.getEmail();
                }
            });
        }
        return users;
    }

    @Override
    public IWhere where(String queryPath, IProgressMonitor monitor) throws ScmCommunicationException {
        // The path is sent as a single file spec, so it must be in a syntax FileSpec accepts.
        return where(new FileSpec(queryPath), monitor);
    }

    @Override
    public IWhere where(File workingDir, IProgressMonitor monitor) throws ScmCommunicationException {
        // Changes the server's working directory for the duration of one query and restores it in
        // finally even on failure. Concurrent use of the same instance would see the temporary
        // directory.
        String originalWorkingDir = server.getWorkingDirectory();
        try {
            server.setWorkingDirectory(workingDir.getAbsolutePath());
            // A null spec makes the private overload call where without a file list, so the answer
            // is for the working directory just set.
            return where((IFileSpec) null, monitor);
        } finally {
            server.setWorkingDirectory(originalWorkingDir);
        }
    }

    /**
     * Needs a current workspace. It maps the given spec, or the working directory when the spec is
     * null, and keeps the last valid entry returned. Any error entry throws, and an empty result
     * is reported separately as an error.
     */
    private IWhere where(final IFileSpec fileSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        final com.perforce.p4java.client.IClient client = server.getCurrentClient();
        if (client == null) {
            throw new ScmCommunicationException("Cannot get where information because no client is configured");
        }
        List<IFileSpec> fileSpecs = run(new IP4JavaRunnable<List<IFileSpec>>() {
                    @Override
                    public List<IFileSpec> run() throws P4JavaException {
                        return client.where(fileSpec == null ? null : Collections.singletonList(fileSpec));
                    }
                },
                monitor, 1);
        fileSpecs = processFileSpecs(fileSpecs, "Could not get where information");
        final IFileSpec where = SmartBearUtils.getLastObject(fileSpecs);
        if (where == null) {
            throw new ScmCommunicationException("Error getting where information");
        }
        return new IWhere() {
            @Override
            public String getMachinePath() {
                // The machine path is the local path string; depot and client forms come from the
                // same entry.
                return where.getLocalPathString();
            }

            @Override
            public String getDepotPath() {
                return where.getDepotPathString();
            }

            @Override
            public String getClientPath() {
                return where.getClientPathString();
            }
        };
    }

    @Override
    public Collection<String> files(final String fileSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        List<IFileSpec> fileSpecs = run(new IP4JavaRunnable<List<IFileSpec>>() {
                    @Override
                    public List<IFileSpec> run() throws P4JavaException {
                        return server.getDepotFiles(Collections.<IFileSpec>singletonList(new FileSpec(fileSpec)), false);
                    }
                },
                monitor, -1);
        fileSpecs = processFileSpecs(fileSpecs, "Error listing files for '" + fileSpec + "'");
        List<String> depotPaths = new ArrayList<String>(fileSpecs.size());
        for (IFileSpec p4jFileSpec : fileSpecs) {
            depotPaths.add(p4jFileSpec.getDepotPathString());
        }
        return depotPaths;
    }

    @Override
    public IClient client(final String client, IProgressMonitor monitor) throws ScmCommunicationException {
        com.perforce.p4java.client.IClient p4jClient = run(new IP4JavaRunnable<com.perforce.p4java.client.IClient>() {
                    @Override
                    public com.perforce.p4java.client.IClient run() throws P4JavaException {
                        return server.getClient(client);
                    }
                },
                monitor, -1);
        return client(p4jClient);
    }

    @Override
    public List<File> diff(final DiffOutputCriteria criteria, IProgressMonitor monitor) throws ScmCommunicationException {
        if (server.getCurrentClient() == null) {
            throw new ScmCommunicationException("Cannot run diff because no client is configured");
        }
        List<IFileSpec> fileSpecs = run(new IP4JavaRunnable<List<IFileSpec>>() {
                    @Override
                    public List<IFileSpec> run() throws P4JavaException {
                        // The five criterion comparisons go to separate flags, so at most one of
                        // them is true for a given criterion, and a criterion not listed sets none
                        // of them. The third argument is always true and the sixth always false.
                        return server.getCurrentClient().getDiffFiles(null, -1, true,
                                criteria == DiffOutputCriteria.OPENED_DIFFERENT_MISSING,
                                criteria == DiffOutputCriteria.OPENED_FOR_INTEGRATE,
                                criteria == DiffOutputCriteria.UNOPENED_MISSING,
                                criteria == DiffOutputCriteria.UNOPENED_DIFFERENT,
                                false,
                                criteria == DiffOutputCriteria.OPENED_SAME);
                    }
                },
                monitor, -1);
        fileSpecs = processFileSpecs(fileSpecs, "Error running 'diff'");
        List<File> files = new ArrayList<File>();
        for (IFileSpec fileSpec : fileSpecs) {
            files.add(new File(fileSpec.getClientPathString()));
        }
        return files;
    }

    /**
     * Converts a P4Java workspace spec into the program's IClient. Submit option and line ending
     * are checked and mapped once, up front, so an unrecognised value fails here rather than later
     * in a getter. Every other getter reads from the workspace spec at call time.
     */
    private static IClient client(final com.perforce.p4java.client.IClient p4jClient) throws ScmCommunicationException {
        IClientSummary.IClientSubmitOptions submitOptions = p4jClient.getSubmitOptions();
        final IClient.SubmitOption submitOption;
        // The flags are checked in a fixed order and the first true one wins. A spec with both the
        // submit-unchanged and reopen flags gets SUBMIT_UNCHANGED_PLUS_REOPEN, and one with none
        // of the six flags is rejected.
        if (submitOptions.isSubmitunchangedReopen()) {
            submitOption = IClient.SubmitOption.SUBMIT_UNCHANGED_PLUS_REOPEN;
        } else if (submitOptions.isSubmitunchanged()) {
            submitOption = IClient.SubmitOption.SUBMIT_UNCHANGED;
        } else if (submitOptions.isRevertunchangedReopen()) {
            submitOption = IClient.SubmitOption.REVERT_UNCHANGED_PLUS_REOPEN;
        } else if (submitOptions.isRevertunchanged()) {
            submitOption = IClient.SubmitOption.REVERT_UNCHANGED;
        } else if (submitOptions.isLeaveunchangedReopen()) {
            submitOption = IClient.SubmitOption.LEAVE_UNCHANGED_PLUS_REOPEN;
        } else if (submitOptions.isLeaveunchanged()) {
            submitOption = IClient.SubmitOption.LEAVE_UNCHANGED;
        } else {
            throw new ScmCommunicationException("Unrecognized SubmitOptions: " + submitOptions);
        }
        IClientSummary.ClientLineEnd p4jLineEnd = p4jClient.getLineEnd();
        // Only the five listed constants are accepted, so any other constant, including one a
        // newer library might add, is rejected before the mapping below.
        switch (p4jLineEnd) {
            case LOCAL:
            case UNIX:
            case MAC:
            case WIN:
            case SHARE:
                break;
            default:
                throw new ScmCommunicationException("Unrecognized LineEnd value: " + p4jLineEnd);
        }
        // After the switch only five values remain, so the final branch of the chain can only be
        // SHARE.
        final IClient.LineEnd lineEnd = p4jLineEnd == IClientSummary.ClientLineEnd.LOCAL ? IClient.LineEnd.LOCAL :
                p4jLineEnd == IClientSummary.ClientLineEnd.UNIX ? IClient.LineEnd.UNIX :
                        p4jLineEnd == IClientSummary.ClientLineEnd.MAC ? IClient.LineEnd.MAC :
                                p4jLineEnd == IClientSummary.ClientLineEnd.WIN ? IClient.LineEnd.WIN :
                                        IClient.LineEnd.SHARE;
        return new IClient() {
            @Override
            public String getClient() {
                return p4jClient.getName();
            }

            @Override
            public String getOwner() {
                return p4jClient.getOwnerName();
            }

            @Override
            public Date getUpdate() {
                return p4jClient.getUpdated();
            }

            @Override
            public Date getAccess() {
                return p4jClient.getAccessed();
            }

            @Override
            public String getHost() {
                return p4jClient.getHostName();
            }

            @Override
            public String getDescription() {
                return p4jClient.getDescription();
            }

            @Override
            public String getRoot() {
                return p4jClient.getRoot();
            }

            @Override
            public List<String> getAltRoots() {
                return p4jClient.getAlternateRoots();
            }

            @Override
            public EnumSet<Option> getOptions() {
                // The option set is rebuilt on every call from the five boolean flags; options
                // that are off are simply absent, so a spec with none set gives an empty set.
                IClientSummary.IClientOptions p4jOptions = p4jClient.getOptions();
                EnumSet<Option> options = EnumSet.noneOf(Option.class);
                if (p4jOptions.isAllWrite()) {
                    options.add(Option.ALLWRITE);
                }
                if (p4jOptions.isClobber()) {
                    options.add(Option.CLOBBER);
                }
                if (p4jOptions.isLocked()) {
                    options.add(Option.LOCKED);
                }
                if (p4jOptions.isModtime()) {
                    options.add(Option.MODTIME);
                }
                if (p4jOptions.isRmdir()) {
                    options.add(Option.RMDIR);
                }
                return options;
            }

            @Override
            public SubmitOption getSubmitOption() {
                return submitOption;
            }

            @Override
            public LineEnd getLineEnd() {
                return lineEnd;
            }

            @Override
            public List<String> getView() {
                // Each view line is the depot side, one space, then the client side as returned by
                // getClient(true), in the order of the spec's entry list.
                List<IClientViewMapping> mappings = p4jClient.getClientView().getEntryList();
                List<String> view = new ArrayList<String>(mappings.size());
                for (IClientViewMapping mapping : mappings) {
                    view.add(mapping.getDepotSpec() + " " + mapping.getClient(true));
                }
                return view;
            }
        };
    }

    @SuppressWarnings("unchecked")
    static <F extends IFileSpec> List<F> processFileSpecs(List<F> fileSpecs, String errorMessagePrefix,
                                                          boolean throwOnError) throws ScmCommunicationException {
        if (fileSpecs == null) {
            return Collections.emptyList();
        }
        List<F> errors = new ArrayList<F>(fileSpecs.size());
        List<F> files = new ArrayList<F>(fileSpecs.size());
        for (F fileSpec : fileSpecs) {
            switch (fileSpec.getOpStatus()) {
                case INFO:
                    LOG.debug(fileSpec.getStatusMessage());
                    break;
                case VALID:
                    files.add(fileSpec);
                    break;
                case CLIENT_ERROR:
                case ERROR:
                case UNKNOWN:
                    errors.add(fileSpec);
                    break;
                default:
                    throw new RuntimeException("Unrecognized FileSpec opStatus");
            }
        }
        if (!errors.isEmpty()) {
            StringBuilder message = new StringBuilder();
            // The prefix is left out entirely when blank. With two or more errors a newline
            // follows the colon so each error starts on its own line. For example, two server
            // errors under prefix P give "P: ", a newline, then two lines each starting "Perforce
            // Server Error: ".
            if (StringUtils.isNotBlank(errorMessagePrefix)) {
                message.append(errorMessagePrefix).append(": ");
                if (errors.size() > 1) {
                    message.append('\n');
                }
            }
            for (int i = 0; i < errors.size(); i++) {
                F error = errors.get(i);
                if (i > 0) {
                    message.append('\n');
                }
                FileSpecOpStatus status = error.getOpStatus();
                // The label tells a server error from a client error; UNKNOWN entries are labelled
                // as unknown results.
                if (status == FileSpecOpStatus.ERROR) {
                    message.append("Perforce Server Error: ");
                } else if (status == FileSpecOpStatus.CLIENT_ERROR) {
                    message.append("Perforce Client Error: ");
                } else {
                    message.append("Unknown results: ");
                }
                message.append(error.getStatusMessage());
            }
            // The exception is built in both modes so that, when not thrown, the full message
            // still goes to the debug log with the stack trace.
            ScmCommunicationException exception = new ScmCommunicationException(message.toString());
            if (throwOnError) {
                throw exception;
            } else {
                // log the errors but don't stop processing:
                LOG.debug("Ignoring error", exception);
            }
        }
        return files;
    }

    /**
     * Throwing form used by most callers: any error entry aborts the operation.
     */
    static <F extends IFileSpec> List<F> processFileSpecs(List<F> fileSpecs,
                                                          String errorMessagePrefix) throws ScmCommunicationException {
        return processFileSpecs(fileSpecs, errorMessagePrefix, true);
    }

    /**
     * Shared logger for the static file-spec processing; the static block below wraps P4Java's log
     * callback once when the class is initialised, so library log messages pass through that
     * wrapper.
     */
    private static final org.apache.commons.logging.Log LOG = LogFactory.getLog(P4JavaClient.class);

    static {
        // wrap P4Java's log callback:
        Log.setLogCallback(P4JavaLogCallbackWrapper.wrapperOnce(Log.getLogCallback()));
    }
}
