/*
 * Declares the repository lookups that the RTC version classes rely on, on top of the generic SCM
 * client configuration: file content and file items by versionable handle, contributors, change
 * sets, and a versionable's change history.
 */
package com.welvitro.collaborator.rtc;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IRtcClientConfiguration extends IScmClientConfiguration
{
   byte[] fetchContent(IVersionableHandle handle, IProgressMonitor monitor) throws ScmCommunicationException;
   IFileItem fetchFileItem(IVersionableHandle handle, IProgressMonitor monitor) throws ScmCommunicationException;
   IContributor fetchContributor(IContributorHandle handle, IProgressMonitor monitor) throws ScmCommunicationException;
   /**
    * Returns an untyped list; RtcVersion.getHistory skips index 0 and uses only the elements that
    * are IChangeHistoryEntryChange.
    */
   public List getHistoryForVersionable(IVersionableHandle versionable, int numVersions) throws Exception;
   public IChangeSet fetchChangeSet(IChangeSetHandle handle) throws TeamRepositoryException;
}
