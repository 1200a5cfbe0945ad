/*
 * Supplies the file versions of one commit for review, reading from the JGit repository held by
 * the client configuration. The constructor takes that repository from the configuration.
 * getVersions turns each DiffPart into a GitConnectorVersion. The parts are diffed against origin
 * when an origin commit is set, and otherwise taken from the log entry's own diffs. Both paths
 * also set originCommitInfo, which checkAccessPermission later rewrites along with
 * targetCommitInfo.
 */
package com.welvitro.collaborator.git;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.impl.git.DiffPart;
import com.welvitro.scm.impl.git.GitChangelist;
import com.welvitro.scm.impl.git.GitClientConfiguration;
import com.welvitro.scm.impl.git.GitVersion;
import com.welvitro.scm.impl.git.LogEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jgit.lib.Repository;

public class GitConnectorChangelist extends GitChangelist
{
	/**
	 * Set once in the constructor; if the client returned null, getVersions fails at once with
	 * ScmCommunicationException.
	 */
	Repository repository;
	public GitConnectorChangelist( GitClientConfiguration clientConfig, LogEntry entry )
	{
		super( clientConfig, entry );
		
		// The cast requires clientConfig to be a GitConnectorClient; any other
		// GitClientConfiguration throws ClassCastException here.
		repository = ((GitConnectorClient)clientConfig).getRepository();

	}
	
    @SuppressWarnings("unchecked")
	@Override
	public List<IScmVersion> getVersions( IProgressMonitor monitor )
		throws ScmCommunicationException
	{
	    // Copies the GitVersion list into a new list typed as IScmVersion to satisfy the interface
	    // signature.
	    return Lists.newArrayList( getVersions() );
	}

    /**
     * This method returns list of instances of the {@link GitVersion} class.
     *
     * @return version list from changelist.
     * @throws ScmCommunicationException
     *             if an error has occurred during communication with the
     *             server.
     */
    public List<GitVersion> getVersions() throws ScmCommunicationException {
    	if(repository == null)
    		throw new ScmCommunicationException( "No Repository is found!");
        try {
            List<GitVersion> versions = Lists.newArrayList();
            List< DiffPart > parts = new ArrayList<DiffPart>();

            // With an origin set, the diff is recomputed between the entry's commit and origin,
            // both resolved to object ids, and originCommitInfo describes origin rather than the
            // entry.
            if ( origin != null ) {
                fillOriginCommitInfo( origin );
                
                GitConnectorUtils.fillDiffPartsByObjectIds(repository, repository.resolve( entry.commit ), 
                		repository.resolve( origin ), parts);
            } else {
                // Replaces the empty list made above with the entry's own list, so the versions
                // come from the diffs already parsed into the log entry.
                parts = entry.diffs;
                originCommitInfo = entry.toCommitInfo( );
            }
            for ( DiffPart part : parts ) {
                // One version per diff part, in the order the parts were produced.
                versions.add( new GitConnectorVersion( part, this, true, repository ) );
            }

            return versions;
        } catch ( IOException e ) {
            throw new ScmCommunicationException( e.getMessage( ) );
        }

    }
    
    /**
     *
     * @param commit commit id
     * @throws ScmCommunicationException
     *             if an error has occurred during communication with the
     *             server.
     */
    private void fillOriginCommitInfo(String commit) throws ScmCommunicationException
    {
    	// No path is passed, unlike getLocalCheckout, which narrows its lookup to one file.
    	LogEntry originLog = GitConnectorUtils.getGitLogEntry( repository, commit, null );
    	originCommitInfo = originLog.toCommitInfo( );
    }

	@Override
	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor)
			throws ScmCommunicationException {
		return null;
	}

	@Override
	public void checkAccessPermission(String userLogin, IProgressMonitor monitor)
			throws ScmCommunicationException, ScmAccessControlException
	{
		// Overwrites the author of whichever commit infos are set with the given login and skips
		// null ones; nothing here throws ScmAccessControlException.
		if( originCommitInfo != null )
			originCommitInfo.setAuthor( userLogin );
				
		if( targetCommitInfo != null )
			targetCommitInfo.setAuthor( userLogin );
	}
}
