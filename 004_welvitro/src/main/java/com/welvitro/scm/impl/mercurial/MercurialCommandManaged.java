/*
 * Decides whether a directory is under Mercurial by running "hg -y status" there and looking only
 * at stderr. The flag starts as true and any stderr line sets it to false, so getResult is true
 * before execution and whenever hg writes nothing to stderr.
 */
package com.welvitro.scm.impl.mercurial;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Detects if a folder is managed by mercurial
 */
final class MercurialCommandManaged extends MercurialCommand implements ICommandLineText
{
  private boolean isManagedByMercurial = true;

  public MercurialCommandManaged( File hgExe, File hgWorkingDir )
  {
    super( hgExe, hgWorkingDir );
  }

  @Override
  public List<String> getArgs()
  {
    List<String> args = super.getArgs();
    args.add( "status" );
    return args;
  }

  public void processStdout( String[] stdout, IProgressMonitor monitor ) throws IOException, ScmCommunicationException
  {
    //NOP
  }

  @Override
  public void processStderr( String[] stderr ) throws IOException, ScmCommunicationException
  {
    // This override does not call the inherited handler, so stderr output only changes the flag.
    if( 0 < stderr.length )
    {
      isManagedByMercurial = false;
    }
  }

  boolean getResult()
  {
    return isManagedByMercurial;
  }
}
