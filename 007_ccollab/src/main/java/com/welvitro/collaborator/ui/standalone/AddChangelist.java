/*
 * Turns each changelist id from the command line into a reference by id and hands the array to an
 * addchangelist command. The base class's wizard page then sets the review on that command.
 */
package com.welvitro.collaborator.ui.standalone;

import com.welvitro.ccollab.client.commands.CommandAddChangelist;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.ChangelistRefById;
import com.welvitro.ccollab.client.commands.argrefs.IChangelistRef;

import java.util.List;

/** Adds the changelists under "&lt;changelists&gt;" to a review, as "ccollab addchangelist". */
public class AddChangelist extends AddToReviewApplication
{
	@Override
	protected List<?> getItems()
	{
		return (List<?>) args.get("<changelists>");
	}

	@Override
	protected AbstractCreateReviewCommand createCommand()
	{
		// Each item is cast to String, so the parsed list must hold strings; an empty list yields
		// an empty array.
		List<?> ids = getItems();
		IChangelistRef[] changelists = new IChangelistRef[ids.size()];
		for (int i = 0; i < changelists.length; i++)
			changelists[i] = new ChangelistRefById((String) ids.get(i));
		CommandAddChangelist command = new CommandAddChangelist();
		command.setChangelists(changelists);
		return command;
	}
}
