/*
 * Base for resource-based client configurations: the File-based lookups inherited from
 * IScmClientConfiguration always throw UnsupportedOperationException, so subclasses only implement
 * the IFile and IContainer variants. getModifiedFiles(File) is final, so no subclass can turn it
 * back on. getChangesetFromDiffArguments returns null unless overridden.
 */
package com.welvitro.collaborator.team;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmChangeset;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/*
 * Base class for IResource based client configurations; the File based operations are unsupported.
 */
public abstract class ResourceScmClientConfiguration implements IResourceScmClientConfiguration
{

	private static final String CANT_MAP_RESOURCE_TO_FILE = "This method is unsupported because there is no way to uniquely map a File to a IResource";
	
	public IScmLocalCheckout getLocalCheckout(File path,
			IProgressMonitor monitor) throws ScmCommunicationException
	{
		throw new UnsupportedOperationException(CANT_MAP_RESOURCE_TO_FILE);
	}

	public final List<IScmLocalCheckout> getModifiedFiles(File directory,
			IProgressMonitor monitor) throws ScmCommunicationException
	{
		throw new UnsupportedOperationException(CANT_MAP_RESOURCE_TO_FILE);
	}

	public ScmChangeset getChangesetFromDiffArguments(String[] arguments, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}
}
