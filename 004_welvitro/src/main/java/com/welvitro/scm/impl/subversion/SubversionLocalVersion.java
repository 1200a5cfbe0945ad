package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.util.Streams;
import com.welvitro.util.UtcDateUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The working-copy state of a file. It acts as its own commit info, with the configured user as
 * author, a fixed comment and the current time.
 */
public class SubversionLocalVersion extends AbstractSubversionVersion implements IScmVersion, IScmCommitInfo {

	protected Info info;

  public SubversionLocalVersion(SubversionClientConfiguration clientConfig, Info info, Iterable<IPathState> contextPaths) {
    super(clientConfig, clientConfig.getRelativeUrl(info.url), contextPaths);
      this.info = info;
	}

  @Override
  protected String getPreviousRelativeUrl(final IPathState path) throws ScmCommunicationException {
    Info info = getInfo(path);
    // The copy source URL is preferred, so history continues from the place the item was copied
    // from.
    return getClientConfig().getRelativeUrl(info.copiedFromUrl == null ? info.url : info.copiedFromUrl);
  }

  private Info getInfo(IPathState path) throws ScmCommunicationException, SubversionNotWorkingCopyException {
    return path.getInfo(getClientConfig(), new NullProgressMonitor());
  }

  @Override
	public File getLocalPath() {
		return info.file;
	}

	@Override
	public boolean isLocalVersion() {

		// Counts as a local version only when it is modified; an unmodified file is the committed
		// revision.
		return isModified();
	}

  @Override
	protected String getPreviousRelativeUrl() throws ScmCommunicationException {
    if (info.copiedFromUrl != null) {
      return getClientConfig().getRelativeUrl(info.copiedFromUrl);
    }
    return super.getPreviousRelativeUrl();
	}

	@Override
	public List<IScmVersion> getHistory(int numRevisionsWanted, IProgressMonitor monitor) throws ScmCommunicationException {

    int historyRevision = getCommittedRevision();
		// A committed revision of -1 means there is no history, so the result is null rather than
		// an empty list.
		if(-1 == historyRevision) {
			return null;
		}
		
		// The list starts with this version, followed by up to numRevisionsWanted - 1 older ones.
		// For example, 3 gives this version plus two older ones. A negative count makes the
		// ArrayList constructor throw.
		List<IScmVersion> history = new ArrayList<IScmVersion>(numRevisionsWanted);
    history.add(this);
    numRevisionsWanted--;
		
		// Revision 0 means nothing has been committed yet, so only this version is returned.
		if (historyRevision != 0 && numRevisionsWanted > 0) {
			history.addAll(AbstractSubversionVersion.getRevisionHistory(getClientConfig(), getPreviousRelativeUrl(), Integer.toString(historyRevision), numRevisionsWanted, monitor));
		}
		
		return history;
	}

	/**
	 * Checks in order: this file's own copy-from revision, then the first parent added with
	 * history that has a copy source, then the working revision. A file copied from r42 gives 42.
	 * A file added directly inside a directory copied from r30 gives 0.
	 */
	int getCommittedRevision() throws ScmCommunicationException, SubversionNotWorkingCopyException {
    int committedRevision = 0;
    IPathState exactEntryPath = getExactEntryPath();
    IPathState[] parentEntryPaths = getParentEntryPaths();

    // Get the revision the file was copied from (otherwise, we stay at 0, inherit from the
    // parent later, but this is still thrown away if we are a "file addition" targeted
    // directly - see "if" statement below.
    if (info.copiedFromRev != 0) {
      // A copied file has an entry in the info also for the copied-from revision
      committedRevision = (int) info.copiedFromRev;
    } else {
      // ...otherwise we might have a parent having a history item with an entry for the copied-from revision
      if (parentEntryPaths.length > 0) {
        // Take the copied-from revision of the first parent entry added with history that has one
        for (int i = 0; i < parentEntryPaths.length; i++) {
          IPathState parentEntryPath = parentEntryPaths[i];

          if (parentEntryPath.isAdditionWithHistory()) {
            Info parentInfo = getInfo(parentEntryPath);

            if (parentInfo.copiedFromRev != 0) {
              committedRevision = (int) parentInfo.copiedFromRev;
              break;
            }
          }
        }

        // If there was a copied-from entry in any of the parent entries, and this file is to be directly added,
        // we are back at version 0 - we haven't got a history yet.
        if (committedRevision != 0 && exactEntryPath != null && exactEntryPath.getState() == IScmCommitInfo.State.ADDING) {
          committedRevision = 0;
          return committedRevision;
        }
      }
    }

    // Neither this file nor any of the parent directories has a copied-from entry.
    // Then, simply use the "current revision" of this file.
    if (committedRevision == 0) {
      // The long revision is narrowed to int.
      committedRevision = (int) info.revision;
    }

    return committedRevision;
	}

	@Override
	public String getVersion() {
		return Long.toString(info.revision);
	}

	@Override
	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		
		// Returns null when the file is missing or is not a file. At most maxContentSize bytes are
		// read.
		if (info.file.exists() && info.isFile()) {
			
			try {
				
				return Streams.readFile(info.file, maxContentSize, monitor);
				
			} catch (IOException e) {
				throw new ScmCommunicationException(e);
			}
		}

		return null;
	}

	public boolean isModified() {

    // Modified means this file has its own entry, or any parent directory has one, among the
    // context paths.
    return getExactEntryPath() != null || getParentEntryPaths().length != 0;
	}

	@Override
	public String getFullyQualifiedVersion() {
		return Long.toString(info.revision);
	}

	@Override
	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		return this;
	}

	@Override
	public String getAtomicTransactionId() {
		// Always empty, because a local change has no transaction.
		return "";
	}

	@Override
	public String getAuthor() {
		return getClientConfig().getUserName();
	}

	@Override
	public String getComment() {
		return "locally-modified";
	}

	@Override
	public Date getDate() {
		// Always the current time.
		return UtcDateUtils.UTC();
	}

}
