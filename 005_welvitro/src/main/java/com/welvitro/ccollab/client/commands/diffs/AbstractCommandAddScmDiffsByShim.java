/*
 * Runs an SCM's diff command through a diff shim and uploads each changed file's base and modified
 * content as versions, then attaches the new changelist to the review. execute creates a temp file
 * that the shim writes file contents into. executeScmDiff runs the command and splits its stdout
 * at a marker line into DiffFile entries, filled by the subclass's loadFileInfo. uploadFiles then
 * reads the temp file through one open stream, making one visitShimOutput call with a fresh
 * ShimVisitor for each DiffFile in list order. Subclasses supply the SCM system, command name,
 * command line and per-file stdout parsing.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.CollabClientUnexpectedException;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientFileException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ICommandLine;
import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.IDebugArgsProvider;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.diffs.DiffParsingException;
import com.welvitro.scm.IScmSystem;
import com.welvitro.util.Hashing;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Streams;
import com.welvitro.util.Strings;
import com.welvitro.util.UtcDateUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public abstract class AbstractCommandAddScmDiffsByShim extends AbstractCommandAddDiffs {
	/**
	 * Upper bound on the bytes of one file's content that visitFile reads into memory; any bytes
	 * beyond it are skipped in the stream.
	 */
	protected final static int MAX_FILE_CONTENT_SIZE = 8388608;
	private static final Log LOG = LogFactory.getLog(AbstractCommandAddScmDiffsByShim.class);

	public abstract IScmSystem getScmSystem();
	
	public abstract String getHumanReadableCommandName();

	/**
	 * Must return a command that runs the SCM diff with the user's arguments and invokes the shim
	 * at shimExePath with shimArgs, so the shim writes into the temp file.
	 */
	protected abstract ICommandLine getDiffCommand(IScmOptions options, List<String> userDiffArgs, String shimExePath, List<String> shimArgs);
	
	/**
	 * Receives the stdout lines seen since the previous marker line, or since the start of output
	 * for the first file. It may leave scmServerPath unset, in which case visitHeader relies on
	 * the paths in the shim header.
	 */
	protected abstract void loadFileInfo(List<String> output, DiffFile info);

	@Override
	@Command.Argument
	@ValidateBean.Ordering(2)
	@ValidateBean.Optional
	@Command.Consuming
	@ValidateBean.Token("user-diff-arg")
	@ValidateBean.Description("Command-line arguments to pass directly to the diff command.")
	public void setUserDiffArgs(String[] args) { this.userDiffArgs = args; }
	public String[] getUserDiffArgs() { return userDiffArgs; }
	/**
	 * An empty default lets Arrays.asList and joinCommandLine run without a null check when no
	 * diff arguments are given.
	 */
	private String[] userDiffArgs = ArrayUtils.EMPTY_STRING_ARRAY;
	
	@SuppressWarnings("unused")
	@Override
	protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException {
		File shimResultTempFile = null;
		final IScmSystem scmSystem = getScmSystem();
		
		monitor.subTask("Attaching "+scmSystem.getName()+" Diffs to Review");
		monitor.beginTask("Attaching "+scmSystem.getName()+" Diffs to Review", 100);
		// Progress units add up to 100: 5 for validation, 30 for the diff, 60 for the upload and 5
		// for attaching.
		validateReviewForUploadTo(review, null, new SubProgressMonitor(monitor, 5));

		// Declared outside the try so it is still in scope after the finally block has run.
		final Changelist change;
		try {
			try {
				shimResultTempFile = PathUtils.createTempFile("smartbearshim", null);
				LOG.debug("Shim results stored at: "+shimResultTempFile);
			} catch (IOException e) {
				throw new CollabClientFileException("Unable to create temporary file", shimResultTempFile, e);
			}
			
			final List<DiffFile> diffFiles;
			try {
				diffFiles = executeScmDiff(shimResultTempFile, new SubProgressMonitor(monitor, 30));
			} catch (IOException e) {
				throw new ScmCommunicationException("I/O error running the diff command: "+e.getMessage(), e);
			}
			
			// An empty list means stdout held no marker line, so the shim reported no files.
			if (diffFiles.isEmpty()) {
				throw new CollabClientInvalidInputException("No modified files found in diff");
			}
			
			try {
				change = uploadFiles(scmSystem, diffFiles, shimResultTempFile, new SubProgressMonitor(monitor, 60));
			} catch (DiffParsingException e) {
				throw new CollabClientException("Error parsing diff input: "+e.getMessage(), e);
			}
		} finally {
			// With debug logging on, the temp file is kept so the shim output at the path logged
			// above can be inspected.
			if (!LOG.isDebugEnabled() && shimResultTempFile != null) {
				shimResultTempFile.delete();
			}
		}
		
		monitor.subTask("Associating changes with review...");
		// Reached only when the upload finished without an exception.
		review.addChangelist(change, getCurrentUser());
		monitor.worked(5);
		monitor.subTask("Changes successfully attached to "+review.getDisplayText(true));
		monitor.done();
	}

	/**
	 * A description of a file we are going to diff and upload
	 */
	protected static final class DiffFile {
		/**
		 * The name of the file including any SCM host and path information required
		 * for the SCM command-line client to fetch the file.
		 */
		String scmServerPath;
	}

	/**
	 * Gather file information from SCM and uploades it into the diff file
	 * so that the Java code parsing the diff file can read the files. Returns
	 * a list of the files it found in the shim created diff, whose contents are
	 * now in the given {@code shimResultTempFile}. 
	 */
	private List<DiffFile> executeScmDiff(File shimResultTempFile, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
		// Gets one DiffFile per marker line, in the order the markers appear in stdout.
		final ArrayList<DiffFile> files = new ArrayList<DiffFile>();
		final String progressMessage = "Querying "+getScmSystem().getName()+" server for diffs";
		monitor.beginTask(progressMessage, IProgressMonitor.UNKNOWN);
		monitor.subTask(progressMessage);
		final File shimExeFile = SmartBearDiffShim.getShimExe();
		// shimArgs point the shim at shimResultTempFile, which is where uploadFiles later reads
		// the contents from.
		final ICommandLine cmdlineImpl = getDiffCommand(getScmOptions(), Arrays.asList(getUserDiffArgs()), PathUtils.canonicalize(shimExeFile), SmartBearDiffShim.getShimArgs(shimResultTempFile));
		monitor.worked(1);
		// The command runs to its end. When it fails, its stderr goes to processStderr before
		// stdout is read, so the SCM's own error (such as svn's "No such revision") reaches the
		// user; on success stderr holds at most the shim's warnings.
		final ShimDiffCommandLine cmdline = new ShimDiffCommandLine(cmdlineImpl);
		if (CommandLine.executeCommandLine(cmdline, null) != 0 && cmdline.stderrLines != null) {
			cmdlineImpl.processStderr(cmdline.stderrLines);
		}
		final List<String> stdoutLines = cmdline.stdoutLines;
		// Buffers the lines since the last marker. Lines after the final marker are never handed
		// to loadFileInfo.
		final ArrayList<String> previousLines = new ArrayList<String>();
		for (String line : stdoutLines) {
			LOG.debug(line);
			// The line is trimmed before comparing, so the marker still matches when it has
			// surrounding whitespace or a trailing carriage return.
			if ("SMART BEAR SHIM DATA MARKER - 2a9bc38994b49339925ac0761b70cb9e".equals(line.trim())) {
				final DiffFile file = new DiffFile();
				loadFileInfo(previousLines, file);
				files.add(file);
				previousLines.clear();
			} else {
				previousLines.add(line);
			}
			// The task was begun with UNKNOWN total work, so each line only advances an indefinite
			// progress indicator.
			monitor.worked(1);
		}
		monitor.done();
		return files;
	}

	/** The diff command, with its standard output and error kept as lines for executeScmDiff. */
	private static final class ShimDiffCommandLine implements ICommandLineText, IDebugArgsProvider {
		final ICommandLine cmd;
		final List<String> stdoutLines = new ArrayList<String>();
		/**
		 * Stays null until processStderr is called, which is why executeScmDiff checks it before
		 * forwarding.
		 */
		String[] stderrLines;
		ShimDiffCommandLine(ICommandLine cmd) { this.cmd = cmd; }
		public String getExe() { return cmd.getExe(); }
		public List<String> getArgs() { return cmd.getArgs(); }
		public String getStdin() { return cmd.getStdin(); }
		public Charset getIOCharset() { return cmd.getIOCharset(); }
		public Map<String, String> getAdditionalEnvironmentVariables() { return cmd.getAdditionalEnvironmentVariables(); }
		public File getWorkingDirectory() throws ScmCommunicationException { return cmd.getWorkingDirectory(); }
		/**
		 * Keeps stderr instead of handling it, so executeScmDiff can decide whether the wrapped
		 * command's processStderr sees it.
		 */
		public void processStderr(String[] stderr) { stderrLines = stderr; }
		/**
		 * Appends rather than replaces, so the lines from every call are kept in order.
		 */
		public void processStdout(String[] stdout, IProgressMonitor monitor) { stdoutLines.addAll(Arrays.asList(stdout)); }
		// Passwords stay hidden in the debug log where the command hides them.
		public List<String> getDebugArgs() { return cmd instanceof IDebugArgsProvider ? ((IDebugArgsProvider) cmd).getDebugArgs() : getArgs(); }
		public Map<String, String> getDebugEnvironmentVariables() { return cmd instanceof IDebugArgsProvider ? ((IDebugArgsProvider) cmd).getDebugEnvironmentVariables() : getAdditionalEnvironmentVariables(); }
	}

	/**
	 * Creates two changelists: the current one, which is returned and holds modified versions, and
	 * a placeholder that holds base versions. Progress is 5 and 5 for the two changelists plus 90
	 * for the files, 100 in all.
	 */
	private Changelist uploadFiles(IScmSystem scmSystem, List<DiffFile> diffFiles, File shimResultTempFile, IProgressMonitor monitor) throws DiffParsingException, DataModelException, CollabClientFileException {
		final String progressMessage = "Uploading "+diffFiles.size()+" files to the server";
		monitor.beginTask(progressMessage, 100);
		monitor.subTask(progressMessage);
		/* Generate a comment for the upload if the user didn't specify one */
		String uploadComment = getUploadComment();
		if (uploadComment == null) {
			final StringBuilder sb = new StringBuilder(300);
			sb.append("Generated by " + scmSystem.getName() + " using:\n");
			sb.append(getHumanReadableCommandName());
			sb.append(' ').append(Strings.joinCommandLine(getUserDiffArgs()));
			uploadComment = sb.toString();
		}
		final java.util.Date date = UtcDateUtils.UTC();
		final Scm scm = getEngine().scmForDiffs(scmSystem, null);
		final Changelist changelist = scm.getEngine().changelistCreate(null, scm, Hashing.getGuid(), date, SystemUtils.USER_NAME, uploadComment);
		if (changelist == null) return null;
		monitor.worked(5);
		// The placeholder is dated 60*60*1000 = 3,600,000 ms, which is one hour before the current
		// changelist.
		final Changelist changelistPrevious = scm.getEngine().changelistCreate(null, scm, Hashing.getGuid(), UtcDateUtils.UTC(date.getTime() - 60*60L*1000L), SystemUtils.USER_NAME, "previous version placeholder for "+changelist.getId());
		if (changelistPrevious == null) return null;
		monitor.worked(5);
		FileInputStream dataInputStream;
		try {
			dataInputStream = new FileInputStream(shimResultTempFile);
		} catch (IOException e) {
			throw new CollabClientFileException("Cannot create temporary file", shimResultTempFile, e);
		}
		try {
			final IProgressMonitor fileUploadMonitor = new SubProgressMonitor(monitor, 90);
			fileUploadMonitor.beginTask("Uploading files", diffFiles.size());
			// Every visit consumes the next file's record from the same stream, so the DiffFile
			// order must match the record order in the shim output.
			for (DiffFile file : diffFiles) {
				SmartBearDiffShim.visitShimOutput(dataInputStream, new ShimVisitor(file, changelist, changelistPrevious, fileUploadMonitor));
				fileUploadMonitor.worked(1);
			}
			fileUploadMonitor.done();
		} catch (IOException e) {
			throw new CollabClientUnexpectedException("Error reading from diff shim output file", e);
		} catch (CollabClientException e) {
			throw new CollabClientUnexpectedException(e);
		} finally {
			// The stream is closed whether the loop finished or threw.
			IOUtils.closeQuietly(dataInputStream);
		}
		monitor.done();
		return changelist;
	}


	/**
	 * Handles one DiffFile's record. visitHeader first fixes the paths and change type, then
	 * visitFile runs for each side, with index 0 as the base and any other index as the modified
	 * side. The modified version is linked to versionPrevious only if the base side was visited
	 * before it.
	 */
	private static class ShimVisitor implements SmartBearDiffShim.IShimVisitor {
		final Changelist changelistCurrent;
		final Changelist changelistPrevious;
		final DiffFile diffFile;
		final IProgressMonitor monitor;
		String prevDepotPath, currDepotPath;
		ChangeType changeType;
		Version versionCurrent;
		Version versionPrevious;

		public ShimVisitor(DiffFile diffFile, Changelist changelist, Changelist changelistPrevious, IProgressMonitor monitor) {
			this.diffFile = diffFile;
			this.changelistCurrent = changelist;
			this.changelistPrevious = changelistPrevious;
			this.monitor = monitor;
		}
		@Override
		public void visitHeader(long length1, long length2, String path1, String path2) {
			SmartBearUtils.throwOnCanceled(monitor);
			if (LOG.isDebugEnabled()) {
				LOG.debug("length1: "+length1);
				LOG.debug("length2: "+length2);
				LOG.debug("path1: "+path1);
				LOG.debug("path2: "+path2);
			}
			prevDepotPath = path1;
			currDepotPath = path2;
			if (StringUtils.isBlank(currDepotPath)) {
				currDepotPath = diffFile.scmServerPath;
			}
			if (StringUtils.isBlank(prevDepotPath)) {
				prevDepotPath = currDepotPath;
			}
			if (StringUtils.isBlank(currDepotPath)) {
				throw new CollabClientUnexpectedException("No diff file path found!");
			}
			monitor.subTask("Uploading "+currDepotPath);
			// Example: lengths 0 and 120 give ADDED, 120 and 0 give DELETED, and 0 and 0 or 50 and
			// 60 give MODIFIED.
			if (length1 == 0 && length2 > 0) {
				changeType = ChangeType.ADDED;
			} else if (length1 > 0 && length2 == 0) {
				changeType = ChangeType.DELETED;
			} else {
				changeType = ChangeType.MODIFIED;
			}
		}
		@Override
		public void visitFile(int fileIndex, long length, String pathFromCommand, InputStream input) throws IOException {
			// Base content goes into the placeholder changelist and modified content into the
			// current one.
			final Changelist changelist = fileIndex == 0 ? changelistPrevious : changelistCurrent;
			final String versionName = fileIndex == 0 ? "Base" : "Modified";
			final String versionPath = fileIndex == 0 ? prevDepotPath : currDepotPath;
			if (LOG.isDebugEnabled()) {
				LOG.debug("fileIndex: "+fileIndex);
				LOG.debug("length: "+length);
			}
			// Taking the minimum keeps the value within int range. For example, length 10,000,000
			// reads 8,388,608 bytes and then skips 1,611,392, leaving the stream at the next
			// record.
			final int transferLength = (int)Math.min(length, MAX_FILE_CONTENT_SIZE);
			final byte[] content = new byte[transferLength];
			final int bytesRead = Streams.readAll(input, content);
			// A short read means the stream ended early, so the method fails instead of uploading
			// truncated content.
			if (bytesRead < transferLength) {
				throw new IOException("Content stream terminated after only "+bytesRead+" bytes with "+transferLength+" total expected.");
			}
			Streams.skipAll(input, length - bytesRead);
			final String contentMD5 = Hashing.getMD5(content);
			SmartBearUtils.throwOnCanceled(monitor);
			final Version version;
			// The base version is always typed MODIFIED, and only the modified side carries the
			// change type taken from the header.
			final ChangeType versionType = fileIndex == 0 ? ChangeType.MODIFIED : this.changeType;
			// An added file has no base version, so versionPrevious is set to null and the
			// modified version gets no previous link.
			if (ChangeType.ADDED.equals(changeType) && fileIndex == 0) {
				version = null;
			} else {
				version = changelist.getEngine().versionCreate(changelist, versionPath, null, versionName, versionType, FileSource.UNKNOWN);
			}
			SmartBearUtils.throwOnCanceled(monitor);
			if (version != null) {
				/* set the previous version link (if we have the previous one) */
				if (versionPrevious != null) {
					version.setPreviousVersion(versionPrevious);
				}
				/* set the content of this version */
				if (StringUtils.isBlank(version.getContentMD5())) {
					if (!version.setContentByMd5(contentMD5)) version.setContent(content);
				}
			}
			SmartBearUtils.throwOnCanceled(monitor);
			if (fileIndex == 0) {
				versionPrevious = version;
			} else {
				this.versionCurrent = version;
			}
		}
	}
}
