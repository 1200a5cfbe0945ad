package com.welvitro.collaborator.resources;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.client.IClientFile;
import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Static helpers for workspace resources and for review marks kept as session properties.
 */
public class ResourcesUtil {
	// no instances please
	private ResourcesUtil(){}
	
	public static final Predicate<IResource> CONTAINERS_PREDICATE = new Predicate<IResource>()
	{
		public boolean apply(IResource resource)
		{
			return resource instanceof IContainer;
		}
	};
	
	public static final Predicate<IResource> FILES_PREDICATE = new Predicate<IResource>()
	{
		public boolean apply(IResource resource)
		{
			return resource instanceof IFile;
		}
	};	
	
	public static final Predicate<IResource> IN_OPEN_PROJECT_PREDICATE = new Predicate<IResource>()
	{
		public boolean apply(IResource resource)
		{
			return resource.getProject().isOpen();
		}
	};	
	
	public static final Function<IResource, IProject> CONTAINING_PROJECT_FUNCTION = new Function<IResource, IProject>()
	{
		public IProject apply(IResource resource)
		{
			return resource.getProject();
		}
	};
	
	/**
	 * Guava filter results are lazy views, so the source is read again on each iteration.
	 */
	public static Iterable<IContainer> filterContainers(Iterable<? extends IResource> resources)
	{
		return (Iterable<IContainer>) (Iterable<?>) Iterables.filter(resources, CONTAINERS_PREDICATE);
	}

	public static Iterable<IFile> filterFiles(Iterable<? extends IResource> resources)
	{
		return (Iterable<IFile>) (Iterable<?>) Iterables.filter(resources, FILES_PREDICATE);
	}
	
	public static <R extends IResource> Iterable<R> filterInOpenProject(Iterable<R> resources)
	{
		return Iterables.filter(resources, IN_OPEN_PROJECT_PREDICATE);
	}
	
	/**
	 * Produces a list of IResource from a set of ResourceMappings.
	 */
	public static List<IResource> toResources(List<ResourceMapping> resourceMappings) throws CoreException
	{
		// Duplicates stay when mappings or traversals overlap. Only traversal roots are collected,
		// and each traversal's depth is dropped.
		List<IResource> resources = new LinkedList<IResource>();
		
		for(ResourceMapping resourceMapping : resourceMappings)
		{
			ResourceTraversal[] traversals = resourceMapping.getTraversals(ResourceMappingContext.LOCAL_CONTEXT, new NullProgressMonitor());
			for(int i=0 ; i<traversals.length; i++)
			{
				resources.addAll(Arrays.asList(traversals[i].getResources()));
			}
		}
		return resources;
	}
	
	public static Set<IProject> getContainingProjects(Iterable<? extends IResource> resources)
	{
		return Sets.newHashSet(Iterables.transform(resources, CONTAINING_PROJECT_FUNCTION));
	}
	
	/**
	 * Returns null when the location lies outside every workspace project.
	 */
	public static IFile findFile(File localFile)
	{
		return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(localFile.getAbsolutePath()));
	}
	
	/**
	 * Session properties are held in memory only and are lost on restart.
	 */
	private static final QualifiedName REVIEW_FILES = new QualifiedName("com.welvitro.collaborator.ide", "reviewFiles");
	private static final QualifiedName REVIEW_FILE_ANCESTOR = new QualifiedName("com.welvitro.collaborator.ide", "reviewFileAncestor");

	/**
	 * Reset {@link ResourcesUtil#REVIEW_FILES} and {@link ResourcesUtil#REVIEW_FILE_ANCESTOR} session
	 * properties on files and their ancestors.
	 * @param files review files which should be marked.
	 */
	public static void updateResourceProperties(List<IClientFile> files)
	{
		//Build list of IFiles to set marks on
		final Map<IFile, Set<IClientFile>> fileResources = new HashMap<IFile, Set<IClientFile>>(files.size());
		// Files outside the workspace are dropped. Client files that resolve to the same IFile
		// share one entry.
		for(IClientFile file : files)
		{
			IFile fileResource = ResourcesUtil.findFile(file.getLocalFile());
			if(fileResource == null)
				continue;
			
			if(!fileResources.containsKey(fileResource))
				fileResources.put(fileResource, new HashSet<IClientFile>(1));
			
			fileResources.get(fileResource).add(file);
		}

		try
		{
			// First clear out all flags, to reset to a consistent state
			ResourcesPlugin.getWorkspace().getRoot().accept(new IResourceProxyVisitor()
			{
				
				public boolean visit(IResourceProxy proxy) throws CoreException
				{
					// The clear pass descends only into marked containers. It reaches every marked
					// file because setReviewFiles marks every ancestor up to the workspace root. A
					// file mark set without its ancestors would survive the clear.
					if(proxy.getType() != IResource.FILE)
					{
						if(proxy.getSessionProperty(REVIEW_FILE_ANCESTOR) != null)
						{
							proxy.requestResource().setSessionProperty(REVIEW_FILE_ANCESTOR, null);
							return true; // have to visit children because they may carry flags too
						}
						else
						{
							return false; // skip all children because there are no flags on this subtree
						}
					}
					else
					{
						if(proxy.getSessionProperty(REVIEW_FILES) != null)
							proxy.requestResource().setSessionProperty(REVIEW_FILES, null);
						
						return true;
					}					
				}
			}, IResource.NONE);
		}
		catch(CoreException ex)
		{
			throw new RuntimeException("Error visiting resources", ex);
		}
		
		// Marks go on only after the full clear, so files dropped from the list end up unmarked.
		for(Map.Entry<IFile, Set<IClientFile>> entry : fileResources.entrySet())
		{
			setReviewFiles(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Internal method to set {@link ResourcesUtil#REVIEW_FILES} and {@link ResourcesUtil#REVIEW_FILE_ANCESTOR} session properties on a file and ancestor.
	 * @param file file to mark
	 * @param files review files which this file is part of
	 */
	private static void setReviewFiles(IFile file, Set<IClientFile> files)
	{
		// No use to mark if not existing or not in an open project. Let's not error here.
		if(!file.exists() || !file.getProject().isOpen())
			return;
		
		// Mark the file itself
		try
		{
			// From updateResourceProperties the set always holds at least one client file. An
			// empty set clears the mark instead of storing it.
			file.setSessionProperty(REVIEW_FILES, files.isEmpty() ? null : files);
		}
		catch (CoreException e)
		{
			throw new RuntimeException("Could not set file session property", e);
		}
		
		// Mark all ancestors
		for(IContainer ancestor = file.getParent(); ancestor != null ; ancestor = ancestor.getParent())
		{
			try
			{
				// The loop also marks the workspace root, whose parent is null.
				ancestor.setSessionProperty(REVIEW_FILE_ANCESTOR, true);
			}
			catch(CoreException ex)
			{
				throw new RuntimeException("Could not set container session property",ex);
			}	
		}
	}
	
	/**
	 * Get the server review files set by {@link #updateResourceProperties(List)}
	 */
	public static Set<IClientFile> getReviewFiles(IFile file)
	{
		// Deleted files, files in closed projects and files never marked all give an empty set.
		if(!file.exists() || !file.getProject().isOpen())
			return Collections.emptySet();
		
		try
		{
			return (Set<IClientFile>)(ObjectUtils.defaultIfNull((Set) file.getSessionProperty(REVIEW_FILES), Collections.emptySet()));
		}
		catch (CoreException e)
		{
			throw new RuntimeException("Could not read file session property", e);
		}
	}
}
