package com.welvitro.scm.impl.mercurial;

import java.io.File;
import java.util.List;

public class MercurialCommandDiff extends MercurialCommand
{

  private List<String> diffArgs;

  public MercurialCommandDiff( File hgExe, File hgWorkingDir, List<String> diffArgs )
  {
    super( hgExe, hgWorkingDir );
    this.diffArgs = diffArgs;
  }

  @Override
  public List<String> getArgs()
  {
    List<String> args = super.getArgs();
    args.add( "diff" );
    // Add 10.000 places of context. This number of characters should specify 'all' context but
    // still not generate invalid diffs.
    args.add( "-U10000" );
    // File names as in the repository, without the "a/" and "b/" prefixes.
    args.add( "--noprefix" );


    // Extra arguments follow the context option. Null means none are added.
    if( diffArgs != null )
    {
      args.addAll( diffArgs );
    }

    return args;
  }
}
