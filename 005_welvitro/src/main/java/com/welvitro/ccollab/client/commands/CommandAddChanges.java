/*
 * Collects local checkouts from each file-spec argument and groups them by the SCM client
 * configuration that manages them. It lets the user trim each group, then uploads each group as a
 * changeset and attaches the resulting changelist to the review. execute drives the whole flow and
 * splits 100 progress units into 15 for review validation, 20 for loading checkouts and 65 for
 * per-configuration uploads. createChangeset chooses each file's earlier version, using a
 * ClearCase branch predecessor only when a diff branch was given. getRevertedFiles is a standalone
 * static helper that compares earlier and current modification lists.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.ILocalCheckoutsRef;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.impl.accurev.AccuRevSystem;
import com.welvitro.scm.impl.clearcase.ClearCaseLocalCheckout;
import com.welvitro.scm.impl.clearcase.ClearCaseSystem;
import com.welvitro.scm.impl.concurrentvs.CvsSystem;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.scm.impl.mercurial.MercurialSystem;
import com.welvitro.scm.impl.mks.MksSystem;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;
import com.welvitro.scm.impl.surround.SurroundSystem;
import com.welvitro.scm.impl.tfs.TfsSystem;
import com.welvitro.scm.impl.vault.VaultSystem;
import com.welvitro.util.Hashing;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.UtcDateUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Add modified local files to a Collaborator review.  Steps:
 * <p>
 * <em>
 * (1) Scan command line parameters for files and directories (already done, when arguments converted
 * to file checkout sets).
 * </em>
 * <p>
 * (2) Identify all client configurations that manage modified files there.
 * <p>
 * <p>
 * (3) Scan for local changes in those client configurations.
 * <p>
 * <p>
 * (4) Present list of files to the user for confirmation and invite them to make changes.
 * <p>
 * <p>
 * (5) Upload changes subject to user's approval.
 */
