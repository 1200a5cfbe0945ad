/*
 * Manages one GitHubEventPollThread per GitHub remote system, each run as a task in a shared
 * cached thread pool. initialize or startAfterInit calls start, which checks that the database is
 * READY and the integration is enabled. It then reads every GitHub remote system's JSON config and
 * submits a poller for each. The static threads map ties each remote system id to its poller and
 * Future, so stop and restart can find a single poller. The public static methods are
 * class-synchronized, serialising all lifecycle requests.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.manager.EngineManagerUtil;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubConfigPolling;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.collections.Pair;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GitHub integration service.
 * On start, checks all existing GH integrations and spawns a thread for each one.
 * Poll threads of single remote systems can be restarted or stopped on request.
 */
public class GitHubService {
    /**
     * The static entry points all act on this one instance.
     */
    private static final GitHubService instance = new GitHubService();

    private static final Log log = LogFactory.getLog(GitHubService.class);
    private static final ObjectMapper mapper = JsonRpcUtils.createObjectMapper();
    /**
     * Keyed by RemoteSystem id; an entry is overwritten on restart and is not removed by stopping.
     */
    private static final Map<Integer, Pair<GitHubEventPollThread, Future<?>>> threads = new ConcurrentHashMap<Integer, Pair<GitHubEventPollThread, Future<?>>>();

    private ExecutorService threadPool;
    private IEngineManager engineManager;
    private EngineManagerUtil emUtil;
    /**
     * True once at least one poller has been submitted; start() returns early while it is set, so
     * repeated calls do not create duplicate pollers.
     */
    private volatile boolean running = false;

    /**
     * Sets up the service with the given engine manager and starts polling.
     */
    public static synchronized void initialize(IEngineManager em) {
        // Must run before startAfterInit, restart or stop(rs) do useful work, since emUtil and
        // engineManager are set only here.
        Preconditions.checkNotNull(em);
        instance.engineManager = em;
        instance.emUtil = new EngineManagerUtil(em);
        instance.start();
    }

    public static synchronized void startAfterInit() {
        instance.start();
    }

    public static synchronized void shutdown() {
        instance.stop();
    }

    /**
     * A null remote system is ignored rather than failing the caller.
     */
    public static synchronized void stop(RemoteSystem rs) {
        if (rs == null) {
            return;
        }
        instance.stopPollThread(rs);
    }

    public static synchronized void restart(RemoteSystem rs) {
        if (rs == null) {
            return;
        }
        instance.restartPollThread(rs);
    }

    /**
     * Returns without changes if already running; otherwise builds a fresh pool and submits a
     * poller per configured repository.
     */
    private synchronized void start() {
        if (running) {
            return;
        }

        // The pool is created before the database and enablement checks, so an early return still
        // leaves threadPool non-null for a later restart.
        ThreadFactory namingThreadFactory = new ThreadFactoryBuilder().setNameFormat("github-poll-thread-%d").build();
        threadPool = Executors.newCachedThreadPool(namingThreadFactory);

        Engine engine = null;
        try {
            engine = emUtil.getEngine();
            if (engine.getDatabaseCondition() != DatabaseCondition.READY) {
                log.error("Cannot start GitHub integration service because the database isn't in state READY: " + engine.getDatabaseCondition().getError());
                return;
            }
            boolean enabled = engine.getSystemGlobals().getEnableGitHubIntegration();
            if (!enabled) {
                log.warn("GitHubService.start() was called, but the GitHub integration is not enabled.");
                return;
            }
            // Absent means none were found or a config failed to parse; either way no poller
            // starts and running stays false.
            Optional<Map<RemoteSystem, GitHubConfigPolling>> configs = getGHConfigs(engine);
            if (!configs.isPresent() || configs.get().isEmpty()) {
                log.info("No GitHub integrations configured");
                running = false;
                return;
            }

            Map<RemoteSystem, GitHubConfigPolling> ghConfigs = configs.get();
            try {
                // running turns true after the first successful submit; an exception ends the
                // loop, leaving earlier pollers running and later ones unstarted.
                for (Map.Entry<RemoteSystem, GitHubConfigPolling> entry : ghConfigs.entrySet()) {
                    createPollThread(entry.getKey(), entry.getValue());
                    running = true;
                }
            } catch (Exception ex) {
                log.error(ex);
            }
        } catch (EngineManagerUtil.EngineAcquisitionException e) {
            log.error(e);
        } finally {
            // The engine is acquired only to read settings and remote systems, so it is released
            // on every exit path.
            if (engine != null) {
                emUtil.release(engine);
            }
        }
    }

