/*
 * Supplies the page images given under "--page-image" as the items to add, and builds the
 * print-to-review command from the launch arguments.
 */
package com.welvitro.collaborator.ui.standalone;

import com.welvitro.ccollab.client.commands.CommandPrintToReview;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.FileListRefByObject;
import com.welvitro.ccollab.client.commands.argrefs.IFileListRef;

import java.io.File;
import java.util.List;

/**
 * Adds the page images under "--page-image" to a review as the document "--document-name", as
 * "ccollab printtoreview".
 */
public class PrintToReview extends AddToReviewApplication
{
	@Override
	@SuppressWarnings("unchecked")
	protected List<?> getItems()
	{
		return (List<File>) args.get("--page-image");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected AbstractCreateReviewCommand createCommand()
	{
		CommandPrintToReview command = new CommandPrintToReview();
		command.setDocumentName((String) args.get("--document-name"));
		// The whole image list goes in as a single file-list reference, the same list that
		// getItems returns.
		command.setPageImages(new IFileListRef[] { new FileListRefByObject((List<File>) getItems()) });
		return command;
	}
}
