/*
 * Puts the SCM client's modified files into Eclipse Team's synchronization view, with one
 * workspace resource as its single root. Sync state is gathered once, when the constructor calls
 * refresh. A SyncInfo is built for each modified checkout, and deleted paths are kept separately
 * so members can still list them under their parent. Later calls to refresh return without work,
 * and getSyncInfo only looks up the stored map.
 */
package com.welvitro.collaborator.team.scm;

import com.welvitro.collaborator.Collaborator;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;

public class ScmSubscriber extends Subscriber 
{
  /**
   * Source of the modified-file list; it is read only during the first refresh.
   */
  IScmClientConfiguration clientConfig;
  IResource[] roots;
  /**
   * Filled by the first refresh and kept for the life of the object, keyed by workspace resource.
   */
  Map<IResource, SyncInfo> resourceToSyncInfo;
  /**
   * Modified files that no longer exist; a container's own members would not list them.
   */
  List<IResource> deletedFiles;  
  
  public ScmSubscriber( IResource checkoutLink, IScmClientConfiguration clientConfig )
  {
    roots = new IResource[] { checkoutLink };
    this.clientConfig = clientConfig;
    
    try
    {
      // Populates the maps at once. A TeamException is rethrown unchecked because a constructor
      // here cannot declare it.
      refresh( null, 0, new NullProgressMonitor() );
    }
    catch( TeamException e )
    {
      throw new RuntimeException( e );
    }
  }

  public String getName()
  {
    return "Collaborator - this string is not displayed anywhere?";
  }

  public IResourceVariantComparator getResourceComparator()
  {
    return NeverEqualComparator.INSTANCE;
  }

  @Override
  public SyncInfo getSyncInfo( IResource resource ) throws TeamException
  {
    // Null for any resource that was not among the modified files.
    return resourceToSyncInfo.get( resource );
  }

  public boolean isSupervised( IResource resource ) throws TeamException
  {
    return true;
  }

  /**
   * Joins a container's real children with the deleted files whose parent is this resource. A
   * non-container resource gets only the deleted entries whose parent it is.
   */
  public IResource[] members( IResource resource ) throws TeamException 
  {
    List<IResource> members = new LinkedList<IResource>();
    if( resource instanceof IContainer )
    {      
      try
      {
        members.addAll( Arrays.asList( ((IContainer)resource).members() ) );
      }
      catch( CoreException e )
      {
        throw new TeamException( e.getStatus() );
      }
    }
    
    for( IResource deleted: deletedFiles )
    {
      if( resource.equals( deleted.getParent() ) )
        members.add( deleted );
    }
    
    return members.toArray( new IResource[members.size()] );
  }

  public void refresh( IResource[] resources, int depth, IProgressMonitor monitor ) throws TeamException 
  {
    // Sync state is gathered only once; later refreshes keep it
    if( resourceToSyncInfo == null ) 
    {
      try
      {
        resourceToSyncInfo = new HashMap<IResource, SyncInfo>();
        deletedFiles = new LinkedList<IResource>();
        
        // Only the first root is queried, and its filesystem location is the directory scanned.
        List<IScmLocalCheckout> modifiedFiles = 
          clientConfig.getModifiedFiles( roots[0].getLocation().toFile(), monitor );

        for( IScmLocalCheckout checkout : modifiedFiles )
        { 
          File file = checkout.getLocalPath();
          // A missing path is not a directory, so resourceFor finds deleted entries through the
          // file lookup.
          IResource resource = resourceFor( file.getAbsolutePath() );
          
          if( resource.exists() == false )
            deletedFiles.add( resource );
          
          IResourceVariant remote = null;
  
          // A base version means the file already existed in the SCM. Using the marker remote then
          // makes two-way sync report CHANGE for an existing file and DELETION for a missing one.
          // With a null remote, an existing file is reported as an ADDITION.
          if( checkout.getBaseVersion( new NullProgressMonitor() ) != null )
            remote = NullResourceVariant.INSTANCE;
  
          SyncInfo syncInfo = new SyncInfo( resource, null, remote, NeverEqualComparator.INSTANCE );
          // init computes the sync kind from the local resource, the remote and the comparator;
          // the SyncInfo is not usable before this call.
          syncInfo.init();
          
          resourceToSyncInfo.put( resource, syncInfo );
        }
      }
      catch( Exception e )
      {
        Collaborator.log( "Could not refresh SCM server state", e );
        throw new TeamException( "Could not refresh SCM server state", e );
      }
    }
  }

  public IResource[] roots() 
  {
    return roots;
  }

  private static IResource resourceFor( String pathString )
  {
    IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
    IPath path = new Path( pathString );
    
    // The directory check picks container or file lookup. When several workspace resources share
    // the location, for example through links, the first match is used.
    if( path.toFile().isDirectory() )
      return workspaceRoot.findContainersForLocation( path )[0];
    else
      return workspaceRoot.findFilesForLocation( path )[0];
  }
}