    /**
     * Signals each poller, then gives the pool up to 3 seconds to finish; the map is not cleared.
     */
    private synchronized void stop() {
        if (running) {
            log.info("Shutting down GitHub polling threads");
            try {
                for (Pair<GitHubEventPollThread, Future<?>> pair : threads.values()) {
                    pair.getA().stop();
                }
                threadPool.shutdown();
                threadPool.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                log.error("Interrupted during GitHub thread pool termination", e);
            }
            running = false;
        }
    }

    /**
     * Only GITHUB remote systems are handled; it does not check the database state, unlike
     * start().
     */
    private void restartPollThread(RemoteSystem rs) {
        if (!RemoteSystemToken.GITHUB.name().equals(rs.getToken())) {
            return;
        }
        Engine engine = null;
        try {
            engine = emUtil.getEngine();
            boolean enabled = engine.getSystemGlobals().getEnableGitHubIntegration();
            if (!enabled) {
                log.warn("GitHubService::restartPollThread() was called, but the GitHub integration is not enabled.");
                return;
            }

            // Blocks until the old poller's doWork has returned, so the old and new pollers never
            // poll the same repository at once.
            stopPollThread(rs);

            try {
                GitHubConfigPolling config = mapper.readValue(rs.getConfig(), GitHubConfigPolling.class);
                // Needs the pool created by start(); a failure to parse or submit is logged and
                // running is left unchanged.
                createPollThread(rs, config);
            } catch (Exception ex) {
                log.error(ex);
                return;
            }
            running = true;
        } catch (EngineManagerUtil.EngineAcquisitionException e) {
            log.error(e);
        } finally {
            if (engine != null) {
                emUtil.release(engine);
            }
        }
    }

    /**
     * Returns true if a poller was registered for this id, after waiting for it; exceptions from
     * the Future are only logged.
     */
    private boolean stopPollThread(RemoteSystem rs) {
        Pair<GitHubEventPollThread, Future<?>> pair = threads.get(rs.getId());
        if (pair != null) {
            pair.getA().stop();
            try {
                // Future.get blocks until the run method returns, which follows the stop()
                // interrupt promptly.
                pair.getB().get();
            } catch (Exception e) {
                log.error("Can't shutdown GH polling thread", e);
            }
            return true;
        }
        return false;
    }

    /**
     * Each poller gets its own handler bound to its remote system and config; put replaces any
     * previous entry for the same id.
     */
    private void createPollThread(RemoteSystem rs, GitHubConfigPolling config) throws Exception {
        GitHubEventPollThread ghThread = new GitHubEventPollThread(config, new CollabGitHubEventHandler(engineManager, rs, config));
        Future<?> ft = threadPool.submit(ghThread);
        Pair<GitHubEventPollThread, Future<?>> pair = new Pair<GitHubEventPollThread, Future<?>>(ghThread, ft);
        threads.put(rs.getId(), pair);
    }

    public Optional<Map<RemoteSystem, GitHubConfigPolling>> getGHConfigs(Engine engine) {
        // One remote system whose config fails to parse makes the whole result absent, so none of
        // the pollers start.
        List<RemoteSystem> remoteSystems = engine.remoteSystemsFind(100, RemoteSystemToken.GITHUB.name());
        if (remoteSystems.isEmpty()) {
            return Optional.absent();
        }

        Map<RemoteSystem, GitHubConfigPolling> configs = new HashMap<RemoteSystem, GitHubConfigPolling>();
        try {
            for (RemoteSystem rs : remoteSystems) {
                configs.put(rs, mapper.readValue(rs.getConfig(), GitHubConfigPolling.class));
            }
        } catch (IOException ex) {
            log.error("Couldn't parse GitHub configuration", ex);
            return Optional.absent();
        }

        return Optional.<Map<RemoteSystem, GitHubConfigPolling>>of(configs);
    }


}
