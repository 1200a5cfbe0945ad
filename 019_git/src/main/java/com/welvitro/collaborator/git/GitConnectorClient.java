/*
 * Adapts a JGit Repository to the collaborator's Git client configuration and answers its queries
 * from the repository itself. The constructor stores the repository and passes its work tree up to
 * the superclass. Commit lookups go through GitConnectorUtils.getGitLogEntry and are wrapped in
 * GitConnectorChangelist. Staged changes become GitConnectorLocalCheckout objects. A comparison of
 * two refs becomes an ScmChangeset of GitConnectorDiffVersion pairs. Branch names are not read
 * from the repository; listBranches returns whatever setBranches last stored.
 */
package com.welvitro.collaborator.git;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.git.DiffPart;
import com.welvitro.scm.impl.git.GitChangelist;
import com.welvitro.scm.impl.git.GitClientConfiguration;
import com.welvitro.scm.impl.git.GitLocalCheckoutUnmodified;
import com.welvitro.scm.impl.git.GitVersion;
import com.welvitro.scm.impl.git.LogEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.egit.core.synchronize.GitCommitsModelCache;
import org.eclipse.egit.core.synchronize.StagedChangeCache;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;

public class GitConnectorClient extends GitClientConfiguration
{

	private static final int CHANGE_TYPE_MASK = 0x03;
	private static final int ADDITION = 0x01;
	private static final int DELETION = 0x02;
	private static final int CHANGE = 0x03;
	private static final Log LOG = LogFactory.getLog(GitConnectorClient.class);
	/**
	 * Shared with every changelist this client creates; GitConnectorChangelist reads it back
	 * through getRepository.
	 */
	Repository repository;
	/**
	 * Null until setBranches is called, in which case listBranches returns null.
	 */
	List<String> branches;

	public GitConnectorClient(Repository repository) {
		// JGit's getWorkTree throws for a bare repository, so this client needs a repository with
		// a work tree.
		super( repository.getWorkTree() );
		this.repository = repository;
	}

	public Repository getRepository(){
		return repository;
	}

	public void setBranches(List<String> branches) {
		this.branches = branches;
	}

	public List<String> listBranches(IProgressMonitor monitor) throws ScmCommunicationException {
		return branches;
	}

	@Override
	public List<IScmLocalCheckout> getModifiedFiles( File directory, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		// TODO: workspace modified files don't seem to be included
		final LogEntry head = GitConnectorUtils.getGitLogEntry(repository, null, null);

		// Keys of the staged map are kept unchanged. Each change is copied field by field into the
		// GitCollabCommitsModelCache type, which is the type handed to fillDiffParts.
		Map<String, GitCommitsModelCache.Change> resultFromStaged = StagedChangeCache.build( repository );
		Map<String, GitCollabCommitsModelCache.Change> result = new HashMap<String, GitCollabCommitsModelCache.Change>();
		for(String key : resultFromStaged.keySet() ){
			GitCommitsModelCache.Change change = resultFromStaged.get(key);
			GitCollabCommitsModelCache.Change newChange = new GitCollabCommitsModelCache.Change();
			newChange.commitId = change.getCommitId();
			newChange.kind = change.getKind();
			newChange.name = change.getName();
			newChange.objectId = change.getObjectId();
			newChange.remoteCommitId = change.getRemoteCommitId();
			newChange.remoteObjectId = change.getRemoteObjectId();
			result.put(key, newChange);
		}

		List< DiffPart > diffParts = new ArrayList<DiffPart>();
		GitConnectorUtils.fillDiffParts( result, diffParts );
		List<IScmLocalCheckout> modified = Lists.newArrayList();
		// Every checkout is paired with the same HEAD log entry fetched above, so all of them
		// share one base commit.
		for (DiffPart part : diffParts) {
			modified.add( new GitConnectorLocalCheckout( repository, this, part, head ));
		}

		return modified;
	}

	/**
	 * git.log() with no start point walks from HEAD, and the last commit the iterator yields is
	 * taken as the root. For a linear history C to B to A it yields C, B, A and returns A's
	 * string. If the log is empty or that last commit still has parents, ScmConfigurationException
	 * is thrown.
	 */
	private String getFirstCommitString()throws ScmConfigurationException{
		try{
			Git git = new Git(repository);
			LogCommand log = git.log();
			Iterator<RevCommit> it = log.call().iterator();
			RevCommit firstCommit = null ;
			while( it.hasNext() ){
				firstCommit = it.next();
			}
			if( firstCommit == null || firstCommit.getParentCount() > 0 ){
				throw new ScmConfigurationException("No first commit");
			}
			return GitConnectorUtils.parserString( firstCommit.toString() );
		}catch(GitAPIException e){
			throw new ScmConfigurationException( e.getMessage( ) );
		}
	}

	@Override
	public String getDisplayableConfiguration() {
		return "GIT_DIR=" + checkout.getAbsolutePath();
	}

