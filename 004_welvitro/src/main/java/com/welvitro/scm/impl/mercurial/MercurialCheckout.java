/*
 * Represents one file that hg status reported, as a local checkout.
 * MercurialClientConfiguration.getModifiedFiles builds it from a status entry and from that
 * configuration. The path and the state come from the entry. The base version is looked up once
 * through the configuration's hg parent query and then cached, so later calls run no command.
 */
package com.welvitro.scm.impl.mercurial;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class MercurialCheckout implements IScmLocalCheckout
{

  private final MercurialCommandStatus.StatusEntry statusEntry;
  private final MercurialClientConfiguration config;
  private final File file;
  private MercurialVersion baseVersion;

  public MercurialCheckout( MercurialCommandStatus.StatusEntry statusEntry, MercurialClientConfiguration config )
  {
    this.statusEntry = statusEntry;
    this.config = config;
    // The entry's name is resolved against the repository root, not against the working directory,
    // and is then canonicalised.
    this.file = config.absoluteFileInRepo( statusEntry.filename );
  }

  @Override
  public IScmVersion getBaseVersion( IProgressMonitor monitor ) throws ScmCommunicationException
  {
    if( null == baseVersion )
    {
      // When the entry has a non-blank previous name, the base version is taken from that path
      // instead of from this file.
      File predecessor = StringUtils.isBlank( statusEntry.previous ) ? file : config.absoluteFileInRepo( statusEntry.previous );
      // This is an empty string when hg reports the path missing from the parent's manifest, and
      // that empty revision is cached like any other.
      String revision = config.getParentRevision( predecessor, monitor );
      baseVersion = new MercurialVersion( predecessor, config, revision );
    }
    return baseVersion;
  }

  @Override
  public IScmClientConfiguration getClientConfiguration()
  {
    return config;
  }

  @Override
  public String getDepotPath( IProgressMonitor monitor ) throws ScmCommunicationException
  {
    String repoPart = config.getRepoRoot();
    // Joins the repository root with the file's path relative to it, so the result starts with
    // getRepoRoot() as configured.
    String relativePart = PathUtils.getRelativePath( repoPart, file.getAbsolutePath(), false );
    File full = new File( repoPart, relativePart );
    return full.getAbsolutePath();
  }

  @Override
  public File getLocalPath()
  {
    return file;
  }

  @Override
  public String getLocalVersionName( IProgressMonitor monitor ) throws ScmCommunicationException
  {
    return null;
  }

  @Override
  public IScmCommitInfo.State getState( IProgressMonitor monitor ) throws ScmCommunicationException
  {
    return statusEntry.state;
  }

  @Override
  public boolean isLocallyModified( IProgressMonitor monitor ) throws ScmCommunicationException
  {
    // Checkouts are only created for files reported as locally modified.
    return true;
  }

  @Override
  public byte[] getLocalContent( int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException
  {
    // A removed file has no local content.
    if( !file.exists() )
      return null;
    return ScmUtils.getFileContent( getLocalPath(), maxContentSize, monitor );
  }
}
