/*
 * Gives the bytes of one side of a diff between two refs, as built by
 * GitConnectorClient.getChangesetFromDiffs. One id pattern is read from the working tree under the
 * checkout root, capped by maxContentSize. Any other id is looked up as a blob in the repository
 * by id and path.
 */
package com.welvitro.collaborator.git;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.git.GitClientConfiguration;
import com.welvitro.scm.impl.git.GitDiffVersion;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jgit.lib.Repository;

public class GitConnectorDiffVersion extends GitDiffVersion
{
	/**
	 * Used only for the blob read in getContent.
	 */
	Repository repository;
    GitConnectorDiffVersion( Repository repository, GitClientConfiguration clientConfig, String path, String contentSHA1, IScmCommitInfo info )
    {
        super( clientConfig, path, contentSHA1, info );
        this.repository = repository;
    }

    public byte[] getContent( int maxContentSize, IProgressMonitor monitor ) throws ScmCommunicationException
    {
	        // String.matches must cover the whole string, so only an id of exactly forty zeros
	        // takes the working-tree branch.
	        if( contentSHA1.matches( "0{40}" ) )
	        	// all-zero id: read the file from the working tree
	            return ScmUtils.getFileContent( new File(clientConfig.checkout, path), maxContentSize, monitor );
	        else{
	        	// read the blob from the repository
	        	return GitConnectorUtils.getContent(repository, contentSHA1, path);

	        }
    }
}
