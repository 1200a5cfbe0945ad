/*
 * Runs "svn add" quietly on one or more files, recursively unless told otherwise. It passes no
 * credentials, so appendLoginCredentials adds no login options, and its stdout is discarded.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SubversionCommandAdd extends SubversionCommandWithTarget implements IScmCommandLineText
{
	private final boolean recurse;

	public SubversionCommandAdd( File svnExe, File file, boolean recurse )
	{
		super( svnExe, null, null, null, file );
		this.recurse = recurse;
	}

	public SubversionCommandAdd( File svnExe, Iterable<File> files, boolean recurse )
	{
		super( svnExe, null, null, null, files );
		this.recurse = recurse;
	}

	@Override
	public List<String> getArgs()
	{
		List<String> args = new ArrayList<String>();
		args.addAll( getOptions() );
		// Options come first, and the targets are handed to getArgumentsMaybeInTempFile together
		// with the --targets flag.
		args.addAll( getArgumentsMaybeInTempFile( Arrays.asList( target ), null, "--targets" ) );
		return args;
	}

	@Override
	protected List<String> getOptions()
	{
		List<String> options = new ArrayList<String>();
		options.add( "add" );
		appendLoginCredentials( options );
		options.add( "--quiet" );
		if( !recurse )
			options.add( "--non-recursive" );
		return options;
	}

	/**
	 * Nothing is parsed because the command runs with --quiet.
	 */
	public void processStdout( String[] stdout, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// ignore stdout
	}
}
