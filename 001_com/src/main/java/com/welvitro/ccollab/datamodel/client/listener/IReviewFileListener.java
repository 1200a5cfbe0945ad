/*
 * Callback contract for an IReviewFile, reporting versions and review path version ids added or
 * removed in batches, and a replaced IFileChangeInformation object.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IFileChangeInformation;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;

import java.util.ArrayList;
import java.util.Map;

public interface IReviewFileListener
{
	/// lists
	void versionsAdded(IReviewFile source, ArrayList<? extends IVersion> value);
	void versionsRemoved(IReviewFile source, ArrayList<? extends IVersion> value);
	/**
	 * Path version ids arrive as a Map from a String key to an Integer id, not as a list.
	 */
	void reviewPathVersionIdsAdded(IReviewFile source, Map<String, Integer> value);
	void reviewPathVersionIdsRemoved(IReviewFile source, Map<String, Integer> value);

	/// objects
	void fileChangeInformationChanged(IReviewFile source, IFileChangeInformation value);
}
