/*
 * Runs "hg root" in the given directory and keeps the first stdout line as the repository root, or
 * "" when there is no output.
 */
package com.welvitro.scm.impl.mercurial;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

class MercurialCommandRoot extends MercurialCommand implements ICommandLineText
{
  private String repoRoot = "";

  MercurialCommandRoot( File hgExe, File hgWorkingDir )
  {
    super( hgExe, hgWorkingDir );
  }

  @Override
  public List<String> getArgs()
  {
    // Returns only "root", replacing the inherited list, so this command runs without the -y
    // option.
    return Collections.singletonList( "root" );
  }

  public void processStdout( String[] stdout, IProgressMonitor monitor ) throws IOException, ScmCommunicationException
  {
    if( ( null != stdout ) && ( 1 <= stdout.length ) )
    {
      repoRoot = stdout[0];
    }
  }

  String getResult()
  {
    return repoRoot;
  }
}
