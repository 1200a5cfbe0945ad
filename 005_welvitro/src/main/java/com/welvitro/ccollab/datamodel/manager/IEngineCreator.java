package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.Engine;

/**
 * Helper class for creating Engine objects.
 * The creator class must know in detail the implementation details of creating an engine object.
 * In case there are any other implementations (such as opening a connection using a pool) this can be
 * plugged into the createEngine() function.
 */
public interface IEngineCreator {
    /**
     * Creates an {@link Engine} object
     *
     * @return An {@link Engine} object
     * @throws Exception if the {@link Engine} object cannot be created
     */
    Engine createEngine() throws Exception;
}
