/*
 * Checks every table the engine knows about, one test per data class, by reading each row and
 * checking its ID, its numeric and string ranges and its foreign keys against the field
 * validators. Each problem is reported to the runner as its own FAILURE, and a table gets a single
 * SUCCESS only when none were found. Foreign-key lookups go through a per-class cache of IDs
 * already found to exist. The tests of one run share that cache, it fills during the run, and
 * afterAllTests empties it.
 */
package com.welvitro.ccollab.diagnostics;

import com.google.common.base.Joiner;
import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ObjectUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Diagnostic to check for basic database integrity.  This will ensure that all foreign keys are valid and that all table
 * constraints are met.
 */
public final class DatabaseIntegrityDiagnostic extends AbstractTestDiagnostic
{
	/**
	 * Maps a class name to the IDs confirmed present in that table. Only positive lookups are
	 * stored, so a missing ID is queried again each time it is referenced.
	 */
	private final Map<String, Set<Integer>> knownObjectIds = new HashMap<String, Set<Integer>>();

	@Override
	public String getTitle()
	{
		return "Database Integrity";
	}


	@Override
	public String getDescription()
	{
		return "Ensures database data is self-consistent and sensible.";
	}


	public DatabaseIntegrityDiagnostic()
	{
		// The test and its cache set are created together, so objectExists finds a set under the
		// name of each data class.
		Class<? extends DataObjectBase<?, ?>>[] dataClasses = Engine.getAllDataClasses();
		for( int dc = 0; dc < dataClasses.length; dc++ )
		{
			getTests().add( new TableSelfTest( dataClasses[ dc ] ) );
			knownObjectIds.put( dataClasses[ dc ].getName(), new HashSet<Integer>( 3000 ) );
		}
	}


	@Override
	protected void afterAllTests()
	{
		// Empties the sets but keeps the keys, so the next run starts with a fresh cache that
		// objectExists can still look up.
		for( Collection<Integer> ids : knownObjectIds.values() )
			ids.clear();
	}

	private final class TableSelfTest implements IDiagnosticTest
	{
		private final Class<? extends DataObjectBase<?, ?>> clazz;


		public TableSelfTest( Class<? extends DataObjectBase<?, ?>> clazz )
		{
			this.clazz = clazz;
		}


		public String getTitle()
		{
			return "Integrity for " + getNiceDataClassName( clazz );
		}


		public void run( IDiagnosticRunner runner, IProgressMonitor progress ) throws Throwable
		{
			Engine engine = runner.getEngine();
			DataFieldInfo[] fields = Engine.getFields( clazz );
			Iterator<Map<String, Object>> iter = engine.getObjectDataIterator( clazz, Collections.EMPTY_MAP );

			int rowCounter = 0;
			int foreignKeyCounter = 0;
			// Set by any failure in the table. It only suppresses the final SUCCESS, because each
			// failure is reported as soon as it is found.
			boolean hadError = false;

			while( iter.hasNext() )
			{
				Map<String, Object> data = iter.next();
				// Counts, for each alternative key group, how many keys in this row are zero. It
				// is rebuilt for each row, so a count never carries over between rows.
				Map<String, Integer> foreignKeyGroups = new HashMap<String, Integer>();
				rowCounter++;

				// A missing, non-Integer or non-positive ID makes the row's field checks
				// pointless, so each of these cases reports and skips to the next row.
				Object idValue = data.get( "id" );
				if( idValue == null )
				{
					runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "ID column not found for row: " + Strings.getDebugString( data ) );
					hadError = true;
					continue;
				}
				if( !( idValue instanceof Integer ) )
				{
					runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "ID column not Integer: " + idValue.getClass().getName() + "; row: " + Strings.getDebugString( data ) );
					hadError = true;
					continue;
				}
				final int id = ( Integer )idValue;
				if( id < 1 )
				{
					runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "ID is strange: " + id + "; row: " + Strings.getDebugString( data ) );
					hadError = true;
					continue;
				}

				for( DataFieldInfo field : fields )
				{
					DataValidator validator = field.getValidator();
					String name = field.getName();
					Object value = data.get( name );

					if (validator == null){
						continue;
					}

					// A null value is not a Number, so a null numeric field skips these checks. A
					// null field of String type falls through to the string branch instead.
					if( value instanceof Number )
					{
						long x = ( ( Number )value ).longValue();

						if( x > validator.max )
						{
							runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "Numeric too large: field=" + name + "; data=" + x + "; max=" + validator.max + "; row: " + Strings.getDebugString( data ) );
							hadError = true;
						}

						if( x < validator.min )
						{
							runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "Numeric too small: field=" + name + "; data=" + x + "; min=" + validator.min + "; row: " + Strings.getDebugString( data ) );
							hadError = true;
						}

