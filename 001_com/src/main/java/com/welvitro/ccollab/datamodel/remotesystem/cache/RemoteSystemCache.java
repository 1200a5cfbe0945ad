/*
 * Keeps two bounded Guava caches in one enum instance: one for file contents, and one for every
 * other loaded object under keys that start with a kind word. Each getter builds a string key,
 * returns the stored value on a hit, and otherwise runs the caller's loader and stores the result.
 * restartCache swaps in new caches; stopCache empties the current ones.
 */
package com.welvitro.ccollab.datamodel.remotesystem.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileContent;
import org.apache.commons.codec.digest.DigestUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * In-memory cache of what remote systems return, so one webhook run and the ones after it load a
 * file, commit or diff once. Keys hold the remote system id and the repository. A loader failure
 * reaches the caller as an ExecutionException whose cause is the loader's exception.
 */
public enum RemoteSystemCache {
    INSTANCE;

    private static final int MAX_FILES = 1000;
    private static final int MAX_OBJECTS = 5000;

    private Cache<String, FileContent> files = newCache(MAX_FILES);
    private Cache<String, Object> objects = newCache(MAX_OBJECTS);

    private static <V> Cache<String, V> newCache(int size) {
        return CacheBuilder.newBuilder().maximumSize(size).recordStats().build();
    }

    /**
     * Starts with empty caches.
     */
    public static void restartCache(Engine engine) {
        // New Cache objects also start the hit, miss and eviction counts again at zero, while
        // invalidateAll in stopCache leaves those counts as they are.
        INSTANCE.files = newCache(MAX_FILES);
        INSTANCE.objects = newCache(MAX_OBJECTS);
    }

    public static void stopCache() {
        INSTANCE.files.invalidateAll();
        INSTANCE.objects.invalidateAll();
    }

    /**
     * The content is returned as loaded; the copy kept carries its md5.
     */
    public FileContent getContent(RemoteSystem remoteSystem, String commitHash, String filename, Serializable repo,
                                  Callable<FileContent> loader) throws ExecutionException {
        // File keys need no kind word because files have their own cache; e.g. id 3, repo "app",
        // hash "ab12" and file "a.txt" give "[3, app, ab12, a.txt]".
        String key = key(remoteSystem.getId(), repo, commitHash, filename);
        FileContent cached = files.getIfPresent(key);
        if (cached != null) {
            return cached;
        }
        FileContent loaded = load(loader);
        // Null results and results without bytes are not stored, so the next call for the same key
        // runs the loader again.
        if (loaded != null && loaded.getContent() != null) {
            files.put(key, new FileContent(loaded.getContent(), DigestUtils.md5Hex(loaded.getContent())));
        }
        return loaded;
    }

    public <T> T getCommit(Integer remoteSystemId, String hash, Serializable repo, Callable<T> loader) throws ExecutionException {
        // The kind word keeps commit keys apart from the other kinds in the shared object cache,
        // even when the remaining values are the same.
        return getObject(key("commit", remoteSystemId, repo, hash), loader);
    }

    public <T> T getBitbucketSaasCommits(Integer remoteSystemId, String commitHash, int page, String repo, Callable<T> loader) throws ExecutionException {
        return getObject(key("commits", remoteSystemId, repo, commitHash, page), loader);
    }

    public <T> T getBitbucketServerChanges(Integer remoteSystemId, String commitHash, String prevCommitHash, String repo, Callable<T> loader) throws ExecutionException {
        return getObject(key("changes", remoteSystemId, repo, commitHash, prevCommitHash), loader);
    }

    public <T> T getBitbucketServerPRDiffs(Integer remoteSystemId, int pullRequestId, long timestamp, Callable<T> loader) throws ExecutionException {
        // This key has no repository; a new timestamp gives a new entry and a fresh load.
        return getObject(key("prdiffs", remoteSystemId, pullRequestId, timestamp), loader);
    }

    public List<String> getStats() {
        return Arrays.asList("Remote system file cache: " + format(files.stats()),
                "Remote system object cache: " + format(objects.stats()));
    }

    private static String format(CacheStats stats) {
        return "hits " + stats.hitCount() + ", misses " + stats.missCount() + ", evictions " + stats.evictionCount();
    }

    @SuppressWarnings("unchecked")
    private <T> T getObject(String key, Callable<T> loader) throws ExecutionException {
        // Guava runs the loader only on a miss and stores its result. A checked loader exception
        // arrives as ExecutionException, and a null result is raised as an exception rather than
        // stored.
        return (T) objects.get(key, (Callable<Object>) loader);
    }

    private static <T> T load(Callable<T> loader) throws ExecutionException {
        try {
            return loader.call();
        } catch (Exception e) {
            throw new ExecutionException(e);
        }
    }

    private static String key(Object... parts) {
        // Joins each part's toString inside brackets, e.g. ("changes", 2, "app", "c1", "c0") gives
        // "[changes, 2, app, c1, c0]".
        return Arrays.toString(parts);
    }
}
