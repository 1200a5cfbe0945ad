/*
 * Searches comment text for a substring and returns the matching comments whose review the calling
 * user may see. search asks the stored-procedure layer for candidate comment ids and hands the
 * result stream to accumulateIds. It then calls loadEngineObjects with a loader that turns each id
 * into a Comment or null. Two boolean options describe where to look, and isEnabled reports
 * whether either is checked. Display strings are fixed and ignore the SystemGlobals argument.
 */
package com.welvitro.ccollab.database.search;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.database.search.options.BooleanSearchOption;
import com.welvitro.ccollab.database.search.options.IBooleanSearchOption;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

public class SearchComments extends BaseSearchProvider<Comment> {
    private static final String PROVIDER_TITLE = "Comments matching substring";
    private static final String PROVIDER_DESCRIPTION =
            "Reviews where the substring matches one of the comments.";

    private static final String OPTIONS_TITLE = "In Comments";

    /**
     * Option keys; each serves both as the BooleanSearchOption name and as the key given to
     * getOptionDefaultValue.
     */
    public static class Options {
        public static final String SEARCH_IN_GENERAL_CHAT = "generalChat";
        public static final String SEARCH_IN_CONVERSATIONS = "conversations";
    }

    public static class Titles {
        static final String SEARCH_IN_GENERAL_CHAT = "General chat";
        static final String SEARCH_IN_CONVERSATIONS = "Conversations";
    }

    public static class Defaults {
        public static final boolean SEARCH_IN_GENERAL_CHAT = false;
        public static final boolean SEARCH_IN_CONVERSATIONS = true;
    }

    /**
     * Built but never passed to addOption, so its checked state is whatever it was created with;
     * isEnabled still counts it.
     */
    private IBooleanSearchOption searchInGeneralChat =
            new BooleanSearchOption(Options.SEARCH_IN_GENERAL_CHAT,
            Titles.SEARCH_IN_GENERAL_CHAT, "", getOptionDefaultValue(Options.SEARCH_IN_GENERAL_CHAT, Defaults.SEARCH_IN_GENERAL_CHAT));
    private IBooleanSearchOption searchInConversations =
            new BooleanSearchOption(Options.SEARCH_IN_CONVERSATIONS,
            Titles.SEARCH_IN_CONVERSATIONS, "", getOptionDefaultValue(Options.SEARCH_IN_CONVERSATIONS, Defaults.SEARCH_IN_CONVERSATIONS));

    SearchComments() {
        // The general chat option is not offered in the options list.
        addOption(searchInConversations);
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
        return "com.welvitro.collab.database.search.comment";
    }

    /**
     * True when at least one of the two options is checked; while general chat keeps its Defaults
     * value of false, this follows the conversations option alone.
     */
    public boolean isEnabled() {
        return (searchInGeneralChat.isChecked() || searchInConversations.isChecked());
    }

    public List<Comment> search(final Engine engine, final User user, String searchText, int maxResults) {
        ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
        // Requests twice maxResults ids, e.g. 40 for maxResults 20, while loadEngineObjects below
        // gets maxResults itself, leaving spare candidates for ids the loader rejects.
        IQueryResultStream searchResults =
                storedProcedures.querySearchCommentText(maxResults * 2, searchText, getOptions());

        // Ids must be accumulated before loadEngineObjects runs, since that call receives only the
        // engine, the limit and the loader.
        accumulateIds(searchResults);

        return loadEngineObjects(engine,
                maxResults,
                new IEngineObjectLoader<Comment>() {
                    // Returns null both when the id loads nothing and when the comment's review
                    // denies content access to user; the null check keeps getReview from being
                    // called on a missing comment.
                    public Comment loadObjectById(Engine engine, int id) {
                        Comment comment = engine.loadEngineObjectById(Comment.class, id);
                        if (comment == null) {
                            return null;
                        }

                        if (comment.getReview().canAccessContent(user)) {
                            return comment;
                        } else {
                            return null;
                        }
                    }
                }
        );
    }
}
