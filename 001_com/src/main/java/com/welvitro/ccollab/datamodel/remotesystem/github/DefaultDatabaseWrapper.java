/*
 * Binds a DefaultDatabaseWrapper to an Engine, passing the engine to DatabaseWrapper's constructor
 * and adding nothing else.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.remotesystem.dao.DatabaseWrapper;

public class DefaultDatabaseWrapper extends DatabaseWrapper {

    public DefaultDatabaseWrapper(Engine engine) {
        super(engine);
    }

}
