/*
 * Builds review suggestors for the upload and commit commands. When the global JSON API option is
 * on, suggestions come from the server's getSuggestedReviews call, capped at 15 and fetched in one
 * sent batch. Otherwise they come from the current user's data model and are converted to
 * SuggestedReview objects. A shared base class renders each suggestion as a display line and picks
 * a default review id. Subclasses supply only the list and the default rule.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Todo;
import com.welvitro.jsonrpc.UserService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.user.SuggestedReview;
import com.welvitro.jsonrpc.user.SuggestedReviewsRequest;
import com.welvitro.jsonrpc.user.SuggestedReviewsResponse;
import com.welvitro.jsonrpc.user.SuggestionType;

import java.util.ArrayList;
import java.util.List;

/**
 * An enum with no constants, used purely as a holder for static factory methods.
 */
public enum ReviewSuggestorFactory {
    ;

    public static IReviewSuggestor createUploadReviewSuggestor(final Command command) {
        IReviewSuggestor reviewSuggestor;
        String suggestionDescription = "Reviews you can upload to";
        if (command.getGlobalOptions().isUseJsonApi()) {
            reviewSuggestor = new JSONReviewSuggestor(suggestionDescription, command, SuggestionType.UPLOAD, 15);
        } else {
            reviewSuggestor = new AbstractReviewSuggestorFromReviewList(suggestionDescription) {
                @Override
                protected List<Review> getReviewList(String scmChangelistId) {
                    return command.getCurrentUser().getReviewsCanUploadChangelists(scmChangelistId);
                }
            };
        }

        return reviewSuggestor;
    }

    public static IReviewSuggestor createCommitReviewSuggestor(final Command command) {
        IReviewSuggestor reviewSuggestor;
        String suggestionDescription = "Reviews not committed";
        if (command.getGlobalOptions().isUseJsonApi()) {
            reviewSuggestor = new JSONReviewSuggestor(suggestionDescription, command, SuggestionType.COMMIT, 15);
        } else {
            reviewSuggestor = new AbstractReviewSuggestorFromReviewList(suggestionDescription) {
                @Override
                protected List<Review> getReviewList(String scmChangelistId) {
                    List<Todo> todos = command.getCurrentUser().getEngine().todoFind(command.getCurrentUser(), null, Todo.Status.OPEN, Todo.Action.COMMIT_REVIEWED_MATERIALS, 15);

                    List<Review> reviews = new ArrayList<Review>();
                    for (Todo todo : todos) {
                        if (todo.getReview() != null)
                            reviews.add(todo.getReview());
                    }
                    return reviews;
                }
            };
        }

        return reviewSuggestor;
    }

    /**
     * Base abstract class of the IReviewSuggestor hierarchy.
     * It turns the suggested review data into display lines and a default review.
     */
    private static abstract class AbstractReviewSuggestor implements IReviewSuggestor {
        private final String suggestionDescription;


        public AbstractReviewSuggestor(String suggestionDescription) {
            this.suggestionDescription = suggestionDescription;
        }

        /**
         * Gets the sequence of suggested reviews. Subclass must provide this.
         *
         * @param scmChangelistId the id of the changelist to get suggestions for
         * @throws com.welvitro.collaborator.client.exceptions.CollabClientException
         */
        protected abstract List<SuggestedReview> getSuggestedReviewList(String scmChangelistId) throws CollabClientException;

        /**
         * Subclass may decide if a {@link SuggestedReview} element
         * should be used as default suggestion.
         *
         * @param currentDefault the default review chosen so far, or null
         * @param review suggested review element
         * @return true if the review should become the default
         */
        protected abstract boolean shouldSetDefault(String currentDefault, SuggestedReview review);

        /** {@inheritDoc} */
        @Override
        public String getSuggestionDescription() {
            return suggestionDescription;
        }

