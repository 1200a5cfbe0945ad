/*
 * Builds the cleartool checkin arguments for a list of files sharing one comment. Paths are made
 * absolute when the command is constructed. The comment is written to a temporary file that is
 * passed with -cfile, and the command's output is ignored.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.scm.impl.common.IScmCommandLineText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ClearCaseCommandCheckin extends ClearCaseCommandLineBase implements IScmCommandLineText
{
	private final String comment;
	private final List<String> filePaths;


	public ClearCaseCommandCheckin( final ClearCaseClientConfiguration clientConf, final List<File> files, final String comment )
	{
		super( clientConf );
		this.comment = comment;
		filePaths = new ArrayList<String>( files.size() );
		for( final File file : files )
			filePaths.add( file.getAbsolutePath() );
	}


	@Override
	public List<String> getArgs()
	{
		final List<String> args = new ArrayList<String>();
		args.add( "checkin" );
		args.add( "-cfile" );
		// Each call to getArgs writes the comment to a new temporary file.
		args.add( putStringInTempFile( comment ).getAbsolutePath() );
		args.addAll( filePaths );
		return args;
	}


	public void processStdout( final String[] stdout, final IProgressMonitor monitor )
	{
	}
}
