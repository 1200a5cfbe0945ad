/*
 * Singleton that owns one thread pool and a map from remote system id to each polling thread and
 * its Future. The static synchronized entry points delegate to the instance, and initialize must
 * run first because it sets the engine manager used by every other path. start reads the enabled
 * GitHub polling remote systems from the engine and submits one GitHubEventPollThread per parsed
 * config. restart stops and resubmits a single thread, and shutdown stops them all and shuts the
 * pool. Each operation acquires an engine and releases it in a finally block.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.polling;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.manager.EngineManagerUtil;
import com.welvitro.ccollab.datamodel.manager.IEngineManager;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.collections.Pair;

import java.io.File;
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GitHubPollingService {
    private static final GitHubPollingService instance = new GitHubPollingService();
    private static final Log log = LogFactory.getLog(GitHubPollingService.class);
    private static final ObjectMapper mapper = JsonUtils.createObjectMapper();

    /**
     * Entries are never removed: stopping a thread leaves its pair here, a restart replaces it by
     * id, and stop() signals every stored thread, finished or not.
     */
    private static final Map<Integer, Pair<GitHubEventPollThread, Future<?>>> threads = new ConcurrentHashMap<Integer, Pair<GitHubEventPollThread, Future<?>>>();

    private static final String SEPARATOR = File.separator;

    private ExecutorService threadPool;

    private IEngineManager engineManager;

    private EngineManagerUtil emUtil;

    //required to be "volatile" due to JMM
    private volatile boolean running = false;

    public synchronized static void initialize(IEngineManager em) {
        Preconditions.checkNotNull(em);
        instance.engineManager = em;
        instance.emUtil = new EngineManagerUtil(em);
        instance.start();
    }

    public synchronized static void startAfterInit() {
        instance.start();
    }

    public synchronized static void shutdown() {
        instance.stop();
    }
    
    public synchronized static void stop(RemoteSystem rs) {
        if(rs == null) {
            return;
        }
        instance.stopPollThread(rs);
    }

    public synchronized static void restart(RemoteSystem rs) {
        if(rs == null) {
            return;
        }
        instance.restartPollThread(rs);
    }

    /**
     * Does nothing while running. The pool is created before the database and enablement checks,
     * so it exists even when start returns early.
     */
    private synchronized void start() {
        if (running) {
            return;
        }

        ThreadFactory namingThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat("github-poll-thread-%d")
                .build();

        threadPool = Executors.newCachedThreadPool(namingThreadFactory);

        Engine engine = null;
        try {
            engine = emUtil.getEngine();
            // Polling starts only against a database in READY state.
            if (engine.getDatabaseCondition() != DatabaseCondition.READY) {
                log.error("Cannot start GitHub Polling integration service because the database isn't in state READY: "
                        + engine.getDatabaseCondition().getError());
                return;
            }
            final boolean enabled = engine.getSystemGlobals().getEnableGitHubPollingIntegration();
            if (!enabled) {
                log.warn("GitHubService.start() was called, but the GitHub Polling integration is not enabled.");
                return;
            }

            final Optional<Map<RemoteSystem, GitHubConfigPolling>> configs = getGHConfigs(engine);
            if(!configs.isPresent() || configs.get().isEmpty()) {
                log.info("No GitHub Polling integrations configured");
                running = false;
                return;
            }

            final Map<RemoteSystem, GitHubConfigPolling> ghConfigs = configs.get();
            try {
                // running turns true after the first successful submission; if one submission
                // throws, the rest are skipped, but threads already submitted keep polling.
                for(Map.Entry<RemoteSystem, GitHubConfigPolling> entry : ghConfigs.entrySet()) {
                   createPollThread(entry.getKey(), entry.getValue());
                   running = true;
                }
            } catch (Exception ex) {
                log.error(ex);
                return;
            }
        } catch (EngineManagerUtil.EngineAcquisitionException e) {
            log.error(e);
        }finally {
            if (engine != null) {
                emUtil.release(engine);
            }
        }
    }

    private synchronized void stop() {
        if (running) {
            log.info("Shutting down GitHub polling threads");
            try {
                // Each thread gets its stop signal first, then the pool stops taking work and is
                // given at most 3 seconds to finish.
                for(Pair<GitHubEventPollThread, Future<?>> pair : threads.values()) {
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

    private void restartPollThread(RemoteSystem rs) {
        // Remote systems of any other token type are ignored.
        if(!RemoteSystemToken.GITHUB_POLLING.name().equals(rs.getToken())) {
            return;
        }

        Engine engine = null;

        try {
            engine = emUtil.getEngine();

            final boolean enabled = engine.getSystemGlobals().getEnableGitHubPollingIntegration();
            if (!enabled) {
                log.warn("GitHubService::restartPollThread() was called, but the GitHub integration is not enabled.");
                return;
            }

            // The old thread is stopped and awaited before the new one is submitted, so two
            // threads never poll for the same remote system at once.
            stopPollThread(rs);
            try {
                final GitHubConfigPolling config = mapper.readValue(rs.getConfig(), GitHubConfigPolling.class);
                createPollThread(rs, config);
            } catch (Exception ex) {
                log.error(ex);
                return;
            }

            // Marking the service running lets a later shutdown stop this thread even when start
            // found no configs.
            running = true;
        } catch (EngineManagerUtil.EngineAcquisitionException e) {
            log.error(e);
        } finally {
            if (engine != null) {
                emUtil.release(engine);
            }
        }
    }

    private boolean stopPollThread(RemoteSystem rs) {
        final Pair<GitHubEventPollThread, Future<?>> pair = threads.get(rs.getId());
        if(pair != null) {
            pair.getA().stop();

            try {
                // Future.get blocks until the thread's run method returns; stop interrupts its
                // sleep, so this normally ends soon.
                pair.getB().get();
            } catch (Exception e) {
                log.error("Can't shutdown GitHub polling thread", e);
            }
            return true;
        }
        return false;
    }

    private void createPollThread(RemoteSystem rs, GitHubConfigPolling config) throws Exception {
        // Each thread gets its own handler bound to this remote system and config.
        final GitHubEventPollThread ghThread = new GitHubEventPollThread(config, new CollabGitHubEventHandler(engineManager, rs, config));
        final Future<?> ft = threadPool.submit(ghThread);
        final Pair<GitHubEventPollThread, Future<?>> pair = new Pair<GitHubEventPollThread, Future<?>>(ghThread, ft);
        // put replaces any earlier pair for the same id.
        threads.put(rs.getId(), pair);
    }
    
    public Optional<Map<RemoteSystem, GitHubConfigPolling>> getGHConfigs(Engine engine) {
        // A remote system with an empty config string is left out of the map, so the result can be
        // present but empty.
        final List<RemoteSystem> remoteSystems = engine.remoteSystemsFind(100, RemoteSystemToken.GITHUB_POLLING.name());
        
        if (remoteSystems.isEmpty()) {
            return Optional.absent();
        }
        
        final Map<RemoteSystem, GitHubConfigPolling> configs = new HashMap<RemoteSystem, GitHubConfigPolling>();
        try {
            for (RemoteSystem rs : remoteSystems) {
                if (StringUtils.isNotEmpty(rs.getConfig())) {
                    configs.put(rs, mapper.readValue(rs.getConfig(), GitHubConfigPolling.class));
                }
            }
        } catch (IOException ex) {
            // One config that fails to parse discards all of them, so nothing is started.
            log.error("Couldn't parse GitHub Polling configuration", ex);
            return Optional.absent();
        }
        return Optional.of(configs);
    }
}
