/*
 * Attaches diffs produced by an SCM system to a review. execute resolves a client configuration
 * for the subclass's SCM system and asks it to build a changeset from the subclass's diff
 * arguments. It then uploads that changeset through the review engine and adds the resulting
 * changelist to the review. Progress is a 100-unit task: 5 for validation, 40 for querying, 40 for
 * uploading and 15 for association.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmChangeset;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Base class for uploading files using some scm system with prebuilt support
 * in
 * provided by the scm APIs.
 */
public abstract class AbstractCommandAddScmDiffs extends AbstractCommandAddDiffs {
    public abstract IScmSystem getScmSystem();

    /**
     * Returns the arguments that will be passed to
     * {@link com.welvitro.scm.IScmClientConfiguration#getChangesetFromDiffArguments}
     *
     * @return list of arguments for the differencing engine
     */
    protected abstract List<String> getDiffArguments();

    @Override
    protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException {
        // The configuration lookup gets its own null monitor, so it reports no progress into the
        // caller's task; the system name used in later messages comes from this configuration.
        IScmClientConfiguration clientConfig = requireScm(getScmSystem(), new NullProgressMonitor());
        final IScmSystem scmSystem = clientConfig.getScmSystem();
        monitor.beginTask("Attaching " + scmSystem.getName() + " Diffs to Review", 100);
        validateReviewForUploadTo(review, null, new SubProgressMonitor(monitor, 5));
        monitor.subTask("Querying " + scmSystem.getName() + " server for diffs");
        final List<String> diffArgs = getDiffArguments();
        final ScmChangeset changeset = clientConfig.getChangesetFromDiffArguments(
                diffArgs.toArray(ArrayUtils.EMPTY_STRING_ARRAY),
                new SubProgressMonitor(monitor, 40));
        // A null changeset ends the command early, before any upload, so the review gets no
        // changelist.
        if (changeset == null) {
            monitor.subTask("Scm system " + scmSystem.getName() + " found no differences or does not support this command.");
            return;
        }
        String uploadComment = getUploadComment();
        // Without an explicit comment, one is built from the system name and every diff argument,
        // each followed by a space; for a system named Git with arguments HEAD~1 and HEAD it reads
        // "Git Diffs( HEAD~1 HEAD )", and with no arguments "Git Diffs( )".
        if (uploadComment == null) {
            StringBuilder sb = new StringBuilder(300);
            sb.append(scmSystem.getName()).append(" Diffs( ");
            for (String diffArg : diffArgs) {
                sb.append(diffArg).append(' ');
            }
            sb.append(')');
            uploadComment = sb.toString();
        }
        final Scm scmForDiffs = review.getEngine().scmForDiffs(scmSystem, clientConfig);
        Changelist uploadedChangelist;
        try {
            // IOException from the upload is rethrown as CollabClientException, keeping its
            // message and cause.
            uploadedChangelist = scmForDiffs.uploadChangeset(new Scm.ChangesetParameters(changeset, uploadComment), new SubProgressMonitor(monitor, 40));
        } catch (IOException e) {
            throw new CollabClientException(e.getMessage(), e);
        }
        monitor.subTask("Associating changes with review " + review.getId());
        review.addChangelist(uploadedChangelist);
        monitor.worked(15);
        monitor.done();
    }

}