public class CommandAddChanges extends AbstractCreateReviewCommand implements ICommandAddChanges
{
	/**
	 * SCM singletons that the descriptor reports as recommended for this command, in the order
	 * listed.
	 */
	public static final List<IScmSystem> VALID_SCMS = Arrays.asList(
			AccuRevSystem.INSTANCE,
			ClearCaseSystem.INSTANCE,
			CvsSystem.INSTANCE,
			GitSystem.INSTANCE,
			MercurialSystem.INSTANCE,
			SubversionSystem.INSTANCE,
			SurroundSystem.INSTANCE,
			TfsSystem.INSTANCE,
			MksSystem.INSTANCE,
			VaultSystem.INSTANCE,
			NoneSystem.INSTANCE);
	/**
	 * Registers the command under the name "addchanges", overriding both the recommended SCM list
	 * and the long help text.
	 */
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandAddChanges.class,
			"addchanges",
			"attaches locally-modified files to a review")
	{
		public Collection<IScmSystem> getRecommendedScms()
		{
			return VALID_SCMS;
		}

		@Override
		public String getLongDescription(IScmSystem scmSystem)
		{
			String scmName;
			// A null SCM gives help worded for any SCM, e.g. "controlled by an SCM".
			if (scmSystem != null)
				scmName = scmSystem.getName();
			else
				scmName = "an SCM";

			String help =
					"Uploads locally modified files controlled by " + scmName + " to the " + Product.current.getProductName()
							+ " server.\n" +
							"\n" +
							"The first argument is the review specifier, then any number " +
							"of files or directories can be given.  Files are selected as-is; " +
							"directories are scanned recursively for locally-modified files, " +
							"which might include edits, additions, deletions, branches, " +
							"integrations, moves, copies, and so on.\n" +
							"\n" +
							"After the scan is complete, a file list is presented in a graphical " +
							"editor so you can review the files about to be uploaded and make " +
							"any corrections you wish.\n" +
							"\n" +
							"For example, to create a new review and add all changes in " +
							"the current directory and below, plus the file foo.txt, " +
							"you would use:\n" +

							"\tccollab addchanges new . foo.txt\n" +

							"\n" +
							"To upload modified files from the current " +
							"working directory and all subdirectories to review 123:\n" +
							"\n" +
							"\tccollab addchanges 123 .\n" +

							"\n" +
							"To upload file foo.txt and modified files from " +
							"c:\\dev\\project into a brand new review:\n" +

							"\n" +
							"\tccollab addchanges new foo.txt c:\\dev\\project\n";
			// The diffbranch section is added only when the requested SCM equals the ClearCase
			// singleton; a null SCM fails equals and gets no such section.
			if (ClearCaseSystem.INSTANCE.equals(scmSystem))
			{
				help += "\n" +
						"The '--diffbranch' option allows local changes to be uploaded with a " +
						"predecessor version in another branch as the previous version.\n" +
						"\n" +
						"For example, to create a new review and add all changes in the current " +
						"directory and below, and compare them to the predecessor versions in " +
						"the \\main branch, you would use:\n" +
						"\n" +
						"\tccollab addchanges --diffbranch main new .\n" +
						"\n" +
						"You can also use the special branch name 'pre' to refer to the predecessor " +
						"branch.  For example, to add the local changes to hello.c compared to the " +
						"most recent predecessor version in the previous branch to review 45, you would use:\n" +
						"\n" +
						"\tccollab addchanges --diffbranch pre 45 hello.c\n";
			}
			return help;
		}
	};

	/**
	 * Each ref expands into local checkouts in execute, which reads this array's length directly,
	 * so it must be set before execution.
	 */
	private ILocalCheckoutsRef[] fileSpecs;

	@Command.Argument
	@ValidateBean.Ordering(2)
	@ValidateBean.Description("Local files or directories to scan for modified files")
	@ValidateBean.Token("file-spec")
	public void setFileSpecs(ILocalCheckoutsRef[] fileSpecs)
	{
		this.fileSpecs = fileSpecs;
	}

	public ILocalCheckoutsRef[] getFileSpecs()
	{
		return fileSpecs;
	}

	@ValidateBean.Optional
	@ValidateBean.Description("Comment used to upload files (default is \"Local changes\")")
	public void setUploadComment(String uploadComment)
	{
		this.uploadComment = uploadComment;
	}

	public String getUploadComment()
	{
		// Null means the option was not given and yields "Local changes"; an empty string is not
		// null and is returned unchanged.
		return ObjectUtils.defaultIfNull(uploadComment, "Local changes");
	}

	private String uploadComment = null;

	@ValidateBean.Token("diffbranch")
	@ValidateBean.Optional
	@ValidateBean.Description("(ClearCase only) specify either branch-name or \"predecessor\" to determine the earlier version for upload")
	public void setDiffBranch(String diffBranch)
	{
		this.diffBranchName = diffBranch;
	}

	public String getDiffBranch()
	{
		return this.diffBranchName;
	}

	/**
	 * Null selects the default predecessor for every file; a non-null value only affects ClearCase
	 * checkouts in createChangeset.
	 */
	private String diffBranchName = null;

	/**
	 * {@inheritDoc}
	 */
	protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException
	{
		monitor.subTask("Attaching changelist to review");
		// The 100 units are handed out as sub-monitors of 15, 20 and 65, which add up to the full
		// task.
		monitor.beginTask("Attaching Changelist to Review", 100);

		validateReviewForUploadTo(review, null, new SubProgressMonitor(monitor, 15));

		checkAbort(monitor);

		// The review's existing local paths are passed to every ref's checkout lookup below.
		List<File> currentFiles = DataModelUtils.getReviewLocalPaths(review);
		// Step 1 - Figure out what clients the files all belong to, if necessary.
		Map<IScmClientConfiguration, Set<IScmLocalCheckout>> checkoutsByClientConfig = new HashMap<IScmClientConfiguration, Set<IScmLocalCheckout>>();
		IProgressMonitor checkoutsMonitor = new SubProgressMonitor(monitor, 20);
		// Each file spec gets 100 units of this 20-unit slice; with 3 specs the slice is split
		// into 300 units.
		checkoutsMonitor.beginTask("Loading checkouts", fileSpecs.length * 100);
		for (ILocalCheckoutsRef checkoutRef : fileSpecs)
		{
			List<IScmLocalCheckout> checkouts = checkoutRef.getCheckouts(getScmOptions(), getAskUser(), currentFiles, new SubProgressMonitor(checkoutsMonitor, 100));

			for (IScmLocalCheckout checkout : checkouts)
			{
				IScmClientConfiguration clientConfig = checkout.getClientConfiguration();
				// The set is created on first sight of a configuration; LinkedHashSet keeps
				// discovery order and drops a checkout found twice, as when both "." and "foo.txt"
				// are given.
				if (!checkoutsByClientConfig.containsKey(clientConfig))
				{
					checkoutsByClientConfig.put(clientConfig, new LinkedHashSet<IScmLocalCheckout>());
				}
				checkoutsByClientConfig.get(clientConfig).add(checkout);
			}
		}
		// Fails before any upload when no spec produced a checkout.
		if (checkoutsByClientConfig.size() == 0)
		{
			throw new CollabClientInvalidInputException("No modified files found in the given directories");
		}

		checkAbort(monitor);

		// Entries come from a HashMap, so the order in which configurations are uploaded is not
		// fixed.
		IteratorWithProgress<Map.Entry<IScmClientConfiguration, Set<IScmLocalCheckout>>> itr = IteratorWithProgress.getIterator(checkoutsByClientConfig.entrySet(),
				"adding changes from checkouts", new SubProgressMonitor(monitor, 65));
		int numFilesUploaded = 0;
		while (itr.hasNext())
		{
			Map.Entry<IScmClientConfiguration, Set<IScmLocalCheckout>> entry = itr.next();
			IScmClientConfiguration clientConfig = entry.getKey();
			Set<IScmLocalCheckout> checkouts = entry.getValue();

			IProgressMonitor clientConfigMonitor = itr.getIterationProgressMonitor();

			clientConfigMonitor.beginTask("Adding changes managed by " + clientConfig.getDisplayableConfiguration(), 100);
			monitor.subTask("Adding changes managed by " + clientConfig.getDisplayableConfiguration());
			// Allow the user to change the set of files that AddChanges does
			// something with.
			checkouts = getClient().selectFiles(clientConfig, checkouts, new SubProgressMonitor(clientConfigMonitor, 20));
			if (checkouts.isEmpty())
			{
				continue;
			}

			checkAbort(clientConfigMonitor);

			// Per-configuration units are 20 for selection, 15 for building the changeset, 60 for
			// upload and 5 at the end, totalling 100.
			ScmChangeset changeset = createChangeset(checkouts, new SubProgressMonitor(clientConfigMonitor, 15));

			checkAbort(monitor);

			monitor.subTask("Sending file contents to " + Product.current.getProductName() + " server");
			// Every checkout in the set shares this configuration, so the first one is enough to
			// pick the server-side Scm.
			Scm scm = review.getEngine().scmByLocalCheckout(SmartBearUtils.getFirstObject(checkouts));
			Changelist change;
			try
			{
				// Each upload gets a fresh GUID, the current UTC time and the configuration's user
				// name as author.
				change = scm.uploadChangeset(new Scm.ChangesetParameters(changeset, getUploadComment()).setGuid(Hashing.getGuid()).setDate(UtcDateUtils.UTC()).setAuthor(clientConfig.getUserName()), new SubProgressMonitor(
						clientConfigMonitor, 60));
			}
			catch (IOException e)
			{
				// Changelists from configurations handled earlier in the loop have already been
				// attached and stay on the review when this is thrown.
				throw new CollabClientException("Could not upload changes", e);
			}

			checkAbort(monitor);

			monitor.subTask("Attaching " + checkouts.size() + " files to " + review.getDisplayText(true));

			review.addChangelist(change, getCurrentUser());
			// Counts files from every configuration that went through upload, so zero means each
			// selection came back empty.
			numFilesUploaded += checkouts.size();
			clientConfigMonitor.worked(5);
		}

		// When the user deselected everything, the command ends as cancelled rather than as a
		// success.
		if (numFilesUploaded > 0)
		{
			monitor.subTask("Local changes successfully attached to " + review.getDisplayText(true));
			monitor.done();
		}
		else
		{
			throw new OperationCanceledException("No files were selected for upload");
		}
	}

	private ScmChangeset createChangeset(Set<IScmLocalCheckout> checkouts, IProgressMonitor monitor) throws CollabClientException
	{
		// Read once so every file in this changeset uses the same branch choice.
		String diffBranchName = getDiffBranch();

		ScmChangeset changelist = new ScmChangeset();
		String msg = "Collecting " + checkouts.size() + " files for review";
		// One unit per checkout, each consumed by a one-unit sub-monitor in the loop.
		monitor.beginTask(msg, checkouts.size());
		monitor.subTask(msg);
		for (IScmLocalCheckout file : checkouts)
		{
			msg = "Adding " + file.getLocalPath();
			monitor.subTask(msg);

			// Only ClearCase checkouts honour the diff branch; checkouts from other SCMs fall
			// through to the default predecessor even when the option is set.
			if (diffBranchName != null && file instanceof ClearCaseLocalCheckout)
			{
				// use a different branch from the current version as the
				// previous version.
				IScmVersion previous = ((ClearCaseLocalCheckout) file).getBranchPredecessor(diffBranchName, new SubProgressMonitor(monitor, 1));
				changelist.addLocalCheckout(file, previous);
			}
			else
			{
				// the default, just use our predecessor
				changelist.addLocalCheckout(file, true, new SubProgressMonitor(monitor, 1));
			}
			// Checked after each file so a cancel stops collection between files instead of after
			// the whole set.
			checkAbort(monitor);
		}
		monitor.done();

		return changelist;
	}

	/**
	 * Get the list of files that have been reverted to their original state
	 * since the last update. This will be all files that are under the
	 * specified directory and were modified before but are not modified now.
	 *
	 * @param dir                    The directory to use as the root for the reverted files.
	 * @param modifiedFiles          The files the user has modified.
	 * @param previouslyModifiedFiles The list of files that were modified previously for the specified
	 *                               directory.
	 * @return A list of files that we previously believed were modified but in
	 * fact no longer are modified.
	 */
	public static List<File> getRevertedFiles(File dir, Collection<IScmLocalCheckout> modifiedFiles, List<File> previouslyModifiedFiles)
	{
		// The first pass keeps only earlier-modified files under dir, e.g. dir /w with earlier
		// [/w/a.c, /w/b.c, /x/c.c] keeps [/w/a.c, /w/b.c].
		List<File> revertedFiles = new ArrayList<File>();
		for (File prevModFile : previouslyModifiedFiles)
		{
			if (PathUtils.isParentPath(dir, prevModFile, false))
			{
				revertedFiles.add(prevModFile);
			}
		}
		for (IScmLocalCheckout modifiedFile : modifiedFiles)
		{
			// The second pass removes files that are still modified, matched by File equality on
			// the canonical path; in the example, a still-modified a.c leaves [/w/b.c].
			// List.remove drops only the first match, so a path listed twice earlier keeps one
			// copy.
			revertedFiles.remove(new File(PathUtils.canonicalize(modifiedFile.getLocalPath())));
		}

		return revertedFiles;
	}
}