        /**
         * Builds the display lines and the default review
         * from the suggested review list.
         *
         * <p>See {@link IReviewSuggestor#getSuggestedReviews(String)} description.</p>
         *
         * @param scmChangelistId the id of the changelist that suggested reviews have to be retrieved for
         * @return an implementation of {@link SuggestedReviews} for the given scm changelist id
         * @throws com.welvitro.collaborator.client.exceptions.CollabClientException if the suggestion list cannot be retrieved
         */
        @Override
        public SuggestedReviews getSuggestedReviews(String scmChangelistId) throws CollabClientException {
            List<SuggestedReview> reviews = getSuggestedReviewList(scmChangelistId);
            final List<String> suggestedReviews = Lists.newArrayListWithCapacity(reviews.size());
            // Stays null when no suggestion is chosen by shouldSetDefault, so getDefaultReview can
            // return null.
            String currentDefault = null;
            for (SuggestedReview review : reviews) {
                StringBuilder builder = new StringBuilder();

                // Reviews that already contain the changelist are marked with "**". The others get
                // five spaces so the display text lines up in both cases.
                builder.append(review.getContainsChangelist() ? "  ** " : "     ");
                builder.append(review.getDisplayText());

                suggestedReviews.add(builder.toString());
                if (shouldSetDefault(currentDefault, review)) {
                    // The review id is stored as text. Each later match can overwrite it,
                    // depending on the subclass rule.
                    currentDefault = String.valueOf(review.getReviewId());
                }
            }

            final String defaultReview = currentDefault;
            return new SuggestedReviews() {
                @Override
                public List<String> getSuggestedReviews() {
                    return suggestedReviews;
                }

                @Override
                public String getDefaultReview() {
                    return defaultReview;
                }
            };
        }
    }

    /**
     * Adapts a plain list of Review objects. Subclasses only supply getReviewList.
     */
    public static abstract class AbstractReviewSuggestorFromReviewList extends AbstractReviewSuggestor {
        public AbstractReviewSuggestorFromReviewList(String suggestionDescription) {
            super(suggestionDescription);
        }

        protected abstract List<Review> getReviewList(String scmChangelistId);

        @Override
        protected boolean shouldSetDefault(String currentDefault, SuggestedReview suggestedReview) {
            // Returns true for every matching review, so the last review containing the changelist
            // becomes the default. For example, with [A contains, B no, C contains] the default is
            // C.
            return suggestedReview.getContainsChangelist();
        }

        @Override
        protected List<SuggestedReview> getSuggestedReviewList(String scmChangelistId) {
            List<Review> reviews = getReviewList(scmChangelistId);
            // Guava's transform gives a lazy view, so apply runs each time an element is read.
            // getSuggestedReviews reads each element once.
            return Lists.transform(reviews, new Function<Review, SuggestedReview>() {
                @Override
                public SuggestedReview apply(Review review) {
                    SuggestedReview suggestedReview = JsonRpcUtils.create(SuggestedReview.class);
                    // A review counts as containing the changelist when it has a most recent
                    // changelist for that id.
                    suggestedReview.setContainsChangelist(review.getMostRecentChangelist(scmChangelistId) != null);
                    suggestedReview.setDisplayText(review.getDisplayText(true));
                    suggestedReview.setReviewId(review.getId());
                    suggestedReview.setLastModified(review.getLastActivity());
                    return suggestedReview;
                }
            });
        }
    }


    /**
     * Fetches suggestions from the server with the given suggestion type and result cap.
     */
    public static class JSONReviewSuggestor extends AbstractReviewSuggestor {
        private final Command command;
        private final SuggestionType suggestionType;
        private final int maxResults;

        JSONReviewSuggestor(String suggestionDescription, Command command, SuggestionType suggestionType, int maxResults) {
            super(suggestionDescription);

            this.command = command;
            this.suggestionType = suggestionType;
            this.maxResults = maxResults;
        }

        @Override
        protected boolean shouldSetDefault(String currentDefault, SuggestedReview review) {
            // Only the first review that contains the changelist becomes the default. With [A
            // contains, B no, C contains] the default is A, unlike the list-based rule.
            return currentDefault == null && review.getContainsChangelist();
        }

        @Override
        protected List<SuggestedReview> getSuggestedReviewList(String scmChangelistId) throws CollabClientException {
            BatchRequest batch = command.createBatchRequest();
            UserService userSvc = JsonRpcUtils.create(UserService.class, batch);

            SuggestedReviewsRequest request = JsonRpcUtils.create(SuggestedReviewsRequest.class);
            request.setSuggestionType(suggestionType);
            request.setChangelistId(scmChangelistId);
            request.setMaxResults(maxResults);

            // Made through the batch-bound service, before sendBatch sends the batch. The response
            // list is read only after sending.
            SuggestedReviewsResponse response = userSvc.getSuggestedReviews(request);
            command.sendBatch(batch);
            return response.getSuggestedReviews();
        }


    }

}
