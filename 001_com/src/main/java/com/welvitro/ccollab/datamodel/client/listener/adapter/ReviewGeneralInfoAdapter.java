/*
 * Gives review general-info listeners no-op callbacks, so a subclass overrides only the events it
 * cares about. The static init replays the object's current state. It reads each property through
 * its getter and fires the matching callback once, with no condition, so a listener receives every
 * property whatever its value. The callbacks fire in a fixed order that does not fully follow
 * their declaration order. A listener that combines several values should therefore act only once
 * the whole sequence has finished.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.listener.IReviewGeneralInfoListener;

import java.util.Date;

/**
 * See {@link IReviewGeneralInfoListener} for documentation on each method
 */
public class ReviewGeneralInfoAdapter implements IReviewGeneralInfoListener {
	/**
	 * Every override in this class has an empty body, so unhandled events are simply dropped.
	 */
	@Override
	public void titleChanged(IReviewGeneralInfo generalInfo,String title) {
	}

	@Override
	public void overviewChanged(IReviewGeneralInfo generalInfo,String overview) {
	}

	@Override
	public void completionDateChanged(IReviewGeneralInfo generalInfo,Date completionDate) {
	}

	@Override
	public void rejectReasonTextChanged(IReviewGeneralInfo generalInfo,String rejectReason) {
	}

	@Override
	public void deadlineChanged(IReviewGeneralInfo generalInfo,Date deadline) {
	}

	@Override
	public void deadlineTextChanged(IReviewGeneralInfo generalInfo,String deadline) {
	}

	@Override
	public void reviewAccessChanged(IReviewGeneralInfo generalInfo,ReviewAccess reviewAccess) {
	}

	@Override
	public void reviewTemplateChanged(IReviewGeneralInfo generalInfo,IReviewTemplate reviewTemplate) {
	}

	@Override
	public void restrictUploadChanged(IReviewGeneralInfo generalInfo,boolean restrictUpload) {
	}

	@Override
	public void whyNotAllowedToCancelChanged(IReviewGeneralInfo generalInfo,String whyNotAllowedToCancel) {
	}

	@Override
	public void whyNotAllowedToUnCancelChanged(IReviewGeneralInfo generalInfo,String whyNotAllowedToUnCancel) {
	}

	@Override
	public void whyNotAllowedToModifyGeneralInfoChanged(IReviewGeneralInfo generalInfo,String whyNotAllowedToModifyGeneralInfo) {
	}

	@Override
	public void whyNotAllowedToModifyReviewChanged(IReviewGeneralInfo generalInfo,String whyNotAllowedToModifyReview) {
	}

	@Override
	public void whyNotAllowedToModifyChecklistIgnoreCompletedChanged(IReviewGeneralInfo generalInfo,String whyNotAllowedToModifyChecklistIgnoreCompleted) {
	}

	@Override
	public void whyNotAllowedToModifyChecklistChanged(IReviewGeneralInfo generalInfo,String whyNotAllowedToModifyChecklist) {
	}

	@Override
	public void whyNotAllowedToModifyParticipantsChanged(IReviewGeneralInfo generalInfo,String whyNotAllowedToModifyParticipants) {
	}

	@Override
	public void whyNotAllowedToAddReviewPoolParticipantChanged(IReviewGeneralInfo generalInfo,String whyNotAllowedToAddReviewPoolParticipant) {
	}

	@Override
	public void whyNotAllowedToReopenChanged(IReviewGeneralInfo generalInfo,String whyNotAllowedToReopen) {
	}

	@Override
	public void whyNotAllowedToRejectChanged(IReviewGeneralInfo generalInfo,String whyNotAllowedToReject) {
	}

	@Override
	public void whyNotAllowedToArchiveChanged(IReviewGeneralInfo generalInfo,String whyNotAllowedToArchive) {
	}

