/*
 * Declares a search provider: a title, a description that may depend on system settings, and a
 * search taking the engine, user, search text and result limit.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

public interface ISearchProvider<T extends IEngineObject> {
	String getTitle();
	String getDescription( final SystemGlobals systemGlobals );
	List<T> search( Engine engine, User user, String searchText, int maxResults );
}
