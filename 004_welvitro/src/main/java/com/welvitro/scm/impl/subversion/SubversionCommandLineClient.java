/*
 * Wraps each Subversion operation in a command object, runs it with CommandLine.executeCommandLine
 * and the caller's progress monitor, then returns what the command parsed from the output. The
 * executable and credentials are fixed at construction and passed to each command that accepts
 * them; the status, add and version commands get no credentials. Only acceptServerCertificate
 * inspects the value executeCommandLine returns, while the other methods return whatever result
 * their command object holds after the run.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Holds the executable and login details used by every command this client builds; the fields are
 * final, so one instance always talks as the same user.
 */
public class SubversionCommandLineClient implements ISubversionClient {
	protected final File svnExe;
	protected final String username;
	protected final String password;
	protected final String clientCertPass;

	public SubversionCommandLineClient(File svnExe, String username, String password, String clientCertPass) {
		this.svnExe = svnExe;
		this.username = username;
		this.password = password;
		this.clientCertPass = clientCertPass;
	}

	/**
	 * A zero exit status returns silently. On a nonzero status, parseStderr gets the first chance
	 * to raise a specific exception; if it returns normally, a generic ScmCommunicationException
	 * is thrown instead, and an IOException from it is wrapped.
	 */
	public void acceptServerCertificate(String url, IProgressMonitor monitor) throws ScmCommunicationException {
		CommandAcceptSvnCert cmd = new CommandAcceptSvnCert(svnExe, username, password, url);
		int result = CommandLine.executeCommandLine(cmd, monitor);
		if (result != 0) {
			try {
				cmd.parseStderr();
			} catch (IOException e) {
				// error parsing stderr, now what??
				throw new ScmCommunicationException(e);
			}
			// if we got to here, there was an error, but it wasn't caught by the parser
			throw new ScmCommunicationException("Error accepting Subversion server certificate");
		}
	}

	@Override
	public String getVersionInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		// Null username and password keep credentials out of the version query; the captured
		// output lines are joined with '\n' into one string.
		SubversionCommandGeneric cmd = new SubversionCommandGeneric(svnExe, null, null, new String[] { "--version" });
		CommandLine.executeCommandLine(cmd, monitor);
		return StringUtils.join(cmd.getLines(), '\n');
	}

	@Override
	public byte[] cat(String url, String pegRevision, String opRevision, IProgressMonitor monitor) throws ScmCommunicationException {
		SubversionCommandCat cmd = new SubversionCommandCat(svnExe, username, password,clientCertPass, url,
				pegRevision, opRevision);
		CommandLine.executeCommandLine(cmd, monitor);
		return cmd.getResult();
	}

	@Override
	public java.util.List<Info> info(List<File> files, IProgressMonitor monitor) throws ScmCommunicationException,
	SubversionNotWorkingCopyException, SubversionNotVersionedResourceException {
		// The multi-file constructor sets no operative revision, and the parser pairs each parsed
		// entry in order with the next file from this list.
		SubversionCommandInfo cmd = new SubversionCommandInfo(svnExe, username,password,clientCertPass,files);
		CommandLine.executeCommandLine(cmd, monitor);
		return cmd.getInfos();
	}

	@Override
	public Info info(File file, IProgressMonitor monitor) throws ScmCommunicationException, SubversionNotWorkingCopyException {
		// The single-file constructor gets a null operative revision, so no --revision option is
		// added; getInfo returns the first parsed record.
		SubversionCommandInfo cmd = new SubversionCommandInfo(svnExe, username,password,clientCertPass,file, null);
		CommandLine.executeCommandLine(cmd, monitor);
		return cmd.getInfo();
	}

	@Override
	public Info info(String url, String pegRevision, String opRevision, IProgressMonitor monitor) throws ScmCommunicationException {
		// The URL form carries both a peg revision for the target and an operative revision passed
		// as --revision.
		SubversionCommandInfo cmd = new SubversionCommandInfo(svnExe, username, password, clientCertPass, url, pegRevision,
				opRevision);
		CommandLine.executeCommandLine(cmd, monitor);
		return cmd.getInfo();
	}

	@Override
	public LogEntry[] log(String url, String pegRevision, String earliestRevision, String latestRevision, boolean includeFileList,
			int limit, IProgressMonitor monitor) throws ScmCommunicationException {
		SubversionCommandLog cmd = new SubversionCommandLog(svnExe, username, password,  clientCertPass, 
				url, pegRevision, earliestRevision, latestRevision, includeFileList, limit);
		CommandLine.executeCommandLine(cmd, monitor);
		return cmd.getResults();
	}


	@Override
	public List<StatusEntry> status(File file, boolean recursive, boolean getAll, boolean ignoreExternals, IProgressMonitor monitor)
			throws ScmCommunicationException, SubversionNotWorkingCopyException {
		// Status is built without credentials and acts on one local path; the flags map directly
		// to status options.
		SubversionCommandStatus cmd = new SubversionCommandStatus(svnExe, file, recursive, getAll, ignoreExternals);
		CommandLine.executeCommandLine(cmd, monitor);
		return cmd.getResults();
	}

	public String commit(File file, boolean recursive, String comment, IProgressMonitor monitor) throws ScmCommunicationException, IOException {
		SubversionCommandCommit cmd = new SubversionCommandCommit(svnExe, username, password, clientCertPass, file, recursive, comment);
		CommandLine.executeCommandLine(cmd, monitor);
		// The parsed commit revision is returned as a decimal string, whereas the multi-file
		// overload below returns nothing.
		return Integer.toString(cmd.getRevision());
	}

	@Override
	public void commit(Iterable<File> files, boolean recursive, String comment, IProgressMonitor monitor) throws ScmCommunicationException {
		SubversionCommandCommit cmd = new SubversionCommandCommit(svnExe, username, password, clientCertPass, files, recursive, comment);
		CommandLine.executeCommandLine(cmd, monitor);
	}
	
	@Override
	public void add(File file, boolean recurse, IProgressMonitor monitor) throws ScmCommunicationException {
		// Adding files is a local working-copy operation here, so the command receives no
		// credentials.
		SubversionCommandAdd cmd = new SubversionCommandAdd(svnExe, file, recurse);
		CommandLine.executeCommandLine(cmd, monitor);
	}

	@Override
	public void add(Collection<File> files, boolean recurse, IProgressMonitor monitor) throws ScmCommunicationException {
		SubversionCommandAdd cmd = new SubversionCommandAdd(svnExe, files, recurse);
		CommandLine.executeCommandLine(cmd, monitor);
	}
	
	@Override
	public List<ListEntry> list(String directoryUrl, String revision, IProgressMonitor monitor) throws ScmCommunicationException {
		SubversionCommandList listCmd = new SubversionCommandList(svnExe, username, password, clientCertPass, directoryUrl, revision);
		CommandLine.executeCommandLine(listCmd, monitor);
		return listCmd.getResults();
	}
	
}
