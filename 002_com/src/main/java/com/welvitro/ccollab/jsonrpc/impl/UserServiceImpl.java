/*
 * Exposes user operations over JSON-RPC and turns records from the shared Engine into transport
 * objects built with JsonRpcUtils.create. The operations are user lookup, admin-only create and
 * edit, author and file subscriptions, action items, suggested reviews, a user's defects and
 * comments, and selected system settings. Each public method checks its request and its caller,
 * which is the authenticated user, a ticketed user, or an admin via checkAdmin, before it touches
 * the Engine. Private helpers turn logins into User records and API roles into engine roles. They
 * also delete one subscription, so that create and edit can replace a subscription rather than add
 * a second.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.Todo;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ActionItemType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.impl.DMClientActionItem;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.jsonrpc.ServerInfoService;
import com.welvitro.jsonrpc.UserService;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.CommentInfo;
import com.welvitro.jsonrpc.review.DefectInfo;
import com.welvitro.jsonrpc.user.AuthorSubscriptionRequest;
import com.welvitro.jsonrpc.user.ClientActionItem;
import com.welvitro.jsonrpc.user.ClientActionItemResponse;
import com.welvitro.jsonrpc.user.ClientGuidRequest;
import com.welvitro.jsonrpc.user.CreateFileSubscriptionRequest;
import com.welvitro.jsonrpc.user.CreateRequest;
import com.welvitro.jsonrpc.user.DeleteAuthorSubscriptionRequest;
import com.welvitro.jsonrpc.user.DeleteFileSubscriptionRequest;
import com.welvitro.jsonrpc.user.DismissCommitTodoRequest;
import com.welvitro.jsonrpc.user.EditFileSubscriptionRequest;
import com.welvitro.jsonrpc.user.EditRequest;
import com.welvitro.jsonrpc.user.GetActionItemsResponse;
import com.welvitro.jsonrpc.user.SuggestedReview;
import com.welvitro.jsonrpc.user.SuggestedReviewsRequest;
import com.welvitro.jsonrpc.user.SuggestedReviewsResponse;
import com.welvitro.jsonrpc.user.SuggestionType;
import com.welvitro.jsonrpc.user.UserCommentsRequest;
import com.welvitro.jsonrpc.user.UserCommentsResponse;
import com.welvitro.jsonrpc.user.UserDefectsResponse;
import com.welvitro.jsonrpc.user.UserFindByGuidRequest;
import com.welvitro.jsonrpc.user.UserFindByLoginRequest;
import com.welvitro.jsonrpc.user.UserFindByRemoteServiceAndRemoteUserRequest;
import com.welvitro.jsonrpc.user.UserFindByRemoteServiceAndRemoteUserResponse;
import com.welvitro.jsonrpc.user.UserInfo;
import com.welvitro.util.Hashing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class UserServiceImpl extends ServiceImpl implements UserService, Service {
	private static final String USER_NOT_FOUND_ERROR = "UserNotFoundError";

	/**
	 * Looks up by login and reports an InternalError through returnError when no record exists.
	 * findHelper and getDefects report UserNotFoundError for the same case.
	 */
	private User loginToUserObject(String login) {
		User user = getEngine().userByLogin(login);
		if (user == null) {
			returnError("InternalError", "Could not retrieve user record for '" + login + "'.");
		}
		return user;
	}

	/**
	 * Wraps convertRoleSafe for callers that must reject an unrecognized role with an
	 * ArgumentError. editFileSubscription calls convertRoleSafe directly so that it can keep the
	 * old role instead.
	 */
	private Role convertRole(com.welvitro.jsonrpc.user.Role givenRole) {
		Role engineRole = convertRoleSafe(givenRole);
		if (engineRole == null) {
			returnError("ArgumentError", "The role given is not recognized.");
		}
		return engineRole;
	}

	/**
	 * Maps the three API roles to engine roles loaded by fixed ids, and leaves null for any other
	 * enum value. A null argument fails in the switch with a NullPointerException, so callers
	 * check the role first.
	 */
	private Role convertRoleSafe(com.welvitro.jsonrpc.user.Role givenRole) {
		Engine engine = getEngine();
		Role engineRole = null;
		switch (givenRole) {
		case MODERATOR:
			engineRole = engine.loadRoleById(1);
			break;
		case REVIEWER:
			engineRole = engine.loadRoleById(3);
			break;
		case OBSERVER:
			engineRole = engine.loadRoleById(4);
			break;
		}
		return engineRole;
	}

	@Override
	public UserInfo findUserByGuid(UserFindByGuidRequest request) {
		if (Strings.isNullOrEmpty(request.getUserGuid())) {
			returnError("RequestError", "Missing userId parameter.");
		}

		// A null login tells findHelper to look up by GUID.
		return findHelper(request.getUserGuid(), null);
	}

	@Override
	public UserInfo findUserByLogin(UserFindByLoginRequest request) {
		if (Strings.isNullOrEmpty(request.getLogin())) {
			returnError("RequestError", "Missing login parameter.");
		}

		return findHelper(null, request.getLogin());
	}

	@Override
	public UserFindByRemoteServiceAndRemoteUserResponse findUserByRemoteServiceAndRemoteUser(
			UserFindByRemoteServiceAndRemoteUserRequest request) {
		// Only one of the remote system id and the remote system token is needed. The Engine
		// receives both, and either may be null.
		if (request.getRemoteSystemId() == null && request.getRemoteSystemToken() == null) {
			returnError("RequestError", "Missing remote system configuration id or remote system token.");
		}
		if (Strings.isNullOrEmpty(request.getRemoteUsername())) {
			returnError("RequestError", "Missing remote username.");
		}

		Map<Integer, User> remoteMap = getEngine().findUserByRemoteSystemAndRemoteUser(request.getRemoteSystemId(),
				request.getRemoteSystemToken(), request.getRemoteUsername());
		Map<Integer, UserInfo> remoteMapUserInfo = new HashMap<Integer, UserInfo>();
		// Keeps the Engine's integer keys and converts each User value, so the response map has
		// the same keys as the lookup result.
		for (Map.Entry<Integer, User> remoteEntry : remoteMap.entrySet()) {
			remoteMapUserInfo.put(remoteEntry.getKey(), dmUserToUserInfo(remoteEntry.getValue()));
		}
		UserFindByRemoteServiceAndRemoteUserResponse response = JsonRpcUtils
				.create(UserFindByRemoteServiceAndRemoteUserResponse.class);
		response.setRemoteMapUserInfo(remoteMapUserInfo);
		return response;
	}

	private UserInfo findHelper(String guid, String login) {
		User dmUser;
		// GUID wins when both are given. The public callers pass exactly one, so the other branch
		// looks up by login.
		if (guid != null) {
			dmUser = getEngine().userByGuid(guid);
			if (dmUser == null) {
				returnError(USER_NOT_FOUND_ERROR, "The given user GUID \""
						+ guid
						+ "\" does not exist on this system. Please try to login and then reattempt this command.");
			}
		} else {
			dmUser = getEngine().userByLogin(login);
			if (dmUser == null) {
				returnError(USER_NOT_FOUND_ERROR, "The given login name \""
						+ login
						+ "\" does not not exist on this system. Please try to login and then reattempt this command.");
			}
		}
		return dmUserToUserInfo(dmUser);
	}

	/**
	 * Copies the profile fields without the numeric id. getSelfUser builds the same object and
	 * also sets the id.
	 */
	private UserInfo dmUserToUserInfo(User dmUser) {
		// Assemble the user information into a data transport object
		UserInfo uinfo = JsonRpcUtils.create(UserInfo.class);
		uinfo.setGuid(dmUser.getGuid());
		uinfo.setLogin(dmUser.getLogin());
		uinfo.setFullName(dmUser.getRealName());
		uinfo.setPhone(dmUser.getPhone());
		uinfo.setEmail(dmUser.getEmail());
		uinfo.setEnabled(dmUser.isEnabled());
		uinfo.setAdmin(dmUser.isAdministrator());

		return uinfo;
	}

	@Override
	public void create(CreateRequest req) {
		checkAdmin();

		// notEmpty returns the checked value, so the same string is used for the lookup and for
		// the checks.
		String login = notEmpty("Login", req.getLogin());

		User newUser = getEngine().userCreate(login);
		if (newUser == null) {
			returnError("InternalError", "An internal error prevented user creation.  Please check the logs.");
		}
		// createEditDriver sets the rest of the fields and saves. userCreate alone does not apply
		// the request's flags or profile data.
		createEditDriver(newUser, req);
	}

	@Override
	public void edit(EditRequest req) {
		checkAdmin();

		String login = notEmpty("Login", req.getLogin());

		// Editing needs an existing user. Unlike create, no new record is made.
		User editUser = loginToUserObject(login);
		createEditDriver(editUser, req);
	}

	/**
	 * Applies a request to a user and then saves it once at the end. An EditRequest also passes
	 * the instanceof test for CreateRequest and takes the edit branch.
	 */
	private void createEditDriver(User user, CreateRequest req) {
		// Edit changes only what the request supplies: a non-blank new login, and enabled or admin
		// when they are non-null. Any value left out keeps the stored setting.
		if (req instanceof EditRequest) {
			String newlogin = ((EditRequest) req).getNewLogin();
			if (StringUtils.isNotBlank(newlogin)) {
				// setLogin returns false when the rename is refused. The error is raised before
				// any other field is changed or saved.
				if (!user.setLogin(newlogin)) {
					returnError("InternalError", "Could not change login name to '" + newlogin + "'. Edits aborted.");
				}
			}
			Boolean enabled = req.getEnabled();
			if (enabled != null) {
				user.setActive(enabled);
			}
			Boolean admin = req.getAdmin();
			if (admin != null) {
				user.setIsAdministrator(admin);
			}
		} else {
			// On create, missing flags default to enabled and not admin. A missing GUID is
			// replaced by a new one from Hashing.getGuid.
			Boolean enabled = valOrDefault(req.getEnabled(), Boolean.TRUE);
			Boolean admin = valOrDefault(req.getAdmin(), Boolean.FALSE);

			user.setActive(enabled);
			user.setIsAdministrator(admin);
			user.setGuid(valOrDefault(req.getGuid(), Hashing.getGuid()));
		}

		String pwd = req.getPassword();
		String fullname = valOrDefault(req.getFullName(), "");
		String phone = valOrDefault(req.getPhone(), "");
		String email = valOrDefault(req.getEmail(), "");

		// A non-null password is always applied, even an empty one. Name, phone and email are
		// applied only when non-empty, so a request cannot clear them to empty.
		if (pwd != null) {
			user.setPasswordPlainText(pwd);
		}
		if (!fullname.equals("")) {
			user.setRealName(fullname);
		}
		if (!phone.equals("")) {
			user.setPhone(phone);
		}
		if (!email.equals("")) {
			user.setEmail(email);
		}
		user.save();
	}

	@Override
	public void createAuthorSubscription(AuthorSubscriptionRequest req) {
		User clientUser = requireUser();

		String login = notEmpty("Login", req.getLogin());
		String author = notEmpty("Author", req.getAuthor());
		com.welvitro.jsonrpc.user.Role role = notNull("Role", req.getRole());
		// Callers may manage their own subscriptions. Managing another user's subscriptions
		// requires admin rights.
		if (!clientUser.equals(loginToUserObject(login))) {
			checkAdmin();
		}

		User authorUser = loginToUserObject(author);
		// Removes an existing subscription to the same author first, so repeating the call
		// replaces that subscription instead of stacking a second one.
		deleteAuthorSubscription(loginToUserObject(login), authorUser);

		// The author is passed and the file pattern is null, which makes this an author
		// subscription. The file variants pass the opposite pair.
		if (getEngine().subscriptionCreate(loginToUserObject(login), convertRole(role), authorUser, null) == null) {
			returnError("InternalError", "The subscription could not be created.");
		}
	}

	@Override
	public void deleteAuthorSubscription(DeleteAuthorSubscriptionRequest req) {
		User clientUser = requireUser();

		String login = notEmpty("Login", req.getLogin());
		String author = notEmpty("Author", req.getAuthor());
		if (!clientUser.equals(loginToUserObject(login))) {
			checkAdmin();
		}

		deleteAuthorSubscription(loginToUserObject(login), loginToUserObject(author));
	}

	/**
	 * Deletes only the first author subscription whose author equals the given user, then stops.
	 * Subscriptions of other kinds are skipped.
	 */
	private void deleteAuthorSubscription(User subscriber, User author) {
		for (Subscription sub : subscriber.getSubscriptions()) {
			if (sub.isAuthorSubscription()) {
				if (sub.getAuthor().equals(author)) {
					sub.delete();
					break;
				}
			}
		}
	}

	@Override
	public void createFileSubscription(CreateFileSubscriptionRequest req) {
		User clientUser = requireUser();

		String login = notEmpty("Login", req.getLogin());
		String filePattern = notEmpty("File Pattern", req.getFilePattern());
		com.welvitro.jsonrpc.user.Role role = notNull("Role", req.getRole());

		if (!clientUser.equals(loginToUserObject(login))) {
			checkAdmin();
		}
		deleteFileSubscription(loginToUserObject(login), filePattern);

		if (getEngine().subscriptionCreate(loginToUserObject(login), convertRole(role), null, filePattern) == null) {
			returnError("InternalError", "The subscription could not be created.");
		}
	}

	@Override
	public void editFileSubscription(EditFileSubscriptionRequest req) {
		User clientUser = requireUser();

		String login = notEmpty("Login", req.getLogin());
		String filePattern = notEmpty("File Pattern", req.getFilePattern());
		// A request must change the pattern, the role, or both. Otherwise it is rejected before
		// any permission check or deletion.
		if (StringUtils.isBlank(req.getNewFilePattern()) && req.getRole() == null) {
			returnError("InternalError", "No changes to persist.");
		}

		if (!clientUser.equals(loginToUserObject(login))) {
			checkAdmin();
		}

		// The old subscription is deleted, and its role is kept as the default for the new one. A
		// null role means no subscription had this exact pattern.
		Role role = deleteFileSubscription(loginToUserObject(login), filePattern);
		if (role == null) {
			returnError("InternalError", "User '" + login + "' does not have a Subscription for file pattern '"
					+ filePattern + "'");
		}

		// An unrecognized role value keeps the previous role rather than raising an error, because
		// convertRoleSafe returns null here.
		if (req.getRole() != null) {
			Role newRole = convertRoleSafe(req.getRole());
			role = (newRole != null) ? newRole : role;
		}

		// A blank new pattern keeps the old one. Editing only the role therefore recreates the
		// subscription under the same pattern.
		filePattern = StringUtils.isNotBlank(req.getNewFilePattern()) ? req.getNewFilePattern() : filePattern;

		if (getEngine().subscriptionCreate(loginToUserObject(login), role, null, filePattern) == null) {
			returnError("InternalError", "The subscription could not be created.");
		}
	}

	@Override
	public void deleteFileSubscription(DeleteFileSubscriptionRequest req) {
		User clientUser = requireUser();

		String login = notEmpty("Login", req.getLogin());
		String filePattern = notEmpty("File Pattern", req.getFilePattern());
		if (!clientUser.equals(loginToUserObject(login))) {
			checkAdmin();
		}

		deleteFileSubscription(loginToUserObject(login), filePattern);
	}

	/**
	 * Returns the role of the file subscription it deleted, or null if none matched. Only the
	 * first exact match is removed.
	 */
	private Role deleteFileSubscription(User subscriber, String filePattern) {
		Role role = null;
		for (Subscription sub : subscriber.getSubscriptions()) {
			if (sub.isFileSubscription()) {
				if (sub.getFilePattern().equals(filePattern)) {
					role = sub.getRole();
					sub.delete();
					break;
				}
			}
		}
		return role;
	}

	@Override
	public GetActionItemsResponse getActionItems() {
		User clientUser = requireUser();

		List<ActionItem> dmActionItems = clientUser.getActionItems();
		// Lists.transform returns a lazy view. The conversion below runs each time an element is
		// read, for example when the response is serialized, and not at this point.
		List<com.welvitro.jsonrpc.user.ActionItem> actionItems = Lists.transform(dmActionItems,
				new Function<ActionItem, com.welvitro.jsonrpc.user.ActionItem>() {
					@Override
					public com.welvitro.jsonrpc.user.ActionItem apply(ActionItem actionItem) {
						Review review = actionItem.getReview();
						// An action item may have no review. Its review id and text then stay
						// null, and its role text is empty.
						Integer reviewId = (review == null) ? null : review.getId();
						String reviewText = (review == null) ? null : review.getDisplayText(true);

						com.welvitro.jsonrpc.user.ActionItem jsonActionItem = JsonRpcUtils
								.create(com.welvitro.jsonrpc.user.ActionItem.class);
						jsonActionItem.setText(actionItem.getTitle());
						jsonActionItem.setNextActionText(actionItem.getNextActionText());
						jsonActionItem.setRelativeUrl(actionItem.getRelativeUrl());
						jsonActionItem.setReviewText(reviewText);
						jsonActionItem.setReviewId(reviewId);

						String roleText = null;
						// The role text is the display name of the item user's assignment on the
						// review. A missing user, assignment or role at any step leaves the text
						// empty.
						if (review != null) {
							User user = actionItem.getUser();
							if (user != null) {
								Assignment assignment = review.getAssignmentForUser(user);
								if (assignment != null) {
									Role role = assignment.getRole();
									if (role != null) {
										roleText = role.getDisplayName();
									}
								}
							}
						}
						roleText = Strings.nullToEmpty(roleText);
						jsonActionItem.setRoleText(roleText);

						if (ActionItemType.REVIEW_NEEDS_COMMIT.equals(actionItem.getItemType())) {
							jsonActionItem.setReviewNeedsCommit(true);
						} else {
							jsonActionItem.setReviewNeedsCommit(false);
						}
						// Whether action is required comes from the item type itself, not from the
						// commit flag set just above.
						jsonActionItem.setRequiresUserAction(actionItem.getItemType().isUserActionRequired());

						return jsonActionItem;
					}
				});

		GetActionItemsResponse response = JsonRpcUtils.create(GetActionItemsResponse.class);
		response.setActionItems(actionItems);
		return response;
	}

	@Override
	public void dismissCommitTodo(DismissCommitTodoRequest req) {
		User clientUser = getAuthedUser();
		Integer reviewId = req.getReviewId();

		Engine engine = clientUser.getEngine();

		if (reviewId == null) {
			returnError("RequestError", "No review ID was provided");
		}

		Review review = engine.loadEngineObjectById(Review.class, reviewId);
		if (review == null) {
			returnError("ReviewNotFound", "The review with id " + reviewId + " could not be found.");
		}

		List<Todo> commitTodos = engine.todoFind(clientUser, review, Todo.Status.OPEN,
				Todo.Action.COMMIT_REVIEWED_MATERIALS, 1);
		if (commitTodos.isEmpty()) {
			returnError("CommitTodoNotFound", "The review with id " + reviewId
					+ " does not have an open commit todo for " + clientUser.getDisplayName() + ".");
		}

		// Since there should only be one commit todo...
		Todo commitTodo = commitTodos.get(0);
		commitTodo.markClosed();
		commitTodo.save();
	}

	@Override
	public SuggestedReviewsResponse getSuggestedReviews(final SuggestedReviewsRequest req) {
		final String scmChangelistId = req.getChangelistId();

		List<Review> reviews;
		if (req.getSuggestionType() == SuggestionType.UPLOAD) {
			reviews = getAuthedUser().getReviewsCanUploadChangelists(scmChangelistId);
		} else {
			List<Todo> todos = getAuthedUser().getEngine().todoFind(getAuthedUser(), null, Todo.Status.OPEN,
					Todo.Action.COMMIT_REVIEWED_MATERIALS, 15);
			reviews = new ArrayList<Review>();
			for (Todo todo : todos)
				if (todo.getReview() != null)
					reviews.add(todo.getReview());
		}

		// Orders reviews from less relevant to more relevant. A review containing the changelist
		// outranks one without it. Between reviews of the same kind, the later changelist date or
		// the later last activity ranks higher, and natural ordering breaks ties.
		Comparator<Review> comparator = Ordering.from(new Comparator<Review>() {
			@Override
			public int compare(Review r1, Review r2) {
				Changelist c1 = r1.getMostRecentChangelist(scmChangelistId);
				Changelist c2 = r2.getMostRecentChangelist(scmChangelistId);

				// Reached when at least one review lacks the changelist. If only r1 has it, r1 is
				// greater. If only r2 has it, r1 is smaller. If neither has it, last activity
				// decides.
				if (c1 == null || c2 == null) {
					if (c1 != null) {
						return 1;
					}
					if (c2 != null) {
						return -1;
					}

					// Neither of the reviews contain the changelist, compare
					// last activity:
					int c = r1.getLastActivity().compareTo(r2.getLastActivity());
					if (c == 0) {
						// if last activities are the same we fall back to the
						// reviews' natural ordering:
						return r1.compareTo(r2);
					}
					return c;
				}

				int c = c1.getDate().compareTo(c2.getDate());
				if (c == 0) {
					// if changelist dates are the same we fall back to the
					// changelists' natural ordering:
					return c1.compareTo(c2);
				}
				return c;
			}
		});

		// The head is the least relevant review kept, so it is the one a more relevant review evicts.
		PriorityQueue<Review> sorted = new PriorityQueue<Review>(req.getMaxResults(), comparator);
		for (Review review : reviews) {
			if (sorted.size() >= req.getMaxResults()) {
				// The new review replaces the head only if it is strictly more relevant. A tie
				// leaves the earlier review in place.
				if (comparator.compare(sorted.element(), review) < 0) {
					sorted.poll();
					sorted.add(review);
				}
			} else {
				sorted.add(review);
			}
		}

		LinkedList<SuggestedReview> suggestedReviews = Lists.newLinkedList();
		// poll() returns the least relevant review first, and addLast keeps that order. The list
		// therefore runs from least to most relevant, which is C then B in the example above.
		while (!sorted.isEmpty()) {
			Review review = sorted.poll();
			SuggestedReview suggested = JsonRpcUtils.create(SuggestedReview.class);
			suggested.setContainsChangelist(review.getMostRecentChangelist(scmChangelistId) != null);
			suggested.setLastModified(review.getLastActivity());
			suggested.setDisplayText(review.getDisplayText(true));
			suggested.setReviewId(review.getId());
			suggestedReviews.addLast(suggested);
		}

		SuggestedReviewsResponse response = JsonRpcUtils.create(SuggestedReviewsResponse.class);
		response.setSuggestedReviews(suggestedReviews);
		return response;
	}

	@Override
	public UserDefectsResponse getDefects(UserFindByLoginRequest request) {
		String login = request.getLogin();
		if (Strings.isNullOrEmpty(login)) {
			returnError("RequestError", "Missing login parameter.");
		}

		// Looks up by the same login that was checked above.
		User dmUser = getEngine().userByLogin(request.getLogin());
		if (dmUser == null) {
			returnError(USER_NOT_FOUND_ERROR, "The given login name \""
					+ login
					+ "\" does not not exist on this system. Please try to login and then reattempt this command.");
		}

		List<DefectInfo> receivedDefects = new LinkedList<DefectInfo>();
		List<DefectInfo> createdDefects = new LinkedList<DefectInfo>();

		Engine e = getEngine();
		// Defects received as an author
		for (Assignment a : e.assignmentsFind(Integer.MAX_VALUE, null, dmUser)) {
			if (a.getRole().isAuthor()) {
				for (Defect d : e.defectsFind(Integer.MAX_VALUE, a.getReview(), null)) {
					receivedDefects.add(ReviewServiceImpl.defectToDefectInfoHelper(d));
				}
			}
		}
		// Defects entered by user
		for (Defect d : e.defectsFind(Integer.MAX_VALUE, null, dmUser)) {
			createdDefects.add(ReviewServiceImpl.defectToDefectInfoHelper(d));
		}
		UserDefectsResponse response = JsonRpcUtils.create(UserDefectsResponse.class);
		response.setReceivedDefects(receivedDefects);
		response.setCreatedDefects(createdDefects);
		return response;
	}

	@Override
	public UserCommentsResponse getComments(UserCommentsRequest request) {
		String login = request.getLogin();
		if (Strings.isNullOrEmpty(login)) {
			returnError("RequestError", "Missing login parameter.");
		}
		User dmUser = loginToUserObject(login);

		String desiredType = request.getType();
		Set<CommentType> desiredCommentTypes = new HashSet<CommentType>();
		if (!Strings.isNullOrEmpty(desiredType)) {
			// The type filter is a list of codes split on "|" and trimmed, so "a | b" gives the
			// two codes "a" and "b". An unknown code is reported as an InternalError carrying the
			// converter's message.
			for (String code : desiredType.split("\\|")) {
				try {
					desiredCommentTypes.add(ReviewServiceImpl.convertJsonCommentTypeCodeToCommentType(code.trim()));
				} catch (IllegalArgumentException e) {
					returnError("InternalError", e.getMessage());
				}
			}
		}

		// An empty set of review ids, either omitted or given empty, means comments from all
		// reviews are included.
		Set<Integer> desiredReviewIDs = new HashSet<Integer>();
		if (request.getReviewIds() != null) {
			desiredReviewIDs.addAll(request.getReviewIds());
		}

		List<CommentInfo> receivedComments = new LinkedList<CommentInfo>();
		List<CommentInfo> createdComments = new LinkedList<CommentInfo>();

		Engine e = getEngine();
		// Comments received as author
		for (Assignment a : e.assignmentsFind(Integer.MAX_VALUE, null, dmUser)) {
			if (a.getRole().isAuthor()) {
				if (desiredReviewIDs.isEmpty() || desiredReviewIDs.contains(a.getReview().getId())) {
					for (Comment c : e.commentsFind(Integer.MAX_VALUE, a.getReview(), null, null)) {
						// With no type filter, only USER_COMMENT and FILE_ANNOTATION comments are
						// returned, not every type. A filter returns exactly the listed types.
						if (desiredCommentTypes.isEmpty()) {
							if ((c.getType() == CommentType.USER_COMMENT) || (c.getType() == CommentType.FILE_ANNOTATION)) {
								receivedComments.add(ReviewServiceImpl.commentToCommentInfoHelper(c));
							}
						} else if (desiredCommentTypes.contains(c.getType())) {
							receivedComments.add(ReviewServiceImpl.commentToCommentInfoHelper(c));
						}

					}
				}
			}
		}

		// Comments entered by user
		for (Comment c : e.commentsFind(Integer.MAX_VALUE, null, dmUser, null)) {
			if (desiredReviewIDs.isEmpty() || desiredReviewIDs.contains(c.getReviewId())) {
				if (desiredCommentTypes.isEmpty()) {
					if ((c.getType() == CommentType.USER_COMMENT) || (c.getType() == CommentType.FILE_ANNOTATION)) {
						createdComments.add(ReviewServiceImpl.commentToCommentInfoHelper(c));
					}
				} else if (desiredCommentTypes.contains(c.getType())) {
					createdComments.add(ReviewServiceImpl.commentToCommentInfoHelper(c));
				}

			}
		}
		UserCommentsResponse response = JsonRpcUtils.create(UserCommentsResponse.class);
		response.setReceivedComments(receivedComments);
		response.setCreatedComments(createdComments);
		return response;
	}

	@Override
	public UserInfo getSelfUser() {
		User user = getAuthedUser();
		UserInfo userInfo = JsonRpcUtils.create(UserInfo.class);
		userInfo.setId(user.getId());
		userInfo.setGuid(user.getGuid());
		userInfo.setLogin(user.getLogin());
		userInfo.setFullName(user.getRealName());
		userInfo.setPhone(user.getPhone());
		userInfo.setEmail(user.getEmail());
		userInfo.setEnabled(user.isEnabled());
		userInfo.setAdmin(user.isAdministrator());

		return userInfo;
	}

	@Override
	public ClientActionItemResponse getClientActionItems(ClientGuidRequest request) {
		// Requires a ticketed session rather than the plain authenticated user that the other
		// action-item method uses.
		User currentUser = getCollabService().requireTicketedUser();
		String clientGuid = request.getClientGuid();
		List<ActionItem> serverActionItems = currentUser.getActionItems();
		List<ClientActionItem> clientActionItems = Lists.newArrayListWithCapacity(serverActionItems.size());
		for (ActionItem actionItem : serverActionItems) {
			// Wraps each server action item for the requesting client GUID. initAfterDeserialize
			// runs before any client-side field is read, so the SCM materials and display texts
			// are filled in when they are copied.
			DMClientActionItem dmClientActionItem = ServerDMFactory.newClientActionItem(actionItem, clientGuid,
					currentUser);
			dmClientActionItem.initAfterDeserialize();
			dmClientActionItem.getClientScmMaterials();
			ClientActionItem clientActionItem = JsonRpcUtils.create(ClientActionItem.class);
			clientActionItem.setClientScmMaterials(ConvertUtility.getClientScmMaterials(dmClientActionItem
					.getClientScmMaterials()));
			clientActionItem.setNextActionText(dmClientActionItem.getNextActionText());
			clientActionItem.setRelativeUrl(dmClientActionItem.getRelativeUrl());
			clientActionItem.setRequiresUserAction(dmClientActionItem.getType().isUserActionRequired());
			if (ActionItemType.REVIEW_NEEDS_COMMIT.equals(dmClientActionItem.getType())) {
				clientActionItem.setReviewNeedsCommit(true);
			} else {
				clientActionItem.setReviewNeedsCommit(false);
			}
			clientActionItem.setReviewId(dmClientActionItem.getReviewId());
			clientActionItem.setReviewText(dmClientActionItem.getReviewText());
			clientActionItem.setRoleText(dmClientActionItem.getRoleText());
			clientActionItems.add(clientActionItem);
		}
		ClientActionItemResponse response = JsonRpcUtils.create(ClientActionItemResponse.class);
		response.setClientActionItems(clientActionItems);
		return response;
	}

	@Override
	public ServerInfoService.SystemGlobalValuesResponse getClientSystemGlobalValues(
			ServerInfoService.SystemGlobalValuesRequest request) {
		User currentUser = getCollabService().requireTicketedUser();
		SystemGlobals globals = getEngine().getSystemGlobals();
		Map<String, String> responseMap = new HashMap<String, String>();
		// Every requested name gets an entry. An unknown name gets an error string instead of
		// failing the whole call, and a repeated name is stored only once.
		for (String settingName : request.getSystemGlobalValuesNames()) {
			switch (settingName) {
			case "showGroupSelect":
				// True only when the product supports groups and the caller has a default group to
				// attach to new reviews. It is sent as the string "true" or "false".
				responseMap.put(settingName, String.valueOf(Product.getFeatures().supportsGroups()
						&& (currentUser.getDefaultGroupToAssociateWithReview() != null)));
				break;
			case "groupLabelSingular":
				responseMap.put(settingName, globals.getGroupLabelSingular());
				break;
			case "defectLabelSingular":
				responseMap.put(settingName, globals.getDefectLabelSingular());
				break;
			case "defectsLabelPlural":
				responseMap.put(settingName, globals.getDefectLabelSingular());
				break;
			case "bugCreateUrlTemplate":
				responseMap.put(settingName, globals.getBugCreateUrlTemplate());
				break;
			default:
				responseMap.put(settingName, "ERROR: setting not found or access denied.");
				break;
			}
		}

		ServerInfoService.SystemGlobalValuesResponse response = JsonRpcUtils
				.create(ServerInfoService.SystemGlobalValuesResponse.class);
		response.setSystemGlobalValues(responseMap);
		return response;
	}
}