	@Override
	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version,
			IScmChangelist atomicChange) throws ScmConfigurationException, ScmCommunicationException {

		ScmConnectionParameters connectionParams = new ScmConnectionParameters();
		StoredConfig config = repository.getConfig();
		// JGit's getString returns null when there is no origin remote or it has no url, so
		// configA may be null.
		String originUrl = config.getString( "remote", "origin", "url" );
		connectionParams.setConfigA( originUrl );
		// Filling configB needs the root commit, so this method fails with
		// ScmConfigurationException whenever getFirstCommitString finds none.
		String firstCommit = getFirstCommitString();
		connectionParams.setConfigB( firstCommit );

		return connectionParams;

	}

	@Override
	public String getUserName( )
	{
			StoredConfig config = repository.getConfig();
			// Null when user.name is not set in the repository's configuration.
			String username = config.getString( "user", null, "name" );
			return username;
	}

	@Override
	public IScmChangelist getChangelist(String revspec, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// revspec is handed to getGitLogEntry unchanged, with no path filter.
		LogEntry logEntry = GitConnectorUtils.getGitLogEntry(repository, revspec, null);
		return new GitConnectorChangelist( this, logEntry );
	}

	@Override
	public ScmChangeset getChangesetFromDiffs(final String userLogin, List<String> userDiffArgs,
			IProgressMonitor monitor) throws ScmCommunicationException
	{
		try{
			// Exactly two arguments are required: the first is the old ref and the second is the
			// new one. A null list or any other count fails before the repository is touched.
			if( userDiffArgs == null || userDiffArgs.size() != 2)
				throw new ScmCommunicationException("No two branches are input to compare the difference!");

			// The changeset reports only the requesting user as author and no comments, since it
			// is built from a tree diff and not from commits.
			ScmChangeset cs = new ScmChangeset() {

				@Override
				public Set<String> getAuthors() {
					Set<String> authors = new HashSet<String>();
					authors.add( userLogin );
					return authors;
				}

				@Override
				public Set<String> getComments() {
					return Collections.emptySet();
				}
			};

			// Each argument must name a ref that getRef can find; otherwise prepareTreeParser
			// throws IOException, which is rethrown below as ScmCommunicationException.
			AbstractTreeIterator oldTreeParser = prepareTreeParser(repository, userDiffArgs.get(0));
			AbstractTreeIterator newTreeParser = prepareTreeParser(repository, userDiffArgs.get(1));

			GitConnectorDiffCommand diffCommand = new GitConnectorDiffCommand(repository);
			diffCommand.setOldTree(oldTreeParser);
			diffCommand.setNewTree(newTreeParser);
			List<DiffEntry> diff = diffCommand.call();
			for( DiffEntry entry : diff )
			{
				IScmVersion target = null;
				IScmVersion origin = null;
				// Each DiffEntry becomes an origin/target pair from its old and new sides. Each
				// side gets its path and its blob id as a hex name, with no commit info attached.
				target = new GitConnectorDiffVersion( repository, this, entry.getNewPath(), entry.getId(DiffEntry.Side.NEW).name( ), null );
				origin = new GitConnectorDiffVersion( repository, this, entry.getOldPath(), entry.getId(DiffEntry.Side.OLD).name( ), null );
				cs.addChange(origin, target);
			}

			return cs;
		}catch(IOException e){
			throw new ScmCommunicationException( e.getMessage( ) );
		} catch (GitAPIException e) {
			throw new ScmCommunicationException( e.getMessage( ) );
		}
	}

	/**
	 * Resolves the ref to its commit, then to that commit's root tree. Returns a
	 * CanonicalTreeParser set on that tree for the diff command to walk.
	 */
	private static AbstractTreeIterator prepareTreeParser(Repository repository, String ref)
			throws IOException, MissingObjectException, IncorrectObjectTypeException {

		Ref head = repository.getRef(ref);
		if (head == null)
			throw new IOException("No such ref: " + ref);


		RevWalk walk = new RevWalk(repository);
		RevCommit commit = walk.parseCommit(head.getObjectId());
		RevTree tree = walk.parseTree(commit.getTree().getId());
		CanonicalTreeParser oldTreeParser = new CanonicalTreeParser();
		ObjectReader oldReader = repository.newObjectReader();
		try {
			oldTreeParser.reset(oldReader, tree.getId());
		} finally {
			// Released in finally, so a failing reset still closes the reader.
			oldReader.release();
		}
		walk.dispose();
		return oldTreeParser;
	}

	@Override
	public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException
	{
        // Works from the latest commit touching this file: its repo-relative path narrows the log
        // lookup, and a file with no history returns null instead of throwing.
        String gitFilePath = GitConnectorUtils.getRepoRelativePath(repository, path.getAbsolutePath());
        LogEntry log = GitConnectorUtils.getGitLogEntry(repository, null, gitFilePath );
        if( log == null )
        	return null;

        GitChangelist changelist = new GitConnectorChangelist( this, log );
        GitVersion baseVersion = null;

        List<GitVersion> versions = changelist.getVersions( );
        LOG.info("Path: " + path.getAbsolutePath() + "\n");
        for( GitVersion version : versions )
        {
        	// Each version's depot path is joined to the checkout root and compared as absolute
        	// paths. For checkout /work/repo and depot path src/A.java, the candidate is
        	// /work/repo/src/A.java. The first match wins.
        	File pathTesterFull = new File(checkout.getAbsolutePath(), version.getDepotPath( ));
        	LOG.debug("Potential Full Path: " + pathTesterFull);
        	if( path.getAbsolutePath().equals(pathTesterFull.getAbsolutePath()) )
        	{
        		LOG.debug("Found full path version: " + pathTesterFull.getAbsolutePath() + "\n");
        		baseVersion = version;
        		break;
        	}
        }
        // A file with history but no matching version is an error, unlike a file with no history,
        // which returns null above.
        if( baseVersion == null ){
        	throw new ScmCommunicationException( "Unable to find path for: " + path );
        }


        // The checkout is treated as unmodified and based on the matched version from the latest
        // commit touching the file.
        return new GitLocalCheckoutUnmodified( this, baseVersion, path );


    }

}
