/*
 * Contract for a search source that supplies a title, a description and a search over a user and
 * text; implementations here cap results at maxResults.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

public interface ISearchProvider<T extends IEngineObject> {
  String getTitle(SystemGlobals systemGlobals);

  String getDescription(SystemGlobals systemGlobals);

  List<T> search(Engine engine, User user, String searchText, int maxResults);
}
