/*
 * Loads file content for a commit through the process-wide RemoteSystemCache singleton, and can
 * report start, end and cache-or-db hits to a RemoteSystemLog. The static methods restart and stop
 * that one shared cache for every instance. The loader handed to the cache and getCommit both
 * return null in this class, and a subclass can override either.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.remotesystem.cache.RemoteSystemCache;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileContent;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;
import com.welvitro.ccollab.datamodel.remotesystem.rsLog.RemoteSystemLog;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;

public class RemoteSystemApiService {
	
	protected RemoteSystem remoteSystem;
	
	public static RemoteSystemCache getCache(){
		return RemoteSystemCache.INSTANCE;
	}
	
	public static void restartCache(Engine engine){
		RemoteSystemCache.restartCache(engine);
	}
	
	public static void stopCache(){
		RemoteSystemCache.stopCache();
	}

    /**
     *
     * @param commitHash - hash of the commit
     * @param filename - full file name
     * @param repo - repository
     * @throws ExecutionException
     */
	public FileContent getContent(String commitHash, String filename, Serializable repo, RemoteSystemLog rsLog) throws ExecutionException {
		if(rsLog!=null) {
			rsLog.startFileLoading(commitHash, filename);
		}

		Callable<FileContent> apiLoader = getFileContentLoader(commitHash, filename, repo);
		
		// remoteSystem is not assigned in this class; it is passed as it stands, along with the
		// lookup keys and the loader.
		FileContent content = getCache().getContent(remoteSystem, commitHash, filename, repo, apiLoader);
		
		// The end of loading is logged whether or not the cache held the file; a null rsLog skips
		// all logging.
		if(rsLog!=null) {
			rsLog.endFileLoading(commitHash, filename);
			
			if (StringUtils.isNotEmpty(content.getMd5())) { // file is loaded from cache or db
				rsLog.foundInCacheOrDb(commitHash, filename);
			}
		}
		
		return content;
	}
	
	protected Callable<FileContent> getFileContentLoader(final String commitHash, final String filename, final Serializable repo){
		return null;
	}
	
    /**
     *
     * @param repo - repository
     * @param hash - hash of the commit
     * @throws ExecutionException
     */
	public RemoteSystemCommit getCommit(String repo, String hash)
			throws ExecutionException {
		return null;
	}

}
