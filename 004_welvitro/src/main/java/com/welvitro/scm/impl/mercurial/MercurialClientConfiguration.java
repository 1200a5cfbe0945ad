/*
 * Holds the hg executable, working directory, user name and repository root, and answers queries
 * by running hg commands with them. Each query builds a MercurialCommand subclass, runs it through
 * CommandLine.executeCommandLine and then reads that command's getResult. getModifiedFiles wraps
 * each status entry in a MercurialCheckout that points back at this object, and those checkouts
 * call absoluteFileInRepo, getParentRevision and getRepoRoot. The cat, log and parent commands run
 * in the configured working directory and are given absolute file paths.
 */
package com.welvitro.scm.impl.mercurial;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class MercurialClientConfiguration implements IScmClientConfiguration
{
  private static final Log LOG = LogFactory.getLog( MercurialClientConfiguration.class );

  private final File mercurialExe;
  private final File workingDir;
  private final String hgRepoRoot;
  private final String username;
  /**
   * Built lazily by getDisplayableConfiguration, and stays null while the host name cannot be
   * resolved.
   */
  private String displayableConfig;

  public MercurialClientConfiguration( File mercurialExe, File workingDir, String username, String hgRepoRoot )
  {
    this.mercurialExe = mercurialExe;
    this.workingDir = workingDir;
    this.username = username;
    this.hgRepoRoot = hgRepoRoot;
  }

  @Override
  public IScmSystem getScmSystem()
  {
    return MercurialSystem.INSTANCE;
  }

  @Override
  public String getDisplayableConfiguration()
  {
    if( null == displayableConfig )
    {
      StringBuilder builder = new StringBuilder();
      final String file = "file:///";
      try
      {
        builder.append( InetAddress.getLocalHost().getHostName() );
        builder.append( ':' );
        builder.append( file );
        builder.append( hgRepoRoot );
        displayableConfig = PathUtils.cleanPathForOS( builder.toString() ).replace( '\\', '/' );
      } catch( UnknownHostException e )
      {
        LOG.warn( "Unable to determine localhost name", e );
      }

    }
    return displayableConfig;
  }

  @Override
  public IScmConnectionParameters getServerConfiguration( IScmLocalCheckout checkout, IScmVersion version,
      IScmChangelist atomicChange ) throws ScmConfigurationException, ScmCommunicationException
  {
    // Every checkout, version and changelist gets the same parameters, built only from the
    // displayable configuration, which may be null.
    return new ScmConnectionParameters( getDisplayableConfiguration() );
  }

  @Override
  public IScmVersion getVersion( Tuple<String> versionSpec, IProgressMonitor monitor )
      throws ScmCommunicationException
  {
    return null;
  }

  @Override
  public List<IScmLocalCheckout> getModifiedFiles( File directory, IProgressMonitor monitor )
      throws ScmCommunicationException
  {
    // Status runs in the directory passed in, not in the configured working directory.
    MercurialCommandStatus cmdStatus = new MercurialCommandStatus( mercurialExe, directory );
    CommandLine.executeCommandLine( cmdStatus, monitor );
    return toScmLocalCheckouts( cmdStatus );
  }

  private List<IScmLocalCheckout> toScmLocalCheckouts( MercurialCommandStatus executedCmd )
  {
    List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>( 30 );
    Collection<MercurialCommandStatus.StatusEntry> entries = executedCmd.getStatusEntries();
    // Collections2.transform returns a lazy view, and addAll copies it. Each MercurialCheckout is
    // therefore created once, and its cached base version survives when the list is iterated
    // again.
    checkouts.addAll( Collections2.transform( entries,
        new Function<MercurialCommandStatus.StatusEntry, IScmLocalCheckout>()
        {
          @Override
          public IScmLocalCheckout apply( MercurialCommandStatus.StatusEntry statusEntry )
          {
            return new MercurialCheckout( statusEntry, MercurialClientConfiguration.this );
          }
        }
    ) );
    return checkouts;
  }

  File absoluteFileInRepo( String filename )
  {
    // Status entry names, current and previous, are resolved relative to hgRepoRoot.
    File file = new File( hgRepoRoot, filename );
    return PathUtils.getCanonicalFile( file, false );
  }

  @Override
  public IScmChangelist getChangelist( String id, IProgressMonitor monitor ) throws ScmCommunicationException
  {
    return null;
  }

  @Override
  public IScmChangelist[] getLocalChangelists( IProgressMonitor monitor ) throws ScmCommunicationException
  {
    return null;
  }

  @Override
  public IScmLocalCheckout getLocalCheckout( File path, IProgressMonitor monitor ) throws ScmCommunicationException
  {
    return null;
  }

  @Override
  public void logStatus( IProgressMonitor monitor ) throws ScmCommunicationException
  {
    MercurialCommandStatus cmdStatus = new MercurialCommandStatus( mercurialExe, getMercurialWorkingDir() );
    CommandLine.executeCommandLine( cmdStatus, monitor );

    LOG.debug( cmdStatus.getResult() );
  }

  byte[] getContentAtVersion( File file, String version, IProgressMonitor monitor )
      throws CommandLineExeMissingException, ScmCommunicationException
  {
    MercurialCommandCat cmdCat = new MercurialCommandCat( mercurialExe, getMercurialWorkingDir(),
        file.getAbsolutePath(), version );
    CommandLine.executeCommandLine( cmdCat, monitor );
    // Never null: the result is an empty array when the command produced no stdout.
    return cmdCat.getResult();
  }

  public IScmCommitInfo getCommitInfo( File file, String version, IProgressMonitor monitor )
      throws CommandLineExeMissingException, ScmCommunicationException
  {
    MercurialCommandLog cmdLog = new MercurialCommandLog( mercurialExe, getMercurialWorkingDir(),
        file.getAbsolutePath(), version );
    CommandLine.executeCommandLine( cmdLog, monitor );
    // Parses hg log --debug output, which must contain a changeset line because the result reads
    // its number.
    return cmdLog.getResult();
  }

  public String getParentRevision( File file, IProgressMonitor monitor )
      throws CommandLineExeMissingException, ScmCommunicationException
  {
    MercurialCommandParent cmdParent = new MercurialCommandParent( mercurialExe, getMercurialWorkingDir(),
        file.getAbsolutePath() );
    CommandLine.executeCommandLine( cmdParent, monitor );
    // Returns the local revision number as text, such as "12". It is an empty string when the file
    // is not in the parent's manifest or when no changeset line matched.
    return cmdParent.getResult();
  }

  @Override
  public String getUserName()
  {
    return username;
  }

  public File getMercurialWorkingDir()
  {
    return workingDir;
  }

  public String getRepoRoot()
  {
    return hgRepoRoot;
  }
}
