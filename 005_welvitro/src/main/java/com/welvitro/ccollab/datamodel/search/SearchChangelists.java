/*
 * Finds changelists whose text matches the search string. One stored-procedure query supplies
 * candidate ids, and each changelist is loaded and kept only when
 * DataModelUtils.canAccessChangelist allows the user to see it.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

class SearchChangelists extends AbstractSearchBase<Changelist> {
	public String getTitle() {
		return "Changelists matching substring";
	}

	public String getDescription( final SystemGlobals systemGlobals ) {
		return "Reviews where changelist comment, author, or version control identifier matches as a substring";
	}

	public List<Changelist> search(final Engine engine, final User user, final String searchText, final int maxResults) {
		// Unlike the comment, defect and review searches, the query limit here is maxResults
		// itself, not a multiple, so access filtering can leave fewer than maxResults results.
		accumulateIds( engine.getImplData().getStoredProcedures().querySearchChangelistText( maxResults, searchText, true ) );
		return loadEngineObjects( engine, maxResults, new IEngineObjectLoader<Changelist>() {
			public Changelist loadObjectById(final Engine engine, final int id ) {
				final Changelist changelist = (Changelist) engine.loadEngineObjectById( Changelist.class, id );
				if( DataModelUtils.canAccessChangelist( user, changelist ) ) {
					return changelist;
				}
				return null;
			}
		} );
	}
}
