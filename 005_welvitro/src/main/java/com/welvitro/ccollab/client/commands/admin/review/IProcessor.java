/*
 * Defines the callbacks an upload run uses to validate the target, build changelists and file
 * versions, link each version to its predecessor, pass on content and attach the results. V is the
 * version type and C is the changelist type, so implementations choose their own model classes.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.io.ContentBlob;

import java.io.IOException;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IProcessor<V,C> {
	void validate(IProgressMonitor monitor) throws CollabClientException;
	void processChangelist(C changelist,IProgressMonitor monitor) throws CollabClientException;
	void processChangeset(Scm.ChangesetParameters params, IProgressMonitor monitor) throws CollabClientException;
	C createChangelist(boolean isLocal, Date date, String author, String comment);
	V createVersion(C changelist,String scmPath,String scmRevision,ChangeType type,FileSource fileSource,boolean isOldFile);
	void setMd5(V version,String value);
	void setPrevious(V version,V prev);
	/**
	 * Declares IOException, so failures while handling content reach the caller unwrapped.
	 */
	void processContent(ContentBlob blob) throws IOException;
	void submitContent();
}
