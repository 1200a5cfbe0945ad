/*
 * Holds the fixed, ordered list of standard diagnostics and a helper that reaches the database
 * connection behind an engine.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IHasDatabaseConnection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DiagnosticUtils {

    /**
     * Each diagnostic is created once and every call returns this same unmodifiable list, so
     * instance state such as the integrity check's ID cache lasts as long as this class.
     */
    private static final List<IDiagnostic>
        STANDARD_DIAGNOSTICS = Collections.unmodifiableList(Arrays.<IDiagnostic>asList(
            new DatabaseSchemaDiagnostic(),
            new FixDatabaseDataDiagnostic(),
            new UserLoginDifferByCaseDiagnostic(),
            new DatabaseIntegrityDiagnostic(),
            new ContentCacheDiagnostic(),
            new ContentCacheCleanupDiagnostic(),
            new DetachedChangelistCleanupDiagnostic(),
            new MetadataValuesCleanupDiagnostic()
        ));

	public static List<IDiagnostic> getStandardDiagnostics() {
		return STANDARD_DIAGNOSTICS;
	}

    public static DatabaseConnection getConnection(final Engine engine) {
        // The cast throws ClassCastException if the engine's implementation data does not
        // implement IHasDatabaseConnection.
        final IHasDatabaseConnection engineImpl = (IHasDatabaseConnection) engine.getImplData();
        return engineImpl.getDatabaseConnection();
    }

}
