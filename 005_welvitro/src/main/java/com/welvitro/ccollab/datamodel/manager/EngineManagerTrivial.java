/*
 * Hands out engines straight from the factory with no pooling, and putBack calls saveAll and then
 * closes the engine, passing on the caller's success flag.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * A trivial engine manager that creates a new engine for each request.
 *
 */
public class EngineManagerTrivial implements IEngineManager {
    protected final IEngineFactory factory;

    public EngineManagerTrivial(IEngineFactory factory) {
        this.factory = factory;
    }

    @Override
    public Engine acquire() throws Exception {
        return factory.createEngine();
    }

    @Override
    public void putBack(Engine engine, boolean successful) {
        if (engine.getLog().isDebugEnabled()) {
            engine.getLog().debug("engine manager: putting back: " + engine + "; successful=" + successful);
        }
        // saveAll runs even when successful is false; close receives the flag.
        engine.saveAll();
        engine.close(successful);
    }
}
