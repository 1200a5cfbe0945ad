/*
 * Callback contract for changes to an IComment: read marking, editability, text, deletion,
 * redaction reason and publish state, each passing the affected comment first.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.PublishState;

public interface ICommentListener
{
	void markedRead(IComment source);
	void editabilityChanged(IComment source, boolean editable);
	void textChanged(IComment source, String value);
	void commentDeleted(IComment source);
	void whyNotAllowedToRedactChanged(IComment source, String value);
	void publishStateChanged(IComment source, PublishState publishState);
}
