/*
 * Builds the fixed list of standard diagnostics once, at class load, wrapping each so that its
 * start, finish and results are logged. A helper also reaches the engine's database connection.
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
		List<IDiagnostic> diagnostics = Arrays.asList(
				new DatabaseSchemaDiagnostic(),
				new FixDatabaseDataDiagnostic(),
				new DeleteOldNotificationsDataDiagnostic(),
				new UserLoginDifferByCaseDiagnostic(),
				new AddPushPinNumberDiagnostic(),
				new DatabaseIntegrityDiagnostic(),
				new ContentCacheDiagnostic(),
				new ContentCacheCleanupDiagnostic(),
				new ContentCacheCleanupUnusedDiagnostic(),
				new AllUsersMissingMembersDiagnostic(),
				new InvalidSubscriptionDiagnostic()
				);

		// Arrays.asList allows set but not add or remove, so each entry is replaced in place by
		// its logging wrapper before the list is made read-only.
		ListIterator<IDiagnostic> i = diagnostics.listIterator();
		while( i.hasNext() )
		{
			i.set( new LoggingDiagnostic( i.next() ) );
		}
		STANDARD_DIAGNOSTICS = Collections.unmodifiableList( diagnostics );
	}

	public static List<IDiagnostic> getStandardDiagnostics()
	{
		return STANDARD_DIAGNOSTICS;
	}

	public static DatabaseConnection getConnection( Engine engine )
	{
		// Throws ClassCastException if the engine's implementation data does not implement
		// IHasDatabaseConnection.
		IHasDatabaseConnection engineImpl = ( IHasDatabaseConnection )engine.getImplData();
		return engineImpl.getDatabaseConnection();
	}
}
