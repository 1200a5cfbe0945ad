/*
 * Implements the "review" search command: it takes the search text plus optional switches that
 * pick where to search (custom fields, review titles, user comments) and which custom field name
 * to match. Annotated setters fill the fields, validate() rejects empty search text, and
 * executeJson() then runs the search. The search is either one server query over every place or
 * one query per chosen place, with results merged into a single list. That list is sorted by
 * review ID and stripped of repeated IDs before the output step. The output step prints a
 * progress-monitor report or a bare comma-separated ID list, or throws when the error-if-none or
 * error-if-multiple switches apply.
 */
package com.welvitro.ccollab.client.commands;

import com.google.common.base.Joiner;
import com.welvitro.beans.ValidateBean;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.jsonrpc.review.FindPlace;
import org.apache.commons.lang3.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandFindReview extends Command implements ICliCommand {

    /**
     * Holds the command token "review", its one-line summary and the help text with usage
     * examples.
     */
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandFindReview.class,
            "review",
            "Search for a Review. " + "(Does not search in multi-select, or drop down-series fields.)",
            "Examples:\n\n" +
                    "\tFind a review with custom field data equal to 'foo'\tccollab admin find review foo\n" +
                    "\tFind a review with custom field data equal to 'foo' in the 'Overview' field\tccollab admin find review foo --custom-field-name=overview\n" +
                    "\tPrint a comma separated list of reviews with custom field data equal to 'foo'\tccollab admin find review foo --disable-pretty-print");

    /**
     * Comma-list mode also reports the command as quiet, so the ID list is the output.
     */
    @Override
    public boolean overrideQuiet() {
        return disablePrettyPrint;
    }

    /**
     * Tied to the same flag as overrideQuiet, so comma-list mode also runs non-interactively.
     */
    @Override
    public boolean overrideNonInteractive() {
        return disablePrettyPrint;
    }

    @Override
    public boolean needsLogin() {
        return true;
    }

    @Argument
    @Description("Text to search for.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

    @Optional
    @Token("custom-fields")
    @Description("If specified, only custom fields will be searched.")
    public void setCustomFields(Boolean searchInCustomFields) {
        this.useCustomFields = searchInCustomFields;
    }

    /**
     * An unset switch reads as false; the other Boolean getters below follow the same rule.
     */
    public Boolean getCustomFields() {
        return ObjectUtils.defaultIfNull(useCustomFields, Boolean.FALSE);
    }

    @Optional
    @Token("custom-field-name")
    @Description("If specified, only this custom field name will be searched.")
    public void setCustomFieldName(String customFieldName) {
        this.customFieldName = customFieldName;
    }

    public String getCustomFieldName() {
        return customFieldName;
    }

    @Optional
    @Token("review-titles")
    @Description("If specified, only review titles will be searched.")
    public void setReviewTitles(Boolean searchInReviewTitles) {
        this.useReviewTitles = searchInReviewTitles;
    }

    public Boolean getReviewTitles() {
        return ObjectUtils.defaultIfNull(useReviewTitles, Boolean.FALSE);
    }

    @Optional
    @Token("user-comments")
    @Description("If specified, only user comments will be searched.")
    public void setUserComments(Boolean searchInUserComments) {
        this.useUserComments = searchInUserComments;
    }

    public Boolean getUserComments() {
        return ObjectUtils.defaultIfNull(useUserComments, Boolean.FALSE);
    }

    @Optional
    @Token("disable-pretty-print")
    @Description("Disable pretty printing; print out a comma separated list of Review IDs.")
    public void setDisablePrettyPrint(Boolean disablePrettyPrint) {
        this.disablePrettyPrint = disablePrettyPrint;
    }

    public Boolean getDisablePrettyPrint() {
        return ObjectUtils.defaultIfNull(disablePrettyPrint, Boolean.FALSE);
    }

    @Optional
    @Token("error-if-none")
    @Description("Throw an exception if no results are found.")
    public void setErrorIfNoResults(Boolean errorIfNoResults) {
        this.errorIfNoResults = errorIfNoResults;
    }

    public Boolean isErrorIfNoResults() {
        return ObjectUtils.defaultIfNull(errorIfNoResults, Boolean.FALSE);
    }

    @Optional
    @Token("error-if-multiple")
    @Description("Throw an exception if more than a single review is found.")
    public void setErrorIfMultipleReviews(Boolean errorIfMultipleReviews) {
        this.errorIfMultipleReviews = errorIfMultipleReviews;
    }

    public Boolean isErrorIfMultipleReviews() {
        return ObjectUtils.defaultIfNull(errorIfMultipleReviews, Boolean.FALSE);
    }

    /**
     * The three search-place switches stay null until set, and their getters map null to false.
     */
    private String searchText;
    private Boolean useCustomFields;
    private String customFieldName;
    private Boolean useReviewTitles;
    private Boolean useUserComments;

    /**
     * These three start as false rather than null, because executeJson reads them directly instead
     * of through their getters.
     */
    private Boolean disablePrettyPrint = false;
    private Boolean errorIfNoResults = false;
    private Boolean errorIfMultipleReviews = false;

    @Override
    public void validate() throws ValidationException {
        super.validate();

        // isEmpty catches both null and "", so a missing argument fails here before any server
        // call.
        if (StringUtils.isEmpty(searchText)) {
            throw new ValidationException("Search text cannot be empty.");
        }
        // The name is checked only when one was given; an empty name means no custom field
        // restriction.
        if (StringUtils.isNotEmpty(customFieldName) && !isValidCustomFieldName(customFieldName)) {
            throw new ValidationException("Invalid custom field name: '" + customFieldName + "' is an invalid name.");
        }
    }

    public boolean isValidCustomFieldName(String name) {
        return true;
    }

    /**
     * Both "all three switches on" and "no switch on" mean a single search over every place. For
     * example, titles=true with the other two unset gives false, so only the titles search runs.
     */
    private boolean findEverywhere() {
        boolean shouldSearchCustomFields = Boolean.TRUE.equals(getCustomFields());
        boolean shouldSearchReviewTitles = Boolean.TRUE.equals(getReviewTitles());
        boolean shouldSearchUserComments = Boolean.TRUE.equals(getUserComments());
        boolean isSearchingEverythingEnabled =
                shouldSearchCustomFields && shouldSearchReviewTitles && shouldSearchUserComments;
        boolean isSearchingEverythingDisabled =
                !shouldSearchCustomFields && !shouldSearchReviewTitles && !shouldSearchUserComments;
        return isSearchingEverythingEnabled || isSearchingEverythingDisabled;
    }

    /**
     * Each call builds a fresh JSON API client. customFieldName is passed as is, even when null.
     */
    private List<ReviewInfo> getReviewList(int findPlace) throws CollabClientException {
        CollaboratorJsonApi jsonApi = createJsonApi();
        return jsonApi.reviewApi().utilitiesApi().findReviews(searchText, customFieldName, findPlace);
    }

    private List<ReviewInfo> sort(List<ReviewInfo> container) {
        // The comparator returns -1, 0 or 1 from a direct comparison, so extreme IDs cannot
        // overflow as a subtraction could. The list is sorted in place and the same list is
        // returned.
        Collections.sort(container, new Comparator<ReviewInfo>() {
            @Override
            public int compare(ReviewInfo r1, ReviewInfo r2) {
                int firstReviewId = r1.getReviewId();
                int secondReviewId = r2.getReviewId();
                if (firstReviewId == secondReviewId) {
                    return 0;
                }
                return firstReviewId > secondReviewId ? 1 : -1;
            }
        });
        return container;
    }

    /**
     * Only adjacent duplicates are found, so this needs the sorted list. Sorted IDs [3,5,5,7]:
     * index 3 compares 7 with 5 and keeps it; index 2 compares 5 with 5 and removes it; index 1
     * compares 5 with 3 and keeps it, leaving [3,5,7]. An empty or one-element list skips the
     * loop.
     */
    private List<ReviewInfo> removeDuplicated(List<ReviewInfo> container) {
        // expects a sorted list; walks backwards so removals don't shift unvisited indices
        for (int index = container.size()-1; index > 0; index--) {
            int firstReviewId = container.get(index).getReviewId();
            int secondReviewId = container.get(index-1).getReviewId();
            if (firstReviewId == secondReviewId) {
                container.remove(index);
            }
        }
        return container;
    }

    private List<ReviewInfo> getReviewList() throws CollabClientException {
        List<ReviewInfo> results = new ArrayList<ReviewInfo>();
        // With titles and comments both on, two queries run and a review matching both shows up
        // twice until removeDuplicated drops it.
        if (findEverywhere()) {
            results.addAll(getReviewList(FindPlace.EVERYWHERE.getKey()));
        } else {
            // Add results from each search separately
            if (Boolean.TRUE.equals(getCustomFields())) {
                results.addAll(getReviewList(FindPlace.CUSTOM_FIELDS.getKey()));
            }
            if (Boolean.TRUE.equals(getReviewTitles())) {
                results.addAll(getReviewList(FindPlace.REVIEW_TITLES.getKey()));
            }
            if (Boolean.TRUE.equals(getUserComments())) {
                results.addAll(getReviewList(FindPlace.USER_COMMENTS.getKey()));
            }
        }
        // The sort must come before removeDuplicated, because that step only compares neighbours.
        results = sort(results);
        results = removeDuplicated(results);
        return results;
    }

    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        monitor.beginTask("Serarching for Reviews", 100);
        if (!disablePrettyPrint) {
            monitor.subTask("Searching...");
        }
        List<ReviewInfo> reviewInfos = getReviewList();

        if (!reviewInfos.isEmpty()) {
            // The ID set matches the deduplicated list, but a HashSet has no defined order, so the
            // joined IDs are not guaranteed to come out in sorted order.
            HashSet<Integer> reviewIds = new HashSet<Integer>();
            for (ReviewInfo info : reviewInfos) {
                reviewIds.add(info.getReviewId());
            }
            // The size is taken after deduplication, so more than one entry means more than one
            // distinct review.
            if (errorIfMultipleReviews && reviewInfos.size() > 1) {
                Joiner commaSpaceJoiner = Joiner.on(", ");
                throw new CollabClientException(
                        "Multiple reviews were found matching '" + searchText + "'. Review IDs: " +
                        commaSpaceJoiner.join(reviewIds));
            }

            // This mode writes straight to standard output, one line with no spaces, e.g. "3,5,7".
            if (disablePrettyPrint) {
                Joiner commaJoiner = Joiner.on(",");
                System.out.println(commaJoiner.join(reviewIds));
            } else {
                monitor.subTask("Found " + reviewInfos.size() + " reviews on the server:");
                for (ReviewInfo r : reviewInfos) {
                    monitor.subTask("    Review ID: " + r.getReviewId());
                    monitor.subTask("        Title: " + r.getTitle());
                    monitor.subTask("        Phase: " + r.getReviewPhase());
                    monitor.subTask("");
                }
            }
        } else {
            // The custom field clause is added only when a field name was given, e.g. "No reviews
            // found matching 'foo' and in the custom field named 'overview'".
            String msg = "No reviews found matching '" + searchText + "'" +
                    (StringUtils.isEmpty(customFieldName) ? "" : " and in the custom field named '" + customFieldName + "'");
            if (errorIfNoResults) {
                throw new CollabClientException(msg);
            } else {
                monitor.subTask(msg);
            }
        }

        // Reached only when no exception was thrown above, so the error paths end without calling
        // done().
        monitor.done();
    }
}
