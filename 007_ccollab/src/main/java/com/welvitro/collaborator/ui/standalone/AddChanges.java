/*
 * Builds an addchanges command from the file-spec arguments, the upload comment and the diff
 * branch. The base class's wizard page then sets the review before the wizard's job runs the
 * command.
 */
package com.welvitro.collaborator.ui.standalone;

import com.welvitro.ccollab.client.commands.CommandAddChanges;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.FileSpecLocalCheckoutRef;
import com.welvitro.ccollab.client.commands.argrefs.ILocalCheckoutsRef;

import java.io.File;
import java.util.List;

/** Adds the locally modified files under "&lt;file-specs&gt;" to a review, as "ccollab addchanges". */
public class AddChanges extends AddToReviewApplication
{
	@Override
	protected List<?> getItems()
	{
		return (List<?>) args.get("<file-specs>");
	}

	@Override
	protected AbstractCreateReviewCommand createCommand()
	{
		List<?> files = getItems();
		ILocalCheckoutsRef[] fileSpecs = new ILocalCheckoutsRef[files.size()];
		// Each item must be a File; only its path string is wrapped as a local-checkout file spec.
		for (int i = 0; i < fileSpecs.length; i++)
			fileSpecs[i] = new FileSpecLocalCheckoutRef(((File) files.get(i)).getPath());
		CommandAddChanges command = new CommandAddChanges();
		command.setFileSpecs(fileSpecs);
		// Both options are cast to String, so the argument map must hold a string or null for
		// each.
		command.setUploadComment((String) args.get("--upload-comment"));
		command.setDiffBranch((String) args.get("--diffbranch"));
		return command;
	}
}
