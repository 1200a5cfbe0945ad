/*
 * Searches file versions by text and returns those whose changelist the user may access, checked
 * through DataModelUtils.canAccessChangelist.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;

import java.util.List;

class SearchFiles extends AbstractSearchBase<Version> {
	public String getTitle() {
		return "Files matching substring";
	}

	public String getDescription( final SystemGlobals systemGlobals ) {
		return "Reviews where at least one file matches the string as a substring";
	}

	public List<Version> search(final Engine engine, final User user, final String searchText, final int maxResults) {
		// The query limit is three times the result limit, e.g. 30 ids for maxResults 10, which
		// gives headroom for versions the access check rejects.
		final int MULTIPLIER = 3;
		accumulateIds( engine.getImplData().getStoredProcedures().querySearchVersionText( maxResults * MULTIPLIER, searchText, true ) );
		return loadEngineObjects( engine, maxResults, new IEngineObjectLoader<Version>() {
			public Version loadObjectById(final Engine engine, final int id ) {
				final Version version = (Version) engine.loadEngineObjectById( Version.class, id );
				// Access follows the changelist the version belongs to; a null return drops the
				// version.
				if( DataModelUtils.canAccessChangelist( user, version.getChangelist() ) ) {
					return version;
				}
				return null;
			}} );
	}
}
