/*
 * Polls one GitHub repository's event feed in a loop and forwards new pull request, review
 * comment, push, issue comment and commit comment events to the handler, oldest first. The run
 * method wraps doWork so that failures are only logged. doWork validates the config, builds an
 * OkHttp client with a 10 MiB disk cache, records the newest existing event id as a baseline and
 * then polls every 3 seconds. It stops when stop() clears the running flag or the thread is
 * interrupted. It also tears down the connection pool and cache on the way out.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubConfigPolling;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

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
    /**
     * Read by the poll loop on each pass; volatile so that a stop() call from another thread is
     * seen without locking.
     */
    private volatile boolean running = true;
    /**
     * Set only once polling begins and cleared in the finally block, both under this object's
     * monitor or volatile, so stop() interrupts only while the loop owns the thread.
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
        try {
            doWork();
        } catch (RuntimeException re) {
            log.error("GitHub polling thread for " + config.getRepoName() + " has failed", re);
        } catch (Throwable e) {
            log.error("Uhandled exception", e);
        }
    }

    /**
     * Runs until stopped and returns normally in every path shown, since IOException and loop
     * errors are caught here; an invalid config or cache setup failure returns before any network
     * call.
     */
    public void doWork() throws RuntimeException {
        if (!config.validateFields().isEmpty()) {
            log.error("Configuration is not valid");
            return;
        }

        Cache cache;
        try {
            // One cache directory per repository name, so two pollers for different repositories
            // do not share cache files.
            File tmpDir = prepareTmpDir(config.getRepoName());
            cache = new Cache(tmpDir, 10 * 1024 * 1024);
        } catch (IOException e) {
            // can't recover from this
            log.error("Cannot initalize cache", e);
            return;
        }

        OkHttpClient okHttpClient = new OkHttpClient().setCache(cache);
        try {
            GitHubBuilder ghb = new GitHubBuilder()
                    .withOAuthToken(config.getApiToken())
                    .withConnector(new OkHttpConnector(new OkUrlFactory(okHttpClient)));
            if (StringUtils.isNotEmpty(config.getApiURI())) {
                ghb.withEndpoint(config.getApiURI());
            }
            GitHub gitHub = ghb.build();

            // The baseline is taken before the loop so events already present at startup are never
            // dispatched; only events with a higher id are handled.
            GHRepository repository = gitHub.getRepository(config.getRepoName());

            // get newest event
            long lastId = getMostRecentEventId(repository);

            log.info("Starting polling GitHub thread");

            // If stop() ran before this point, running is already false and the loop body never
            // executes, so no interrupt is needed.
            currentThread = Thread.currentThread();
            boolean delay = false;
            // start the loop
            while (running) {
                try {
                    // Set only by the Throwable catch, giving a 30 second back-off before retrying
                    // after an error instead of the normal 3 second pace.
                    if (delay) {
                        Thread.sleep(30000);
                        delay = false;
                    }

                    PagedIterable<GHEventInfo> eventsIterable = repository.listEvents();
                    PagedIterator<GHEventInfo> eventsIterator = eventsIterable.iterator();

                    // collect all events newer than the last known one
                    List<GHEventInfo> ghRecentEvents = new LinkedList<GHEventInfo>();
                    // Iterates every page the listing returns, filtering by id rather than
                    // stopping at the first old event.
                    while (eventsIterator.hasNext()) {
                        GHEventInfo event = eventsIterator.next();
                        if (event.getId() > lastId) {
                            ghRecentEvents.add(event);
                        }
                    }

                    // order, process
                    if (!ghRecentEvents.isEmpty()) {
                        // The listing is treated as newest-first, so reversing yields oldest-first
                        // dispatch; with lastId 100 and listed ids 105, 103, 101, 99, the handler
                        // sees 101, 103, 105.
                        ghRecentEvents = Lists.reverse(ghRecentEvents);

                        for (GHEventInfo ghEvent : ghRecentEvents) {
                            switch (ghEvent.getType()) {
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
                                // ignore rest
                            }

                            // Advanced after each handled event, so if a handler throws on 103 in
                            // that example, lastId stays 101 and 103 and 105 are fetched again
                            // after the back-off.
                            lastId = ghEvent.getId();
                        }
                    }
                    // Sleep throws InterruptedException if stop() interrupts during it; the
                    // explicit check covers a stop that arrives while events were being processed.
                    Thread.sleep(3000);
                    if (!running || Thread.currentThread().isInterrupted()) {
                        break;
                    }
                } catch (InterruptedException e) {
                    // Interrupt is the normal shutdown signal from stop(), so it ends the loop
                    // rather than triggering the back-off.
                    log.debug("Shutting down gracefully");
                    break;
                } catch (Throwable t) {
                    // Any other failure, including a handler exception, keeps the loop alive; the
                    // delay flag makes the next pass wait 30 seconds first.
                    log.error("Unhandled error: " + t.getMessage(), t);
                    delay = true;
                }
            }
        } catch (IOException iox) {
            log.error("IO error", iox);
        } finally {
            // Uses the same monitor as stop(), so stop() either sees the thread before it is
            // cleared or sees null and interrupts nothing.
            synchronized (this) {
                currentThread = null;
            }
            // Cleanup runs after normal exit or an IOException from client setup, so the pooled
            // connections and cache files are released either way.
            ConnectionPool cp = okHttpClient.getConnectionPool();
            if (cp != null) {
                cp.evictAll();
            }
            try {
                cache.close();
            } catch (IOException e) {
                log.error("Cannot close cache", e);
            }
        }

        log.info("Shutting down GitHub polling thread");
        // Leaves the pool thread's interrupt flag set on return, restoring it after a caught
        // InterruptedException had cleared it.
        Thread.currentThread().interrupt();
    }

    /**
     * Returns the id of the first listed event, or 0 for a repository with no events, which makes
     * every later event count as new.
     */
    private long getMostRecentEventId(GHRepository repository) throws IOException {
        long lastId = 0;
        PagedIterable<GHEventInfo> eventsIterable = repository.listEvents();
        PagedIterator<GHEventInfo> eventsIterator = eventsIterable.iterator();
        if (eventsIterator.hasNext()) {
            GHEventInfo mostRecentEvent = eventsIterator.next();
            lastId = mostRecentEvent.getId();
        }
        return lastId;
    }

    /**
     * For a repository name owner/project the directory becomes
     * java.io.tmpdir/collab-http-cache/owner.project, since slashes would otherwise create nested
     * folders.
     */
    private static File prepareTmpDir(String repoName) throws IOException {
        // local dir
        File tmpDir = new File(new File(System.getProperty("java.io.tmpdir"), "collab-http-cache"),
                repoName.replace('/', '.'));

        if (!tmpDir.exists()) {
            if (!tmpDir.mkdirs()) {
                tmpDir.delete();
                log.error("Cannot create temporary directory: " + tmpDir);
                throw new IOException("Cannot construct cache");
            }
        }
        // Checked even when the directory already existed, because an existing path may be a file
        // or lack the permissions the cache needs.
        boolean ok = tmpDir.exists()
                && tmpDir.isDirectory()
                && tmpDir.canWrite()
                && tmpDir.canRead()
                && tmpDir.canExecute();

        if (!ok) {
            tmpDir.delete();
            log.error("Cannot create temporary directory: " + tmpDir);
            throw new IOException("Cannot construct cache");
        }

        // File.deleteOnExit removes a directory only if it is empty at JVM exit, so cached files
        // can keep it in place.
        tmpDir.deleteOnExit();
        return tmpDir;
    }


    /**
     * Safe to call before polling starts or after it ends; clearing running alone is enough in
     * both cases.
     */
    public synchronized void stop() {
        running = false;
        if (currentThread != null) {
            currentThread.interrupt();
        }
    }
}
