/*
 * Presents one file's change inside a TFS changeset as an IScmVersion. The constructor copies the
 * changeset's transaction id, author, comment and date into a ScmCommitInfoSimple, taking the
 * state from the file's own change, so getCommitInfo needs no server call. Content is fetched
 * through the owning changeset by server path, but a deleted entry yields an empty array. History
 * asks TfsCore for changesets touching the file and wraps each entry that matches the path,
 * stopping at the first changeset without it.
 */
package com.welvitro.scm.impl.tfs;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Adapter over TfsChangeset which provides single file view methods
 * to get commit versions of a file controlled by TFS. 
 */
public class TfsChangesetVersion implements IScmVersion {

    private final TfsClientConfiguration clientConfig;
    private final TfsChangeset changeset;
    private final TfsChange changeItem;
    private final String version;
    private final ScmCommitInfoSimple commitInfo= new ScmCommitInfoSimple();
	
	/**
	 * Create TfsChangesetVersion object given TfsChangeset
	 * @param clientConfig
	 * @param changeset
	 * @param changeItem
	 */
    public TfsChangesetVersion(TfsClientConfiguration clientConfig, TfsChangeset changeset, TfsChange changeItem) {
        this.clientConfig = clientConfig;
        this.changeset = changeset;
        this.changeItem = changeItem;
        // The changeset ID without any C prefix, e.g. "1234", returned by both getVersion and
        // getFullyQualifiedVersion.
        this.version = changeset.getVersion();
        this.commitInfo.setAtomicTransactionId(changeset.getAtomicTransactionId());
        this.commitInfo.setAuthor(changeset.getAuthor());
        this.commitInfo.setComment(changeset.getComment());
        this.commitInfo.setDate(changeset.getDate());
        // The state comes from the file's change rather than the changeset, whose own state is
        // always CONTROLLED: ADD gives ADDING, any type mentioning delete gives DELETING, UNDELETE
        // gives REVERTED, and everything else gives CONTROLLED.
        this.commitInfo.setState(changeItem.getState());
    }

    /**
     * Get commit version history for tfsChange file
     * @param clientConfig
     * @param changeItem
     * @param numRevisions
     * @param monitor
     * @return list of previous revisions
     * @throws ScmCommunicationException
     */
	public static List<IScmVersion> getHistory(TfsClientConfiguration clientConfig, TfsChange changeItem, int numRevisions, IProgressMonitor monitor) throws ScmCommunicationException {
		// A zero or negative count returns an immutable empty list without querying the server.
		if (numRevisions < 1) {
			return Collections.emptyList();
		}
		List<TfsChangeset> changesets = TfsCore.getChangesetHistory(clientConfig, changeItem, numRevisions, monitor);
        return getHistory(clientConfig, changeItem, changesets);
    }
	
	/**
	 * Walks the changesets in the order given, matching the path case-insensitively through
	 * getMatchingPath. Given changesets 30, 20 and 10 where 20 lacks the path, only the version
	 * for 30 is returned.
	 */
	static List<IScmVersion> getHistory(TfsClientConfiguration clientConfig, 
			TfsChange changeItem, List<TfsChangeset> changesets) {
		String serverPath = changeItem.getServerPath();
		List<IScmVersion> history = new ArrayList<IScmVersion> (changesets.size());
        for (TfsChangeset changeset : changesets) {
        	TfsChange item = changeset.getMatchingPath(serverPath);
        	if (item != null) {
        		history.add(new TfsChangesetVersion(clientConfig, changeset, item));
        	} else {
	            // The stack trace is built only when debug logging is on, so the normal path pays
	            // nothing for it.
	            if (ScmUtils.getLog().isDebugEnabled()) {
	                ScmUtils.getLog().debug(serverPath + " not found in history");
	                ScmUtils.getLog().debug(getCurrentStackTrace());
	            }
        		break;
        	}
        }
        return history;
	}

	/**
	 * Captures the current call stack as UTF-8 text by printing a fresh Throwable into an
	 * in-memory stream.
	 */
	private static String getCurrentStackTrace() {
		ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
		try {
			PrintStream errorPrinter = new PrintStream(errorStream, false, StandardCharsets.UTF_8.displayName());
			new Throwable().printStackTrace(errorPrinter);
			errorPrinter.flush();
			return errorStream.toString(StandardCharsets.UTF_8.displayName());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public TfsClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	/**
	 * @return Commit information of the selected changeset item
	 */
	@Override
	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		return commitInfo;
	}

	@Override
	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
        IScmCommitInfo.State commitState = commitInfo.getState();
        // A deleted entry returns an empty array and no download is attempted.
        if (IScmCommitInfo.State.DELETING.equals(commitState)) {
        	return new byte[0];
        }        
        // The changeset looks the path up again in its own map and downloads it through TfsCore;
        // the result is then cut to maxContentSize by ScmUtils.
        byte[] content = changeset.getContent(clientConfig, changeItem.getServerPath(), monitor);
        return ScmUtils.truncateIfNeeded(maxContentSize, content);
	}

	@Override
	public String getDepotPath() {
		return changeItem.getServerPath();
	}

	@Override
	public String getFullyQualifiedVersion() {
		return version;
	}

	@Override
	public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
		return getHistory(clientConfig, changeItem, numVersions, monitor);
	}

	/**
	 * No guaranteed corresponding local file for a given changeset version.
	 * return null 
	 */
	@Override
	public File getLocalPath() {
		return null;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public boolean isLocalVersion() {
		return false;
	}

}
