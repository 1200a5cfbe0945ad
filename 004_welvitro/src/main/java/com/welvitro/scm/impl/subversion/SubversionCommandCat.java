/*
 * Runs "svn cat" for one revision of a file and keeps the output as raw bytes, so binary content
 * is not decoded. It can address either a working-copy file or a repository URL with a peg
 * revision, plus the revision to read.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineBinary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SubversionCommandCat extends SubversionCommandWithTarget implements IScmCommandLineBinary
{

	public SubversionCommandCat( File svnExe, String username, String password, String clientCertPass, File file, String revision )
	{
		super( svnExe, username, password, clientCertPass, file );
		opRevision = revision;
	}

	public SubversionCommandCat( File svnExe, String username, String password, String clientCertPass, String svnUrl, String pegRevision, String opRevision )
	{
		super( svnExe, username, password, clientCertPass, svnUrl, pegRevision );
		this.opRevision = opRevision;
	}

	/**
	 * Returns null until processStdout has run.
	 */
	public byte[] getResult()
	{
		return result;
	}

	@Override
	public List<String> getOptions()
	{
		List<String> args = new ArrayList<String>();
		args.add( "cat" );
		appendLoginCredentials( args );
		// Non-interactive mode keeps svn from stopping to ask for credentials when none are given.
		args.add( "--non-interactive" );
		args.add( "--revision" );
		args.add( opRevision );

		return args;
	}

	public void processStdout( byte[] stdout, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		result = stdout;
	}

	private String opRevision;
	private byte[] result;
}
