/*
 * Searches defects for a substring, in their text through a stored procedure and optionally in
 * custom fields through a metadata search. It returns matches from reviews the user may access.
 * Ids from both sources are gathered by accumulateIds and accumulateIdsFromMetaDataSearch before
 * loadEngineObjects turns them into Defect objects with an access-checking loader. Titles and
 * descriptions are built from the configurable defect label in SystemGlobals. The description and
 * the custom-field default change when DatabaseManager reports an Oracle database.
 */
package com.welvitro.ccollab.database.search;

import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.database.search.options.BooleanSearchOption;
import com.welvitro.ccollab.database.search.options.IBooleanSearchOption;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SearchDefects extends BaseSearchProvider<Defect> {
    /**
     * Format strings take the defect label from SystemGlobals through %s, e.g. a plural label of
     * "issues" gives "Issues matching substring" after capitalizing.
     */
    private static final String PROVIDER_TITLE = "%s matching substring";
    private static final String PROVIDER_DESCRIPTION =
            "Reviews where the substring matches the text or custom field in a %s. (Custom fields not displayed here.)";
    private static final String ORACLE_PROVIDER_DESCRIPTION =
            "Reviews where the substring matches the specified search areas in a %s. (Custom fields not displayed here.)";
    private static final String OPTIONS_TITLE = "In %s";

    /**
     * Class name resolved with Engine.getDataObjectClass each time the custom-field metadata
     * search runs.
     */
    private static final String DEFECT_DATA_CLASS_NAME =
            "com.welvitro.ccollab.datamodel.DefectData";

    public static class Options {
        public static final String SEARCH_IN_TEXT = "text";
        public static final String SEARCH_IN_CUSTOM_FIELDS = "customFields";
    }

    public static class Titles {
        static final String SEARCH_IN_TEXT = "Text";
        static final String SEARCH_IN_CUSTOM_FIELDS = "Custom fields";
    }

    public static class Defaults {
        public static final boolean SEARCH_IN_TEXT = true;
        /**
         * Custom-field search starts unchecked on Oracle and checked elsewhere; as a static final
         * value it is fixed once, when this class is initialised.
         */
        public static final boolean SEARCH_IN_CUSTOM_FIELDS = !DatabaseManager.isOracle();
    }

    private IBooleanSearchOption searchInText =
            new BooleanSearchOption(Options.SEARCH_IN_TEXT,
            Titles.SEARCH_IN_TEXT, "", getOptionDefaultValue(Options.SEARCH_IN_TEXT, Defaults.SEARCH_IN_TEXT));
    private IBooleanSearchOption searchInCustomFields =
            new BooleanSearchOption(Options.SEARCH_IN_CUSTOM_FIELDS,
            Titles.SEARCH_IN_CUSTOM_FIELDS, "", getOptionDefaultValue(Options.SEARCH_IN_CUSTOM_FIELDS, Defaults.SEARCH_IN_CUSTOM_FIELDS));

    SearchDefects() {
        addOption(searchInText);
        addOption(searchInCustomFields);
    }

    public String getTitle(SystemGlobals systemGlobals) {
        String defectsWord = systemGlobals.getDefectsLabelPlural();
        return String.format(PROVIDER_TITLE, StringUtils.capitalize(defectsWord));
    }

    /**
     * On Oracle the description speaks of the specified search areas instead of text or custom
     * field, in line with the custom-field default being off there.
     */
    public String getDescription(SystemGlobals systemGlobals) {
        String defectWord = systemGlobals.getDefectLabelSingular();
        if (DatabaseManager.isOracle()) {
            return String.format(ORACLE_PROVIDER_DESCRIPTION, StringUtils.capitalize(defectWord));
        }
        return String.format(PROVIDER_DESCRIPTION, StringUtils.capitalize(defectWord));
    }

    public String getOptionsTitle(SystemGlobals systemGlobals) {
        String defectsWord = systemGlobals.getDefectsLabelPlural();
        return String.format(OPTIONS_TITLE, StringUtils.capitalize(defectsWord));
    }

    protected String getVMOptionName() {
        return "com.welvitro.collab.database.search.defect";
    }

    public boolean isEnabled() {
        return searchInText.isChecked() || searchInCustomFields.isChecked();
    }

    public List<Defect> search(final Engine engine, final User user, String searchText, int maxResults) {
        ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
        // Asks the text search for twice maxResults ids, e.g. 50 for maxResults 25; the
        // custom-field search below is given maxResults itself.
        IQueryResultStream searchResults =
                storedProcedures.querySearchDefectText(maxResults * 2, searchText, getOptions());

        accumulateIds(searchResults);

        // Runs only when the custom-fields option is checked; its ids are added to the text-search
        // ids already accumulated, before the single load step.
        if (searchInCustomFields.isChecked()) {
            accumulateIdsFromMetaDataSearch(engine,
                    maxResults,
                    Engine.getDataObjectClass(DEFECT_DATA_CLASS_NAME),
                    "AdminDefectFields",
                    null,
                    searchText);
        }

        return loadEngineObjects(engine,
                maxResults,
                new IEngineObjectLoader<Defect>() {
                    // Yields null for an id with no defect, or for a defect whose review denies
                    // content access to user; the null check comes first so getReview is never
                    // called on a missing defect.
                    public Defect loadObjectById(Engine engine, int id) {
                        Defect defect = engine.loadEngineObjectById(Defect.class, id);
                        if (defect == null) {
                            return null;
                        }

                        if (defect.getReview().canAccessContent(user)) {
                            return defect;
                        } else {
                            return null;
                        }
                    }
                }
        );
    }
}
