/*
 * Polls one GitHub repository's event feed at a fixed interval and passes each newly seen event to
 * a handler, oldest first. run wraps doWork and logs any failure. doWork checks the config, builds
 * an HTTP client with a disk cache in a per-repository temp directory, resolves the repository,
 * then loops over events newer than the last handled id. stop can be called from another thread:
 * it clears the running flag and interrupts the thread that doWork recorded, so a sleep ends at
 * once. When doWork exits, it releases the connection pool and cache and sets the thread's
 * interrupt flag.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.polling;

import com.google.common.collect.Lists;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kohsuke.github.GHEventInfo;
import org.kohsuke.github.GHRepository;
import org.kohsuke.github.GitHub;
import org.kohsuke.github.GitHubBuilder;
import org.kohsuke.github.PagedIterable;
import org.kohsuke.github.PagedIterator;
import org.kohsuke.github.extras.OkHttpConnector;

public class GitHubEventPollThread implements Runnable {
    public static final Log log = LogFactory.getLog(GitHubEventPollThread.class);

    //required to be "volatile" due to JMM
    private volatile boolean running = true;

    /**
     * Holds the thread running doWork, or null before setup and after exit; stop and the finally
     * block both touch it under this object's lock.
     */
    private volatile Thread currentThread;

    private final GitHubConfigPolling config;

    private final CollabGitHubEventHandler eventHandler;

    public GitHubEventPollThread(GitHubConfigPolling config, CollabGitHubEventHandler eventHandler) {
        this.config = config;
        this.eventHandler = eventHandler;
    }

    @Override
    public void run() {
        // Every throwable is caught and logged here, so a failure never reaches the executor's
        // Future; only RuntimeException is logged with the repository name.
        try {
            doWork();
        } catch (RuntimeException re) {
            log.error("GitHub polling thread for " + config.getRepoName() + " has failed" , re);
        } catch (Throwable e) {
            log.error("Unhandled exception", e);
        }
    }

    public void doWork() throws RuntimeException {
        final String repoName = config.getRepoName();

        // validateFields yields a collection of problems, and any non-empty result aborts before
        // any disk or network work.
        if(!config.validateFields().isEmpty()) {
            log.error("Configuration is not valid for " + repoName);
            return;
        }

        final Cache cache;
        try {
            final File tmpDir = prepareTmpDir(repoName);
            // The response cache lives in the per-repository directory and is capped at 10 * 1024
            // * 1024 = 10485760 bytes.
            cache = new Cache(tmpDir, 10 * 1024 * 1024 /*10MB*/);
        } catch (IOException e) {
            log.error("Cannot initialize cache", e);
            return;
        }

        final OkHttpClient okHttpClient = new OkHttpClient().setCache(cache);

        try {
            final GitHubBuilder ghb = new GitHubBuilder()
                    .withOAuthToken(config.getApiToken())
                    .withConnector(new OkHttpConnector(new OkUrlFactory(okHttpClient)));

            final String apiURI = config.getApiURI();
            // The endpoint is overridden only when an API URI is configured; otherwise the
            // library's default endpoint is used.
            if (StringUtils.isNotEmpty(apiURI)) {
                ghb.withEndpoint(apiURI);
            }

            final GitHub gitHub = ghb.build();

            final GHRepository repository = gitHub.getRepository(repoName);

            final int interval = config.getPullInterval();

            log.info("Starting polling GitHub thread for " + repoName + " with interval=" + interval + "ms");
            if (StringUtils.isNotEmpty(apiURI)) {
                log.info("GitHub API URI: " + apiURI);
            }

            // This is recorded only after setup, so a stop call that comes earlier just clears the
            // running flag, and the loop then exits at its first check.
            currentThread = Thread.currentThread();

            // The baseline is the newest event id at startup, so events from before the thread
            // started are not replayed; it is 0 when the feed is empty.
            long lastId = getMostRecentEventId(repository);
            long currentId = 0;
            // count iterations with failures
            int failedAttempts = 0;

            while (running) {
                try {
                    // While no baseline exists, it is retried on each pass; otherwise every event
                    // id would count as newer than 0.
                    if (lastId == 0) {
                        lastId = getMostRecentEventId(repository);
                    }

                    // A pass that follows a failed one first backs off for 30 seconds.
                    if (failedAttempts > 0) {
                        // if last attempt has failed let is sleep
                        Thread.sleep(30000);
                    }

                    final PagedIterable<GHEventInfo> eventsIterable = repository.listEvents();
                    final PagedIterator<GHEventInfo> eventsIterator = eventsIterable.iterator();

                    // extract all events that are not yet handled, could be huge number when sync started
                    List<GHEventInfo> ghRecentEvents = new LinkedList<GHEventInfo>();
                    // The feed is read as newest first, and collection stops at the first id not
                    // above lastId, e.g. lastId 100 and feed 105, 103, 100, 98 collects 105 and
                    // 103 only.
                    while (eventsIterator.hasNext()) {
                        GHEventInfo event = eventsIterator.next();

                        if (event.getId() > lastId) {
                            ghRecentEvents.add(event);
                        } else {
                            break;
                        }
                    }

                    // reverse events to handle them in chronologic order
                    if (!ghRecentEvents.isEmpty()) {
                        // Reversing gives 103 then 105, so handlers see events in the order they
                        // happened.
                        ghRecentEvents = Lists.reverse(ghRecentEvents);

                        for (GHEventInfo ghEvent : ghRecentEvents) {
                            // This remembers the event being handled, so an event that keeps
                            // failing can later be skipped.
                            currentId = ghEvent.getId();

                            switch (ghEvent.getType()) {
                                case CREATE:
                                    eventHandler.handleCreateBranch(ghEvent);
                                    break;
                                case PULL_REQUEST:
                                    eventHandler.handlePullRequest(ghEvent);
                                    break;
                                case PULL_REQUEST_REVIEW_COMMENT:
                                    eventHandler.handleReviewComment(ghEvent);
                                    break;
                                case PUSH:
                                    eventHandler.handlePush(ghEvent);
                                    break;
                                case ISSUE_COMMENT:
                                    eventHandler.handleIssueComment(ghEvent);
                                    break;
                                case COMMIT_COMMENT:
                                    eventHandler.handleCommitComment(ghEvent);
                                    break;
                                default:
                                    // skip other events
                            }

                            // lastId advances after each handled event, so if a later handler
                            // throws, the next pass resumes after the last event that succeeded.
                            lastId = ghEvent.getId();

                            // all processed reset failed attempts count
                            failedAttempts = 0;
                        }
                    }

                    // the pass completed, reset failed attempts count
                    failedAttempts = 0;

                    // An interrupt from stop during this sleep throws InterruptedException, which
                    // ends the loop.
                    Thread.sleep(interval);
                    if (!running || Thread.currentThread().isInterrupted()) {
                        break;
                    }
                } catch (InterruptedException e) {
                    // okay, receive stop signal
                    log.debug("Shutting down gracefully");
                    break;
                } catch (Throwable t) {
                    // An unknown host is retried after 60 seconds without counting as a failure;
                    // if stop interrupts that wait, running is already false, so continue leaves
                    // the loop.
                    if (t.getCause() instanceof UnknownHostException) {
                        log.error("Can`t reach host: ", t);

                        try {
                            // if host is unknown, let is sleep for 60 seconds trying to recover
                            Thread.sleep(60000);
                        } catch (InterruptedException e) {
                            log.debug("Shutting down gracefully");
                        }
                        continue;
                    }

                    log.error("Unhandled error: " + t.getMessage(), t);

                    // failure occurs mark attempt as failed
                    if (failedAttempts < 3) {
                        failedAttempts++;
                        continue;
                    }

                    // something is going wrong, let is skip event
                    if (currentId != 0) {
                        lastId = currentId;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            log.error("Can`t reach specified repository: " + config.getRepoURI(), e);
        } catch (javax.net.ssl.SSLHandshakeException e) {
            if (config.isGitHubEnterprise()) {
                log.error("Additional SSL configuration required", e);
            } else {
                log.error(e, e);
            }
        } catch (IOException iox) {
            log.error("IO error", iox);
        } finally {
            // Because stop holds the same lock, it sees either the live thread or null and never
            // interrupts through a stale reference.
            synchronized (this) {
                currentThread = null;
            }
            // Evicting closes pooled connections so they do not outlive this thread.
            final ConnectionPool cp = okHttpClient.getConnectionPool();
            if (cp != null) {
                cp.evictAll();
            }
            try {
                cache.close();
            } catch (IOException e) {
                log.error("Cannot close cache", e);
            }
        }

        log.info("Shutting down GitHub polling thread for " + repoName);

        // set the interrupted flag
        Thread.currentThread().interrupt();
    }

    /**
     * Takes the first item of the feed as the newest event and returns its id, or 0 when the feed
     * has none.
     */
    private long getMostRecentEventId(GHRepository repository) throws IOException {
        long lastId = 0;

        final PagedIterable<GHEventInfo> eventsIterable = repository.listEvents();
        final PagedIterator<GHEventInfo> eventsIterator = eventsIterable.iterator();

        // get most recent event as latest added
        if (eventsIterator.hasNext()) {
            final GHEventInfo mostRecentEvent = eventsIterator.next();
            lastId = mostRecentEvent.getId();
        }

        return lastId;
    }

    private static File prepareTmpDir(final String repoName) throws IOException {
        // A repository name such as "owner/repo" maps to collab-http-cache/owner.repo under the
        // system temp directory, giving each repository its own cache directory.
        final File tmpDir = new File(new File(System.getProperty("java.io.tmpdir"), "collab-http-cache"), repoName.replace('/', '.'));
        try {
            Files.createDirectories(tmpDir.toPath());
        } catch (IOException e) {
            log.error("Cannot create temporary directory: " + tmpDir);
            throw new IOException("Cannot construct cache", e);
        }

        // The directory must be readable, writable and traversable; if not, deleting it is
        // attempted, and an IOException is thrown either way so doWork returns without polling.
        boolean ok = tmpDir.canWrite() && tmpDir.canRead() && tmpDir.canExecute();
        if(!ok) {
            try {
                Files.delete(tmpDir.toPath());
            } catch (IOException e) {
                log.error("Cannot delete temporary directory: " + tmpDir);
            }

            log.error("Cannot create temporary directory: " + tmpDir);
            throw new IOException("Cannot construct cache");
        } else {
            tmpDir.deleteOnExit();
        }

        return tmpDir;
    }

    /**
     * Clears the running flag before interrupting, so an interrupted sleep or wait always finds
     * the loop condition false.
     */
    public synchronized void stop() {
        running = false;
        if (currentThread != null) {
            currentThread.interrupt();
        }
    }
}
