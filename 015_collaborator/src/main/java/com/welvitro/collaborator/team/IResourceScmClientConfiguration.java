package com.welvitro.collaborator.team;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Client configuration addressed through workspace resources rather than plain files. Each
 * returned checkout keeps its IFile.
 */
public interface IResourceScmClientConfiguration extends IScmClientConfiguration
{
	/**
	 * Method used when we want to identify an association between this IFile and an scm identity
	 */
	IResourceScmLocalCheckout getLocalCheckout(IFile file, IProgressMonitor monitor)
			throws ScmCommunicationException;

	/**
	 * 
	 * Get a list of modified files in this container.
	 */
	List<IResourceScmLocalCheckout> getModifiedFiles(IContainer container, IProgressMonitor monitor)
			throws ScmCommunicationException;
	
}
