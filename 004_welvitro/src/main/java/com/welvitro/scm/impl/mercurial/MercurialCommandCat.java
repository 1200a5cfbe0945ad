/*
 * Runs "hg -y cat <path> -r <rev>" as a binary command, so the file content is kept as raw stdout
 * bytes and is not decoded as text.
 */
package com.welvitro.scm.impl.mercurial;

import com.welvitro.cmdline.ICommandLineBinary;
import com.welvitro.cmdline.ScmCommunicationException;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

class MercurialCommandCat extends MercurialCommand implements ICommandLineBinary
{
  private byte[] stdout;
  private final String target;
  private final String rev;

  public MercurialCommandCat( File hgExe, File hgWorkingDir, String target, String rev )
  {
    super( hgExe, hgWorkingDir );
    this.target = target;
    this.rev = rev;
  }


  @Override
  public List<String> getArgs()
  {
    List<String> args = super.getArgs();
    args.addAll( Arrays.asList( "cat", target, "-r", rev ) );
    return args;
  }

  public void processStdout( byte[] stdout, IProgressMonitor monitor ) throws IOException, ScmCommunicationException
  {
    this.stdout = stdout;
  }

  byte[] getResult()
  {
    // A command that never delivered stdout yields an empty array, so callers never receive null.
    return ( null == stdout ) ? ArrayUtils.EMPTY_BYTE_ARRAY : stdout;
  }
}
