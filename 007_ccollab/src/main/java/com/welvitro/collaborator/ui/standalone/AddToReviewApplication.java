package com.welvitro.collaborator.ui.standalone;

import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.NullClient;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.ReviewRefBySpec;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.ui.ide.jobs.ReviewFinishedHandler;
import com.welvitro.collaborator.ui.wizards.AddToReviewWizard;
import com.welvitro.collaborator.ui.wizards.IChangesSelectionPage;
import com.welvitro.collaborator.ui.wizards.ProgressWizardDialog;

import java.util.List;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Base of the applications that add changes to a review: the add-to-review wizard lists what the
 * command line named; on finish its job runs the upload command of "ccollab" for the review given
 * ("&lt;review&gt;"), and the review the changes went to is shown.
 */
public abstract class AddToReviewApplication extends StandaloneApplication
{
	private static final String TITLE = "Add to Review";

	private boolean finished;
	private int exitCode;

	/** What is added, as the wizard lists it. */
	protected abstract List<?> getItems();

	/** The upload command for the items. */
	protected abstract AbstractCreateReviewCommand createCommand() throws CollabClientException;

	/** The upload job's client asks the command's questions (the review, for "ask") in a dialog; Cancel answers null. */
	protected AddToReviewApplication()
	{
		Collaborator.setClientInterface(new NullClient()
		{
			@Override
			public String askUser(final String prompt, final String defaultValue)
			{
				final String[] answer = new String[1];
				display.syncExec(new Runnable()
				{
					public void run()
					{
						InputDialog dialog = new InputDialog(null, TITLE, prompt, defaultValue, null);
						if (dialog.open() == Window.OK)
							answer[0] = dialog.getValue();
					}
				});
				return answer[0];
			}
		});
	}

	@Override
	protected Object run()
	{
		AddToReviewWizard wizard = new AddToReviewWizard(TITLE, new ItemsPage());
		wizard.setJobListener(new ReviewFinishedHandler()
		{
			@Override
			public void done(IJobChangeEvent event)
			{
				super.done(event);
				exitCode = event.getResult().isOK() ? 0 : 1;
				display.asyncExec(new Runnable()
				{
					public void run()
					{
						finished = true;
					}
				});
			}

			@Override
			protected void reviewFinished(final int reviewId)
			{
				display.asyncExec(new Runnable()
				{
					public void run()
					{
						MessageDialog.openInformation(null, TITLE, "The changes were added to review " + reviewId + ".");
					}
				});
			}
		});
		if (new ProgressWizardDialog(null, wizard).open() != Window.OK)
			return EXIT_OK;
		while (!finished)
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		return Integer.valueOf(exitCode);
	}

	/** Lists the items; the command is made from the command line's arguments. */
	private class ItemsPage extends WizardPage implements IChangesSelectionPage
	{
		ItemsPage()
		{
			super("Changes", "Changes to add to review: " + args.get("<review>"), null);
		}

		public void createControl(Composite parent)
		{
			org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(parent, SWT.BORDER | SWT.V_SCROLL);
			for (Object item : getItems())
				list.add(String.valueOf(item));
			setControl(list);
		}

		public AbstractCreateReviewCommand createCommand() throws CollabClientException
		{
			AbstractCreateReviewCommand command = AddToReviewApplication.this.createCommand();
			command.setReview(new ReviewRefBySpec((String) args.get("<review>")));
			return command;
		}

		public IScmOptions getScmOptions()
		{
			return scmOptions;
		}
	}
}
