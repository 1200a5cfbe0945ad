/*
 * Adds submitted changelists to a review using the same steps as the pending action: the first
 * selected element's connection gives the options, then the client configuration, then the
 * converted selection, and these feed a SubmittedChangelistsSelectionPage. This class does not
 * override selectionChanged, so enablement is left to AddToReviewAction.
 */
package com.welvitro.collaborator.ui.perforce.actions;

import com.perforce.team.core.p4java.IP4Connection;
import com.perforce.team.core.p4java.IP4SubmittedChangelist;
import com.welvitro.beans.IScmOptions;
import com.welvitro.collaborator.ui.ide.actions.AddToReviewAction;
import com.welvitro.collaborator.ui.perforce.PerforcePluginUtils;
import com.welvitro.collaborator.ui.wizards.AddToReviewWizard;
import com.welvitro.collaborator.ui.wizards.SubmittedChangelistsSelectionPage;
import com.welvitro.scm.impl.perforce.PerforceClientConfiguration;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class AddSubmittedChangelistToReviewAction extends AddToReviewAction
{
  @Override
  protected AddToReviewWizard getWizard( ISelection selection ) throws CoreException
  {
    // Casts the first element to IP4SubmittedChangelist, so a selection of any other type fails
    // here, and only that element's connection is used.
    IP4Connection sourceConnection = ( ( IP4SubmittedChangelist )( ( IStructuredSelection )selection ).getFirstElement() ).getConnection();
    IScmOptions options = PerforcePluginUtils.getOptions( sourceConnection );
    PerforceClientConfiguration clientConfig = PerforcePluginUtils.getClientConfig( options, sourceConnection );

    // The whole selection, not only the first element, is converted, and a failure to load any
    // changelist surfaces as a CoreException.
    return new AddToReviewWizard( "Add Submitted Changelists", new SubmittedChangelistsSelectionPage( clientConfig, PerforcePluginUtils
        .convertInitialSelection( clientConfig, ( IStructuredSelection )selection ), options ) );
  }
}
