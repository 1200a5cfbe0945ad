/*
 * Turns an Eclipse Perforce connection and selection into the SCM options, client configuration
 * and changelists that the add-to-review wizards need. getOptions copies the user, client, port
 * and either the saved password or an auth ticket into a new ScmOptions. getClientConfig uses
 * those options and the connection's server to build a PerforceClientConfiguration.
 * convertInitialSelection then uses that configuration to reload each selected changelist. Callers
 * run these steps in that order, because each step uses the result of the one before, and every
 * failure reaches them as a CoreException with an error status.
 */
package com.welvitro.collaborator.ui.perforce;

import com.perforce.p4java.server.IServer;
import com.perforce.team.core.ConnectionParameters;
import com.perforce.team.core.p4java.IP4Changelist;
import com.perforce.team.core.p4java.IP4Connection;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.impl.perforce.P4JavaClient;
import com.welvitro.scm.impl.perforce.PerforceClientConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class PerforcePluginUtils
{
  /**
   * Always builds a new options object with the SCM type set to perforce; the server is fetched up
   * front but is read only when no password is saved.
   */
  public static IScmOptions getOptions( IP4Connection sourceConnection ) throws CoreException
  {
    IServer server = sourceConnection.getServer();
    ConnectionParameters connectionParams = sourceConnection.getParameters();
    ISettableScmOptions options = new ScmOptions();
    options.setScm( "perforce" );
    options.setP4User( connectionParams.getUser() );
    options.setP4Client( connectionParams.getClient() );
    options.setP4Port( connectionParams.getPort() );
    if( connectionParams.savePassword() )
    {
      options.setP4Passwd( connectionParams.getPassword() );
    }
    else
    {
      // No stored password: fall back to the server's current auth ticket
      String passwd = server.getAuthTicket();
      options.setP4Passwd( passwd );
    }
    return options;
  }

  public static PerforceClientConfiguration getClientConfig( IScmOptions options, IP4Connection sourceConnection ) throws CoreException
  {
    try
    {
      // The port and password are taken from the options rather than from the connection, so
      // callers should pass options built by getOptions for the same connection; progress is
      // discarded through a NullProgressMonitor.
      return new PerforceClientConfiguration( P4JavaClient.create( sourceConnection.getServer(), options.getP4Port(), options.getP4Passwd(), false,
          new NullProgressMonitor() ) );
    }
    catch( CollabClientException e )
    {
      // The options are logged before rethrowing so that the failing settings are recorded, and
      // the original exception is kept as the cause of the Status.
      CollaboratorUI.log( "Could not get Perforce config with options: " + options.toString(), e );
      throw new CoreException( new Status( IStatus.ERROR, "com.welvitro.collaborator.ui", 0, "Error configuring Perforce", e ) );
    }
  }

  /**
   * Every element must be an IP4Changelist or the cast throws ClassCastException; an empty
   * selection yields an empty StructuredSelection.
   */
  public static IStructuredSelection convertInitialSelection( PerforceClientConfiguration clientConfig, IStructuredSelection selection )
      throws CoreException
  {
    List<?> selectionList = selection.toList();
    List<IScmChangelist> changelists = new ArrayList<IScmChangelist>( selection.size() );

    for( Object object : selectionList )
    {
      IP4Changelist changelist = ( IP4Changelist )object;
      try
      {
        // Each changelist is loaded again through the client configuration using its numeric id as
        // a string, so id 1234 becomes "1234".
        changelists.add( clientConfig.getChangelist( Integer.toString( changelist.getId() ), new NullProgressMonitor() ) );
      }
      catch( ScmCommunicationException e )
      {
        // The first changelist that fails stops the whole conversion, and any changelists already
        // loaded are dropped.
        throw new CoreException( new Status( IStatus.ERROR, "com.welvitro.collaborator.ui", 0, "Error loading changelist " + changelist.getId(), e ) );
      }
    }

    // The new selection keeps the order of the original selection.
    return new StructuredSelection( changelists );
  }
}
