/*
 * Gives the "none" SCM system a resource-level client configuration that reports no modified files
 * under any container and no local checkout for any file. A single shared INSTANCE, built on
 * NoneSystem.INSTANCE, is the only object of this class because the constructor is private.
 */
package com.welvitro.collaborator.team.none;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.team.IResourceScmClientConfiguration;
import com.welvitro.collaborator.team.IResourceScmLocalCheckout;
import com.welvitro.collaborator.team.ResourceScmClientConfigurationWrapper;
import com.welvitro.scm.impl.none.NoneSystem;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

public class NoneResourceScmClientConfiguration extends ResourceScmClientConfigurationWrapper implements IResourceScmClientConfiguration
{
  public static final NoneResourceScmClientConfiguration INSTANCE = new NoneResourceScmClientConfiguration();

  private NoneResourceScmClientConfiguration()
  {
    super( NoneSystem.INSTANCE );
  }

  @Override
  public List<IResourceScmLocalCheckout> getModifiedFiles( IContainer container, IProgressMonitor monitor ) throws ScmCommunicationException
  {
    // An empty list, not null, so callers can iterate the result without a null check.
    return Collections.emptyList();
  }

  @Override
  public IResourceScmLocalCheckout getLocalCheckout( IFile checkedOut, IProgressMonitor monitor ) throws ScmCommunicationException
  {
    // Null means the file has no checkout here; ScmChangeAdapter falls back to an
    // uncontrolled-file checkout when it gets null.
    return null;
  }
}
