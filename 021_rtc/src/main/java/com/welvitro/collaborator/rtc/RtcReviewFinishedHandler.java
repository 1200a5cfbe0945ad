/*
 * When a review is finished, builds the address of that review's display page on the configured
 * Collaborator server. It then saves a related-review link from the review to the held work item,
 * using the link manager of the repository the work item came from. A failed save is logged
 * instead of thrown.
 */
package com.welvitro.collaborator.rtc;

import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.ui.ide.jobs.ReviewFinishedHandler;

import java.net.URI;
import java.net.URL;

import org.eclipse.core.runtime.NullProgressMonitor;

/** Once the changes of a work item are in a review, links the work item to the review. */
public class RtcReviewFinishedHandler extends ReviewFinishedHandler
{
	private static final String RELATED_REVIEW_LINK_TYPE = "com.welvitro.collaborator.rtc.process.relatedReview";

	private final IWorkItem workItem;

	public RtcReviewFinishedHandler(IWorkItem workItem)
	{
		this.workItem = workItem;
	}

	@Override
	protected void reviewFinished(int reviewId)
	{
		// With no work item there is nothing to link, so the method returns before any repository
		// is touched.
		if (workItem == null)
			return;
		ITeamRepository repository = (ITeamRepository) workItem.getOrigin();
		ILinkManager linkManager = (ILinkManager) repository.getClientLibrary(ILinkManager.class);
		IReferenceFactory referenceFactory = linkManager.referenceFactory();
		URL server = Collaborator.getGlobalOptions().getUrl();
		String base = server == null ? "" : server.toString().replaceAll("/$", "");
		URI reviewURI = URI.create(base + "/go?page=ReviewDisplay&reviewid=" + reviewId);
		IReference reviewReference = referenceFactory.createReferenceFromURI(reviewURI, "Review #" + reviewId, String.valueOf(reviewId));
		try
		{
			// The review reference is the link's source and the work item reference its target.
			linkManager.saveLink(linkManager.createLink(RELATED_REVIEW_LINK_TYPE, reviewReference,
					referenceFactory.createReferenceToItem(workItem)), new NullProgressMonitor());
		}
		catch (TeamRepositoryException e)
		{
			Collaborator.log("Could not link work item " + workItem.getId() + " to review " + reviewId, e);
		}
	}
}
