package com.welvitro.scm.impl.mercurial;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

class MercurialCommandParent extends MercurialCommand implements ICommandLineText
{
  /**
   * changeset:   12:7afb1licious7
   */
  private static final Pattern CHANGESET_PATTERN = Pattern.compile( "changeset:\\s*(\\d*):(\\w*)" );

  /**
   * Stays "" when there is no output, when the first line is not a changeset line, or when the
   * file is missing from the parent's manifest.
   */
  private String parent = "";
  private final String file;
  private final String rev;

  MercurialCommandParent( File hgExe, File hgWorkingDir, String file )
  {
    this( hgExe, hgWorkingDir, file, null );
  }

  MercurialCommandParent( File hgExe, File hgWorkingDir, String file, String rev )
  {
    super( hgExe, hgWorkingDir );
    this.file = file;
    this.rev = rev;
  }

  @Override
  public List<String> getArgs()
  {
    List<String> args = super.getArgs();
    args.addAll( Arrays.asList( "parent", file ) );
    // Null comes from the three-argument constructor, which leaves out the -r option.
    if( null != rev )
    {
      args.addAll( Arrays.asList( "-r", rev ) );
    }
    return args;
  }

  public void processStdout( String[] stdout, IProgressMonitor monitor ) throws IOException, ScmCommunicationException
  {
    /*
    changeset:   12:7afb1licious7
    tag:         tip
    */
    if( ( null != stdout ) && ( 0 < stdout.length ) )
    {
      // Only the first line is checked. For example, "changeset:   12:abc" gives "12", and the tag
      // line after it is ignored.
      Matcher matcher = CHANGESET_PATTERN.matcher( stdout[0] );
      if( matcher.matches() )
      {
        parent = matcher.group( 1 );
      }
    }
  }

  @Override
  public void processStderr( String[] stderr ) throws IOException, ScmCommunicationException
  {
    // Hg outputs:
    // <FILENAME> not found in manifest! (newer versions: abort: '<FILENAME>' not found in manifest)
    // if a file does not exist in the parent revision.
    for( String line : stderr )
    {
      if( line.contains( "not found in manifest" ) )
      {
        // Ignore it; the result stays empty.
        return;
      }
    }
    super.processStderr( stderr );
  }

  public String getResult()
  {
    return parent;
  }
}
