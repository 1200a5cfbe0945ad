/*
 * Turns SCM changes into JSON-RPC changelist descriptors and uploads them, with a zip of file
 * content, to add files to the review given at construction. A caller builds a changelist with
 * createChangelist and calls createVersion for each file, pairing current and previous versions
 * through setPrevious and setMd5. processContent then writes the content zip into targetZip, and
 * processChangelist uploads it, so processContent must run first. processChangeset instead lets
 * Scm.buildChangeset make both descriptor and zip in one step. Both paths send through
 * uploadChangelist and store the server reply in closureResponse.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.cmdline.ScmCommunicationException;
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
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.none.NoneSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;

public class JsonProcessor implements IProcessor<BaseVersionDescriptor, ChangelistDescriptor> {
    final Integer reviewId;
    final IScmSystem system;
    final IScmConnectionParameters connectionParams;
    final AbstractReviewCommand command;

    final ClosureReturn<HasReviewId> closureResponse;
    /**
     * Zip written by the latest processContent call and read by processChangelist; it is null
     * until processContent has run.
     */
    private File targetZip;

    public JsonProcessor(Integer reviewId, IScmSystem system, IScmConnectionParameters connectionParams, ClosureReturn<HasReviewId> closureResponse, AbstractReviewCommand command) {
        this.reviewId = reviewId;
        this.connectionParams = connectionParams;
        this.closureResponse = closureResponse;
        this.command = command;
        this.system = system;
    }

    @Override
    public void validate(IProgressMonitor monitor) throws CollabClientException {

    }

    @Override
    public void processChangeset(Scm.ChangesetParameters params, IProgressMonitor monitor) throws CollabClientException {
        try {
            File targetZipFile = File.createTempFile("store-", ".zip");

            // The changeset is packed into the new temp zip, which is then attached to the upload.
            // The file is deleted once the upload has finished or failed.
            try {
                ChangelistDescriptor changelist = Scm.buildChangeset(
                        null,
                        params,
                        system,
                        connectionParams,
                        targetZipFile,
                        monitor,
                        null);

                // The reply is stored before the finally block deletes the zip, so the caller can
                // read it through closureResponse afterwards.
                closureResponse.set(uploadChangelist(changelist, targetZipFile, monitor));
            } finally {
                targetZipFile.delete();
            }
        } catch (IOException e) {
            throw new CollabClientException(e.getMessage(), e);
        }

        // closureResponse is only set when the upload returns, so a failure throws before this
        // line is reached.
        monitor.subTask("Changes successfully attached to review " + closureResponse.get().getReviewId());
    }

    @Override
    public void processChangelist(ChangelistDescriptor changelist, IProgressMonitor monitor) throws CollabClientException {
        // Needs processContent to have set targetZip; the descriptor names the zip so that it
        // matches the attachment name uploadChangelist adds.
        changelist.setZipName(targetZip.getName());
        try {
            closureResponse.set(uploadChangelist(changelist, targetZip, monitor));
        } finally {
            // Deleted whether the upload succeeds or throws; the field still points at the deleted
            // file until processContent replaces it.
            targetZip.delete();
        }
        monitor.subTask("Changes successfully attached to review " + closureResponse.get().getReviewId());
    }

    @Override
    public ChangelistDescriptor createChangelist(boolean isLocal, Date date, String author, String comment) {
        ChangelistDescriptor changelist = JsonRpcUtils.create(ChangelistDescriptor.class);
        changelist.setScmToken(ScmUtils.getScmTokenFromSystem(system));
        changelist.setVersions(new ArrayList<VersionDescriptor>());
        // A null connectionParams, as getScmDiffConnectionParameters returns for the none system,
        // leaves the parameter list null.
        changelist.setScmConnectionParameters(connectionParams == null ? null : connectionParams.asList());
        CommitInfo info = JsonRpcUtils.create(CommitInfo.class);
        changelist.setCommitInfo(info);
        info.setLocal(isLocal);
        info.setDate(date);
        info.setAuthor(author);
        info.setComment(comment);
        // Commit details sit in a CommitInfo owned by the changelist, which createVersion later
        // copies for each previous version.
        info.setHostGuid(ConfigUtils.getClientGuid());
        return changelist;
    }

    @Override
    public BaseVersionDescriptor createVersion(ChangelistDescriptor changelist, String scmPath, String scmName, ChangeType type, FileSource source, boolean isPrevious) {
        BaseVersionDescriptor version;
        // A previous version gets its own copy of the changelist commit info and is not added to
        // the changelist's version list. It is reached only through setPrevious on a current
        // version.
        if (isPrevious) {
            version = JsonRpcUtils.create(PreviousVersionDescriptor.class);
            setVersionInfo(version, scmPath, scmName, type, source);
            CommitInfo info = JsonRpcUtils.create(CommitInfo.class);
            ((PreviousVersionDescriptor) version).setCommitInfo(info);
            CommitInfo commit = changelist.getCommitInfo();
            info.setAuthor(commit.getAuthor());
            info.setComment(commit.getComment());
            info.setDate(commit.getDate());
            info.setHostGuid(commit.getHostGuid());
            info.setScmId(commit.getScmId());
            info.setLocal(commit.isLocal());
        } else {
            version = JsonRpcUtils.create(VersionDescriptor.class);
            setVersionInfo(version, scmPath, scmName, type, source);
            // Only current versions go into the list made in createChangelist, so that list must
            // already exist.
            changelist.getVersions().add((VersionDescriptor) version);
        }
        return version;
    }

    private void setVersionInfo(BaseVersionDescriptor version, String scmPath, String scmName, ChangeType type, FileSource source) {
        version.setScmPath(scmPath);
        version.setScmVersionName(scmName);
        // Maps by constant name, so ChangeType and Action, like FileSource and Source, need
        // matching names; otherwise valueOf throws IllegalArgumentException.
        version.setAction(Action.valueOf(type.name()));
        version.setSource(Source.valueOf(source.name()));
    }

    @Override
    public void setMd5(BaseVersionDescriptor version, String md5) {
        version.setMd5(md5);
    }

    @Override
    public void setPrevious(BaseVersionDescriptor version, BaseVersionDescriptor previous) {
        // Only a current version built by createVersion with isPrevious false can take a base. The
        // base must be one built with isPrevious true; other pairings are rejected.
        if (!(version instanceof VersionDescriptor) || !(previous instanceof PreviousVersionDescriptor)) {
            throw new IllegalArgumentException("Invalid version type parameters detected");
        }
        ((VersionDescriptor) version).setBaseVersion((PreviousVersionDescriptor) previous);
    }

    @Override
    public void processContent(ContentBlob blob) throws IOException {
        // Each call deletes the earlier temp file, if any, then makes a new one and replaces the reference.
        if (targetZip != null) {
            targetZip.delete();
        }
        // Each processContent call overwrites targetZip, so only the content from the last call is
        // uploaded.
        targetZip = File.createTempFile("store-", ".zip");
        blob.toZipFile(targetZip);
    }

    @Override
    public void submitContent() {

    }

    /**
     * Three cases: the none system gets no parameters, a null config gets parameters labelled
     * "diffs" with the system token, and otherwise the config's server settings are used.
     */
    public static IScmConnectionParameters getScmDiffConnectionParameters(IScmSystem scmSystem, IScmClientConfiguration config) throws ScmCommunicationException, ScmConfigurationException {
        if (NoneSystem.INSTANCE.equals(scmSystem)) {
            return null;
        } else if (config == null) {
            return new ScmConnectionParameters("diffs", scmSystem.getToken());
        } else {
            return config.getServerConfiguration(null, null, null);
        }
    }

    /**
     * Wraps the single changelist in an AddFilesRequest for reviewId and attaches the zip under
     * its file name. The addFiles call is made through a proxy tied to the batch, and
     * command.sendBatch then sends the batch. The response from addFiles is returned only after
     * sendBatch has completed.
     */
    private HasReviewId uploadChangelist(ChangelistDescriptor changelist, File targetZip, IProgressMonitor monitor) throws CollabClientException {
        AddFilesRequest request = JsonRpcUtils.create(AddFilesRequest.class);
        request.setReviewId(reviewId);
        request.setChangelists(new ArrayList<ChangelistDescriptor>());
        request.getChangelists().add(changelist);

        BatchRequest batch = command.createBatchRequest();
        try {
            // An IOException from attaching the file is rethrown as CollabClientException, keeping
            // the message and cause.
            batch.addAttachment(targetZip.getName(), targetZip);
        } catch (IOException e) {
            throw new CollabClientException(e.getMessage(), e);
        }
        ReviewService svc = JsonRpcUtils.create(ReviewService.class, batch);

        HasReviewId response = svc.addFiles(request);

        command.sendBatch(batch);
        return response;
    }
}
