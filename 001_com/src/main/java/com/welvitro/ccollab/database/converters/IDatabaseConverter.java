package com.welvitro.ccollab.database.converters;

import com.welvitro.ccollab.database.CollaboratorDatabaseException;
import com.welvitro.ccollab.datamodel.Engine;

/**
 * Implemented both by whole-release converters and by the per-version steps they list in
 * createConverters.
 */
public interface IDatabaseConverter {
    /**
     * Upgrades the database schema starting from the given version.
     * @param engine
     * @param fromVersion Specifies version to upgrade from
     * @throws com.welvitro.ccollab.database.CollaboratorDatabaseException Thrown when the conversion fails
     */
    int convert(Engine engine, int fromVersion) throws CollaboratorDatabaseException;
}
