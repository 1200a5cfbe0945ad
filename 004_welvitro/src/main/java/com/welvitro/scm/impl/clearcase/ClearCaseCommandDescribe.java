/*
 * Runs cleartool describe on a single file or version and parses the output into a
 * ClearCaseCommitInfo. The format string asks for the user, date, version and predecessor version
 * on the first line, tab separated, followed by the comment. The static helpers create and execute
 * the command, then either return the parsed info or only validate the file by letting
 * processStdout throw.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/*
 * This class handles querying the commit info for a clearcase file or version.
 */
public class ClearCaseCommandDescribe extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	/**
	 * The file to describe; the command runs in its parent directory.
	 */
	private final File localPath;
	private final String version;
	private ClearCaseCommitInfo commitInfo;
	/**
	 * True for view-extended paths, which skip the version and date checks in processStdout.
	 */
	private boolean isVersionExtended = false;


	ClearCaseCommandDescribe( final ClearCaseClientConfiguration clientConfig, final File localPath, final String version )
	{
		super( clientConfig );
		this.version = version;
		this.localPath = localPath;

		if( ( localPath != null ) && ClearCaseUtils.isViewExtendedPath( localPath.getPath() ) )
		{
			isVersionExtended = true;
		}
	}


	@Override
	public List<String> getArgs()
	{
		final List<String> args = new ArrayList<String>( 4 );
		args.add( "describe" );
		args.add( "-fmt" );
		args.add( "%u\\t%Nd\\t%Vn\\t%PVn\\n%c" );
		// Only the file name is passed, joined with the version, because the command runs in the
		// file's parent directory.
		args.add( ClearCaseDecoratedName.joinParts( localPath.getName(), version ) );
		return args;
	}


	@Override
	public File getWorkingDirectory()
	{
		return localPath.getParentFile();
	}


	public void processStdout( final String[] stdout, final IProgressMonitor monitor ) throws IOException, ScmCommunicationException
	{
		// The output is parsed before the empty check, so commitInfo is set even when there is no
		// output, and empty output then skips all checks.
		commitInfo = ClearCaseCommitInfo.parse( stdout );
		if( stdout.length == 0 )
			return;

		// View-extended paths need no further checks.
		if( isVersionExtended )
			return;

		// A missing version means the file is not under version control, which is reported as a
		// view-private file.
		if( !isVersionExtended && StringUtils.isEmpty( commitInfo.getVersion() ) )
			throw new ClearCaseViewPrivateFileException( localPath );

		if( !isVersionExtended && ( commitInfo.getDate() == null ) )
			throw new ScmCommunicationException( "Unknown ClearCase date format for " + localPath );
	}


	public ClearCaseCommitInfo getCommitInfo()
	{
		return commitInfo;
	}


	public static ClearCaseCommitInfo getCommitInfo( final ClearCaseClientConfiguration clientConfig, final File localPath, final String version, final IProgressMonitor monitor )
			throws ScmCommunicationException
	{
		final ClearCaseCommandDescribe cmd = new ClearCaseCommandDescribe( clientConfig, localPath, version );
		CommandLine.executeCommandLine( cmd, monitor );
		return cmd.getCommitInfo();
	}


	public static void validateClearCaseFile( final ClearCaseClientConfiguration clientConfig, final File localPath, final String version, final IProgressMonitor monitor )
			throws ScmCommunicationException
	{
		final ClearCaseCommandDescribe cmd = new ClearCaseCommandDescribe( clientConfig, localPath, version );
		// The parsed info is discarded; only the exceptions raised while processing the output
		// matter.
		CommandLine.executeCommandLine( cmd, monitor );
	}

}
