/*
 * Gives search providers a common flow: search feeds query result streams to accumulateIds, which
 * gathers each row's first column into one id set, so ids from several queries merge without
 * duplicates. Then loadEngineObjects turns those ids into objects through a per-provider loader
 * that may drop any id.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public abstract class AbstractSearchBase<T extends IEngineObject> implements ISearchProvider<T> {
	public String getDescription( final SystemGlobals systemGlobals ) {
		return null;
	}

	protected void accumulateIds(final IQueryResultStream rows) {
		try {
			Object[] row;
			// Reads until read returns null and closes the stream in finally, even when a read
			// throws.
			while( (row = rows.read() ) != null ) {
				idList.add( row[0] );
			}
		} finally {
			rows.close();
		}
	}

	protected void accumulateIdsFromMetaDataSearch(final Engine engine, final int maxResults, final Class targetDataClass, final String category, final String title, final String substring) {
		accumulateIds( engine.getImplData().getStoredProcedures().querySearchMetaDataString( maxResults, targetDataClass, category, title, substring ) );
		accumulateIds( engine.getImplData().getStoredProcedures().querySearchMetaDataBigString( maxResults, targetDataClass, category, title, substring ) );
		accumulateIds( engine.getImplData().getStoredProcedures().querySearchMetaDataSelect( maxResults, targetDataClass, category, title, substring ) );
	}

	/**
	 * Loads the highest ids first: ids {3, 10, 7} are sorted, then reversed to 10, 7, 3. Loading
	 * stops once maxResults objects are kept, and a null from the loader is skipped without
	 * counting.
	 */
	protected List<T> loadEngineObjects( final Engine engine, final int maxResults, final IEngineObjectLoader<T> loader ) {
		// sort ids in descending order
		final Number[] ids = (Number[]) idList.toArray( new Number[idList.size()] );
		Arrays.sort( ids );
		ArrayUtils.reverse( ids );
		final ArrayList<T> result = new ArrayList<T>(maxResults);
		for( int k = 0; k < ids.length && result.size() < maxResults; k++ ) {
			final T obj = loader.loadObjectById( engine, ids[k].intValue() );
			if( obj != null ) {
				result.add( obj );
			}
		}

		return result;
	}

	private final HashSet idList = new HashSet();

	protected static interface IEngineObjectLoader<T> {
		T loadObjectById(final Engine engine, final int id );
	}
}
