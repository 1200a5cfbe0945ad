/*
 * Uploads local files to a review as whole-file changelists. validate checks that each argument is
 * an existing regular file. execute then canonicalizes the files, detects an SCM for each one and
 * groups the resulting local checkouts by server-side Scm in groupCheckoutsByScm; any file whose
 * SCM cannot be found falls back to NoneSystem. uploadCheckouts then builds changesets per Scm,
 * uploads each one, and adds every returned changelist to the review. The relativeTo option
 * changes the uploaded depot path of unmanaged files only.
 */
package com.welvitro.ccollab.client.commands;

import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.IFileListRef;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmLocalCheckoutWrapper;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.FileMath;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class CommandAddFiles extends AbstractCreateReviewCommand
{
	
	/**
	 * The null collection passed last is this descriptor's SCM-system argument; the help text
	 * documents the "new" and review-number forms of the review argument.
	 */
	public static final ICommandDescriptor DESCRIPTOR = initCommandDescriptor();

	private static ICommandDescriptor initCommandDescriptor()
	{
		return new SimpleCommandDescriptor(CommandAddFiles.class,
				"addfiles",
				"attaches local files to a review without diffs",
				"Uploads local files to the " + 
				Product.current.getProductName() +
				" server.  Files " +
				"are uploaded without a \"previous version\" so the entire file will be shown " +
				"without differences.\n" +
				"\n" +
				"If you upload the same file path on more than one occasion, the server will " +
				"start making diffs of each version against the previous.\n" +
				"\n" +
				"The server displays the full file system path of the files, unless you specify " +
				"the --relative-to option.\n" +
				"\n" +
				"It is an error to specify a directory " +
				"or a file that does not exist.\n" +
				"\n" +
				"For example, to upload files foo.txt and c:\\dev\\bar.txt into a brand new review:\n" +
				"\n" +
				"\tccollab addfiles new foo.txt c:\\dev\\bar.txt\n" +
				"\n" +
				"To upload file c:\\dev\\bar.txt into review #62:\n" +
				"\n" +
				"\tccollab addfiles 62 c:\\dev\\bar.txt", (Collection)null);
	}
	
	/**
	 * Every known SCM from ScmUtils.SCMS, with NoneSystem appended last, so that requireScm can
	 * also consider the unmanaged system during detection.
	 */
	private static final List<IScmSystem> SCM_SYSTEMS = initScmSystems();

	private static List<IScmSystem> initScmSystems()
	{
		return new ImmutableList.Builder<IScmSystem>().addAll(ScmUtils.SCMS).add(NoneSystem.INSTANCE).build();
	}
	
	private static final String DEFAULT_UPLOAD_COMMENT = "Local changes";

	private static final Log LOG = LogFactory.getLog(CommandAddFiles.class);
	/**
	 * Used as the changelist comment for every upload this command makes, unless setUploadComment
	 * replaces it.
	 */
	private String uploadComment = DEFAULT_UPLOAD_COMMENT;
	
	/**
	 * Stays null unless --relative-to is given; only getRelativePathCheckouts reads it, and only
	 * for checkouts grouped under NoneSystem.
	 */
	private File relativeTo = null;
	private IFileListRef[] fileRefs;

	@Override
	public void validate() throws ValidateBean.ValidationException
	{
		// Base-class validation runs before the per-file checks below.
		super.validate();
		
		// The first null, missing or directory entry stops validation with a ValidationException
		// that names the file.
		for (File file : getFiles())
		{
		
			if (file == null)
			{
				throw new ValidateBean.ValidationException("NULL file given.");
			}
			if (! file.exists())
			{
				throw new ValidateBean.ValidationException("File does not exist: " + file);
			}
			if (file.isDirectory())
			{
				throw new ValidateBean.ValidationException("Expected file but found directory: " + file);
			}
		}
	}
	
	@Override
	protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException
	{
		monitor.subTask("Attaching files to review");
		
		// The 100 units are split as 10 for review validation, 25 for SCM lookup and 65 for
		// uploading.
		monitor.beginTask("Attaching files to Review", 100);
		validateReviewForUploadTo(review, null, new SubProgressMonitor(monitor, 10));
		checkAbort(monitor);
		
		List<File> files = getFiles();
		// An empty file list ends the command before any SCM lookup, so nothing is added to the
		// review.
		if (files.isEmpty())
		{
			monitor.subTask("No files given");
			monitor.done();
			return;
		}
		
		checkAbort(monitor);

		monitor.subTask("Getting SCM information for files");

		SetMultimap<Scm, IScmLocalCheckout> checkoutsByScm = groupCheckoutsByScm(files, review, new SubProgressMonitor(monitor, 25));
		
		monitor.subTask("Sending file contents to " + Product.current.getProductName() + " server");

 		uploadCheckouts(checkoutsByScm, review, new SubProgressMonitor(monitor, 65));
 		
		monitor.subTask("Local changes successfully attached to " + review.getDisplayText(true));
		monitor.done();
	}

	/**
	 * Each Scm key gets a two-unit monitor: one unit for building changesets and one for uploading
	 * them. The finally block closes that monitor even when an upload throws.
	 */
	private void uploadCheckouts(SetMultimap<Scm, IScmLocalCheckout> checkoutsByScm, Review review,
			IProgressMonitor monitor) throws CollabClientException
	{

		IteratorWithProgress<Scm> scmItr = IteratorWithProgress.getIterator(
				checkoutsByScm.keySet(), "Sending file contents to "
						+ Product.current.getProductName() + " server", monitor);

		for (Scm scm : scmItr)
		{
			IProgressMonitor scmMonitor = scmItr.getIterationProgressMonitor();

			try
			{
				scmMonitor.beginTask("Uploading checkouts for SCM " + scm.getTitle(), 2);
				
				{
					Set<ScmChangeset> changesets = getChangesets(checkoutsByScm,
							scm, new SubProgressMonitor(scmMonitor, 1));

					uploadChangesets(scm, changesets, review,
							new SubProgressMonitor(scmMonitor, 1));
				}
			}
			finally
			{
				scmMonitor.done();
			}
		}

	}

	/**
	 * Builds the changesets for one Scm group. Unmanaged checkouts each get a fresh ScmChangeset,
	 * so three loose files become three changelists. Managed checkouts all go into the single
	 * changeset created before the loop, so three files under one SCM become one changelist.
	 */
	private Set<ScmChangeset> getChangesets(
			SetMultimap<Scm, IScmLocalCheckout> checkoutsByScm, Scm scm,
			IProgressMonitor monitor) throws CollabClientException
	{
		Set<IScmLocalCheckout> revisions;
		// NoneSystem checkouts are first swapped for wrappers whose depot path is relative to
		// --relative-to, when that option is set.
		if (NoneSystem.INSTANCE.equals(scm.getScmSystem()))
		{
			// For unmanaged files, use the path relative to --relative-to if given.
			revisions = getRelativePathCheckouts(checkoutsByScm.get(scm));
		}
		else
		{
			revisions = checkoutsByScm.get(scm);
		}
		IteratorWithProgress<IScmLocalCheckout> revisionsItr =
				IteratorWithProgress.getIterator(revisions,
						"Attaching revisions to changeset", monitor);
		Set<ScmChangeset> changesets = new HashSet<ScmChangeset>();
		// Unmanaged files each get their own changeset; managed ones share one.
		boolean createNew = NoneSystem.INSTANCE.equals(scm.getScmSystem());
		// For a managed SCM this instance collects every checkout. For NoneSystem it is replaced
		// on each pass. If the group is empty, nothing is added and an empty set is returned.
		ScmChangeset changeset = new ScmChangeset();
		for (IScmLocalCheckout checkout : revisionsItr)
		{
			IProgressMonitor checkoutMonitor = 
				revisionsItr.getIterationProgressMonitor();
			try
			{
				checkoutMonitor.beginTask("Adding local checkout to " +
						"changeset", 1);
				if (createNew)
				{
					changeset = new ScmChangeset();
				}
				changeset.addLocalCheckout(checkout, false, new SubProgressMonitor(
						checkoutMonitor, 1));
				changesets.add(changeset);
			}
			finally
			{
				checkoutMonitor.done();
			}
		}
		return changesets;
	}

	/**
	 * Uploads each changeset with getUploadComment() and attaches the resulting changelist to the
	 * review as the current user. IOException is rethrown as ScmCommunicationException.
	 * Changelists added before a failure stay on the review.
	 */
	private void uploadChangesets(Scm scm, Set<ScmChangeset> changesets,
			Review review, IProgressMonitor monitor)
					throws CollabClientException
	{
		IteratorWithProgress<ScmChangeset> changesetItr = IteratorWithProgress
				.getIterator(changesets, "Uploading local checkout", monitor);
		for (ScmChangeset changeset : changesetItr)
		{
			IProgressMonitor changesetMonitor =
					changesetItr.getIterationProgressMonitor();
			try
			{
				changesetMonitor.beginTask("Adding changeset to review", 1);
				try
				{
					Changelist changelist = scm.uploadChangeset(new Scm.ChangesetParameters(changeset, getUploadComment()),
							new SubProgressMonitor(changesetMonitor, 1));
					review.addChangelist(changelist, getCurrentUser());
				}
				catch (IOException e)
				{
					throw new ScmCommunicationException(e);
				}
			}
			finally
			{
				changesetMonitor.done();
			}
		}
	}

	/**
	 * Maps each file to its local checkout and groups the checkouts by the Scm that the review's
	 * engine reports for them. Each file gets 100 units: 20 for SCM detection and 80 for reading
	 * the checkout.
	 */
	private SetMultimap<Scm, IScmLocalCheckout> groupCheckoutsByScm(List<File> files,
			Review review, IProgressMonitor monitor) throws CollabClientException
	{

		SetMultimap<Scm, IScmLocalCheckout> checkoutsByScm =
				HashMultimap.create();
		// Lists.transform returns a lazy view, so canonicalization runs as the iterator reaches
		// each file rather than up front.
		List<File> canonicalFileList = Lists.transform(files, new Function<File, File>()
				{
					public File apply(File from)
					{
						return PathUtils.getCanonicalFile(from, true);
					}
				});
		IteratorWithProgress<File> itr = IteratorWithProgress.getIterator(canonicalFileList,
				"Getting SCM information for files", monitor);
		for (File file : itr)
		{
			IProgressMonitor fileMonitor = itr.getIterationProgressMonitor();
			fileMonitor.beginTask("Getting local version of file", 100);
			IScmClientConfiguration clientConfig;
			try
			{
				clientConfig = requireScm(file,
						new SubProgressMonitor(fileMonitor, 20), SCM_SYSTEMS);
			}
			catch (ScmConfigurationException e)
			{
				// If the user's SCM option names a known system, the message names that system;
				// otherwise a generic message is used. Both paths fall back to NoneSystem, so
				// detection failure is never fatal.
				String scmOption = getScmOptions().getScm();
				String message;
				if (StringUtils.isNotBlank(scmOption) && ScmUtils
						.getScmSystemFromToken(scmOption) != null)
				{

					message =
							Strings
									.substitute(
											"File ''{0}'' does not appear to be managed by ''{1}''"
													+ " - uploading as unmanaged file",
											new String[] { file.toString(),
													ScmUtils.getScmSystemFromToken(
															scmOption).getName() });
				}
				else
				{
					message =
							"Could not determine SCM system for file '" + file
									+ "' - uploading as unmanaged file";
				}
				LOG.debug(message, e);
				monitor.subTask(message);
				clientConfig = NoneSystem.INSTANCE;
			}
			IScmLocalCheckout checkout = clientConfig.getLocalCheckout(file,
					new SubProgressMonitor(fileMonitor, 80));
			// A detected SCM may still not manage the file. In that case the file is retried as
			// unmanaged with a NullProgressMonitor, because fileMonitor's 80 units were already
			// given to the first attempt.
			if (checkout == null)
			{
				String message =
						Strings
								.substitute(
										"File ''{0}'' does not appear to be managed by ''{1}''"
												+ " - uploading as unmanaged file",
										new String[] { file.toString(),
												clientConfig.getScmSystem().getName() });
				LOG.debug(message, null);
				monitor.subTask(message);
				clientConfig = NoneSystem.INSTANCE;
				checkout =
						clientConfig.getLocalCheckout(file,
								new NullProgressMonitor());
			}
			// The engine's Scm for the checkout is the grouping key. Files from the same SCM
			// server therefore share one upload batch in uploadCheckouts.
			Scm scm = review.getEngine().scmByLocalCheckout(checkout);
			checkoutsByScm.put(scm, checkout);
			fileMonitor.done();
		}
		return checkoutsByScm;
	}
	
	/**
	 * Wraps the checkouts so that their depot path is relative to --relative-to, if it was given.
	 */
	private Set<IScmLocalCheckout> getRelativePathCheckouts(final Set<IScmLocalCheckout> checkouts)
			throws CollabClientInvalidInputException
	{
		// The input set is returned unchanged when relativeTo is unset or the set is null or
		// empty.
		if (relativeTo != null && checkouts != null && ! checkouts.isEmpty())
		{
			Set<IScmLocalCheckout> relativeCheckouts = new HashSet<IScmLocalCheckout>(checkouts.size());
			for (IScmLocalCheckout checkout : checkouts)
			{
				final File file = checkout.getLocalPath();
				final File relativeFile;
				{
					try
					{
						relativeFile = FileMath.getRelativeFile(this.relativeTo, file);
					}
					catch (IllegalArgumentException e)
					{
						// A relative-path failure from FileMath is reported as invalid user input
						// that names --relative-to.
						throw new CollabClientInvalidInputException("Invalid --relative-to: " + e.getMessage(), e);
					}
				}
				// The anonymous wrapper overrides only getDepotPath; every other call is delegated
				// to the wrapped checkout. relativeFile is computed once per checkout and
				// captured.
				relativeCheckouts.add(new ScmLocalCheckoutWrapper(checkout)
				{
					@Override
					public String getDepotPath(IProgressMonitor monitor)
							throws ScmCommunicationException
					{
						return relativeFile.getPath();
					}
				});
			}
			return relativeCheckouts;
		}
		else
		{
			return checkouts;
		}
	}
	
	/**
	 * Called by both validate and execute, so the file references are resolved again on each call.
	 */
	private List<File> getFiles()
	{
		return IFileListRef.Util.getFileList(getFilePaths());
	}
	
	/**
	 * Positional argument, ordered second, shown in help under the token file-path.
	 */
	@Command.Argument
	@ValidateBean.Ordering(2)
	@ValidateBean.Token("file-path")
	@ValidateBean.Description("Local files to upload")
	public void setFilePaths(IFileListRef[] files)
	{
		this.fileRefs = files;
	}
	
	@ValidateBean.Optional
	@ValidateBean.Description("Comment used to upload files (default is \"" + DEFAULT_UPLOAD_COMMENT + "\")")
	public void setUploadComment(String uploadComment)
	{
		this.uploadComment = uploadComment;
	}

	@ValidateBean.Optional
	@ValidateBean.Description("Absolute parent path to calculate file-paths relative to if no SCM system")
	public void setRelativeTo(File relativeTo)
	{
		this.relativeTo = relativeTo;
	}

	public String getUploadComment()
	{
		return uploadComment;
	}
	
	public IFileListRef[] getFilePaths()
	{
		return this.fileRefs;
	}
	
	public File getRelativeTo()
	{
		return relativeTo;
	}

	
}
