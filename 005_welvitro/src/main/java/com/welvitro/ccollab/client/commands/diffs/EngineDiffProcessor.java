/*
 * Lets diff-producing code build changelists and versions straight through the datamodel engine
 * and attach them to a single review. createChangelist sets the scm field lazily, and
 * processContent and submitContent then read it, so a changelist must be created before content is
 * handled. processChangeset takes another path: it uploads a prepared changeset through the
 * engine's diff scm and attaches the result. processContent hands over content blobs, and
 * submitContent then forces the engine's lazy calls.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractReviewCommand;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineImplementationProxy;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.io.ContentBlob;
import com.welvitro.scm.IScmSystem;
import com.welvitro.util.Hashing;

import java.io.IOException;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

final class EngineDiffProcessor implements IDiffProcessor<Version, Changelist> {
    private final Review review;
    private final AbstractReviewCommand command;
    /**
     * Null until the first createChangelist call. After that it is reused for every later
     * changelist, even if a different scmSystem is passed.
     */
    Scm scm = null;

    EngineDiffProcessor(Review review, AbstractReviewCommand command) {
        this.review = review;
        this.command = command;
    }

    @Override
    public void validate(IProgressMonitor monitor) throws CollabClientException {
        // Validation takes 5 ticks and passes null as the second argument.
        command.validateReviewForUploadTo(review, null, new SubProgressMonitor(monitor, 5)); // path
                                                                                             // -
                                                                                             // depot
    }

    @Override
    public void processChangeset(Scm.ChangesetParameters params, IProgressMonitor monitor) throws CollabClientException {

        // Resolved again on every call rather than taken from the scm field.
        Scm scmForDiffs = review.getEngine().scmForDiffs(null, null); // no
                                                                      // p4/svnPath/scm
        Changelist change;

        try {
            // The upload takes 40 ticks. An IOException is wrapped so that callers only see
            // CollabClientException.
            change = scmForDiffs.uploadChangeset(params, new SubProgressMonitor(monitor, 40));
        } catch (IOException e) {
            throw new CollabClientException("Could not upload changest", e);
        }

        monitor.subTask("Associating changelist with review...");
        // Attached under the command's current user, followed by 5 more ticks.
        review.addChangelist(change, command.getCurrentUser());
        monitor.worked(5);

        monitor.subTask("Local changes successfully attached to " + review.getDisplayText(true));
    }

    @Override
    public Changelist createChangelist(IScmSystem scmSystem, boolean isLocal, Date date, String user, String comment) {
        Engine engine = review.getEngine();

        if (scm == null) {
            scm = engine.scmForDiffs(scmSystem, null); // no p4/svnPath/scm
        }

        // Local changelists get a fresh GUID and non-local ones get null.
        String localGui = isLocal ? Hashing.getGuid() : null;
        return scm.getEngine().changelistCreate(null, scm, localGui, date, user, comment);
    }

    @Override
    public Version createVersion(Changelist changelist, String fileName, String versionName, ChangeType type, FileSource source,
            boolean isPrevious) {
        return changelist.getEngine().versionCreate(changelist, fileName, null /*
                                                                                * clientPath
                                                                                */, versionName, type, source);
    }

    @Override
    public void setVersionMd5(Version version, String md5) {
        // Content is linked by its MD5 through the lazy setter instead of being set here directly.
        version.lazySetContentByMd5(md5);
    }

    @Override
    public void setVersionPrevious(Version version, Version previous) {
        version.setPreviousVersion(previous);
    }

    @Override
    public void revertChanges(Changelist changelist, Changelist changelistPrevious) {
        // Both the new changelist and its predecessor are deleted.
        changelist.delete();
        changelistPrevious.delete();
    }

    @Override
    public void processContent(ContentBlob blob) throws IOException {
        // Needs scm to be set already, which only happens after createChangelist has run.
        IEngineImplementationProxy implProxy = scm.getEngine().getImplProxy();
        implProxy.uploadMulti(blob);
    }

    @Override
    public void submitContent() {
        IEngineImplementationProxy implProxy = scm.getEngine().getImplProxy();
        // Forces the engine's lazy calls to run. Call this after all content has been passed to
        // processContent.
        implProxy.forceLazyCalls();
    }

    @Override
    public void processChangelist(Changelist changelist, IProgressMonitor monitor) {
        // Nothing is uploaded here, unlike processChangeset: the changelist is expected to have
        // been built already through createChangelist and createVersion.
        review.addChangelist(changelist, command.getCurrentUser());

        monitor.subTask("Changes successfully attached to " + review.getDisplayText(true));
    }
}
