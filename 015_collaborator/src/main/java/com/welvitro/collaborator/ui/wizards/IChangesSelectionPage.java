package com.welvitro.collaborator.ui.wizards;

import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.jface.wizard.IWizardPage;

/** A wizard page on which the user chooses the changes to add to a review. */
public interface IChangesSelectionPage extends IWizardPage
{
	/** The command that adds the chosen changes to a review. */
	AbstractCreateReviewCommand createCommand() throws CollabClientException;

	IScmOptions getScmOptions();

	void setErrorMessage(String message);
}
