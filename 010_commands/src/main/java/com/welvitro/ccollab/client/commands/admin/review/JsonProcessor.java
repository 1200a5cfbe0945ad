/*
 * Turns SCM changes into review JSON-RPC descriptors and uploads them, with a zip of file content,
 * to one review. processChangeset takes a single path: it builds a changelist into a temporary zip
 * through Scm.buildChangeset, then uploads it. The other path is driven by the IProcessor caller:
 * createChangelist, createVersion, setPrevious and setMd5 build the descriptors, processContent
 * writes the content zip into targetZip, and processChangelist uploads that zip. Both paths store
 * the server response in closureResponse and then delete the zip.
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
     * Written by processContent and read by processChangelist, so processContent must run before
     * processChangelist. processChangelist deletes the file after the upload.
     */
    private File targetZip;

    public JsonProcessor(Integer reviewId, IScmSystem system, IScmConnectionParameters connectionParams,
                         ClosureReturn<HasReviewId> closureResponse, AbstractReviewCommand command) {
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
            // Creates an empty temporary zip that Scm.buildChangeset receives as its target, so
            // the uploaded attachment and the changelist refer to the same file.
            File targetZipFile = File.createTempFile("store-", ".zip");
            try {
                ChangelistDescriptor changelist = Scm.buildChangeset(null, params, system, connectionParams, targetZipFile, monitor, null);

                closureResponse.set(uploadChangelist(changelist, targetZipFile, monitor));
            } finally {
                // Runs whether the upload succeeds or throws, so no temporary zip is left behind.
                targetZipFile.delete();
            }
        } catch (IOException e) {
            // Temp-file I/O failures are rethrown as the client's own exception type, keeping the
            // original as the cause.
            throw new CollabClientException(e.getMessage(), e);
        }

        // Reached only when the upload returned normally. It reads back the response that was just
        // stored in closureResponse.
        monitor.subTask("Changes successfully attached to review " + closureResponse.get().getReviewId());
    }

    @Override
    public void processChangelist(ChangelistDescriptor changelist, IProgressMonitor monitor) throws CollabClientException {
        // Uses the temp file's name because uploadChangelist attaches the zip under that same
        // name. This is how the changelist is tied to its attachment.
        changelist.setZipName(targetZip.getName());

        try {
            closureResponse.set(uploadChangelist(changelist, targetZip, monitor));
        } finally {
            targetZip.delete();
        }

        monitor.subTask("Changes successfully attached to review " + closureResponse.get().getReviewId());
    }


    @Override
    public ChangelistDescriptor createChangelist(boolean isLocal, Date date, String author, String comment) {
        ChangelistDescriptor changelist = JsonRpcUtils.create(ChangelistDescriptor.class);
        changelist.setScmToken(ScmUtils.getScmTokenFromSystem(system));
        changelist.setVersions(new ArrayList<VersionDescriptor>());
        // A null connectionParams is sent as a null list rather than causing an exception.
        changelist.setScmConnectionParameters(connectionParams == null ? null : connectionParams.asList());

        CommitInfo info = JsonRpcUtils.create(CommitInfo.class);
        changelist.setCommitInfo(info);
        info.setLocal(isLocal);
        info.setDate(date);
        info.setAuthor(author);
        info.setComment(comment);
        info.setHostGuid(ConfigUtils.getClientGuid());
        return changelist;
    }

    @Override
    public BaseVersionDescriptor createVersion(ChangelistDescriptor changelist, String scmPath, String scmName,
                                               ChangeType type, FileSource source, boolean isPrevious) {
        BaseVersionDescriptor version;
        if (isPrevious) {
            // A previous (base) version is not added to the changelist's version list. It is
            // linked later to its current version through setPrevious.
            version = JsonRpcUtils.create(PreviousVersionDescriptor.class);

            setVersionInfo(version, scmPath, scmName, type, source);

            CommitInfo info = JsonRpcUtils.create(CommitInfo.class);
            ((PreviousVersionDescriptor) version).setCommitInfo(info);

            // Copies every commit field from the changelist, including the scm id, so the base
            // version carries the same commit data. createChangelist always sets this CommitInfo,
            // so it is non-null for changelists built here.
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
            // Only current versions are listed directly on the changelist.
            changelist.getVersions().add((VersionDescriptor) version);
        }
        return version;
    }

    private void setVersionInfo(BaseVersionDescriptor version, String scmPath, String scmName, ChangeType type, FileSource source) {
        version.setScmPath(scmPath);
        version.setScmVersionName(scmName);
        // Maps between the two enums by constant name. A ChangeType or FileSource constant with no
        // same-named Action or Source throws IllegalArgumentException.
        version.setAction(Action.valueOf(type.name()));
        version.setSource(Source.valueOf(source.name()));
    }

    @Override
    public void setMd5(BaseVersionDescriptor version, String md5) {
        version.setMd5(md5);
    }

    @Override
    public void setPrevious(BaseVersionDescriptor version, BaseVersionDescriptor previous) {
        // Accepts only the pair createVersion produces: a current version (isPrevious false) and a
        // base version (isPrevious true). Any other combination, including null, throws.
        if ((version instanceof VersionDescriptor)
                && (previous instanceof PreviousVersionDescriptor)) {
            ((VersionDescriptor) version).setBaseVersion((PreviousVersionDescriptor) previous);
        } else {
            throw new IllegalArgumentException("Invalid version type parameters detected");
        }
    }

    @Override
    public void processContent(ContentBlob blob) throws IOException {
        // Every call deletes the earlier temp file, if any, then creates a new one and replaces
        // targetZip. Only the most recent blob is uploaded by processChangelist.
        if (targetZip != null) {
            targetZip.delete();
        }
        targetZip = File.createTempFile("store-", ".zip");
        blob.toZipFile(targetZip);
    }

    @Override
    public void submitContent() {
    }

    public static IScmConnectionParameters getScmDiffConnectionParameters(IScmSystem scmSystem, IScmClientConfiguration config)
            throws ScmCommunicationException, ScmConfigurationException {
        // Returns null for the no-SCM system. Without a client configuration, it builds parameters
        // named "diffs" carrying the system's token. Otherwise it takes the configuration's server
        // settings with all three arguments null.
        if (NoneSystem.INSTANCE.equals(scmSystem)) {
            return null;
        } else {
            if (config == null)
                return new ScmConnectionParameters("diffs", scmSystem.getToken());
            else
                return config.getServerConfiguration(null, null, null);
        }
    }


    public HasReviewId uploadChangelist(ChangelistDescriptor changelist, File targetZipFile, IProgressMonitor monitor) throws CollabClientException {
        // Wraps this one changelist in an AddFilesRequest for reviewId.
        AddFilesRequest request = JsonRpcUtils.create(AddFilesRequest.class);
        request.setReviewId(reviewId);
        request.setChangelists(new ArrayList<ChangelistDescriptor>());
        request.getChangelists().add(changelist);

        BatchRequest batch = command.createBatchRequest();
        try {
            // The attachment is keyed by the zip's file name, which must match the zip name
            // recorded on the changelist.
            batch.addAttachment(targetZipFile.getName(), targetZipFile);
        } catch (IOException e) {
            throw new CollabClientException(e.getMessage(), e);
        }


        // The service is created over the batch. The addFiles call below is therefore made through
        // the batch, and it comes before sendBatch sends that batch.
        ReviewService svc = JsonRpcUtils.create(ReviewService.class, batch);

        HasReviewId response = svc.addFiles(request);


        command.sendBatch(batch);
        return response;
    }
}
