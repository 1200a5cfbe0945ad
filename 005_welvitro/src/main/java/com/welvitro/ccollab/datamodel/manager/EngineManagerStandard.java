package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.Engine;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the standard engine manager that maintains a @{EngineManagerStandard#maxNumToCache}
 * cache of engine objects.
 */
public class EngineManagerStandard extends EngineManagerBase {
    /**
     * Maximum number of engine objects we will keep laying around in a cache
     */
    private static final int maxNumToCache = 5;

    /**
     * The maximum number of cached objects.  If the engine becomes too large, then it will effectively leak memory,
     * so we put a cap on it.
     */
    private static final int maxNumCachedObjects = 250;


    /**
     * Constructor
     *
     * @param aCreator For creating engine objects, we rely upon aCreator
     */
    public EngineManagerStandard(IEngineCreator aCreator) {
        super(aCreator);
    }


    /**
     * Called to utilize a new Engine object
     *
     * @return An Engine object
     * @throws Exception if an Engine object cannot be created
     */
    @Override
    public synchronized Engine acquire() throws Exception {
        Engine engine = null;

        // The cache is used last-in first-out. Engines that are invalid or need an upgrade are
        // closed, and the loop tries the next one until one passes or the cache is empty.
        while (engine == null && cache.size() > 0) {
            engine = (Engine) cache.remove(cache.size() - 1);
            engine.getLog().debug("engine manager: using cached: " + engine);
            boolean isValid = true;

            try {
                if (!engine.isValid()) {
                    engine.getLog().debug("engine manager: discarding cached: connection invalid");
                    isValid = false;
                }
                if (!engine.getDatabaseCondition().isDataModelCompatible()) {
                    engine.getLog().debug("engine manager: discarding cached: needs upgrade");
                    isValid = false;
                }
            } catch (Throwable t) {
                // Any Throwable raised while checking counts as invalid, so a broken engine is
                // closed instead of handed out.
                engine.getLog().debug("engine manager: discarding cached: " + t.getMessage());
                isValid = false;
            }

            if (!isValid) {
                close(engine);
                engine.getLog().debug("engine manager: will try to acquire another engine object");
                engine = null;
            }
        }

        if (engine == null) {
            // Used only when the cache had nothing usable. A failure in the creator propagates to
            // the caller.
            engine = super.acquire();
            engine.getLog().debug("engine manager: created new: " + engine);
        }

        return engine;
    }


    /**
     * This is the method which must be called to put back an Engine object
     * This can definitely be overridden in case an engine pool needs to be
     * maintained.
     */
    @Override
    public synchronized void putBack(Engine eng, boolean success) {
        // Saving comes before any caching decision, so changes are written even for engines that
        // end up closed below.
        super.putBack(eng, success);
        boolean addToCache = true;

        // IMPORTANT:  having a static object changed when using this engine manager causes
        // every engine to be dropped, not just one.  This assumes that at least one static object
        // that is modified by any given engine is modified by all other engines, which may not be true.
        if (eng.hasChangedStaticObject()) {
            eng.getLog().debug("engine manager: cache completely cleared due to change in statics");
            // A static change drops every cached engine. The returned one is closed as well and
            // never enters the cache.
            deleteAllEngines();
            eng.close(true);
            return;
        }

        // remove all unwanted junk
        eng.purgeCaches(false);

        // Don't cache the object if it contains more cached objects than we
        // believe is healthy to hold onto (250 cached objects before we close the engine).
        // If cached objects aren't being cleaned up periodically, there could be an ever growing
        // memory leak.
        int numCachedObjects = eng.getNumCachedObjects();
        // The count is taken after purging. Only more than 250 rejects the engine, so exactly 250
        // is still cached.
        if (numCachedObjects > maxNumCachedObjects) {
            eng.getLog().debug("engine manager: not caching because already has " + numCachedObjects +
                    " cached objects: " + eng);
            eng.close(true);
            addToCache = false;
        }

        if (addToCache) {
            // New engines are appended and acquire takes from the end, so index 0 is the least
            // recently returned. Evicting it keeps the size at 5 or fewer.
            if (cache.size() >= maxNumToCache) {
                eng.getLog().debug("engine manager: dropping old cache element: " + cache.get(0));
                deleteEngine(0);
            }

            cache.add(eng);

            eng.getLog().debug("engine manager: caching engine object " + eng +
                    " with " + numCachedObjects + " objects; now have " + cache.size());
        }
    }

    private void deleteEngine(int idx) {
        Engine eng = (Engine) cache.remove(idx);
        close(eng);
    }

    private void deleteAllEngines() {
        while (cache.size() > 0) {
            // Removing from the end avoids shifting the remaining elements on each removal.
            deleteEngine(cache.size() - 1);
        }
    }

    /**
     * Engine objects that are cached and ready to be used
     */
    private List cache = new ArrayList<>(maxNumToCache);
}
