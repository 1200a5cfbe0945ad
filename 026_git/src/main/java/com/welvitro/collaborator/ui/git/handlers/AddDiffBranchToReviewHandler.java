/*
 * Handles a command that adds the diff between one or two selected Git branches to a review.
 * execute first calls getChangesSelectionPage, which resolves the repository and fills the
 * branches field via getRepository. It then builds a GitConnectorClient, a branch diff builder, a
 * changes page and the wizard, and stores the wizard in a field. execute then opens that stored
 * wizard in a progress dialog. The wizard and branch list are instance state, so they must be set
 * by that first call before the dialog opens.
 */
package com.welvitro.collaborator.ui.git.handlers;

import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.ccollab.client.commands.diffs.CommandAddGitDiffs;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.git.GitConnectorClient;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.ScmConfig;
import com.welvitro.collaborator.ui.diffs.GitBranchesDiffBuilder;
import com.welvitro.collaborator.ui.diffs.IDiffBuilder;
import com.welvitro.collaborator.ui.git.GitClientConfigurationFactory;
import com.welvitro.collaborator.ui.ide.jobs.ReviewFinishedHandler;
import com.welvitro.collaborator.ui.wizards.AddToReviewWizard;
import com.welvitro.collaborator.ui.wizards.DiffChangesSelectionPage;
import com.welvitro.collaborator.ui.wizards.IChangesSelectionPage;
import com.welvitro.collaborator.ui.wizards.ProgressWizardDialog;
import com.welvitro.scm.impl.git.GitClientConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.egit.ui.internal.repository.tree.RepositoryTreeNode;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddDiffBranchToReviewHandler extends AbstractHandler implements IHandler
{
	private IEvaluationContext evaluationContext;
	private final String titlePrefix = "Add Diff Branches";
	/**
	 * Set by getChangesSelectionPage and read by execute, so execute depends on that call having
	 * run first.
	 */
	AddToReviewWizard wizard;
	/**
	 * Holds exactly two ref names, the first selected branch and its comparison target, rebuilt on
	 * each getRepository call.
	 */
	List<String> branches;

	/**
	 * The handler is enabled unconditionally, whatever context is passed in; only a non-evaluation
	 * context clears the stored one.
	 */
	public void setEnabled( Object evaluationContext )
	{
		setBaseEnabled( true );

		if( evaluationContext instanceof IEvaluationContext )
			this.evaluationContext = ( IEvaluationContext )evaluationContext;
		else
			this.evaluationContext = null;
	}

	public boolean isHandled()
	{
		return true;
	}

	protected IChangesSelectionPage getChangesSelectionPage( ExecutionEvent event ) throws ExecutionException {
		Repository repository = getRepository( event );
		// A null repository means a selected node was not a ref, so nothing can be compared.
		if( repository == null )
			throw new ExecutionException( "Select one branch, or two branches, to compare" );
		try
		{
			GitClientConfiguration clientConfig = GitClientConfigurationFactory.getClientConfiguration( repository );
			( (GitConnectorClient)clientConfig ).setBranches(branches);
			GitBranchesDiffBuilder gitBranchesDiffBuilder = new GitBranchesDiffBuilder(clientConfig);
			List<IDiffBuilder> diffBuilders=  Collections.<IDiffBuilder>singletonList(gitBranchesDiffBuilder);
			IScmOptions options = new ScmOptions();
			ScmConfig scmConfig = new ScmConfig(options );
			IChangesSelectionPage changesPage = new DiffChangesSelectionPage( clientConfig,
						CommandAddGitDiffs.DESCRIPTOR, scmConfig, diffBuilders );

			wizard = new AddToReviewWizard( "Add Git Diffs", changesPage );
			// The builder receives the wizard only after the wizard is built around the page that
			// already holds the builder.
			gitBranchesDiffBuilder.setWizard(wizard);
			return changesPage;
		}
		catch( CollabClientException e )
		{
			throw new ExecutionException( "Error loading client config", e );
		}
	}

	/**
	 * A selection that is not structured gives an empty list.
	 */
	public List<RepositoryTreeNode> getSelectedNodes( ExecutionEvent event ) throws ExecutionException
	{
		ISelection selection = HandlerUtil.getCurrentSelectionChecked( event );
		if( selection instanceof IStructuredSelection )
		{
			return ( ( IStructuredSelection )selection ).toList();
		}
		else
			return Collections.emptyList();
	}

	/**
	 * Returns null for tree nodes that do not wrap a Ref, such as folders or non-ref items.
	 */
	private String getRefName( RepositoryTreeNode node )
	{
		Object object = node.getObject();
		if( !( object instanceof Ref ) )
			return null;

		Ref ref = ( Ref )object;
		return ref.getName();
	}

	private Repository getRepository( ExecutionEvent event ) throws ExecutionException
	{
		// Requires at least one selected node; the first node also supplies the repository.
		RepositoryTreeNode node = getSelectedNodes( event ).get( 0 );
		String refName = getRefName( node );
		if( refName == null )
			return null;

		// With a single selected branch the diff is taken against HEAD
		String secondRefName = Constants.HEAD;

		// Only a selection of exactly two nodes changes the target. Selecting just
		// refs/heads/feature gives branches [refs/heads/feature, HEAD], and three or more nodes
		// also compare the first against HEAD.
		if( getSelectedNodes( event ).size() == 2 )
		{
			 secondRefName = getRefName( getSelectedNodes( event ).get( 1 ) );
			if( secondRefName == null )
				return null;
		}
		branches = new ArrayList<String>();
		branches.add(refName);
		branches.add(secondRefName);
		Repository repo = node.getRepository();
		return repo;
	}

	public Object execute( ExecutionEvent event ) throws ExecutionException
	{

		// The returned page is not needed here; the call matters for setting the wizard field.
		getChangesSelectionPage( event );
		Shell shell = HandlerUtil.getActiveShellChecked( event );

		try
		{
			// The listener is attached before the dialog opens, so it is in place before the
			// wizard runs its review job.
			wizard.setJobListener(new ReviewFinishedHandler());
			WizardDialog dlg = new ProgressWizardDialog(shell, wizard);
			dlg.open();
		}
		catch( Throwable e )
		{
			CollaboratorUI.log( "Error in adding diff from the branches to the Review!", e );
			throw new ExecutionException( "Error in adding diff from the branches to the Review!", e );
		}

		return null;
	}

}
