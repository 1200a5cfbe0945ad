/*
 * Models one revision of a versioned file as changed by a repository change set, giving its folder
 * path, state id, content and older revisions. The constructor copies author, comment, date and
 * transaction id from the owning change set and takes the change state from the caller;
 * getCommitInfo then returns that same object. getDepotPath and getContent fetch the item's full
 * state through the workspace manager. getHistory walks the item's change history and wraps each
 * later matching change as a new instance.
 */
package com.welvitro.scm.impl.rtc;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.IFileContentManager;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IChangeHistory;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeHistoryEntryChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class RtcVersion extends AbstractRtcItem implements IScmVersion
{
	/**
	 * Owning change set; supplies the component and workspace for path and history lookups, and
	 * the commit metadata.
	 */
	private final RtcChangeSet changeSet;
	private final ScmCommitInfoSimple commitInfo = new ScmCommitInfoSimple();

	public RtcVersion(IVersionableHandle versionableHandle, IScmCommitInfo.State state, RtcChangeSet changeSet)
	{
		super(versionableHandle, changeSet.getClientConfiguration());
		this.changeSet = changeSet;

		// Metadata is read from the change set once, here; later calls never re-read it.
		commitInfo.setAtomicTransactionId(changeSet.getAtomicTransactionId());
		commitInfo.setAuthor(changeSet.getAuthor());
		commitInfo.setComment(changeSet.getComment());
		commitInfo.setDate(changeSet.getDate());
		commitInfo.setState(state);
	}

	protected IVersionableHandle getVersionable() {
		return (IVersionableHandle)getItem();
	}

	public RtcChangeSet getChangeSet() {
		return changeSet;
	}

	@Override
	public String getDepotPath() {
		// Any failure, checked or not, is rethrown as an unchecked IllegalStateException, since
		// this method declares no checked exception.
		try {
			IProgressMonitor monitor = new NullProgressMonitor();
			ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);
			IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(teamRepository);
			RtcComponent component = changeSet.getComponent(monitor);
			RtcWorkspace workspace = changeSet.getWorkspace(monitor);
			IConfiguration configuration = component.getConfiguration(workspace, monitor);

			IVersionableHandle versionable = getVersionable();
			// The file itself is fetched through the versionable manager, but its parent folders
			// are fetched from the component configuration below.
			IVersionable file = workspaceManager.versionableManager().fetchCompleteState(versionable, monitor);

			// Walk up the parent folders to build the full path
			String filePath = file.getName();
			IFolderHandle parent = file.getParent();
			// Each pass prepends the parent's name until a folder has no parent. Example: file
			// a.java in folder src under the root folder gives "a.java", then "src/a.java", then
			// the root folder's name plus "/src/a.java".
			while (parent != null) {
				file = configuration.fetchCompleteItem((IVersionableHandle)parent, monitor);
				filePath = file.getName() + "/" + filePath;
				parent = file.getParent();
			}

			return filePath;
		} catch (Exception ex) {
			throw new IllegalStateException(String.format("Unable to query a '%s' revision path.", getId()), ex);
		}
	}

	@Override
	public String getVersion() {
		IScmCommitInfo.State commitState = commitInfo.getState();
		// A deleting revision reports an empty version instead of reading a state id.
		if (IScmCommitInfo.State.DELETING.equals(commitState)) {
			return "";
		}
		return getVersionable().getStateId().getUuidValue();
	}

	@Override
	public String getFullyQualifiedVersion() {
		// No separate qualified form exists; the state UUID is returned as is.
		return getVersion();
	}

	@Override
	public File getLocalPath() {
		// A revision is only ever read from the repository, so there is no local file.
		return null;
	}

	@Override
	public boolean isLocalVersion() {
		return false;
	}

	@Override
	public IScmCommitInfo getCommitInfo( IProgressMonitor monitor ) throws ScmCommunicationException {
		return commitInfo;
	}

	@Override
	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		IScmCommitInfo.State commitState = commitInfo.getState();
		// A deletion yields an empty array without contacting the repository.
		if (IScmCommitInfo.State.DELETING.equals(commitState)) {
			return new byte[0];
		}

		try {
			ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);
			IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(teamRepository);

			IVersionableHandle versionable = getVersionable();
			// The cast assumes the item is a file; if it is not, the exception is caught below and
			// passed to processException.
			IFileItem fileItem = (IFileItem)workspaceManager.versionableManager().fetchCompleteState(versionable, monitor);
			IFileContent fileContent = fileItem.getContent();

			ByteArrayOutputStream outputStream = null;
			byte[] content;
			try {
				outputStream = new ByteArrayOutputStream();
				IFileContentManager contentManager = FileSystemCore.getContentManager(teamRepository);
				contentManager.retrieveContent(fileItem, fileContent, outputStream, monitor);
				content = outputStream.toByteArray();
			} finally {
				if (outputStream != null) {
					outputStream.close();
				}
			}
			// The whole content is loaded into memory first, then cut to maxContentSize.
			return ScmUtils.truncateIfNeeded(maxContentSize, content);
		} catch (Exception ex) {
			throw RtcCore.processException(String.format("Unable to load '%s' file content", getId()), ex);
		}
	}

	@Override
	public List<IScmVersion> getHistory( int numVersions, IProgressMonitor monitor ) throws ScmCommunicationException {
		List<IScmVersion> history = new ArrayList<IScmVersion>();
		// The list always begins with this revision, so numVersions of 1 or less returns only it
		// with no repository access.
		history.add(this);		
		if(numVersions == 1) {
			return history;
		}

		try {
			ITeamRepository teamRepository = getClientConfiguration().getTeamRepository(monitor);
			IItemManager itemManager = teamRepository.itemManager();
			RtcComponent component = changeSet.getComponent(monitor);
			RtcWorkspace workspace = changeSet.getWorkspace(monitor);
			IWorkspaceConnection connection = workspace.getWorkspaceConnection(monitor);
			IChangeHistory changeHistory = connection.changeHistory(component.getComponent());
			// Integer.MAX_VALUE asks for the full history; the loop applies the numVersions limit.
			List<IChangeHistoryEntryChange> historyEntries = changeHistory.getHistoryFor(getVersionable(), Integer.MAX_VALUE, monitor);
			boolean currentRtcChangeSetWasFound = false;
			// Starts at 1 because this revision is already in the list.
			int processedChangeSetCount = 1;

			Iterator<IChangeHistoryEntryChange> historyEntriesIterator = historyEntries.iterator();
			// Entries are skipped until the one for this change set; only entries after it are
			// added. Example: numVersions 3 and entries X, C (this change set), Y, Z, W: X is
			// skipped, C sets the flag, Y and Z are added, and the loop stops at count 3. If C
			// never appears, only this revision is returned.
			while (historyEntriesIterator.hasNext() && processedChangeSetCount < numVersions) {
				IChangeHistoryEntryChange historyEntry = historyEntriesIterator.next();
				IChangeSetHandle currentChangeSetHandle = historyEntry.changeSet();
				if (currentChangeSetHandle.sameItemId(changeSet.getChangeSet())) {
					currentRtcChangeSetWasFound = true;
					continue;
				}

				if (currentRtcChangeSetWasFound) {
					IChangeSet currentChangeSet = (IChangeSet)itemManager.fetchCompleteItem(currentChangeSetHandle, 0, monitor);
					// Picks the first change in that set touching this same item; if none matches,
					// nothing is added but the count still rises.
					for (IChange currentChange : currentChangeSet.changes()) {
						if (currentChange.item().sameItemId(getVersionable())) {
							// Each older revision gets its own change set wrapper and the state of
							// its change.
							history.add(new RtcVersion(currentChange.afterState(), RtcChange.getState(currentChange), new RtcChangeSet(currentChangeSet, getClientConfiguration())));
							break;
						}
					}
					processedChangeSetCount++;
				}
			}
		} catch (TeamRepositoryException ex) {
			// Only TeamRepositoryException is caught here.
			throw RtcCore.processException(String.format("Unable to query a '%s' revision history.", getId()), ex);
		}
		return history;
	}
}
