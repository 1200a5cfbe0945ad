package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.ActionItemType;

import java.util.Date;

/**
 * An Action required by one or more participants in a review. Note that the action is actually
 * done by the review participants, but by keeping track of this state in the datamodel allows
 * us to build a summary view to explain a "to do" progress report.
 */
public final class Todo extends EngineObjectBase<Todo, TodoData> {

	/**
	 * A limited set of TODO action types specific to "Commit" actions
	 * needed after a Review with changes.
	 */
	public static enum Action {
		COMMIT_REVIEWED_MATERIALS(1000, "commit changes") {

			@Override
			public ActionItem getActionItemFor(Todo todo) {
				Review review = todo.getReview();
				if (review == null) return null;
				return ActionItem.create(todo.getEngine(), todo.getUser(), review, null, ActionItemType.REVIEW_NEEDS_COMMIT, todo);
			}
		},
		SIGN_REVIEWED_MATERIALS(1001, "sign review") {

			@Override
			public ActionItem getActionItemFor(Todo todo) {
				Review review = todo.getReview();
				if (review == null) return null;
				return ActionItem.create(todo.getEngine(), todo.getUser(), review, null, ActionItemType.REVIEW_NEEDS_SIGNATURE, todo);
			}
		};

		private final Integer code;
		private final String actionDescription;

		Action(Integer code, String actionDescription) {
			this.code = code;
			this.actionDescription = actionDescription;
		}

		public Integer getCode() {
			return this.code;
		}

		/**
		 * Returns a data record that when displayed will
		 * prompt the Todo.User to perform a specific action.
		 */
		public abstract ActionItem getActionItemFor(Todo todo);

		public String getActionDescription() {
			return actionDescription;
		}

		public static Action getActionForCode(Integer actionCode) {
			for (Action action : values()) {
				if (action.getCode().equals(actionCode))
					return action;
			}
			return null;
		}
	}

	/**
	 * The overall state of a "Todo" item. Most are "OPEN" awaiting a user
	 * update when ActionType is satisfied, but some 
	 * may be "DEFUNCT" corresponding to a review that has been abandoned.	
	 */
	public static enum Status {
		OPEN('O'), CLOSED('C'), DEFUNCT('D');

		private final Character code;

		Status(Character code) {
			this.code = code;
		}

		public Character getCode() {
			return code;
		}

		public static Status getStatusForCode(Character statusCode) {
			for (Status status : values()) {
				if (status.getCode().equals(statusCode))
					return status;
			}
			return null;
		}
	}
	public static final Todo[] EMPTY_ARRAY = new Todo[0];

	public Todo(Engine engine, TodoData data) {
		super(engine, data);
	}

	/**
	 * Get the Review associated with this action
	 * @return a review
	 */
	public Review getReview() {
		return getEngine().loadEngineObjectById(Review.class, data.reviewId);
	}
	
	/**
	 * Get the user to whom this Action needs to be satisfied to close the item
	 * @return a user or null
	 */
	public User getUser() {
		return getEngine().loadEngineObjectById(User.class, data.userId);
	}

	/**
	 * Get date the action was created
	 * @return date created
	 */
	public Date getDateCreated() {
		return data.dateCreated;
	}

	/**
	 * Get the "status" of this todo action item
	 * @return the status for the stored code, or null if the code is unknown
	 */
	public Status getStatus() {
		return Status.getStatusForCode(data.statusCode);
	}

	/**
	 * Change the STATUS of this todo action item.
	 */
	public void markClosed() {
		// Only allow marking "OPEN" TODO items as Closed.
		if (Status.OPEN == getStatus()) {
			data.statusCode = Status.CLOSED.getCode();
		}
	}

	/**
	 * Change the STATUS of this todo action item.
	 */
	public void markDefunct() {
		// Only allow marking "OPEN" TODO items as Defunct.
		if (Status.OPEN == getStatus()) {
			data.statusCode = Status.DEFUNCT.getCode();
		}
	}

	/**
	 * @return a data record that names an required "to do" action to
	 * be performed by the review participant.
	 */
	public ActionItem getActionItem() {
		Action action = Action.getActionForCode(data.actionCode);
		return action.getActionItemFor(this);
	}

	public Action getAction() {		
		return Action.getActionForCode(data.actionCode);
	}
}
