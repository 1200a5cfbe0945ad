/*
 * Turns a file spec into SCM local checkouts for adding changes. The spec is expanded into paths,
 * and an SCM configuration is found for each path through ScmUtils.requireScm. A directory then
 * yields its modified files plus its reverted files, while a plain file yields its checkout or an
 * uncontrolled-file entry. Each path's monitor gets 100 units, with 20 spent on finding the SCM
 * and 80 on collecting checkouts.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.ccollab.client.commands.CommandAddChanges;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmRevertedLocalCheckout;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class FileSpecLocalCheckoutRef implements ILocalCheckoutsRef {
	public FileSpecLocalCheckoutRef(String fileSpec) {
		this.fileSpec = fileSpec;
	}

	/**
	 * Resolves the file spec to local checkouts.
	 * @return list of local checkouts
	 * @throws CollabClientException
	 */
	public List<IScmLocalCheckout> getCheckouts(IScmOptions options, IAskUser askUser, List<File> previouslyModifiedFiles, IProgressMonitor monitor)
			throws CollabClientException {
		// Results keep path order, and within a directory the modified files come before the
		// reverted ones. Any failure throws and discards whatever was gathered so far.
		final List<File> files = getResolvedPaths();
		final List<IScmLocalCheckout> selectedFiles = new ArrayList<IScmLocalCheckout>();

		final IteratorWithProgress<File> fileItr = IteratorWithProgress.getIterator(files, "Resolving filespec to localcheckouts", monitor);
		for (File file : fileItr) {
			final IProgressMonitor pathMonitor = fileItr.getIterationProgressMonitor();
			pathMonitor.beginTask("Resolving path", 100);
			final IScmClientConfiguration clientConfig = ScmUtils.requireScm(file, options, askUser, new SubProgressMonitor(pathMonitor, 20), CommandAddChanges.VALID_SCMS);
			// requireScm is limited to CommandAddChanges.VALID_SCMS. A null result stops the whole
			// resolution with ScmConfigurationException.
			if (clientConfig == null) {
				throw new ScmConfigurationException("Could not determine SCM configuration for '" + file + "'");
			}
			selectedFiles.addAll(getCheckouts(clientConfig, file, previouslyModifiedFiles, new SubProgressMonitor(pathMonitor, 80)));
			pathMonitor.done();
		}
		monitor.done();
		return selectedFiles;
	}

	public List<File> getResolvedPaths() {
		// Guava's Lists.transform returns a lazy view, so a new File is built each time an element
		// is read. The path expansion itself runs once per call.
		final List<String> paths = Arrays.asList(PathUtils.expandPaths(new String[] {fileSpec}, false));
		return Lists.transform(paths,
				new Function<String, File>() {
					public File apply(String path) {
						return new File(path);
					}
				}
		);
	}

	private List<IScmLocalCheckout> getCheckouts(IScmClientConfiguration clientConfig, File file, List<File> previouslyModifiedFiles, IProgressMonitor monitor) throws CollabClientException {
		List<IScmLocalCheckout> checkouts;
		// Of the directory's 100 units, 80 go to the scan for modified files and 20 to loading
		// reverted files.
		if (file.isDirectory()) {
			LOG.debug("found directory: " + file);
			monitor.beginTask("scanning directory", 100);
			checkouts = new ArrayList<IScmLocalCheckout>();

			monitor.subTask("Scanning directory " + file + " for modified files");
			final List<IScmLocalCheckout> filesInDirectory = clientConfig.getModifiedFiles(file, new SubProgressMonitor(monitor, 80));
			// A null scan result is an error. An empty list is allowed and simply adds no modified
			// checkouts.
			if (filesInDirectory == null) {
				throw new CollabClientException("Couldn't scan directory for modified files.");
			}

			LOG.debug("found " + filesInDirectory.size() + " modified files in " + file);
			checkouts.addAll(filesInDirectory);

			// CommandAddChanges.getRevertedFiles is given the directory, its modified checkouts
			// and previouslyModifiedFiles. Each file it returns is looked up and wrapped as
			// ScmRevertedLocalCheckout, and a null lookup skips that file.
			final IteratorWithProgress<File> itr = IteratorWithProgress.getIterator(CommandAddChanges.getRevertedFiles(file, filesInDirectory, previouslyModifiedFiles),
					"loading reverted files",
					new SubProgressMonitor(monitor, 20));
			while (itr.hasNext()) {
				final IScmLocalCheckout revertedCheckout = clientConfig.getLocalCheckout(itr.next(), itr.getIterationProgressMonitor());
				if (revertedCheckout != null) {
					checkouts.add(new ScmRevertedLocalCheckout(revertedCheckout));
				}
			}
			monitor.done();
		} else {
			LOG.debug("found file: " + file);
			monitor.subTask("Getting status of file " + file);
			IScmLocalCheckout checkout = clientConfig.getLocalCheckout(file, monitor);
			// A file the SCM reports no checkout for is still included as an uncontrolled file, so
			// a plain-file path contributes exactly one entry.
			if (checkout == null) {
				LOG.debug("Treating '" + file + "' as uncontrolled.");
				checkout = ScmUtils.getUncontrolledFile(file);
			}
			checkouts = Collections.singletonList(checkout);
		}
		return checkouts;
	}

	private final String fileSpec;

	private static final Log LOG = LogFactory.getLog(FileSpecLocalCheckoutRef.class);
}
