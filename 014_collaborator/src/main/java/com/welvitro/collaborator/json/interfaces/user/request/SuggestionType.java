/*
 * The two kinds of suggestion a SuggestedReviewsRequest can ask for.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public enum SuggestionType {
    UPLOAD, COMMIT
}
