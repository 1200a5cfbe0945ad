/*
 * Describes a Subversion repository that is read through the svnlook executable, and turns a
 * transaction id into a changelist. The two public fields are read by the SvnlookCommand
 * constructors, so every command built from this object runs the same executable against the same
 * repository. getChangelist runs svnlook info with -t for the id, then wraps the parsed author and
 * log message in a SubversionTransaction that also holds this object and the id. logStatus logs
 * both paths and then runs a version query followed by a plain info query.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmConfigurationException;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class SubversionTriggerClientConfiguration implements IScmClientConfiguration
{
    /**
     * Path of the svnlook executable; SvnlookCommand.getExe returns its path as the program to
     * run.
     */
    public final File svnLookExe;

    /**
     * Repository directory, appended by SvnlookCommand.getArgs(String) after the subcommand and
     * any -t or -r option.
     */
    public final File repositoryPath;

    public SubversionTriggerClientConfiguration(File svnLookExe, File repositoryPath)
    {
        this.svnLookExe = svnLookExe;
        this.repositoryPath = repositoryPath;
    }

    @Override
    public IScmChangelist getChangelist(String id, IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        log.debug("loading transaction info for: " + id);

        SvnlookInfoCommand cmd;

        // The id is passed as a transaction id, so the arguments become info -t <id>
        // <repositoryPath>; a NullProgressMonitor is used here in place of the caller's monitor.
        cmd = new SvnlookInfoCommand(this, id);
        CommandLine.executeCommandLine(cmd, new NullProgressMonitor(), 0L);
        String author;
        String message;
        // Both values are empty strings if svnlook prints nothing, and the message is set only
        // when at least four lines come back.
        author = cmd.getAuthor();
        message = cmd.getMessage();

        log.info("author: " + author);
        log.info("message: " + message);

        ScmCommitInfoSimple commitInfo = new ScmCommitInfoSimple();
        commitInfo.setAuthor(author);
        commitInfo.setComment(message);

        return new SubversionTransaction(this, id, commitInfo);
    }

    @Override
    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        return null;
    }

    @Override
    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        return null;
    }

    @Override
    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        return null;
    }

    @Override
    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        return null;
    }

    @Override
    public IScmSystem getScmSystem()
    {
        return SubversionSystem.INSTANCE;
    }

    @Override
    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout,
                                                           IScmVersion version,
                                                           IScmChangelist atomicChange)
            throws ScmConfigurationException, ScmCommunicationException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUserName()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDisplayableConfiguration()
    {
        // Only the repository path is shown; the executable path does not appear in this text.
        return "Repository Path = '" + repositoryPath + "'";
    }

    @Override
    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException
    {
        log.debug("svnLookExe: '" + svnLookExe + "'");
        log.debug("repositoryPath: '" + repositoryPath + "'");

        // The 100 units are split evenly, with each of the two commands below getting a 50-unit
        // sub-monitor.
        monitor.beginTask("logging status", 100);

        SvnlookCommandGeneric cmd;

        // The generic command uses only the arguments it is given, so this runs svnlook --version
        // without the repository path.
        cmd = new SvnlookCommandGeneric(svnLookExe, repositoryPath, "--version");
        CommandLine.executeCommandLine(cmd, new SubProgressMonitor(monitor, 50));

        SvnlookInfoCommand infoCmd;

        // Built with neither a transaction nor a revision, so the arguments are just info
        // <repositoryPath>; any stderr lines it produces are raised as a ScmCommunicationException
        // by SvnlookCommand.processStderr.
        infoCmd = new SvnlookInfoCommand(this);
        CommandLine.executeCommandLine(infoCmd, new SubProgressMonitor(monitor, 50));

        monitor.done();
    }

    private static final Log log = LogFactory.getLog(SubversionTriggerClientConfiguration.class);
}
