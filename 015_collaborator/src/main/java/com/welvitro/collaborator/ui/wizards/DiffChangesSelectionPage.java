/*
 * Offers the given diff builders in a single-selection table, labelled by their descriptions. The
 * review command is built by instantiating the descriptor's command class reflectively. When that
 * command takes user diff arguments, the chosen builder supplies them, and the same builder also
 * adjusts the SCM options when they are settable. Before the page is shown, the first builder is
 * used.
 */
package com.welvitro.collaborator.ui.wizards;

import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.diffs.AbstractCommandAddScmDiffsByCommand;
import com.welvitro.ccollab.client.commands.diffs.AddScmDiffsCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.ui.ScmConfig;
import com.welvitro.collaborator.ui.diffs.IDiffBuilder;
import com.welvitro.scm.IScmClientConfiguration;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/** Lets the user choose a diff to add to a review; it is added with the descriptor's command. */
public class DiffChangesSelectionPage extends WizardPage implements IChangesSelectionPage
{
	private final IScmClientConfiguration clientConfig;
	private final AddScmDiffsCommandDescriptor descriptor;
	private final ScmConfig scmConfig;
	private final List<IDiffBuilder> diffBuilders;
	private TableViewer viewer;

	public DiffChangesSelectionPage(IScmClientConfiguration clientConfig, AddScmDiffsCommandDescriptor descriptor, ScmConfig scmConfig,
			List<IDiffBuilder> diffBuilders)
	{
		// The descriptor's readable command name becomes the page title, and Diffs is only the
		// page's name.
		super("Diffs", descriptor.getHumanReadableCommandName(), null);
		this.clientConfig = clientConfig;
		this.descriptor = descriptor;
		this.scmConfig = scmConfig;
		this.diffBuilders = diffBuilders;
	}

	public void createControl(Composite parent)
	{
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				return ((IDiffBuilder) element).getDescription();
			}
		});
		viewer.setInput(diffBuilders);
		// The first builder is preselected, so the list must not be empty: get(0) throws on an
		// empty list, both here and in getDiffBuilder.
		viewer.setSelection(new StructuredSelection(diffBuilders.get(0)), true);
		// The description line shows which client configuration the diffs are taken from.
		setDescription(clientConfig.getDisplayableConfiguration());
		setControl(viewer.getControl());
	}

	/** The chosen diff, the first one before the page is shown. */
	private IDiffBuilder getDiffBuilder()
	{
		// An empty selection in an existing viewer also falls back to the first builder, so a
		// command never lacks a builder.
		if (viewer == null || viewer.getSelection().isEmpty())
			return diffBuilders.get(0);
		return (IDiffBuilder) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
	}

	public AbstractCreateReviewCommand createCommand() throws CollabClientException
	{
		AbstractCreateReviewCommand command;
		try
		{
			// The command class needs an accessible no-argument constructor. Any reflective
			// failure, including an exception thrown by the constructor itself, is rethrown as a
			// client exception that names the class.
			command = descriptor.getAddDiffsCommand().getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new CollabClientException("Cannot create the command " + descriptor.getAddDiffsCommand().getName(), e);
		}
		// Commands of other types are returned as created, with no diff arguments.
		if (command instanceof AbstractCommandAddScmDiffsByCommand)
		{
			try
			{
				((AbstractCommandAddScmDiffsByCommand) command).setUserDiffArgs(getDiffBuilder().getDiffArgs());
			}
			catch (ScmCommunicationException e)
			{
				// The SCM message is carried over as the message, so the wizard shows it on the
				// page through setErrorMessage.
				throw new CollabClientException(e.getMessage(), e);
			}
		}
		return command;
	}

	public IScmOptions getScmOptions()
	{
		IScmOptions options = scmConfig.getScmOptions();
		// Options of other types are returned unchanged, without consulting the builder.
		if (options instanceof ISettableScmOptions)
			getDiffBuilder().configure((ISettableScmOptions) options);
		return options;
	}
}
