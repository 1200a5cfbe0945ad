/*
 * Searches file versions for a substring in file path or name and returns those the calling user
 * may see through their changelist. search runs a version text query and gathers the ids with
 * accumulateIds. It then loads them with loadEngineObjects and a loader that checks changelist
 * access. One option, file names, is registered, and isEnabled follows it. Display strings are
 * fixed and ignore SystemGlobals.
 */
package com.welvitro.ccollab.database.search;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.database.search.options.BooleanSearchOption;
import com.welvitro.ccollab.database.search.options.IBooleanSearchOption;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;

import java.util.List;

public class SearchFiles extends BaseSearchProvider<Version> {
    private static final String PROVIDER_TITLE = "Files matching substring";
    private static final String PROVIDER_DESCRIPTION =
            "Reviews where the substring matches file-path or file-name.";

    private static final String OPTIONS_TITLE = "In Files";

    public static class Options {
        public static final String SEARCH_IN_FILE_NAME = "fileName";
    }

    public static class Titles {
        static final String SEARCH_IN_FILE_NAME = "File names";
    }

    public static class Defaults {
        public static final boolean SEARCH_IN_FILE_NAME = true;
    }

    private IBooleanSearchOption searchInFileNames =
            new BooleanSearchOption(Options.SEARCH_IN_FILE_NAME,
            Titles.SEARCH_IN_FILE_NAME, "", getOptionDefaultValue(Options.SEARCH_IN_FILE_NAME, Defaults.SEARCH_IN_FILE_NAME));

    SearchFiles() {
        addOption(searchInFileNames);
    }

    public String getTitle(SystemGlobals systemGlobals) {
        return PROVIDER_TITLE;
    }

    public String getDescription(SystemGlobals systemGlobals) {
        return PROVIDER_DESCRIPTION;
    }

    public String getOptionsTitle(SystemGlobals systemGlobals) {
        return OPTIONS_TITLE;
    }

    protected String getVMOptionName() {
        return "com.welvitro.collab.database.search.file";
    }

    public boolean isEnabled() {
        return searchInFileNames.isChecked();
    }

    public List<Version> search(final Engine engine, final User user, String searchText, int maxResults) {
        // Over-fetch factor for the query: with maxResults 10 the query is asked for 30 ids, more
        // than the doubling used by the comment and defect searches.
        final int MULTIPLIER = 3;

        ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
        // The boolean argument is passed as true on every call from this provider.
        IQueryResultStream searchResults =
                storedProcedures.querySearchVersionText(maxResults * MULTIPLIER, searchText, true, getOptions());

        accumulateIds(searchResults);

        return loadEngineObjects(engine,
                maxResults,
                new IEngineObjectLoader<Version>() {
                    // Three checks, each ending in null: no version for the id, a version with no
                    // changelist, or a changelist that DataModelUtils.canAccessChangelist denies
                    // to user. Access is judged on the changelist here, not on a review as in the
                    // comment and defect searches.
                    public Version loadObjectById(Engine engine, int id) {
                        Version version = engine.loadEngineObjectById(Version.class, id);
                        if (version == null) {
                            return null;
                        }

                        Changelist changelist = version.getChangelist();
                        if (changelist == null) {
                            return null;
                        }

                        if (DataModelUtils.canAccessChangelist(user, changelist)) {
                            return version;
                        } else {
                            return null;
                        }
                    }
                }
        );
    }
}