						if( validator.foreignKeyClass != null )
						{
							// Counts each foreign-key field that holds a number, whatever its
							// outcome, for the success message.
							foreignKeyCounter++;
							if( x < 0 )
							{
								runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "Invalid foreign key value: field=" + name + "; data=" + x + "; row: " + Strings.getDebugString( data ) );
								hadError = true;
							}
							else if( x == 0 )
							{
								if( !validator.foreignKeyCanBeZero )
								{
									runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "Foreign key is not allowed to be null: field=" + name + "; data=" + x + "; foreign table=" + validator.foreignKeyClass + "; row: " + Strings.getDebugString( data ) );
									hadError = true;
								}
								else if( validator.alternativeKeyGroup != null )
								{
									// Example: a group whose alternativeForeignKeys has two
									// entries, both zero in this row. The first zero makes the
									// count 1 and the second makes it 2, which equals the length,
									// so one failure is reported for the row. If either key is
									// non-zero, the count stops at 1.
									Integer keysWithZero = foreignKeyGroups.get( validator.alternativeKeyGroup );
									keysWithZero = keysWithZero == null ? 1 : keysWithZero + 1;
									foreignKeyGroups.put( validator.alternativeKeyGroup, keysWithZero );
									if( keysWithZero == validator.alternativeForeignKeys.length )
									{
											runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "At least one of the following foreign keys must not be null: " + Joiner.on( ", " ).join( validator.alternativeForeignKeys ) + "; row: " + Strings.getDebugString( data ) );
											hadError = true;
										}
								}
							}
							else
							{
								// Weak keys only need to be positive. Strong keys must also point
								// at a loadable row in foreignKeyClass.
								if( !validator.foreignKeyIsWeak && !objectExists( engine, validator.foreignKeyClass, x ) )
								{
									runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "Foreign row does not exist: field=" + name + "; id=" + x + "; foreign table=" + validator.foreignKeyClass + "; row: " + Strings.getDebugString( data ) );
									hadError = true;
								}
							}
						}
					}
					else if( field.getType() == String.class )
					{
						// Null text is checked as an empty string, so a min above zero reports a
						// null field as too short.
						String x = ObjectUtils.defaultIfNull( ( String )value, "" );

						if( x.length() > validator.max )
						{
							runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "String too long: field=" + name + "; data=" + x + "; max=" + validator.max + "; row: " + Strings.getDebugString( data ) );
							hadError = true;
						}

						if( x.length() < validator.min )
						{
							runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.FAILURE, "String too short: field=" + name + "; data=" + x + "; min=" + validator.min + "; row: " + Strings.getDebugString( data ) );
							hadError = true;
						}
					}
				}
			}

			// An empty table has no errors and reports success with zero rows.
			if( !hadError )
				runner.registerDiagnosticCompletion( getTitle(), IDiagnosticRunner.Result.SUCCESS, "Checked " + rowCounter + " rows; " + foreignKeyCounter + " foreign keys" );
		}
	}


	private boolean objectExists( Engine engine, String tableClass, long id )
	{
		// Rejects zero, negatives and anything from Integer.MAX_VALUE upward before the int casts
		// below, so no lookup is made for them. Only found rows are added to the cache.
		if( id >= Integer.MAX_VALUE || id <= 0 )
			return false;

		Set<Integer> cacheSet = knownObjectIds.get( tableClass );
		if( cacheSet.contains( ( int )id ) )
			return true;

		Map<?, ?> row = engine.getImpl().loadById( tableClass, ( int )id );
		boolean result = row != null && !row.isEmpty();
		if( result )
			cacheSet.add( ( int )id );
		return result;
	}


	/**
	 * Strips the package and a trailing "Data". For "com.example.ReviewData", lastIndexOf '.' is
	 * 11, so start is 12, end is the length minus 4, and the result is "Review". A name with no
	 * dot starts at index 0.
	 */
	private static String getNiceDataClassName( Class<?> clazz )
	{
		String name = clazz.getName();
		int start = Math.max( -1, name.lastIndexOf( '.' ) ) + 1;
		int end = name.endsWith( "Data" ) ? name.length() - 4 : name.length();
		return name.substring( start, end );
	}
}
