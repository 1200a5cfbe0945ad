package com.welvitro.ccollab.client.commands.argrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a list of {@link File}s.  Some implementations of this interface may deal only with SCM-controlled
 * files and the calling code is expected to deal with such a file list appropriately.
 * 
 * <p>This interface also provides a {@link IFileListRef.Util#getFileList(IFileListRef...)} as a somewhat lazy way to assemble
 * a single list of files out of several {@link IFileListRef}s.
 * 
 */
public interface IFileListRef {
	/** Returns a list of {@link File} instances that are represented by this instance.
	 * 
	 * @return list of {@link File}s
	 */
	List<File> getFileList();
	
	/** Static utility methods regarding {@link IFileListRef}s */
	public static final class Util {
	    /** Merges multiple {@link IFileListRef}s into a single list of {@link File}s.
         * 
	     * @see IFileListRef#getFileList()
	     * 
         * @param refs the {@link IFileListRef}s to merge
         * @return list of {@link File}s from all supplied {@link IFileListRef}s
         */
	    public static List<File> getFileList(IFileListRef... refs) {
            // 30 is only an initial capacity. Files keep argument order and then each ref's own
            // order, duplicates are kept, and no refs gives an empty list.
            ArrayList<File> result = new ArrayList<File>(30);
	        for (IFileListRef ref : refs) {
	            result.addAll(ref.getFileList());
	        }
	        
	        return result;
	    }
	}
}
