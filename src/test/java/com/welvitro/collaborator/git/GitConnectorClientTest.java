/*
 * Each test gets a new JGit repository in a temporary folder with two commits. The first adds
 * a.txt and c.txt; the second, on branch feature, changes a.txt, adds b.txt and removes c.txt, and
 * feature stays checked out. GitConnectorClient is built on that repository, and the tests find
 * its versions by depot path and compare their contents as UTF-8 text.
 */
package com.welvitro.collaborator.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmChangeset;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reads a repository made with JGit the way the add-to-review wizard of the Git plug-in does. */
public class GitConnectorClientTest {
	/**
	 * Deleted after each test, together with every repository made in it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Repository repository;
	private GitConnectorClient client;

	@Before
	public void createRepository() throws Exception {
		Git git = Git.init().setDirectory(folder.newFolder("repo")).call();
		repository = git.getRepository();
		write("a.txt", "one\n");
		write("c.txt", "gone\n");
		git.add().addFilepattern(".").call();
		git.commit().setMessage("first").setAuthor("alice", "alice@example.com").call();
		// feature starts at the first commit and is checked out, so the second commit goes on
		// feature and HEAD points to it.
		git.branchCreate().setName("feature").call();
		git.checkout().setName("feature").call();
		write("a.txt", "one\ntwo\n");
		write("b.txt", "new\n");
		git.add().addFilepattern(".").call();
		// Stages c.txt's removal and deletes it from the work tree.
		git.rm().addFilepattern("c.txt").call();
		git.commit().setMessage("second").setAuthor("bob", "bob@example.com").call();
		client = new GitConnectorClient(repository);
	}

	@After
	public void closeRepository() {
		repository.close();
	}

	private void write(String name, String content) throws Exception {
		Files.write(new File(repository.getWorkTree(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A later version with the same depot path replaces an earlier one.
	 */
	private static Map<String, IScmVersion> byPath(Iterable<? extends IScmVersion> versions) {
		Map<String, IScmVersion> result = new HashMap<String, IScmVersion>();
		for (IScmVersion version : versions) {
			result.put(version.getDepotPath(), version);
		}
		return result;
	}

	private static String content(IScmVersion version) throws Exception {
		byte[] content = version.getContent(-1, new NullProgressMonitor());
		// A version with no content, as a removed file has, stays null instead of becoming text.
		return content == null ? null : new String(content, StandardCharsets.UTF_8);
	}

	@Test
	public void diffOfTwoBranchesHoldsTheFilesOfBothSides() throws Exception {
		// The first argument is the author the changeset reports, not a commit author; neither
		// commit was made under that name.
		ScmChangeset changes = client.getChangesetFromDiffs("carol",
				Arrays.asList("refs/heads/master", "refs/heads/feature"), new NullProgressMonitor());

		Map<String, IScmVersion> newer = byPath(changes.getNewerVersions());
		// The newer side holds all three paths, c.txt too although it is gone; the older side
		// holds the base texts of a.txt and c.txt.
		assertEquals(3, newer.size());
		assertEquals("one\ntwo\n", content(newer.get("a.txt")));
		assertEquals("new\n", content(newer.get("b.txt")));
		assertEquals("one\n", content(byPath(changes.getOlderVersions()).get("a.txt")));
		assertEquals("gone\n", content(byPath(changes.getOlderVersions()).get("c.txt")));
		assertEquals(Collections.singleton("carol"), changes.getAuthors());
	}

	@Test(expected = ScmCommunicationException.class)
	public void diffWithAMistypedBranchIsACommunicationError() throws Exception {
		// The second ref names no branch of the repository.
		client.getChangesetFromDiffs("carol", Arrays.asList("refs/heads/master", "refs/heads/featur"), new NullProgressMonitor());
	}

	@Test
	public void commitOfTheBranchListsItsAddedChangedAndDeletedFiles() throws Exception {
		// A null id reads the commit HEAD points to, the second commit on feature.
		Map<String, IScmVersion> versions = byPath(client.getChangelist(null, new NullProgressMonitor())
				.getVersions(new NullProgressMonitor()));

		assertEquals(3, versions.size());
		assertEquals("one\ntwo\n", content(versions.get("a.txt")));
		assertEquals("new\n", content(versions.get("b.txt")));
		assertNull(content(versions.get("c.txt")));
	}

	@Test
	public void commitLookedUpByItsShortestUniqueIdIsThatCommit() throws Exception {
		Git git = Git.init().setDirectory(folder.newFolder("fixed")).call();
		// A fixed identity and time make both commit ids the same on every run, so the prefix
		// found below is always the same.
		PersonIdent alice = new PersonIdent("alice", "alice@example.com", new Date(1500000000000L), TimeZone.getTimeZone("UTC"));
		Files.write(new File(git.getRepository().getWorkTree(), "a.txt").toPath(), "one\n".getBytes(StandardCharsets.UTF_8));
		git.add().addFilepattern(".").call();
		RevCommit older = git.commit().setMessage("first").setAuthor(alice).setCommitter(alice).call();
		Files.write(new File(git.getRepository().getWorkTree(), "a.txt").toPath(), "one\ntwo\n".getBytes(StandardCharsets.UTF_8));
		git.add().addFilepattern(".").call();
		RevCommit newer = git.commit().setMessage("second").setAuthor(alice).setCommitter(alice).call();
		// the shortest prefix of the older id that the newer id does not start with
		String id = older.name().substring(0, 1);
		// Grows the prefix one character at a time; the first prefix the newer id does not start
		// with names only the older commit.
		while (newer.name().startsWith(id))
			id = older.name().substring(0, id.length() + 1);
		// The prefix also occurs inside the newer id, so a lookup that matched anywhere in an id
		// would hit both commits; getId must still return the older id.
		assertTrue(newer.name() + " holds " + id, newer.name().contains(id));

		GitConnectorClient fixedClient = new GitConnectorClient(git.getRepository());
		try {
			assertEquals(older.name(), fixedClient.getChangelist(id, new NullProgressMonitor()).getId());
		} finally {
			// This repository is not the field closed after each test, so it is closed here.
			git.getRepository().close();
		}
	}
}
