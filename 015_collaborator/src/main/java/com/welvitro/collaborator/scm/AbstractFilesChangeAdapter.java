/*
 * Collects the local checkouts of a change. Checkouts already known are taken as given. Each
 * member, of whatever type a subclass uses, is turned into a checkout by the subclass's
 * getCheckout. getLocalCheckouts runs those lookups in member order, gives each one progress unit,
 * and appends the results after the known checkouts.
 */
package com.welvitro.collaborator.scm;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmLocalCheckout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Changes given as checkouts already known plus members whose checkouts are looked up one by one.
 */
public abstract class AbstractFilesChangeAdapter<T> implements IScmChangeAdapter
{
	private final Collection<? extends IScmLocalCheckout> checkouts;
	private final Collection<T> members;
	private final IScmOptions options;

	protected AbstractFilesChangeAdapter(Collection<? extends IScmLocalCheckout> checkouts, Collection<T> members, IScmOptions options)
	{
		this.checkouts = checkouts;
		this.members = members;
		this.options = options;
	}

	protected abstract File getFile(T member);

	protected abstract IScmLocalCheckout getCheckout(T member, IProgressMonitor monitor) throws ScmCommunicationException;

	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException
	{
		// The known checkouts are copied into a new list, so the given collection is left
		// unchanged and its entries stay at the front.
		List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>(checkouts);
		monitor.beginTask("Finding local changes", members.size());
		for (T member : members)
			result.add(getCheckout(member, new SubProgressMonitor(monitor, 1)));
		monitor.done();
		return result;
	}

	public IScmOptions getScmOptions()
	{
		return options;
	}
}
