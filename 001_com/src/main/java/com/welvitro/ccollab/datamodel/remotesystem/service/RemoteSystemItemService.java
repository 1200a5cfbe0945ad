/*
 * Refreshes the stored status of one review relation according to its kind: pull request, work
 * item or build status. These kinds are tested in that order, so the first true check decides. For
 * a pull request it reads the remote pull request and saves its readable state and check time on
 * the relation. It then updates build statuses using the pull request's head hash. The interval
 * getter, driven by a system property, is separate from the refresh.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.RemoteSystemReviewRelation;
import com.welvitro.ccollab.datamodel.remotesystem.BuildStatusProcessor;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.util.NumberUtils;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteSystemItemService {

	public static final Log log = LogFactory.getLog(RemoteSystemItemService.class);

	/**
	 * How often status should be updated
	 */
	private static long DEFAULT_STATUS_UPDATE_INTERVAL = 1000 * 60 * 2; // 2 minutes
    private RemoteSystemReviewRelation item;

	public RemoteSystemItemService(RemoteSystemReviewRelation item) {
		this.item = item;
    }

	/**
	 * Reads the interval from a system property; the 120000 ms default is passed to
	 * NumberUtils.parseLongSpecial along with it.
	 */
	public long getStatusUpdateInterval() {
		String updateIntervalString = System.getProperty("com.welvitro.collab.datamodel.remotesystemitem.update.interval");
		return NumberUtils.parseLongSpecial(updateIntervalString, DEFAULT_STATUS_UPDATE_INTERVAL);
	}

	public void refreshRemoteSystemItemStatus() throws RemoteSystemIntegrationException {
		// A null relation only logs a warning, so the call returns without error.
		if (item == null) {
			log.warn("refreshAndGetRemoteSystemItemStatus(): remoteSystemReviewRelation is null");
			return;
		}

		// type is used only in the error message for an unrecognized kind.
		String type = item.getRemoteSystem() != null ? item.getRemoteSystem().getType() : null;

		// Every exception in the pull-request path is logged and swallowed; failures in the
		// work-item and build-status branches are not caught here.
		if (item.isPullRequest()) {
			refreshPullReqstAndWorkItemStatus();
		} 
		else if (item.isWorkItem()) {
			item.getRemoteSystem().getWorkitemProcessor().refreshAndGetRemoteSystemItemStatus(item);
		}
		else if (item.isBuildStatus()) {
			BuildStatusProcessor processor = RemoteSystem.buildStatusProcessor(item.getEngine(), item.getRemoteSystem());
			if (processor != null) {
				processor.updateStatusesForReview(item.getReview());
			}
		} else {
			 log.error("Cannot refresh status of remote system item with type " + type);
		}
	}

	private void refreshPullReqstAndWorkItemStatus() {
		try {
			RemoteSystem remoteSystem = item.getRemoteSystem();
			if (remoteSystem == null) {
				String errorMessage = String.format("Remote system with ID %d does not exist in database.", item.getRemoteSystemId());
				log.error(errorMessage);
				return;
			}

			RemoteSystemPullRequest pullRequest = remoteSystem.getService().getPullRequest(item.getRemoteId());

			// A null pull request leaves status and last check time unchanged and skips the
			// build-status update.
			if (pullRequest != null) {
				item.setStatus(pullRequest.getReadableState());
				item.setLastStatusCheck(new Date());
				// The relation is saved before build statuses are updated, so a failure there
				// still leaves the new status stored.
				item.save(true);

				BuildStatusProcessor buildStatusProcessor = RemoteSystem.buildStatusProcessor(item.getEngine(), item.getRemoteSystem());
				if (buildStatusProcessor != null) {
					buildStatusProcessor.updateStatusesForReview(item.getReview(), pullRequest.getHeadHash());
				}
			}
		} catch (Exception e) {
			log.error("Error occurred while refreshing remote system item status. Item id " + item.getId(), e);
		}
	}
}
