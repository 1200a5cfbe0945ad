/*
 * Combines a defect text search with a search of defect custom fields stored as metadata, then
 * returns the defects whose review the user may read.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

class SearchDefects extends AbstractSearchBase<Defect> {
	public String getTitle() {
		return "Defects matching substring";
	}

	public String getDescription( final SystemGlobals systemGlobals ) {
		return "Reviews where the text or custom field in a " + systemGlobals.getDefectLabelSingular() + " matches the substring.  (Custom fields not displayed here)";
	}

	public List<Defect> search( final Engine engine, final User user, final String searchText, final int maxResults ) {
		// The text query asks for maxResults * 2 ids, while the metadata search below runs its
		// three queries with plain maxResults; all ids land in the same set.
		accumulateIds( engine.getImplData().getStoredProcedures().querySearchDefectText( maxResults * 2, searchText ) );
		accumulateIdsFromMetaDataSearch( engine, maxResults, Engine.getDataObjectClass("com.welvitro.ccollab.datamodel.DefectData"), "AdminDefectFields", null, searchText ); 
		return loadEngineObjects( engine, maxResults, new IEngineObjectLoader<Defect>() {
			public Defect loadObjectById( final Engine engine, final int id ) {
				final Defect defect = (Defect) engine.loadEngineObjectById( Defect.class, id );
				// Returning null makes loadEngineObjects skip the defect without counting it.
				if( defect.getReview().canAccessContent( user ) ) {
					return defect;
				}
				return null;
			}} );
	}
}
