package com.welvitro.collaborator.ui.diffs;

import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;

/** Supplies the arguments of one diff to add to a review. */
public interface IDiffBuilder
{
	String getDescription();

	/** The arguments given to the SCM's diff. */
	String[] getDiffArgs() throws ScmCommunicationException;

	/** Points the options at the working copy the diff is taken in. */
	void configure(ISettableScmOptions options);
}
