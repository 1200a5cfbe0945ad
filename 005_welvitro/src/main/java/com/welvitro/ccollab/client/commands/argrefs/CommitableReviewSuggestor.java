/*
 * Collects the reviews attached to the user's open to-do items whose action is committing reviewed
 * materials. It asks the user's engine for those to-dos and keeps each to-do's review.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Todo;
import com.welvitro.ccollab.datamodel.User;

import java.util.ArrayList;
import java.util.List;

public class CommitableReviewSuggestor implements IReviewSuggestor {

	public List<Review> getSuggestedReviews(User currentUser, String scmChangelistId) {
		final List<Todo> commitableReviews = currentUser.getEngine().todoFind(currentUser, null,
				Todo.Status.OPEN, Todo.Action.COMMIT_REVIEWED_MATERIALS, 15);
		final List<Review> result = new ArrayList<Review>();
		// To-dos with no review are skipped, so the result can be shorter than the to-do list. The
		// changelist id argument is not consulted.
		for (Todo todo : commitableReviews) {
			if (todo.getReview() != null) {
				result.add(todo.getReview());
			}
		}
		return result;
	}

	public String getSuggestionDescription() {
		return "Reviews not committed";
	}
}
