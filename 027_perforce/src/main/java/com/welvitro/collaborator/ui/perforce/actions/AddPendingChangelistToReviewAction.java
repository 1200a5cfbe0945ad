/*
 * Adds pending changelists to a review. The action is enabled only when every selected changelist
 * is on the local client. When it runs, it builds a wizard from the first element's connection:
 * PerforcePluginUtils produces the options, then the client configuration, then the converted
 * selection, and these are passed to a LocalChangelistsSelectionPage.
 */
package com.welvitro.collaborator.ui.perforce.actions;

import com.perforce.team.core.p4java.IP4Connection;
import com.perforce.team.core.p4java.IP4PendingChangelist;
import com.welvitro.beans.IScmOptions;
import com.welvitro.collaborator.ui.ide.actions.AddToReviewAction;
import com.welvitro.collaborator.ui.perforce.PerforcePluginUtils;
import com.welvitro.collaborator.ui.wizards.AddToReviewWizard;
import com.welvitro.collaborator.ui.wizards.LocalChangelistsSelectionPage;
import com.welvitro.scm.impl.perforce.PerforceClientConfiguration;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class AddPendingChangelistToReviewAction extends AddToReviewAction
{
  @Override
  public void selectionChanged( IAction iAction, ISelection iSelection )
  {
    // Whatever enablement the superclass sets here is overridden by the setEnabled call at the
    // end.
    super.selectionChanged( iAction, iSelection );

    // Only enable when every selected changelist belongs to the local client
    boolean enable = true;
    // Assumes a structured selection that holds only IP4PendingChangelist objects, since any other
    // element makes the casts fail; an empty selection leaves the action enabled.
    List<?> selected = ( ( IStructuredSelection )iSelection ).toList();
    for( Object selectedInstance : selected )
    {
      IP4PendingChangelist changelist = ( IP4PendingChangelist )selectedInstance;
      if( !changelist.isOnClient() )
      {
        enable = false;
        break;
      }
    }
    iAction.setEnabled( enable );
  }

  @Override
  protected AddToReviewWizard getWizard( ISelection selection ) throws CoreException
  {
    // Only the first element's connection is used, and the connections of the other elements are
    // not checked.
    IP4Connection sourceConnection = ( ( IP4PendingChangelist )( ( IStructuredSelection )selection ).getFirstElement() ).getConnection();

    IScmOptions options = PerforcePluginUtils.getOptions( sourceConnection );
    PerforceClientConfiguration clientConfig = PerforcePluginUtils.getClientConfig( options, sourceConnection );

    // The same selection is converted into review changelists that the page starts with, and the
    // options are passed along with it.
    return new AddToReviewWizard( "Add Pending Changelist", new LocalChangelistsSelectionPage( clientConfig, PerforcePluginUtils
        .convertInitialSelection( clientConfig, ( IStructuredSelection )selection ), options ) );
  }
}
