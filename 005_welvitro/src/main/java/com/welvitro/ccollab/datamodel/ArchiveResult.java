package com.welvitro.ccollab.datamodel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Used to send the results of archiving data items.
 */
public class ArchiveResult
{
	private long archivedBytes;
	private int archivedFiles;
	/**
	 * A set, so a repeated failing MD5 is counted once.
	 */
	private Set<String> failures;
	
	public ArchiveResult()
	{
		archivedBytes = 0;
		archivedFiles = 0;
		failures = new HashSet<String>();
	}
	
	/**
	 * Report the success of archiving a single file
	 * @param md5 the md5 that was archived
	 * @param bytes the number of bytes that were archived
	 */
	public void addSuccess( String md5, long bytes )
	{
		// The md5 is ignored, so repeated successes for one MD5 are all counted.
		archivedBytes += bytes;
		archivedFiles++;
	}
	
	/**
	 * Report the failure to archive a single file
	 * @param md5 the md5 that failed
	 */
	public void addFailure( String md5 )
	{
		failures.add( md5 );
	}
	
	/**
	 * @return the total number of bytes archived
	 */
	public long getArchivedBytes()
	{
		return archivedBytes;
	}
	
	/**
	 * @return the total number of files successfully archived
	 */
	public int getArchivedFileCount()
	{
		return archivedFiles;
	}
	
	/**
	 * @return the number of files that could not be archived
	 */
	public int getFailedFileCount()
	{
		return failures.size();
	}
	
	/**
	 * @return a set of MD5 strings which could not be archived
	 */
	public Set<String> getFailedFiles()
	{
		// A read-only view that still reflects failures added later.
		return Collections.unmodifiableSet( failures );
	}
}
