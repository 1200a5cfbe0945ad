package com.welvitro.collaborator.scm;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmLocalCheckout;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/** A set of local changes to add to a review, as the checkouts of their files. */
public interface IScmChangeAdapter
{
	List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException;

	IScmOptions getScmOptions();
}
