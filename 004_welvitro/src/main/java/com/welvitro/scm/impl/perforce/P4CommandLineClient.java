/*
 * Runs Perforce operations by building one command object per call around the shared connection
 * options. The object is run through executeCommand, and the parsed result is then read back from
 * that same object. Options are built once in create and are never replaced, so every command uses
 * the same port, user, client and password settings. Some operations chain several commands: print
 * writes to a temp file and reads it back, and change dumps a spec, edits it and writes it back.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.CommandLineBase;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

class P4CommandLineClient implements IPerforceClient
{
	/**
	 * The connection settings passed to every command this client builds.
	 */
	protected final CommandLineClientOptions options;

	/**
	 * The checked exceptions come from building the options, which is the only step here other
	 * than plain construction.
	 */
	public static P4CommandLineClient create(IScmOptions scmOptions, IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException
	{
		CommandLineClientOptions options = new CommandLineClientOptions(scmOptions, monitor);
		return new P4CommandLineClient(options);
	}
	
	protected P4CommandLineClient(CommandLineClientOptions options)
	{
		this.options = options;
	}

	/**
	 * A PerforceNeedPasswordException from the counters command is rethrown as
	 * ScmConfigurationException with the same message and cause, so a missing password is reported
	 * as a configuration problem.
	 */
	@Override
	public void testConnection(IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException
	{
		try
		{
			PerforceCommandCounters countersCmd = new PerforceCommandCounters(options);
			CommandLine.executeCommandLine(countersCmd, monitor);
		}
		catch (PerforceNeedPasswordException e)
		{
            throw new ScmConfigurationException(e.getMessage(), e);
		}
	}
	
	public String getDisplayableConfiguration()
	{
		// The password is left out of this text. Only port, user, client and charset appear.
		return "P4PORT=" + options.p4port + "; P4USER=" + options.p4user + "; P4CLIENT=" + options.p4client + "; P4CHARSET=" + options.p4charset; 
	}
	
	@Override
	public String getP4Port()
	{
		return options.p4port;
	}

	@Override
	public String getServerAddress() {
		return options.serverAddress;
	}

	@Override
	public IClient getP4Client(IProgressMonitor monitor) throws ScmCommunicationException
	{
		// A null or empty p4client gives null without running any command.
		return StringUtils.isEmpty(options.p4client) ? null : client(options.p4client, monitor);
	}
	
	@Override
	public String getUserName()
	{
		return options.p4user;
	}
	
	@Override
	public boolean isChangeContentTrigger()
	{
		return options.changeContentTrigger;
	}
	
	@Override
	public boolean ignoreIntegrationHistory()
	{
		return options.ignoreIntegrationHistory;
	}

	@Override
	public void logStatus(Log log, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// The 900 units are split into nine sub-monitors of 100, one per command below.
		monitor.beginTask("Logging status of Perforce Client Configuration", 900);
		log.debug("p4port=" + options.p4port);
		log.debug("p4user=" + options.p4user);
		log.debug("p4client=" + options.p4client);
		// Only the password's length is logged, never its characters.
		log.debug("configured p4passwd=" + (options.password == null ? "null" : (options.password.length() + " characters")));
		log.debug("parsed server version=" + options.p4serverVersion);
		// Return values are ignored here. Whatever happens with each command's output happens
		// inside PerforceCommandText.
		CommandLine.executeCommandLine(new PerforceCommandText(options, "info"), new SubProgressMonitor(monitor, 100));
		CommandLine.executeCommandLine(new PerforceCommandText(options, "set"), new SubProgressMonitor(monitor, 100));
		CommandLine.executeCommandLine(new PerforceCommandText(options, "counters"), new SubProgressMonitor(monitor, 100));
		CommandLine.executeCommandLine(new PerforceCommandText(options, "user", "-o"), new SubProgressMonitor(monitor, 100));
		CommandLine.executeCommandLine(new PerforceCommandText(options, "client", "-o"), new SubProgressMonitor(monitor, 100));
		CommandLine.executeCommandLine(new PerforceCommandText(options, "login", "-s"), new SubProgressMonitor(monitor, 100));
		CommandLine.executeCommandLine(new PerforceCommandText(options, "tickets"), new SubProgressMonitor(monitor, 100));
		CommandLine.executeCommandLine(new PerforceCommandText(options, "groups", options.p4user), new SubProgressMonitor(monitor, 100));
		CommandLine.executeCommandLine(new PerforceCommandText(options, "groups"), new SubProgressMonitor(monitor, 100));

		monitor.done();
	}

	@Override
    public List<IFstat> fstat(File localPath, IProgressMonitor monitor)
            throws CommandLineExeMissingException, ScmCommunicationException
    {
		return executeCommand(new PerforceCommandFstat(options, localPath), monitor).getResults();
    }

	@Override
	public List<IFstat> fstat( String depotPath, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return executeCommand(new PerforceCommandFstat(options, depotPath), monitor).getResults();
	}

	@Override
	public List<IOpened> opened( IProgressMonitor monitor) throws ScmCommunicationException
	{
		return executeCommand(new PerforceCommandOpened(options), monitor).getResults();
	}

	@Override
	public IOpened opened( File localPath, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// For a single local path, only the first opened record taken from the results is
		// returned.
		return (IOpened) SmartBearUtils.getFirstObject(executeCommand(new PerforceCommandOpened(options, localPath), monitor).getResults());
	}

	@Override
	public IDescribe describe( int change, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return executeCommand(new PerforceCommandDescribe(options, change), monitor).getResult();
	}

	@Override
	public List<IDiff2> diff2( List<String> clientArgs, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return executeCommand(new PerforceCommandDiff2ListOnly(options, clientArgs), monitor).getResults();
	}

	@Override
	public List<IPerforceUser> users( IProgressMonitor monitor) throws ScmCommunicationException
	{
		return executeCommand(new PerforceCommandUsers(options), monitor).getResults();
	}

	@Override
	public void submit( int changeId, IProgressMonitor monitor) throws ScmCommunicationException
	{
		executeCommand(new PerforceCommandSubmit(options, changeId), monitor);
	}

	public List<IResolved> resolved( String path, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return executeCommand(new PerforceCommandResolved(options, path), monitor).getResults();
	}

	public List<IFileLog> filelog( String filePath, int revisionCount, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return executeCommand(new PerforceCommandFilelog(options, filePath, revisionCount), monitor).getResults();
	}

	public IWhere where( String filePath, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return executeCommand(new PerforceCommandWhere(options, filePath), monitor).getResult();
	}

    public IWhere where( File file, IProgressMonitor monitor) throws ScmCommunicationException
    {
        return executeCommand(new PerforceCommandWhere(options, file), monitor).getResult();
    }

	public IProtects protects( String p4UserName, InetAddress machineAddress, String path, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return executeCommand(new PerforceCommandProtects(options, p4UserName, machineAddress, path), monitor);
	}

	/**
	 * The revision is printed into a temporary file and then read back. On a non-Windows system, a
	 * revision whose file type is "symlink" is read as a link target. Every other revision is read
	 * as content limited by maxBlobSize, and a null read becomes an empty array. Progress runs 80
	 * units for the print and 20 for the read.
	 */
	@Override
	public byte[] print(String revisionPath, int maxBlobSize, IProgressMonitor monitor)
			throws ScmCommunicationException {

        File tempFile = null;
        byte[] content;
        monitor.beginTask("Getting content of Perforce revision", 100);
        try {
            tempFile = PathUtils.createTempFile("perforcedata", null);
            PerforceCommandPrint print =
            		new PerforceCommandPrint(options, StringUtils.defaultString(revisionPath), tempFile);
            executeCommand(print, new SubProgressMonitor(monitor, 80));

            if (!SystemUtils.IS_OS_WINDOWS && "symlink".equals(print.getFileType()))
            {
            	content = CommandReadLink.readSymlinkAsBytes(tempFile, new SubProgressMonitor(monitor, 20));
            }
            else
            {
                content = ScmUtils.getFileContent(tempFile, maxBlobSize, new SubProgressMonitor(monitor, 20));
                if (content == null) {
                	content = ArrayUtils.EMPTY_BYTE_ARRAY;
                }
            }
        }
        catch (IOException e) {
            // I/O failures from the temp file or the read are wrapped so that callers see only
            // ScmCommunicationException.
            throw new ScmCommunicationException(e);
        }
        finally {
            // This also runs when createTempFile failed and tempFile is still null. deleteQuietly
            // accepts null without throwing.
            FileUtils.deleteQuietly(tempFile);
        }
        
        // Reached only on success, because a thrown exception skips done().
        monitor.done();
        return content;
	}
	
	@Override
	public Date job(String jobName, IProgressMonitor monitor) throws ScmCommunicationException {
		return executeCommand(PerforceCommandJob.getDumpCommand(options, jobName), monitor).getDate();
	}
	
	@Override
	public Set<Integer> fixes(String jobName, IProgressMonitor monitor) throws ScmCommunicationException {
		PerforceCommandFixes fixes = new PerforceCommandFixes(options, null, jobName);
		// The filter argument is null and jobName is passed, and the resulting mapping is keyed by
		// job name. The set returned is the one stored under that name.
		return executeCommand(fixes, monitor).getJobToChangelistsMapping().get(jobName);
	} 

	/**
	 * Returns the same command it was given, keeping its concrete type, so the caller can chain a
	 * getter such as getResults() on the parsed output.
	 */
	private static <C extends CommandLineBase> C executeCommand(C command,
			IProgressMonitor monitor )
			throws CommandLineExeMissingException, ScmCommunicationException {
		CommandLine.executeCommandLine(command, monitor);
		return command;
	}
	
	/**
	 * This is a read-modify-write of the changelist spec. Only Description is replaced, every
	 * other field is written back as dumped, and progress is split 50/50 between the two commands.
	 */
	@Override
	public void change(int changeid, String description, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("updating changelist description", 100);
		
		PerforceSpec spec = executeCommand(new PerforceCommandChangeDump(options, changeid), new SubProgressMonitor(monitor, 50)).getSpec();
		spec.setProperty("Description", description);
		
		executeCommand(new PerforceCommandChangeUpdate(options, spec), new SubProgressMonitor(monitor, 50));
		monitor.done();
	}
	
	@Override
	public Collection<String> files(String fileSpec, IProgressMonitor monitor) throws ScmCommunicationException {
		return executeCommand(new PerforceCommandFiles(options, fileSpec), monitor).getDepotPaths();
	}

	@Override
	public IClient client(String name, IProgressMonitor monitor) throws ScmCommunicationException {
		return executeCommand(PerforceCommandClient.getDumpCommand(options, name), monitor).getClientSpec();
	}

	@Override
	public List<File> diff( DiffOutputCriteria criteria, IProgressMonitor monitor) throws ScmCommunicationException {
		return executeCommand(new PerforceCommandDiff(options, criteria), monitor).getFiles();
	}
}
