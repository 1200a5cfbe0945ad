/*
 * Finds reviews whose ID matches the search text, but only for terms that parse as an int. The id
 * query fills the accumulated ids, and ReviewLoader, built with the user, turns them into Review
 * objects. A single ID option is registered and drives isEnabled; display strings are fixed.
 */
package com.welvitro.ccollab.database.search;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.database.search.options.BooleanSearchOption;
import com.welvitro.ccollab.database.search.options.IBooleanSearchOption;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

public class SearchReviewId extends BaseReviewSearchProvider {
    private static final String PROVIDER_TITLE = "Review IDs matching a substring";
    private static final String PROVIDER_DESCRIPTION =
            "Reviews where the substring matches review ID";

    private IBooleanSearchOption searchInId =
            new BooleanSearchOption("id", "ID", "", getOptionDefaultValue("id", true));

    SearchReviewId() {
        addOption(searchInId);
    }

    public String getTitle(SystemGlobals systemGlobals) {
        return PROVIDER_TITLE;
    }

    public String getDescription(SystemGlobals systemGlobals) {
        return PROVIDER_DESCRIPTION;
    }

    public boolean isEnabled() {
        return searchInId.isChecked();
    }

    /**
     * Accepts only text that Integer.parseInt reads: "42" and "-7" pass, while "abc", "4.2" and
     * "3000000000", which overflows int, all fail.
     */
    public boolean isTermSupported(String searchTerm) {
        try {
            Integer.parseInt(searchTerm);
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    public List<Review> search(final Engine engine, final User user, String searchText, int maxResults) {
        ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
        // Fetches twice maxResults ids, e.g. 20 for maxResults 10, before ReviewLoader filters
        // them by access.
        IQueryResultStream searchResults =
                storedProcedures.querySearchReviewId(maxResults * 2, searchText, getOptions());

        accumulateIds(searchResults);

        return loadEngineObjects(engine, maxResults, new ReviewLoader(user));
    }
}
