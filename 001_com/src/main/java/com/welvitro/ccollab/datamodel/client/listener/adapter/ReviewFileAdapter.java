package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IFileChangeInformation;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.listener.IReviewFileListener;
import com.welvitro.ccollab.datamodel.client.listener.all.ReviewFileAllHelper;

import java.util.ArrayList;
import java.util.Map;

/**
 * See {@link IReviewFileListener} for documentation on each method
 */
public class ReviewFileAdapter implements IReviewFileListener {
	/**
	 * These callbacks are empty; a subclass overrides only the events it handles.
	 */
	@Override
	public void versionsAdded(IReviewFile reviewFile,ArrayList<? extends IVersion> addedVersions) {}

	@Override
	public void versionsRemoved(IReviewFile reviewFile,ArrayList<? extends IVersion> removedVersions) {}
	
	@Override
	public void reviewPathVersionIdsAdded(IReviewFile reviewFile, Map<String,Integer> addedReviewPathVersionIds) {
		// No-op.
	}

	@Override
	public void reviewPathVersionIdsRemoved(IReviewFile reviewFile, Map<String,Integer> removedReviewPathVersionIds) {
		// No-op.
	}

	@Override
	public void fileChangeInformationChanged(IReviewFile reviewFile,
			IFileChangeInformation fileChangeInformation) {}

	/**
	 * Initializes a property change listener by firing each property.  This gives the listener the initial starting
	 * state of the object.
	 *
	 * @param reviewFile the object being listened to
	 * @param listener the listener to populate
	 */
	public static void init(IReviewFile reviewFile,IReviewFileListener listener)
	{
		// Fired even when the file has no versions or path IDs, unlike ConversationAdapter.init,
		// which skips empty lists.
		listener.versionsAdded(reviewFile,reviewFile.getVersions());
		listener.reviewPathVersionIdsAdded(reviewFile, reviewFile.getReviewPathVersionIds());
	}
	
	/**
	 * Mirrors init by reporting the current versions and review path version IDs as removed, in
	 * the same order init added them. Pass the file used for init so listeners drop what they were
	 * given.
	 */
	public static void deInit(IReviewFile reviewFile, IReviewFileListener listener) {
		listener.versionsRemoved(reviewFile, reviewFile.getVersions());
		listener.reviewPathVersionIdsRemoved(reviewFile, reviewFile.getReviewPathVersionIds());
	}

	/**
	 * @param reviewFile    - the original reviewFile object
	 * @return returns a helper wrapping the given review file
	 */
	public static ReviewFileAllHelper allHelper(IReviewFile reviewFile)
	{
		// Builds a new helper on every call; nothing is cached.
		return new ReviewFileAllHelper(reviewFile);
	}
}
