/*
 * Collects the locally changed files under Vault control for a search path and wraps each one with
 * its local path, repository path, timestamp and state. getChangeSetFromPath reads the
 * RequireCheckOut user option to pick a source: the pending changeset when it is off, or this
 * user's checkouts when it is on. If that finds nothing for a given path, the path itself is tried
 * as a repository file. Each instance looks up its client file and working folder from the server
 * the first time its version or modification status is asked, then keeps them for later calls.
 */
package com.welvitro.scm.impl.vault;

import FenvaNex.ChangeSetItem;
import FenvaNex.ChangeSetItem_AddFile;
import FenvaNex.ChangeSetItem_Modified;
import FenvaNex.ChangeSetItem_Unmodified;
import FenvaNex.VaultClientCheckOutItem;
import FenvaNex.VaultClientCheckOutUser;
import FenvaNex.VaultClientFile;
import FenvaNex.VaultClientTreeObject;
import FenvaNex.WorkingFolder;

import BrataZa.VaultDateTime;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class VaultChange {
    private static final Log LOG = LogFactory.getLog(VaultChange.class);
    private final String localPath;
    private final String repositoryPath;

    private final VaultDateTime vaultDateTime;
    private final IScmCommitInfo.State state;
    /**
     * Null for entries built from changeset items; filled in by getWorkingFolder on first use, and
     * kept even if the later working folder lookup fails.
     */
    private VaultClientFile vaultClientFile;
    /**
     * Cached after the first successful lookup, so later version and modification queries make no
     * further server calls.
     */
    private WorkingFolder workingFolder;


    /**
     * Maps a changeset item to a change by its type code; any other type gives null, which the
     * caller logs and skips.
     */
    private static VaultChange vaultChangeFromChangeSetItem(ChangeSetItem item) {
        int type = item.get_Type();
        LOG.debug("ChangeSetItem type=" + Integer.toString(type));
        switch (type) {
            case 0: { // modified
                ChangeSetItem_Modified changeSetItem_Modified = (ChangeSetItem_Modified) (Object) item;
                // Modified and unmodified items both get CONTROLLED; they are told apart only
                // later, when isModified asks the working folder.
                return new VaultChange(changeSetItem_Modified.get_DiskFile(), changeSetItem_Modified.get_RepositoryPath(), item.get_Time(), IScmCommitInfo.State.CONTROLLED, null);
            }
            case 1: { // unmodified
                ChangeSetItem_Unmodified changeSetItem_Unmodified = (ChangeSetItem_Unmodified) (Object) item;
                return new VaultChange(changeSetItem_Unmodified.get_DiskFile(), changeSetItem_Unmodified.get_RepositoryPath(), item.get_Time(), IScmCommitInfo.State.CONTROLLED, null);
            }
            case 3: { // added file
                ChangeSetItem_AddFile changeSetItem_AddFile = (ChangeSetItem_AddFile) (Object) item;
                return new VaultChange(changeSetItem_AddFile.get_DiskFile(), changeSetItem_AddFile.get_RepositoryPath(), item.get_Time(), IScmCommitInfo.State.ADDING, null);
            }
            default:
                return null;
        }
    }

    /**
     * constructs VaultChange from the local path and corresponding Vault file in the repository
     *
     * @param localPath         The path to a local file
     * @param vaultClientFile   The corresponding file in the repository
     */
    private VaultChange(String localPath, VaultClientFile vaultClientFile) {
        // Repository path and date come from the client file, and the state is always CONTROLLED;
        // used for checkout results and for the single-file fallback.
        this(localPath, vaultClientFile.get_FullPath(), vaultClientFile.get_ModifiedDate(), IScmCommitInfo.State.CONTROLLED, vaultClientFile);
    }

    private VaultChange(String localPath, String repositoryPath, VaultDateTime vaultDateTime, IScmCommitInfo.State state, VaultClientFile vaultClientFile) {
        this.localPath = localPath;
        this.repositoryPath = repositoryPath;
        this.vaultDateTime = vaultDateTime;
        this.state = state;
        this.vaultClientFile = vaultClientFile;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public IScmCommitInfo.State getState() {
        return state;
    }

    public File getLocalPath() {
        return new File(localPath);
    }

    public Date getDate() {
        return VaultUtils.convertVaultDateTime((vaultDateTime));
    }

    /**
     * The progress task is opened only when nothing is cached, and is split into two units, one
     * per lookup. If either lookup returns null it throws and leaves workingFolder null, so the
     * next call tries again.
     */
    private WorkingFolder getWorkingFolder(VaultClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException {
        if (workingFolder == null) {
            monitor.beginTask("Find Working Folder for " + localPath, 2);
            try {
                if (vaultClientFile == null) {
                    vaultClientFile = VaultCommands.getVaultClientFileFromPath(clientConfig.getConnection(), localPath);
                    if (vaultClientFile == null) {
                        throw new ScmCommunicationException("Cannot find VaultClientFile for " + localPath);
                    }
                }
                monitor.worked(1);

                workingFolder = VaultCommands.getWorkingFolder(clientConfig.getConnection(), vaultClientFile);
                if (workingFolder == null) {
                    throw new ScmCommunicationException("Cannot find Working Folder for " + localPath);
                }
                monitor.worked(1);
            } finally {
                // Runs in finally so the monitor is closed even when a lookup throws.
                monitor.done();
            }
        }
        return workingFolder;
    }

    public long getVersion(VaultClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException {
        // Added or deleted entries report version 0 without contacting the server, so no working
        // folder is resolved for them.
        if (state == IScmCommitInfo.State.ADDING || state == IScmCommitInfo.State.DELETING) return 0;
        return getWorkingFolder(clientConfig, monitor).GetDisplayVersion(vaultClientFile);
    }

    public boolean isModified(VaultClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException {
        // Added or deleted entries always count as modified; only CONTROLLED entries ask the
        // working folder.
        if (state == IScmCommitInfo.State.ADDING || state == IScmCommitInfo.State.DELETING) return true;
        return getWorkingFolder(clientConfig, monitor).IsModified(vaultClientFile);
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    /**
     * Progress is split 20 for normalizing, 60 for the listing and 20 for the fallback and finish.
     * A null searchPath applies no path filter.
     */
    public static List<VaultChange> getChangeSetFromPath(VaultClientConfiguration clientConfig, File searchPath, IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("List changeset for path", 100);

        //first, normalize the search path
        String canonicalizedPath = null;
        if (searchPath != null) {
            canonicalizedPath = VaultCommands.getNormalizedWorkingFolderPath(clientConfig.getConnection(), searchPath);
            // A path that cannot be normalized ends the task and yields an empty list instead of
            // an error.
            if (canonicalizedPath == null) {
                monitor.done();
                return Collections.emptyList();
            }
        }
        monitor.worked(20);

        List<VaultChange> changes = new ArrayList<VaultChange>();
        boolean requireCheckOut = VaultCommands.getUserOptionBoolean(clientConfig.getConnection(), "RequireCheckOut");
        if (LOG.isDebugEnabled()) {
            LOG.debug("User option RequireCheckOut=" + requireCheckOut);
            LOG.debug(canonicalizedPath == null ? "Finding all Vault checkouts" : "Finding all Vault checkouts in " + canonicalizedPath);
        }

        if (!requireCheckOut) {
            //If RequireCheckout is not set, we fetch a change set
            Iterator<ChangeSetItem> iter = VaultCommands.listChangeset(clientConfig.getConnection(), canonicalizedPath == null ? null : new String[]{canonicalizedPath}, new SubProgressMonitor(monitor, 60));

            while (iter.hasNext()) {
                ChangeSetItem changeSetItem = iter.next();
                VaultChange change = vaultChangeFromChangeSetItem(changeSetItem);
                if (change != null) {
                    changes.add(change);
                } else {
                    LOG.debug("ProcessCommandListChangeSet item ignored");
                }
            }
        } else {
            //if RequireCheckout is set, then we only find files that have been checked out by this user
            Validate.isTrue(StringUtils.isNotEmpty(clientConfig.getUserName()), "No username given in SCM configuration");
            Iterator<VaultClientCheckOutItem> iter = VaultCommands.listCheckouts(clientConfig.getConnection(), new SubProgressMonitor(monitor, 60));

            while (iter.hasNext()) {
                VaultClientCheckOutItem checkOutItem = iter.next();
                for (VaultClientCheckOutUser user : checkOutItem.get_CheckOutUsers()) {
                    // User names match without regard to case; checkouts held by other users are
                    // skipped.
                    if (clientConfig.getUserName().equalsIgnoreCase(user.get_Name())) {
                        String localPath = user.get_LocalPath();
                        LOG.debug("found VaultCheckOutItem " + localPath);
                        // Both paths are lowercased before the parent check, so a differently
                        // cased search path still matches; with no search path every checkout of
                        // this user is kept.
                        if (canonicalizedPath == null || PathUtils.isParentPathIgnoreDriveCase(canonicalizedPath.toLowerCase(), localPath.toLowerCase())) {
                            //retrieve the appropriate VaultClientFile
                            VaultClientFile vaultClientFile = VaultCommands.getVaultClientFileFromPath(clientConfig.getConnection(), localPath);
                            if (vaultClientFile != null) {
                                changes.add(new VaultChange(localPath, vaultClientFile));
                            } else {
                                LOG.debug("ProcessCommandListCheckOuts item " + localPath + " was not found");
                            }
                        } else {
                            LOG.debug("ProcessCommandListCheckOuts item " + localPath + " was ignored");
                        }
                    }
                }
            }
        }

        //we could not find any checkouts under the searchPath, so let's see if it's a file in the repository
        if (changes.size() == 0 && canonicalizedPath != null) {
            VaultClientTreeObject vaultClientTreeObject = VaultCommands.getRepoObjectFromPath(clientConfig.getConnection(), canonicalizedPath);
            if ((Object) vaultClientTreeObject instanceof VaultClientFile) {
                changes.add(new VaultChange(canonicalizedPath, (VaultClientFile) (Object) vaultClientTreeObject));
            }
        }

        monitor.worked(20);

        if (LOG.isDebugEnabled()) {
            for (VaultChange change : changes) {
                LOG.debug("including VaultChange: " + change);
            }
        }

        // Called on every exit except the early empty return, which closes the monitor itself.
        monitor.done();
        return changes;
    }
}
