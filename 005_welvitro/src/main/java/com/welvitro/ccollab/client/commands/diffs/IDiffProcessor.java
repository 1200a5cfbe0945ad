/*
 * Defines the steps a diff upload goes through, kept generic in its version type V and changelist
 * type C. A run can either hand over a whole changeset with processChangeset, or build changelists
 * and versions itself: create them, link each version to its previous one, set checksums, write
 * out the file content, then submit each changelist.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.io.ContentBlob;
import com.welvitro.scm.IScmSystem;

import java.io.IOException;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;

interface IDiffProcessor<V, C> {
    void validate(IProgressMonitor monitor) throws CollabClientException;

    void processChangeset(Scm.ChangesetParameters parameters, IProgressMonitor monitor) throws CollabClientException;

    C createChangelist(IScmSystem scmSystem, boolean isLocal, Date date, String user, String comment);

    V createVersion(C changelist, String scmPath, String scmVersionName, ChangeType action, FileSource source, boolean isPrevious);

    void setVersionMd5(V version, String md5);

    void setVersionPrevious(V version, V previous);

    void revertChanges(C currentChangelist, C previousChangelist);

    void processContent(ContentBlob blob) throws IOException;

    void submitContent();

    void processChangelist(C changelist, IProgressMonitor monitor) throws CollabClientException;
}
