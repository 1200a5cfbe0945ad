/*
 * Searches reviews for a substring in title, creator and three groups of custom fields, returning
 * reviews the user can access. Title and creator go through the review text stored procedure,
 * which receives all options. Each checked custom-field option adds a metadata search over review
 * data with its own field group name. All ids gather through accumulateIds and
 * accumulateIdsFromMetaDataSearch before loadEngineObjects and ReviewLoader build the result. The
 * description changes on Oracle.
 */
package com.welvitro.ccollab.database.search;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.database.search.options.BooleanSearchOption;
import com.welvitro.ccollab.database.search.options.IBooleanSearchOption;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

public class SearchReviewText extends BaseReviewSearchProvider {
    private static final String PROVIDER_TITLE = "Reviews matching substring";
    private static final String PROVIDER_DESCRIPTION =
            "Reviews where the substring matches review title, review creator, or any review custom fields. (Custom fields not displayed here.)";
    private static final String ORACLE_PROVIDER_DESCRIPTION =
            "Reviews where the substring matches the specified search areas. (Custom fields not displayed here.)";
    /**
     * Data class shared by all three custom-field searches; only the field group name differs
     * between them.
     */
    private static final String REVIEW_DATA_CLASS_NAME = "com.welvitro.ccollab.datamodel.ReviewData";

    private IBooleanSearchOption searchInTitle =
            new BooleanSearchOption("title", "Title", "", getOptionDefaultValue("title", true));
    private IBooleanSearchOption searchInCreator =
            new BooleanSearchOption("creator", "Creator", "", getOptionDefaultValue("creator", true));
    /**
     * Unlike title and creator, which fall back to a fixed true, the three custom-field options
     * take their fallback values from Defaults.
     */
    private IBooleanSearchOption searchInCustomFields =
            new BooleanSearchOption("reviewCustomFields", "Custom fields", "", getOptionDefaultValue("reviewCustomFields", Defaults.SEARCH_IN_CUSTOM_FIELDS));
    private IBooleanSearchOption searchChecklistCustomFields =
            new BooleanSearchOption("checklistCustomFields", "Checklist custom fields", "", getOptionDefaultValue("checklistCustomFields", Defaults.SEARCH_IN_CHECKLIST_CUSTOM_FIELDS));
    private IBooleanSearchOption searchParticipantsCustomFields =
            new BooleanSearchOption("participantCustomFields", "Participant custom fields", "", getOptionDefaultValue("participantCustomFields", Defaults.SEARCH_IN_PARTICIPANT_CUSTOM_FIELDS));

    SearchReviewText() {
        addOption(searchInTitle);
        addOption(searchInCreator);
        addOption(searchInCustomFields);
        addOption(searchChecklistCustomFields);
        addOption(searchParticipantsCustomFields);
    }

    public String getTitle(SystemGlobals systemGlobals) {
        return PROVIDER_TITLE;
    }

    public String getDescription(SystemGlobals systemGlobals) {
        if (DatabaseManager.isOracle()) {
            return ORACLE_PROVIDER_DESCRIPTION;
        }
        return PROVIDER_DESCRIPTION;
    }

    /**
     * Any one of the five checked options enables the provider; with all five unchecked it reports
     * disabled.
     */
    public boolean isEnabled() {
        return searchInTitle.isChecked()
                || searchInCreator.isChecked()
                || searchInCustomFields.isChecked()
                || searchChecklistCustomFields.isChecked()
                || searchParticipantsCustomFields.isChecked();
    }

    public List<Review> search(final Engine engine, final User user, String searchText, int maxResults) {
        ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
        IQueryResultStream searchResults =
                storedProcedures.querySearchReviewText(maxResults * 2, searchText, getOptions());

        accumulateIds(searchResults);

        // Each metadata search below runs only for its own checked option and adds to the ids
        // already gathered, so up to three extra searches can run, each given maxResults.
        if (searchInCustomFields.isChecked()) {
            accumulateIdsFromMetaDataSearch(engine,
                    maxResults,
                    Engine.getDataObjectClass(REVIEW_DATA_CLASS_NAME),
                    "AdminReviewFields",
                    null,
                    searchText);
        }

        if (searchChecklistCustomFields.isChecked()) {
            accumulateIdsFromMetaDataSearch(engine,
                    maxResults,
                    Engine.getDataObjectClass(REVIEW_DATA_CLASS_NAME),
                    "AdminChecklistFields",
                    null,
                    searchText);
        }

        if (searchParticipantsCustomFields.isChecked()) {
            accumulateIdsFromMetaDataSearch(engine,
                    maxResults,
                    Engine.getDataObjectClass(REVIEW_DATA_CLASS_NAME),
                    "AdminReviewParticipantFields",
                    null,
                    searchText);
        }

        // Loading happens once, after every id source has been added.
        return loadEngineObjects(engine, maxResults, new ReviewLoader(user));
    }
}
