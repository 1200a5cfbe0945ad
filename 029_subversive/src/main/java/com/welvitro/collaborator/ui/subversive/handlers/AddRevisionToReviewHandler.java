/*
 * Command handler that adds revisions selected in the Subversive history view to a review.
 * setEnabled disables the command when any selected log node has a revision of zero or below, and
 * enables it otherwise, including for an empty selection. When the command runs,
 * getChangesSelectionPage goes from the active part to its SVN history page and repository
 * location. It then builds SCM options and a client configuration through
 * SubversiveClientConfigurationFactory and hands both, with the current selection, to a
 * RevisionsSelectionPage. The same options object goes to the factory call and to the page.
 */
package com.welvitro.collaborator.ui.subversive.handlers;

import com.welvitro.beans.IScmOptions;
import com.welvitro.collaborator.ui.ide.actions.AbstractAddToReviewHandler;
import com.welvitro.collaborator.ui.subversive.SubversiveClientConfigurationFactory;
import com.welvitro.collaborator.ui.subversive.wizards.RevisionsSelectionPage;
import com.welvitro.collaborator.ui.util.PlatformUIUtils;
import com.welvitro.collaborator.ui.wizards.IChangesSelectionPage;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.subversion.SubversionClientConfiguration;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.team.svn.core.resource.IRepositoryLocation;
import org.eclipse.team.svn.core.resource.IRepositoryResource;
import org.eclipse.team.svn.ui.history.SVNHistoryPage;
import org.eclipse.team.svn.ui.history.model.SVNLogNode;
import org.eclipse.team.ui.history.IHistoryPage;
import org.eclipse.team.ui.history.IHistoryView;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddRevisionToReviewHandler extends AbstractAddToReviewHandler
		implements IHandler {
	public AddRevisionToReviewHandler() {
		super("Add Revisions");
	}

	@Override
	public void setEnabled(Object evaluationContext) {
		List<SVNLogNode> selection = PlatformUIUtils.getMultiSelection(
				(IEvaluationContext) evaluationContext, SVNLogNode.class);
		for (SVNLogNode logEntry : selection) {
			// One bad node disables the command for the whole selection: if revisions 12 and 0 are
			// selected, the loop returns at the second node with the command disabled.
			if (logEntry.getRevision() <= 0) {
				setBaseEnabled(false);
				return;
			}
		}
		setBaseEnabled(true);
	}

	@Override
	protected IChangesSelectionPage getChangesSelectionPage(
			ExecutionEvent event) throws ExecutionException {
		IWorkbenchPart activePart =
				HandlerUtil.getActivePartChecked(event);
		// These casts assume the active part is a history view showing an SVN history page; any
		// other part or page ends in a ClassCastException.
		IHistoryView historyView = (IHistoryView) activePart;
		IHistoryPage historyPage = historyView.getHistoryPage();
		SVNHistoryPage svnHistoryPage = (SVNHistoryPage) historyPage;
		IRepositoryResource repositoryResource =
				svnHistoryPage.getRepositoryResource();
		IRepositoryLocation repositoryLocation =
				repositoryResource.getRepositoryLocation();
		IScmOptions options = SubversiveClientConfigurationFactory.getScmOptions(
				repositoryLocation);
		SubversionClientConfiguration clientConfig;
		// A NullProgressMonitor means no progress is reported while the configuration loads, and a
		// configuration failure is rethrown as the ExecutionException this method declares.
		try {
			clientConfig = SubversiveClientConfigurationFactory.getClientConfiguration(
					repositoryLocation, options,
					new NullProgressMonitor());
		} catch (ScmConfigurationException e) {
			throw new ExecutionException("Error loading client config", e);
		}
		// The selection is read from the event here, while setEnabled reads it from the evaluation
		// context; both ask for SVNLogNode elements.
		List<SVNLogNode> selection =
				PlatformUIUtils.getMultiSelection(event, SVNLogNode.class);
		return new RevisionsSelectionPage(
				clientConfig, options, svnHistoryPage, selection);
	}
}
