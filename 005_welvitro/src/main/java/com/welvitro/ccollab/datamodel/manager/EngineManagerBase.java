package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * Every acquire makes a new engine through the creator, and close always passes true to the
 * engine.
 */
public abstract class EngineManagerBase implements IEngineManager {
    /**
     * A factory object that will actually be creating the engines.
     */
    protected final IEngineCreator creator;


    protected EngineManagerBase(IEngineCreator aCreator) {
        creator = aCreator;
    }

    /**
     * @return An Engine object
     * @throws Exception if an Engine object cannot be created
     */
    public Engine acquire() throws Exception {
        return creator.createEngine();
    }

    /**
     * This is the method which must be called to save the changes to DB after each usage of the Engine object.
     */
    public void putBack(Engine engine, boolean success) {
        // The success flag is ignored, so changes are saved even when the caller's work failed.
        engine.saveAll();
    }

    public void close(Engine engine) {
        engine.getLog().debug("engine manager: closing: " + engine);
        engine.close(true);
    }
}