	/**
	 * Despite the name lacking "Changed", this is also a change callback; init feeds it the value
	 * of getIsAllowedToAccessDetailedReportPage.
	 */
	@Override
	public void isAllowedToAccessDetailedReportPage(IReviewGeneralInfo generalInfo,boolean isAllowedToAccessDetailedReportPage) {
	}

	/**
	 * The parameter name drops "To" but the callback carries the same flag that init reads from
	 * getIsAllowedArchiveReviewInAnyPhase.
	 */
	@Override
	public void isAllowedToArchiveReviewInAnyPhase(IReviewGeneralInfo generalInfo, boolean isAllowedArchiveReviewInAnyPhase) {}


	/**
	 * Initializes a property change listener by firing each property.  This gives the listener the initial starting
	 * state of the object.
	 *
	 * @param generalInfo the object being listened to
	 * @param listener the listener to populate
	 */
	public static void init(IReviewGeneralInfo generalInfo,IReviewGeneralInfoListener listener)
	{
		// The completion date is fired before the overview here, the reverse of the order the
		// callbacks are declared in.
		listener.titleChanged(generalInfo, generalInfo.getTitle());
		listener.completionDateChanged(generalInfo, generalInfo.getCompletionDate());
		listener.overviewChanged(generalInfo, generalInfo.getOverview());
		listener.rejectReasonTextChanged(generalInfo, generalInfo.getRejectReason());
		// The deadline is reported twice, first as a Date and then as text from a separate getter,
		// so a listener may receive both forms.
		listener.deadlineChanged(generalInfo, generalInfo.getDeadline());
		listener.deadlineTextChanged(generalInfo, generalInfo.getDeadlineText());
		listener.reviewAccessChanged(generalInfo, generalInfo.getReviewAccess());
		listener.reviewTemplateChanged(generalInfo, generalInfo.getReviewTemplate());
		// The restrictUpload callback is fed from isUploadRestricted; the names differ but they
		// carry the same flag.
		listener.restrictUploadChanged(generalInfo, generalInfo.isUploadRestricted());
		// From here on the callbacks report the reasons an action is not allowed, one for each
		// action, in this order.
		listener.whyNotAllowedToCancelChanged(generalInfo,generalInfo.getWhyNotAllowedToCancel());
		listener.whyNotAllowedToUnCancelChanged(generalInfo,generalInfo.getWhyNotAllowedToUnCancel());
		listener.whyNotAllowedToModifyGeneralInfoChanged(generalInfo,generalInfo.getWhyNotAllowedToModifyGeneralInfo());
		listener.whyNotAllowedToModifyReviewChanged(generalInfo,generalInfo.getWhyNotAllowedToModifyReview());
		// The "ignore completed" checklist reason is fired just before the plain checklist reason.
		listener.whyNotAllowedToModifyChecklistIgnoreCompletedChanged(generalInfo, generalInfo.getWhyNotAllowedToModifyChecklistIgnoreCompleted());
		listener.whyNotAllowedToModifyChecklistChanged(generalInfo,generalInfo.getWhyNotAllowedToModifyChecklist());
		listener.whyNotAllowedToModifyParticipantsChanged(generalInfo,generalInfo.getWhyNotAllowedToModifyParticipants());
		listener.whyNotAllowedToAddReviewPoolParticipantChanged(generalInfo,generalInfo.getWhyNotAllowedToAddReviewPoolParticipant());
		listener.whyNotAllowedToReopenChanged(generalInfo,generalInfo.getWhyNotAllowedToReopen());
		listener.whyNotAllowedToRejectChanged(generalInfo,generalInfo.getWhyNotAllowedToReject());
		listener.whyNotAllowedToArchiveChanged(generalInfo, generalInfo.getWhyNotAllowedToArchive());
		// The two boolean permission flags come last, after all the reason strings.
		listener.isAllowedToAccessDetailedReportPage(generalInfo, generalInfo.getIsAllowedToAccessDetailedReportPage());
		listener.isAllowedToArchiveReviewInAnyPhase(generalInfo, generalInfo.getIsAllowedArchiveReviewInAnyPhase());
	}
}
