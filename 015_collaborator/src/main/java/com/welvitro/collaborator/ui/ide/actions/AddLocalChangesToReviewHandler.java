/*
 * Builds the changes page for the add-local-changes command from the current selection. Each
 * selected element is adapted to a ResourceMapping, and the mappings are resolved to resources in
 * open projects. The SCM's modified files are gathered for every selected container, while the
 * selected files are handed to an ScmChangeAdapter that looks up their checkouts. The resulting
 * checkouts and the adapter's SCM options fill a LocalChangesSelectionPage. One
 * ClientConfigurationManager and one progress monitor are shared by every lookup.
 */
package com.welvitro.collaborator.ui.ide.actions;

import com.google.common.collect.Lists;
import com.welvitro.beans.ScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.resources.ResourcesUtil;
import com.welvitro.collaborator.scm.IScmChangeAdapter;
import com.welvitro.collaborator.team.ClientConfigurationManager;
import com.welvitro.collaborator.team.IResourceScmLocalCheckout;
import com.welvitro.collaborator.team.scm.ScmChangeAdapter;
import com.welvitro.collaborator.ui.wizards.IChangesSelectionPage;
import com.welvitro.collaborator.ui.wizards.LocalChangesSelectionPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Adds the local changes of the selected workspace resources to a review: the modified files that
 * the SCM of each project reports for a selected project or folder, and each selected file.
 */
public class AddLocalChangesToReviewHandler extends AbstractAddToReviewHandler
{
	public AddLocalChangesToReviewHandler()
	{
		super("Add Local Changes to Review");
	}

	@Override
	protected IChangesSelectionPage getChangesSelectionPage(ExecutionEvent event) throws ExecutionException
	{
		List<ResourceMapping> mappings = new ArrayList<ResourceMapping>();
		// getCurrentSelectionChecked throws ExecutionException when there is no selection, and the
		// cast requires a structured selection.
		for (Object element : ((IStructuredSelection) HandlerUtil.getCurrentSelectionChecked(event)).toList())
			mappings.add(Adapters.adapt(element, ResourceMapping.class));
		ClientConfigurationManager clientConfig = new ClientConfigurationManager();
		NullProgressMonitor monitor = new NullProgressMonitor();
		try
		{
			// Resources outside open projects are dropped before any SCM call is made.
			Iterable<IResource> resources = ResourcesUtil.filterInOpenProject(ResourcesUtil.toResources(mappings));
			List<IResourceScmLocalCheckout> checkouts = new ArrayList<IResourceScmLocalCheckout>();
			for (IContainer container : ResourcesUtil.filterContainers(resources))
				checkouts.addAll(clientConfig.getModifiedFiles(container, monitor));
			IScmChangeAdapter changes = new ScmChangeAdapter(checkouts, Lists.newArrayList(ResourcesUtil.filterFiles(resources)), clientConfig,
					new ScmOptions());
			// Checkouts are resolved here, before the wizard opens, so SCM failures end the
			// command instead of reaching the page.
			return new LocalChangesSelectionPage(changes.getLocalCheckouts(monitor), changes.getScmOptions());
		}
		catch (CoreException e)
		{
			// Both failure kinds are rethrown as ExecutionException so that the command framework
			// reports them.
			throw new ExecutionException("Could not read the selected resources", e);
		}
		catch (ScmCommunicationException e)
		{
			throw new ExecutionException(e.getMessage(), e);
		}
	}
}
