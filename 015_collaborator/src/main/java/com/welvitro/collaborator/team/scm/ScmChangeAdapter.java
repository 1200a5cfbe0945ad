/*
 * Adapts a set of workspace files to the generic files change adapter, turning each IFile into a
 * java.io.File and an SCM checkout. It asks the resource client configuration for a checkout
 * first. When the configuration returns none, it builds an uncontrolled-file checkout from the
 * file's local path instead, so every member gets a checkout.
 */
package com.welvitro.collaborator.team.scm;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.scm.AbstractFilesChangeAdapter;
import com.welvitro.collaborator.scm.IScmChangeAdapter;
import com.welvitro.collaborator.team.IResourceScmClientConfiguration;
import com.welvitro.collaborator.team.IResourceScmLocalCheckout;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

public class ScmChangeAdapter extends AbstractFilesChangeAdapter<IFile> implements IScmChangeAdapter
{
  /**
   * Used only in getCheckout; the checkout collections and options go to the superclass.
   */
  IResourceScmClientConfiguration clientConfig;

  public ScmChangeAdapter( Collection<IResourceScmLocalCheckout> resourceCheckouts, Collection<IFile> files, IResourceScmClientConfiguration clientConfig, IScmOptions options )
  {
    super( resourceCheckouts, files , options);
    this.clientConfig = clientConfig;
  }

  @Override
  protected File getFile( IFile member )
  {
    return member.getLocation().toFile();
  }

  @Override
  protected IScmLocalCheckout getCheckout( IFile member, IProgressMonitor progressMonitor ) throws ScmCommunicationException
  {
    // A null here, as NoneResourceScmClientConfiguration always gives, sends the file to the
    // uncontrolled fallback below.
    IScmLocalCheckout checkout = clientConfig.getLocalCheckout( member, progressMonitor );
    if( checkout == null )
      checkout = ScmUtils.getUncontrolledFile( getFile( member ) );

    return checkout;
  }
}
