/*
 * Vault client configuration built on a server connection, with a login attempted before the
 * connection is stored. Local checkout and modified-file queries both go through
 * VaultChange.getChangeSetFromPath and wrap the resulting changes as VaultLocalCheckout objects.
 * Changelist and version lookups return null here.
 */
package com.welvitro.scm.impl.vault;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class VaultClientConfiguration implements IScmClientConfiguration {

    private final VaultServerConnection connection;

    /**
     * Login runs before the field is set; if it throws ScmConfigurationException, no instance is
     * created.
     */
    public VaultClientConfiguration(VaultServerConnection connection, IProgressMonitor monitor) throws ScmConfigurationException {
        //make sure we can log in
        VaultCommands.login(connection, monitor);
        this.connection = connection;
    }

    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        return null;
    }

    public String getDisplayableConfiguration() {
        // A non-blank profile name wins; otherwise the text is formatted from the server URL and
        // repository name.
        return StringUtils.isNotBlank(this.connection.getProfileName()) ? this.connection.getProfileName()
                : VaultSystem.INSTANCE.formatClientConfiguration(new ScmConnectionParameters(this.connection.getServerUrl(), this.connection.getRepositoryName()));
    }

    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
        return null;
    }

    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
        // The monitor is passed straight through, so the changeset query owns the whole task.
        List<VaultChange> changes = VaultChange.getChangeSetFromPath(this, path, monitor);
        if (changes.size() > 0) {
            // Only the first change is used; for a directory with several changes the rest are
            // dropped, and null is returned when there are none.
            return new VaultLocalCheckout(this, changes.get(0));
        }

        return null;
    }

    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        return null;
    }

    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        // 75 units go to the changeset query and the remaining 25 are reported after wrapping.
        monitor.beginTask("Query current changeset", 100);

        List<VaultChange> changes = VaultChange.getChangeSetFromPath(this, directory, new SubProgressMonitor(monitor, 75));
        List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>();

        for (VaultChange change : changes) {
            checkouts.add(new VaultLocalCheckout(this, change));
        }

        monitor.worked(25);
        monitor.done();
        return checkouts;
    }

    public IScmSystem getScmSystem() {
        return VaultSystem.INSTANCE;
    }

    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist changelist) throws ScmConfigurationException, ScmCommunicationException {
        // defaultString turns a null URL or repository name into an empty string; the checkout,
        // version and changelist arguments are not used.
        return new ScmConnectionParameters(StringUtils.defaultString(connection.getServerUrl()), StringUtils.defaultString(connection.getRepositoryName()));
    }

    public String getUserName() {
        return this.connection.getUserName();
    }

    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("Logging Vault information", 100);
        // The whole progress task is reported at once, because logging the connection text is the
        // only work done.
        ScmUtils.getLog().debug("Vault connection: " + this.connection);
        monitor.worked(100);
        monitor.done();
    }

    public VaultServerConnection getConnection() {
        return connection;
    }
}
