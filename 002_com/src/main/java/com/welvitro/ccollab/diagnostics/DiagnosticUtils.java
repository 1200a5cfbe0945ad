/*
 * Keeps a fixed, ordered list of the standard diagnostics, each wrapped once in a
 * LoggingDiagnostic when the class loads. Every caller shares the same wrapped instances through
 * an unmodifiable list. Also gets an engine's database connection from its implementation data.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IHasDatabaseConnection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public final class DiagnosticUtils
{
	private static final List<IDiagnostic> STANDARD_DIAGNOSTICS;
	static
	{
		// The order here is the order the list exposes. Arrays.asList gives a fixed-size list that
		// still allows set, so the loop below can replace each entry in place.
		List<IDiagnostic> diagnostics =	Arrays.<IDiagnostic>asList(new DatabaseSchemaDiagnostic(),
																	new FixDatabaseDataDiagnostic(),
																	new DeleteOldNotificationsDataDiagnostic(),
																	new UserLoginDifferByCaseDiagnostic(),
																	new AddPushPinNumberDiagnostic(),
																	new DatabaseIntegrityDiagnostic(),
																	new ContentCacheDiagnostic(),
																	new ContentCacheCleanupDiagnostic(),
																	new DetachedChangelistCleanupDiagnostic(),
																	new MetadataValuesCleanupDiagnostic(),
																	new AllUsersMissingMembersDiagnostic(),
																	new InvalidSubscriptionDiagnostic());
		
		for (ListIterator<IDiagnostic> i = diagnostics.listIterator(); i.hasNext(); )
		{
			IDiagnostic diagnostic = i.next();
			i.set(new LoggingDiagnostic(diagnostic));
		}
		
		// Callers cannot add, remove or replace diagnostics; any change must be made in this
		// initializer.
		STANDARD_DIAGNOSTICS = Collections.unmodifiableList(diagnostics);
	}

    
    public static List<IDiagnostic> getStandardDiagnostics()
    {
        return STANDARD_DIAGNOSTICS;
    }
        
    public static DatabaseConnection getConnection(Engine engine)
    {
    	// The cast throws ClassCastException if the engine's implementation data does not
    	// implement IHasDatabaseConnection.
    	IHasDatabaseConnection engineImpl = (IHasDatabaseConnection)engine.getImplData();
    	DatabaseConnection connection = engineImpl.getDatabaseConnection();
    	return connection;
    }
}
