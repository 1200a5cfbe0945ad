/*
 * Callback contract for an IReviewGeneralInfo: simple property changes such as title, dates,
 * access and template, a run of permission reasons as strings, two boolean permission flags and an
 * upload restriction flag. Each method takes the info object first and the new value second. The
 * interface has no default methods, so an implementer must provide every callback, even if most
 * bodies are empty.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;

import java.util.Date;

public interface IReviewGeneralInfoListener
{
	// simple values
	void titleChanged(IReviewGeneralInfo source, String value);
	void overviewChanged(IReviewGeneralInfo source, String value);
	/**
	 * Completion date and deadline arrive as java.util.Date values; the deadline also has a
	 * separate text form through deadlineTextChanged.
	 */
	void completionDateChanged(IReviewGeneralInfo source, Date value);
	void deadlineChanged(IReviewGeneralInfo source, Date value);
	void deadlineTextChanged(IReviewGeneralInfo source, String value);
	void rejectReasonTextChanged(IReviewGeneralInfo source, String value);
	void reviewAccessChanged(IReviewGeneralInfo source, ReviewAccess value);
	void reviewTemplateChanged(IReviewGeneralInfo source, IReviewTemplate value);

	// why not
	void whyNotAllowedToCancelChanged(IReviewGeneralInfo source, String value);
	void whyNotAllowedToUnCancelChanged(IReviewGeneralInfo source, String value);
	void whyNotAllowedToModifyGeneralInfoChanged(IReviewGeneralInfo source, String value);
	void whyNotAllowedToModifyReviewChanged(IReviewGeneralInfo source, String value);
	void whyNotAllowedToModifyChecklistIgnoreCompletedChanged(IReviewGeneralInfo source, String value);
	void whyNotAllowedToModifyChecklistChanged(IReviewGeneralInfo source, String value);
	void whyNotAllowedToModifyParticipantsChanged(IReviewGeneralInfo source, String value);
	void whyNotAllowedToAddReviewPoolParticipantChanged(IReviewGeneralInfo source, String value);
	void whyNotAllowedToReopenChanged(IReviewGeneralInfo source, String value);
	void whyNotAllowedToRejectChanged(IReviewGeneralInfo source, String value);
	void whyNotAllowedToArchiveChanged(IReviewGeneralInfo source, String value);
	
	//is allowed
	void isAllowedToAccessDetailedReportPage(IReviewGeneralInfo source, boolean value);
	void isAllowedToArchiveReviewInAnyPhase(IReviewGeneralInfo source, boolean value);

	void restrictUploadChanged(IReviewGeneralInfo source, boolean value);

}
