package com.welvitro.scm.impl.mercurial;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.CommandLineBase;
import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base for all hg commands. A null executable falls back to "hg", resolved by the system.
 * Subclasses build their arguments by appending to super.getArgs().
 */
public class MercurialCommand extends CommandLineBase
{
  private static final boolean DEBUG = false;
  private static final File DEFAULT_HG_EXE = new File( "hg" );

  private final File hgExe;
  private final File hgWorkingDir;
  private final List<String> userArgs;

  public MercurialCommand( File hgExe, File hgWorkingDir )
  {
    this( hgExe, hgWorkingDir, null );
  }

  public MercurialCommand( File hgExe, File hgWorkingDir, List<String> userArgs )
  {
    super( null );
    this.hgExe = ObjectUtils.defaultIfNull( hgExe, DEFAULT_HG_EXE );
    this.hgWorkingDir = hgWorkingDir;
    this.userArgs = userArgs;
  }

  public String getExe()
  {
    return hgExe.getPath();
  }

  @Override
  public File getWorkingDirectory()
  {
    return hgWorkingDir;
  }

  @Override
  public List<String> getArgs()
  {
    List<String> args = new ArrayList<String>();
    // -y makes hg non-interactive, so it never waits for an answer on a prompt. Each call returns
    // a new mutable list that subclasses append to.
    args.add( "-y" );

    if( userArgs != null )
    {
      args.addAll( userArgs );
    }
    return args;
  }

  @Override
  public void processStderr( String[] stderr ) throws IOException, ScmCommunicationException
  {
    // A single "No username found" line skips the base stderr handling for the whole output,
    // including any other lines.
    for( String line : stderr )
    {
      if( line.startsWith( "No username found" ) )
      {
        //This is only for commit. Don't consider problem.
        return;
      }
    }
    super.processStderr( stderr );
  }

  /**
   * Mercurial translates the output it gives to stdio according to the current regional
   * settings. This makes application very problematic as one have to support all languages,
   * regional date formats and so on. To minimize this problem set LC_MESSAGES
   * to "C" for the time Mercurial is run.
   */
  @Override
  public final Map<String, String> getAdditionalEnvironmentVariables()
  {
    return Collections.singletonMap( "LC_MESSAGES", "C" );
  }
}
