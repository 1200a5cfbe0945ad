/*
 * Renders a review's events as an HTML table, one row per ReviewEvent from reviewEventFind,
 * holding a timestamp and a message built by an EventType visitor. Each method re-reads the review
 * id from the "reviewid" request parameter through getReviewId. Without that parameter the table
 * spans all reviews, adds a review column and stops after 100 events. A failing visitor call
 * becomes a red row with the stack trace rather than aborting the page.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.base.Throwables;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewEvent;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Subscription;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.AssignmentState;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

public class ReviewTimeline extends ReviewPageController {

	@Override
	public String getHelpContextToken() {

		return null;
	}

	@Override
	public String getPageTitle() {
		// The title is built in steps: reviewid=42 for a review titled Foo gives "Timeline of
		// Review #42 Foo", a missing review gives "Timeline of Review #42 (does not exist)", and
		// no parameter gives just "Timeline".
		StringBuilder builder = new StringBuilder("Timeline");
		Integer reviewId = getReviewId();
		if (reviewId == null) {
			return builder.toString();
		}

		builder.append(" of Review #").append(reviewId);
		Review review = getReview();
		if (review == null) {
			builder.append(" (does not exist)");
		} else {
			builder.append(" ").append(review.getTitle());
		}
		return builder.toString();
	}
	
	/**
	 * Only an absent parameter yields null, which print treats as no specific review; a present
	 * one is parsed with NumberUtils.parseInteger, passing -1.
	 */
	private Integer getReviewId()
	{
		String param = getRequest().getParameter("reviewid");
		if (param == null)
			return null;
		return NumberUtils.parseInteger(param, -1);
	}

	@Override
	public Review getReview() {
		Integer reviewId = getReviewId();
		// The id may be null here; getPageTitle guards against a null Review result.
		return getEngine().loadEngineObjectById(Review.class, reviewId);
	}

	@Override
	public void print(HtmlWriter out) throws IOException, CollabException {
		out.println("<table cellspacing='10'>");
		// Row cap for the all-reviews case: the check runs before next(), so bound passes at
		// values 100 down to 1, at most 100 events are read and the 101st is never consumed.
		int bound = 100;
		Integer reviewId = getReviewId();
		Iterator<ReviewEvent> events = getEngine().reviewEventFind(reviewId,
				null, null, null, null);
		while (events.hasNext()) {
			// without a review id, only the first 100 events of all reviews are listed
			if (reviewId == null) {
				if (bound-- <= 0) {
					break;
				}
			}

			ReviewEvent event = events.next();
			String message = null;
			boolean error = false;
			try {
				// The event type dispatches to the visitor method for its kind with the objects it
				// references; the anonymous visitor also reads event directly for ref1 id
				// fallbacks.
				message = event.getEventType().accept(event,
						new EventType.IEventVisitor<String>() {

							@Override
							public String visitAttachmentAttached(User user) {
								return "blob attachment by " + user.getLogin();
							}

							@Override
							public String visitAssignmentStateChanged(
									User user, AssignmentState code) {
								return user.getLogin() + " assignment state set to: "
										+ code.getDescription();
							}

							@Override
							public String visitChangelistAdded(
									Changelist changelist, User user) {
								// With no Changelist object only the event's ref1 id is available,
								// so no formatted identifier is shown.
								if (changelist == null) {
									return "changelist id " + event.getRef1Id()
											+ " added by " + user.getLogin()
											+ " (later removed)";
								}
								return "changelist id " + changelist.getId()
										+ " (" + changelist.getFormattedIdentifier() + ")"
										+ " added by " + user.getLogin();
							}

							@Override
							public String visitChangelistRemoved(
									Changelist changelist, User user) {
								if (changelist == null) {
									return "changelist id " + event.getRef1Id()
											+ " removed by " + user.getLogin();
								}
								return "changelist id " + changelist.getId()
										+ " (" + changelist.getFormattedIdentifier() + ")"
										+ " removed by " + user.getLogin();
							}

							@Override
							public String visitDefectStateChanged(
									Defect defect, DefectState state) {
								// StringUtils.abbreviate cuts the text to 20 characters including
								// the ellipsis, e.g. a 30-character text becomes its first 17
								// characters plus "...".
								String defectText = "(* deleted defect *)";
								if (defect != null) {
									defectText = "defect "
											+ defect.getId()
											+ " "
											+ StringUtils.abbreviate(defect
													.getText(), 20);
								}
								return defectText + " marked "
										+ state.getName();
							}

							@Override
							public String visitParticipantReviewPoolRoleSet(
									Role role, GroupDescription group) {
								// A null group shows as "(deleted)"; a null role concatenates as
								// the literal text null.
								return "role of pool "
										+ (group == null ? "(deleted)"
												: "'"
														+ group
																.getDisplayName()
														+ "'") + " set to "
										+ (role != null ? role
												.getDisplayName() : null);
							}

							@Override
							public String visitParticipantUserRoleSet(
									User user, Role role) {
								return "role of "
										+ user.getLogin()
										+ " set to "
										+ (role != null ? role
												.getDisplayName() : null);
							}

							@Override
							public String visitPhaseChanged(Phase before,
									Phase after) {
								return "phase changed from " + before.getName()
										+ " to " + after.getName();
							}

							@Override
							public String visitReviewRejected(User user,
									String reason) {
								String msg = "review rejected by " + user.getLogin();
								// The reason clause is added only when the reason is neither null
								// nor empty.
								if (StringUtils.isNotEmpty(reason)) 
									msg += " because: '" + reason + "'";
								return msg;
							}

							@Override
							public String visitReviewPoolTaken(Role role,
									GroupDescription group) {
								// With a null group the name reads 'deleted' and the GUID
								// parentheses stay empty, e.g. "group 'deleted' () and role X".
								StringBuilder sb = new StringBuilder()
								.append(
										"Review Pool assignment taken for group '")
								.append(
										group == null ? "deleted" : group
												.getDisplayName()).append("' (")
								.append(group == null ? "" : group.getGuid())
								.append(") and role ").append(
										role.getDisplayName());
								return sb.toString();
							}

							@Override
							public String visitRedact(Comment comment, User user) {
								return user.getLogin() + " redacted + "
										+ comment.getCreator().getLogin() + ":"
										+ comment.getText();
							}

							@Override
							public String visitSubscriptionMatched(
									Subscription subscription, User user) {
								String submsg = subscription.getRole()
										.getDisplayName()
										+ " - ";
								// Author subscriptions show the author's login; others show the
								// subscription's file pattern in quotes.
								if (subscription.isAuthorSubscription())
									submsg += subscription.getAuthor()
											.getLogin();
								else
									submsg += "'"
											+ subscription.getFilePattern()
											+ "'";
								return "subscription matched for "
										+ user.getLogin() + ": " + submsg;
							}

						});
				error = false;
			} catch (Throwable tbl) {
				// Catching Throwable lets the loop go on past any event whose message cannot be
				// built; its id, type and both ref ids identify it, followed by the full stack
				// trace.
				StringBuilder errmsg = new StringBuilder(
						"Error displaying ReviewEvent").append(" (id=").append(
						event.getId()).append(", type=").append(
						event.getEventType()).append(", refId1=").append(
						event.getRef1Id()).append(", refId2=").append(
						event.getRef2Id()).append(")\n\n").append(
						Throwables.getStackTraceAsString(tbl));
				message = errmsg.toString();
				error = true;
			}
			out.print("<tr");
			if (error)
				out.print(" style='background-color: red'");
			out.println(">");

			// The review column appears only when listing events across all reviews, where rows
			// would otherwise not say which review they belong to.
			if (reviewId == null) {
				out.print("<td>Review #" + event.getReview().getId() + "</td>");
			}
			out.print("<td>"
					+ UtcDateUtils.toFields(event.getTimestamp()).toString()
					+ "</td>");
			out.print("<td>");
			// appendEscapedLines HTML-escapes the message and turns each newline into a line
			// break, so comment or defect text shows as plain text and stack traces keep their
			// lines.
			out.print(new SafeHtmlBuilder().appendEscapedLines(message)
					.toSafeHtml().asString());

			out.print("</td>");
			out.println("</tr>");
		}
		out.println("</table>");
	}

}
