/*
 * Carries out the upload callbacks against one loaded review and its data-model engine.
 * Changelists and versions are built through the engine. Content goes to the engine's saveMulti,
 * and submitContent calls saveAll. Finished changelists and uploaded changesets are attached to
 * the review. Validation is handed to the owning command.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.io.ContentBlob;
import com.welvitro.util.Hashing;

import java.io.IOException;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;

public class EngineProcessor implements IProcessor<Version, Changelist> {
	protected final Review review;
	protected final AbstractReviewCommand command;
	protected final Scm scm;
	
	public EngineProcessor(Review review, Scm scm, AbstractReviewCommand command) {
		this.review = review;
		this.command = command;
		this.scm = scm;
	}
	
	@Override
	public void validate(IProgressMonitor monitor) throws CollabClientException {
		// The upload rules live in the command; null is passed for its second parameter.
		command.validateReviewForUploadTo(review, null, monitor);
	}

	@Override
	public void processChangelist(Changelist changelist,
			IProgressMonitor monitor) throws CollabClientException {
		// Attaching here records the command's current user, while processChangeset uses the
		// single-argument addChangelist.
		review.addChangelist(changelist, command.getCurrentUser());
		monitor.subTask("Changes successfully attached to " + review.getDisplayText(true));
	}
	
	@Override
	public void processChangeset(Scm.ChangesetParameters params, IProgressMonitor monitor)
	throws CollabClientException, IllegalStateException {
		Changelist changelist;
		try {
			changelist = scm.uploadChangeset(params, monitor);
		} catch (IOException e) {
			throw new CollabClientException(e.getMessage(), e);
		}
		review.addChangelist(changelist);
		monitor.subTask("Changes successfully attached to " + review.getDisplayText(true));
	}
	
	@Override
	public Changelist createChangelist(boolean isLocal, Date date, String author, String comment) {
		// Only local changelists get a freshly generated GUID; for all others null is passed to
		// the engine.
		String localGuid = isLocal ? Hashing.getGuid() : null;
		return review.getEngine().changelistCreate(null, scm, localGuid, date, author, comment);
	}
	
	@Override
	public Version createVersion(Changelist changelist, String scmPath,
			String scmRevision, ChangeType changeType, FileSource fileSource,
			boolean isOldFile) {
		return review.getEngine().versionCreate(changelist, scmPath, null, scmRevision, changeType, fileSource);
	}
	
	@Override
	public void setMd5(Version version, String value) {
		// Content is attached by its MD5 value rather than by passing bytes.
		version.lazySetContentByMd5(value);
	}
	
	@Override
	public void setPrevious(Version version, Version prev) {
		version.setPreviousVersion(prev);
	}
	
	@Override
	public void processContent(ContentBlob blob) throws IOException {
		review.getEngine().saveMulti(blob);
	}
	
	@Override
	public void submitContent() {
		review.getEngine().saveAll();
	}
}
