/*
 * Sends diff results to a review as JSON-RPC descriptors. Changelists and versions are built as
 * ChangelistDescriptor and VersionDescriptor objects. Each upload creates a batch through the
 * review command, attaches a zip of the file content, and adds one changelist to the review whose
 * id was given to the constructor. The server's response is stored in the shared closure so the
 * caller can read it afterwards. processContent writes the zip that the next processChangelist
 * call uploads, so the two must be called in that order.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.client.commands.admin.review.AbstractReviewCommand;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.io.ContentBlob;
import com.welvitro.jsonrpc.ReviewService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.Action;
import com.welvitro.jsonrpc.review.AddFilesRequest;
import com.welvitro.jsonrpc.review.BaseVersionDescriptor;
import com.welvitro.jsonrpc.review.ChangelistDescriptor;
import com.welvitro.jsonrpc.review.CommitInfo;
import com.welvitro.jsonrpc.review.HasReviewId;
import com.welvitro.jsonrpc.review.PreviousVersionDescriptor;
import com.welvitro.jsonrpc.review.Source;
import com.welvitro.jsonrpc.review.VersionDescriptor;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.none.NoneSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

class JsonDiffProcessor implements IDiffProcessor<BaseVersionDescriptor, ChangelistDescriptor> {
    /**
     * Receives the result of the most recent addFiles call; overwritten on each upload.
     */
    private final ClosureReturn<HasReviewId> closureResponse;
    /**
     * Sent as the review id on every AddFilesRequest this instance builds.
     */
    private final Integer reviewId;
    private final AbstractReviewCommand command;
    /**
     * Zip written by the latest processContent call; stays null until then, and processChangelist
     * reads it.
     */
    private File targetZip;

    JsonDiffProcessor(ClosureReturn<HasReviewId> closureResponse, Integer reviewId, AbstractReviewCommand command) {
        this.closureResponse = closureResponse;
        this.reviewId = reviewId;
        this.command = command;
    }

    public void validate(IProgressMonitor monitor) throws CollabClientException {
        // nothing to validate here
    }

    /**
     * Builds the changeset against NoneSystem into a fresh temp zip, giving 40 ticks of the
     * caller's monitor to that work, then uploads the changeset and marks 5 more ticks done.
     */
    public void processChangeset(Scm.ChangesetParameters params, IProgressMonitor monitor) throws CollabClientException {
        IScmSystem system = NoneSystem.INSTANCE;
        try {
            File targetZipFile = File.createTempFile("store-", ".zip");
            ChangelistDescriptor change = Scm.buildChangeset(null, params, system, null, targetZipFile, new SubProgressMonitor(monitor, 40), null);

            monitor.subTask("Associating changelist with review...");

            uploadChange(change, targetZipFile, monitor);

            monitor.worked(5);

        } catch (IOException e) {
            throw new CollabClientException("Could not upload changest", e);
        }
    }

    /**
     * The new changelist starts with an empty, mutable versions list so that createVersion can
     * append to it.
     */
    public ChangelistDescriptor createChangelist(IScmSystem scmSystem, boolean isLocal, Date date, String user, String comment) {
        ChangelistDescriptor changelist = JsonRpcUtils.create(ChangelistDescriptor.class);
        changelist.setScmToken(ScmUtils.getScmTokenFromSystem(scmSystem));
        changelist.setVersions(new ArrayList<VersionDescriptor>());
        CommitInfo info = JsonRpcUtils.create(CommitInfo.class);
        changelist.setCommitInfo(info);
        info.setLocal(isLocal);
        info.setDate(date);
        info.setAuthor(user);
        info.setComment(comment);
        info.setHostGuid(ConfigUtils.getClientGuid());
        return changelist;
    }

    /**
     * Only current versions are appended to the changelist. A previous version is left out of it
     * and instead gets its own CommitInfo, copied field by field from the changelist's commit
     * info.
     */
    public BaseVersionDescriptor createVersion(ChangelistDescriptor changelist, String scmPath, String scmVersionName, ChangeType action, FileSource source, boolean isPrevious) {
        BaseVersionDescriptor version;
        if (isPrevious) {
            version = (BaseVersionDescriptor) JsonRpcUtils.create(PreviousVersionDescriptor.class);
            setVersionInfo(version, scmPath, scmVersionName, action, source);

            CommitInfo info = JsonRpcUtils.create(CommitInfo.class);
            CommitInfo commit = changelist.getCommitInfo();

            info.setScmId(commit.getScmId());
            info.setAuthor(commit.getAuthor());
            info.setComment(commit.getComment());
            info.setDate(commit.getDate());
            info.setLocal(commit.isLocal());
            info.setHostGuid(commit.getHostGuid());

            ((PreviousVersionDescriptor)version).setCommitInfo(info);

        } else {
            version = (BaseVersionDescriptor) JsonRpcUtils.create(VersionDescriptor.class);
            setVersionInfo(version, scmPath, scmVersionName, action, source);
            changelist.getVersions().add((VersionDescriptor) version);
        }

        return version;
    }

    /**
     * Enum.valueOf maps by constant name, so a ChangeType or FileSource constant with no
     * same-named Action or Source constant throws IllegalArgumentException here.
     */
    private void setVersionInfo(BaseVersionDescriptor version, String scmPath, String scmVersionName, ChangeType action, FileSource source) {
        version.setScmPath(scmPath);
        version.setScmVersionName(scmVersionName);
        version.setAction(Action.valueOf(action.name()));
        version.setSource(Source.valueOf(source.name()));
    }

    public void setVersionMd5(BaseVersionDescriptor version, String md5) {
        version.setMd5(md5);
    }

    /**
     * The version must come from createVersion with isPrevious false, and previous from a call
     * with isPrevious true; any other pairing is rejected.
     */
    public void setVersionPrevious(BaseVersionDescriptor version, BaseVersionDescriptor previous) {
        if (version instanceof VersionDescriptor && previous instanceof PreviousVersionDescriptor) {
            ((VersionDescriptor) version).setBaseVersion((PreviousVersionDescriptor) previous);
        } else {
            throw new IllegalArgumentException("Invalid version type parameters detected");
        }
    }

    public void revertChanges(ChangelistDescriptor currentChangelist, ChangelistDescriptor previousChangelist) {
        // nothing to do here
    }

    /**
     * Each call writes to a new temp file and replaces targetZip, so only the content from the
     * latest call is uploaded by the next processChangelist.
     */
    public void processContent(ContentBlob blob) throws IOException {
        targetZip = File.createTempFile("-store", ".zip");
        blob.toZipFile(targetZip);
    }

    public void submitContent() {
        // nothing to do here; content is uploaded with each changelist
    }

    public void processChangelist(ChangelistDescriptor changelist, IProgressMonitor monitor) throws CollabClientException {
        // The zip name set here equals the name under which uploadChange attaches the file, which
        // ties the changelist to its attachment.
        changelist.setZipName(targetZip.getName());
        try {
            uploadChange(changelist, targetZip, monitor);
        } catch (IOException e) {
            throw new CollabClientException(e);
        }
    }

    /**
     * The request carries exactly one changelist, and the zip is attached to the same batch that
     * carries the addFiles call.
     */
    private void uploadChange(ChangelistDescriptor changelist, File targetZipFile, IProgressMonitor monitor) throws IOException, CollabClientException {
        BatchRequest batch = command.createBatchRequest();
        ReviewService svc = JsonRpcUtils.create(ReviewService.class, batch);

        batch.addAttachment(targetZipFile.getName(), targetZipFile);

        AddFilesRequest request = JsonRpcUtils.create(AddFilesRequest.class);
        request.setReviewId(reviewId);
        request.setChangelists(new ArrayList<ChangelistDescriptor>());
        request.getChangelists().add(changelist);

        // The call is made through a proxy bound to the batch; whatever it returns is stored
        // before sendBatch runs.
        closureResponse.set(svc.addFiles(request));

        command.sendBatch(batch);

        // Reads the review id back from the stored response, not from the reviewId field.
        monitor.subTask("Changes successfully attached to Review " + closureResponse.get().getReviewId());
    }
}
