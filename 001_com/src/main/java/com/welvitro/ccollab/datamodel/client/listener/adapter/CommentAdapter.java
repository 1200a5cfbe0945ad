package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.PublishState;
import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;

/**
 * See {@link ICommentListener} for documentation on each method
 */
public class CommentAdapter implements ICommentListener {
	/**
	 * Every callback here is empty; a subclass overrides only the events it handles.
	 */
	@Override
	public void markedRead(IComment comment) {}

	@Override
	public void editabilityChanged(IComment comment, boolean isEditable) {}

	@Override
	public void textChanged(IComment comment,String text) {}

	@Override
	public void commentDeleted(IComment comment) {}

	@Override
	public void whyNotAllowedToRedactChanged(IComment comment, String whyNotAllowedToRedact) {}

	@Override
	public void publishStateChanged(IComment comment, PublishState publishState) {}

	/**
	 * Initializes a property change listener by firing each property.  This gives the listener the initial starting
	 * state of the object.
	 *
	 * @param comment the object being listened to
	 * @param listener the listener to populate
	 */
	public static void init(IComment comment,ICommentListener listener)
	{
		// Read state is only reported as a change to read, so an unread comment fires no read
		// event here.
		if(comment.isRead()){
			listener.markedRead(comment);
		}

		// These three are fired whatever their current value is, so the listener has a value for
		// each from the start.
		listener.whyNotAllowedToRedactChanged(comment,comment.getWhyNotAllowedToRedact());
		listener.publishStateChanged(comment,comment.getPublishState());
		listener.editabilityChanged(comment, comment.isEditable());
	}
}
