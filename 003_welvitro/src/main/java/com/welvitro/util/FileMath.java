package com.welvitro.util;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;

/**
 * Some generic file path math utilities.
 * Use to check and query about relations between two paths.
 */
public final class FileMath
{
	private FileMath()
	{
	}
	
	/**
	 * Returns the longest common path (directory) between given input files
	 * @param paths path to evaluate
	 * @return longest common path (directory) between paths
	 */
	public static File getLongestCommonPath( File... paths )
	{
		if( paths == null )
			return null;
		
		return getLongestCommonPath( Arrays.asList( paths ) );
	}

	/**
	 * Returns the longest common path (directory) between given input files
	 * @param paths path to evaluate
	 * @return longest common path (directory) between paths
	 */
	public static File getLongestCommonPath( Collection<File> paths )
	{
		if( paths == null || paths.size() == 0 )
			return null;
		
		if( paths.size() == 1 )
			return SmartBearUtils.getFirstObject( paths );
		
		Iterator<File> pathItr = paths.iterator();
		
		// Folds the collection pairwise and stops early once no common path remains. A mix of
		// absolute and relative paths throws.
		File common = getLongestCommonPath( pathItr.next(), pathItr.next() );
		
		while( common != null && pathItr.hasNext() )
		{
			common = getLongestCommonPath( common, pathItr.next() );
		}
		
		return common;
	}
	
	/**
	 * Return the longest common path (directory) between given 
	 * input files. If one input is absolute and the other is 
	 * relative, throws an exception.
	 * @param pathA first path
	 * @param pathB second path
	 * @return the longest common path (directory) between the 
	 * given inputs
	 * @throws IllegalArgumentException if either pathA is 
	 * relative, but pathB is absolute or vice-versa
	 */
	public static File getLongestCommonPath(File pathA, File pathB)
		throws IllegalArgumentException
	{
		Validate.notNull(pathA, "Parameter 'pathA' must not be null");
		Validate.notNull(pathB, "Parameter 'pathB' must not be null");
		Validate.isTrue(pathA.isAbsolute() == pathB.isAbsolute(),
			"Parameters must not be a mix of relative and absolute paths");
		
		// Ancestor lists run root-first and are compared lexically with File.equals, with no
		// canonicalization. Example: /a/b/c and /a/b/d give /a/b. Equal inputs return the input
		// itself. Relative "a/b" and "c" give null.
		Iterator<File> aItr = getAncestors(pathA).iterator();
		Iterator<File> bItr = getAncestors(pathB).iterator();
		
		File common = null;
		
		while (aItr.hasNext() && bItr.hasNext())
		{
			File current = aItr.next();
			if (!current.equals(bItr.next()))
			{
				break;
			}
			else
			{
				common = current;
			}
		}
		
		return common;
	}
	
	/**
	 * Return the given file's path ancestors, starting with 
	 * the eldest element.  Does not take path 
	 * elements such as '.' and '..'; so /tmp/../ and /home are 
	 * equally distant from the entry point (being one parent 
	 * away).
	 * @param file a File object.  Relative paths are allowed.
	 * @return a List of all file path ancestors, starting with
	 *  the outermost entry, and ending with the given 
	 *  file path.
	 * @throws IllegalArgumentException if file is null
	 */
	static List<File> getAncestors(File file)
		throws IllegalArgumentException
	{
		Validate.notNull(file,"file parameter must not be null");

		LinkedList<File> ancestors = new LinkedList<File>();
		
		while (file != null)
		{
			ancestors.addFirst(file);
			// getParentFile is purely lexical, so "." and ".." count as ordinary segments.
			file = file.getParentFile();
		}
		
		return ancestors;
	}

	/**
	 * Checks it the given descendant is a descendant of the given ancestor
	 * @param ancestor
	 * @param descendant
	 * @param inclusive <code>true</code> if the descendant itself counts as matching the ancestor.
	 * @return <code>true</code> if ancestor is an ancestor of descendant
	 */
	public static boolean isAncestor( File ancestor, File descendant, boolean inclusive )
	{
		if( ancestor == null || descendant == null )
			return false;
		
		if( !inclusive )
		{
			// Starting from the parent makes descendant equal to ancestor return false.
			descendant = descendant.getParentFile();
		}
		
		while( descendant != null )
		{
			if( ancestor.equals( descendant ))
				return true;
			
			descendant = descendant.getParentFile();
		}
		
		return false;
	}
			
	/**
	 * Returns relative path for descendant starting from the given ancestor path.
	 * If both paths point to the same directory, empty directory object is returned.
	 * @param ancestor 
	 * @param descendant
	 * @return abstract path object, representing relative file path 
	 * @throws IllegalArgumentException if ancestor or descendant is null or ancestor is not an ancestor for given descendant
	 */
	public static File getRelativeFile(File ancestor, File descendant)
	{
		Validate.notNull(ancestor, "ancestor must not be null");
		Validate.notNull(descendant, "descendant must not be null");
		
		// Names are prepended from the innermost one outward. Example: ancestor /a with descendant
		// /a/b/c gives b/c. Equal paths give File("").
		File relativePath = new File("");
		File basePath = descendant;
		
		while (basePath != null)
		{
			if (basePath.equals(ancestor))
			{
				break;
			}
			relativePath = new File(basePath.getName(), relativePath.getPath());
			basePath = basePath.getParentFile();
		}
		
		if (basePath == null)
		{
			// basePath has travelled all the way to root -- is not ancestor
			throw new IllegalArgumentException("'" + ancestor + "' is not an ancestor of '" + descendant + "'");
		}
		
		return relativePath;
	}
	
	/**
	 * Splits the path into its segments.
	 * @param file
	 * @return location with the outermost directory first and innermost directory last.
	 */
	public static List<String> split( final File file )
	{
	    // file must not be null. Example: /a/b gives ["/", "a", "b"], and relative a/b gives ["a",
	    // "b"].
	    List<String> split = Lists.newArrayList();
		File parentFile;
		File currentFile = file;
		while( ( parentFile = currentFile.getParentFile() ) != null )
		{
			split.add( currentFile.getName() );
			currentFile = parentFile;
		}
		split.add(currentFile.getPath());
		Collections.reverse(split);
		return split;
	}

	/**
	 * Concatenate parts of a file path.  Does no validation of the input.
	 * @param parent first part of the file
	 * @param childSegments optional remaining parts of the file path.
	 * @return a file 
	 * @see #join(String...)
	 */
	public static File join(final File parent, final String... childSegments)
	{
		File file = parent;
		for (String child : childSegments)
		{
			file = new File(file, child);
		}
		return file;
	}
	
	/**
	 * Concatenate parts of a file path.  Does no validation of the input.
	 * @param segments first parts of the file path
	 * @return a file 
	 * @see #join(File,String...)
	 */
	public static File join(final String... segments)
	{
		// join("a", "b", "c") gives a/b/c using the platform separator. No segments gives
		// File("").
		if (segments.length == 0)
		{
			return new File("");
		}
		
		File file = new File(segments[0]);
		return join(
			file,
			Arrays.asList(segments)
			.subList(1, segments.length)
			.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
	}
}
