/*
 * Provides the console form of the client's user-interaction interface. Prompts go to standard
 * output, answers come from standard input or the system console, and review pages open in a
 * browser. The file-selection and changelist-editing paths each build a UserEditList and pass it
 * to modifyEditList, which writes it to a temporary file, blocks in openTextEditor, then reads it
 * back before the lines are parsed into SCM objects. Multi-line input uses the same editor step on
 * its own temporary file of '#'-prefixed prompt lines. Every method reads the shared options field
 * at call time; in non-interactive mode the asking and editing entry points return their default
 * or input without prompting.
 */
package com.welvitro.ccollab;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.client.AuthorizationResponseInfo;
import com.welvitro.ccollab.client.CollabClientAskIOException;
import com.welvitro.ccollab.client.CollabClientFileException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.io.UserEditList;
import com.welvitro.jsonrpc.review.ReviewInfo;
import com.welvitro.jsonrpc.review.ReviewPhase;
import com.welvitro.progress.CommandLineProgressMonitor;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmMultiVersionChange;
import com.welvitro.collaborator.client.ssl.ConsoleUserConfirmation;
import com.welvitro.util.Browser;
import com.welvitro.util.CollabClientBrowserLaunchingException;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ArrayUtils;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandLineClient implements ICollabClientInterface
{
	/**
	 * Read on each call rather than copied, so a later setOptions changes the behaviour of every
	 * method, including the non-interactive checks and the editor choice.
	 */
	private IGlobalOptions options;

	public CommandLineClient(final IGlobalOptions options)
	{
		setOptions(options);
	}

	@Override
	public final void setOptions(final IGlobalOptions options)
	{
		this.options = options;
	}

	@Override
	public IGlobalOptions getOptions()
	{
		return options;
	}

	@Override
	public String askUser(final String prompt, final String defaultValue) throws CollabClientAskIOException
	{
		// Returns the default as given, even null or blank, without printing the prompt.
		if (options.isNonInteractive())
		{
			return defaultValue;
		}

		printToConsole(prompt);
		if (!StringUtils.isBlank(defaultValue))
		{
			printToConsole("(default: " + defaultValue + ")");
		}
		printToConsole("> ");

		// Flushed so the prompt is visible before readLine blocks.
		System.out.flush();

		final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String response;
		try
		{
			// readLine returns null at end of input, which then falls through to the default check
			// below.
			response = reader.readLine();
		}
		catch (IOException e)
		{
			throw new CollabClientAskIOException("Could not ask user '" + prompt + "'", e);
		}

		// Whitespace-only answers count as blank; for example, default "yes" and an Enter press
		// give "yes". With a blank default, the raw response, possibly null, is returned.
		if (StringUtils.isBlank(response) && !StringUtils.isBlank(defaultValue))
		{
			response = defaultValue;
		}

		return response;
	}

	@Override
	public String askUserPassword(final String prompt) throws CollabClientAskIOException
	{
		final Console console = System.console();
		// System.console() is null when no terminal is attached, for example with piped input; the
		// fallback reads an echoed line with no default.
		if (console == null || options.isNonInteractive())
		{
			return askUser(prompt, null);
		}
		else
		{
			System.out.println(prompt);
			System.out.println("(Input will not echo.)");
			System.out.flush();
			// readPassword returns a char array, which is turned into the returned string.
			return new String(console.readPassword());
		}
	}

	public void handleAuthorizationResponse(final AuthorizationResponseInfo authorizationResponseInfo)
	{
		//DO NOTHING
	}

	private void printToConsole(final String message)
	{
		CommandLineProgressMonitor.printToConsole(message);
	}

	public boolean confirmCertificateChain(final X509Certificate[] chain, final String message)
	    throws CertificateException
	{
		return new ConsoleUserConfirmation().confirmCertificateChain(chain, message);
	}

	private static final Log log = LogFactory.getLog(CommandLineClient.class);

	public void openReview(final Engine engine, final int reviewID) throws CollabClientBrowserLaunchingException
	{
		final Review review = engine.loadEngineObjectById(Review.class, reviewID);
		// The planning flag picks which review URL variant DataModelUtils builds.
		boolean inPlanningStage = review.getPhase().equals(Phase.PLANNING);

		String url;
		try
		{
			url = DataModelUtils.getUrlToReviewFull(options.getUrl(), reviewID, inPlanningStage);
		}
		catch (MalformedURLException e)
		{
			throw new CollabClientBrowserLaunchingException("Error constructing Review URL", e);
		}
		openBrowser(url);
	}

	public void openNewReviewInBrowser(final Engine manager, final Integer id)
	    throws CollabClientBrowserLaunchingException
	{
		String url;
		try
		{
			// A newly created review is always sent to the planning-stage URL.
			url = DataModelUtils.getUrlToReviewFull(options.getUrl(), id, true);
		}
		catch (MalformedURLException e)
		{
			throw new CollabClientBrowserLaunchingException("Error constructing Review URL", e);
		}
		openBrowser(url);
	}

	public void openReview(final ReviewInfo reviewInfo) throws CollabClientBrowserLaunchingException
	{

		// Same URL logic as the Engine overload, but the phase and id come from the ReviewInfo
		// instead of a loaded Review.
		boolean inPlanningStage = reviewInfo.getReviewPhase().equals(ReviewPhase.PLANNING);

		String url;
		try
		{
			url = DataModelUtils.getUrlToReviewFull(options.getUrl(), reviewInfo.getReviewId(), inPlanningStage);
		}
		catch (MalformedURLException e)
		{
			throw new CollabClientBrowserLaunchingException("Error constructing Review URL", e);
		}

		openBrowser(url);
	}

	/**
	 * Any launch failure is printed to standard error and swallowed, so callers never see an
	 * exception from this step.
	 */
	public void openBrowser(final String url)
	{
		try
		{
			Browser.openURL(url);
		}
		catch (Exception e)
		{
			System.err.println("Unable to open '" + url + "' in a browser: " + e.getMessage());
		}
	}

	public Set<IScmLocalCheckout> selectFiles(final IScmClientConfiguration clientConfig,
	    final Set<IScmLocalCheckout> initialFiles, final IProgressMonitor monitor) throws CollabClientException
	{
		log.info("Selecting files from list");
		// The 100 work units are split 40 for mapping local files, 20 for the editor and 40 for
		// scanning the edited lines.
		monitor.beginTask("Selecting files from list", 100);
		// Returns the caller's set unchanged and never shows the list.
		if (options.isNonInteractive())
		{
			return initialFiles;
		}

		monitor.subTask("Loading " + clientConfig.getScmSystem().getName() + " data for " + initialFiles.size() +
		                " selected files");
		// Keyed by canonical path, so lines the user leaves untouched map back to the original
		// checkout objects without another SCM lookup.
		final HashMap<String, IScmLocalCheckout> localFileMap = new HashMap<String, IScmLocalCheckout>();
		final UserEditList editList = new UserEditList();

		editList.addComment("FILE UPLOAD PREVIEW");
		editList.addComment("Modify this list as necessary, then save and close the text editor.");
		editList.addComment("To cancel, delete all paths before saving.");

		editList.addComment("");

		editList.add("");

		final IProgressMonitor filesMonitor = new SubProgressMonitor(monitor, 40);
		// Each file gets 20 units, all handed to its getState call.
		filesMonitor.beginTask("Mapping local files", initialFiles.size() * 20);

		for (final IScmLocalCheckout file : initialFiles)
		{
			final String path = PathUtils.canonicalize(file.getLocalPath(), false);
			localFileMap.put(path, file);

			final String stateString;
			switch (file.getState(new SubProgressMonitor(filesMonitor, 20)))
			{
				case ADDING:
					stateString = "adding";
					break;
				case CONTROLLED:
					stateString = "modified";
					break;
				case DELETING:
					stateString = "deleting";
					break;
				case BRANCHING:
					stateString = "branching";
					break;
				case UNCONTROLLED:
					stateString = "not under version control";
					break;
				case REVERTED:
					stateString = "reverted";
					break;
				default:
					stateString = "unknown state";
					break;
			}

			// The state label goes beside each path as a comment, so the user sees it but it is
			// not part of the path.
			editList.addWithComment(path, stateString);
		}

		editList.add("");
		filesMonitor.done();

		modifyEditList(editList, new SubProgressMonitor(monitor, 20));

		final Set<IScmLocalCheckout> result = new LinkedHashSet<IScmLocalCheckout>();
		IProgressMonitor scanMonitor = new SubProgressMonitor(monitor, 40);
		scanMonitor.beginTask("Scanning file for paths", -1);
		// Each remaining line is treated as a file path; the first invalid line aborts the whole
		// selection with an empty set.
		for (final String line : editList.getLines())
		{
			final File file = new File(line);
			if (file.isDirectory())
			{
				printToConsole("Only files can be specified: " + file.getAbsolutePath());
				return Collections.emptySet();
			}

			// The lookup uses the raw line, so a path the user retyped in another form falls
			// through to a fresh getLocalCheckout query.
			IScmLocalCheckout scmFile = localFileMap.get(line);
			if (scmFile == null)
			{
				// get the checkout
				scmFile = clientConfig.getLocalCheckout(file, new SubProgressMonitor(scanMonitor, 10));
			}

			if (scmFile == null)
			{
				printToConsole("File is not under version control: " + file.getAbsolutePath());
				return Collections.emptySet();
			}

			// Files being deleted may already be gone from disk, so only other states must exist.
			if ((scmFile.getState(new SubProgressMonitor(scanMonitor, 20)) != IScmCommitInfo.State.DELETING) &&
			    (!file.exists()))
			{
				printToConsole("File or directory does not exist: " + file.getAbsolutePath());
				return Collections.emptySet();
			}

			// LinkedHashSet keeps the edit-list order and drops repeated paths.
			result.add(scmFile);
			scanMonitor.worked(10);
		}
		scanMonitor.done();

		// An empty result is how deleting all paths cancels the upload, as the header tells the
		// user.
		if (result.size() == 0)
		{
			return Collections.emptySet();
		}

		monitor.done();
		return result;
	}

	public ScmChangeset editChangelist(final ScmMultiVersionChange changelist, final IProgressMonitor monitor)
	    throws CollabClientException
	{
		printToConsole("Editing changelist");
		if (options.isNonInteractive())
		{
			// Returns null, not an empty changeset, so callers must handle null.
			return null;
		}

		// Five units: checkouts, versions, querying specs, editing and reading back.
		monitor.beginTask("Editing changelist", 5);
		final UserEditList editList = new UserEditList();

		final List<IScmLocalCheckout> checkouts = changelist.getLocalCheckouts(new SubProgressMonitor(monitor, 1));
		final List<IScmVersion> versions = changelist.getVersions(new SubProgressMonitor(monitor, 1));

		IProgressMonitor loopMonitor = new SubProgressMonitor(monitor, 1);
		loopMonitor.beginTask("Querying changes", checkouts.size() + versions.size());
		for (final IScmLocalCheckout checkout : checkouts)
		{
			ScmMultiVersionChange.ScmMultiVersionChangeSpec spec = getCheckoutSpec(checkout,
			    new SubProgressMonitor(loopMonitor, 1));
			// Each row is path, newer version, older version; checkout rows carry "local" as the
			// newer version.
			editList.add(new String[] {spec.path, spec.latestVersion, spec.predecessorVersion});
		}

		for (final IScmVersion version : versions)
		{
			ScmMultiVersionChange.ScmMultiVersionChangeSpec spec = getVersionSpec(version,
			    new SubProgressMonitor(loopMonitor, 1));
			editList.add(new String[] {spec.path, spec.latestVersion, spec.predecessorVersion});
		}
		loopMonitor.done();

		modifyEditList(editList, new SubProgressMonitor(monitor, 1));

		final ScmChangeset changeset = new ScmChangeset();

		final List<String[]> inputLines = editList.getLinesAsTokens();
		loopMonitor = new SubProgressMonitor(monitor, 1);
		loopMonitor.beginTask("Reading edit list", inputLines.size() * 2);
		for (final String[] tokens : inputLines)
		{
			// Lines with no tokens are skipped but still advance the monitor by their two units.
			if (tokens.length == 0)
			{
				loopMonitor.worked(2);
				continue;
			}

			final String path = tokens[0];
			// A line needs at least a path and a version; for example, "src/A.java 12" yields
			// version 12 and no base.
			if (tokens.length < 2)
			{
				throw new CollabClientInvalidInputException(
				    "No versions given for path " + path + ".  Lines in the edit list should contain a path and newer version name, and optionally a previous version name.");
			}

			final String versionName = tokens[1];
			final String versionPreviousName = tokens.length > 2 ? tokens[2] : null;

			IScmLocalCheckout checkout = null;
			IScmVersion version = null;
			IScmVersion base = null;

			// "local" names the working copy, resolved through the changelist's client
			// configuration.
			if ("local".equals(versionName))
			{
				checkout = changelist.getClientConfiguration()
				    .getLocalCheckout(new File(path), new SubProgressMonitor(loopMonitor, 1));

				if (checkout == null)
				{
					throw new CollabClientInvalidInputException("File is not under version control: " + path);
				}
			}
			else
			{
				version = changelist.getClientConfiguration()
				    .getVersion(new Tuple<String>(new String[] {path, versionName}),
				        new SubProgressMonitor(loopMonitor, 1));

				if (version == null)
				{
					throw new CollabClientInvalidInputException(
					    "Unknown version " + versionName + " for path " + path);
				}

				// A version lookup can return a local checkout; it is then handled as a checkout
				// so it reaches addLocalCheckout.
				if (version instanceof IScmLocalCheckout)
				{
					checkout = (IScmLocalCheckout) version;
					version = null;
				}
			}

			// The third token is optional; for example, "src/A.java 12 11" sets base to version
			// 11.
			if (StringUtils.isNotEmpty(versionPreviousName))
			{
				base = changelist.getClientConfiguration()
				    .getVersion(new Tuple<String>(new String[] {path, versionPreviousName}),
				        new SubProgressMonitor(loopMonitor, 1));

				if (base == null)
				{
					throw new CollabClientInvalidInputException(
					    "Unknown version " + versionPreviousName + " for path " + path);
				}
			}

			// Checkout rows are recorded against their base; other rows pass base and version to
			// addChange, where base may be null.
			if (checkout != null)
			{
				changeset.addLocalCheckout(checkout, base);
			}
			else
			{
				changeset.addChange(base, version);
			}
		}

		loopMonitor.done();
		monitor.done();
		return changeset;
	}

	/**
	 * Uses the local path when present and non-empty, otherwise queries the depot path; either way
	 * one unit is consumed before the base version query. The predecessor is the base version's
	 * name, or null if the checkout has none.
	 */
	private ScmMultiVersionChange.ScmMultiVersionChangeSpec getCheckoutSpec(final IScmLocalCheckout checkout,
	    final IProgressMonitor monitor) throws ScmCommunicationException
	{
		monitor.beginTask("Querying checkout info", 2);
		final String path;
		if ((checkout.getLocalPath() != null) && StringUtils.isNotEmpty(checkout.getLocalPath().getPath()))
		{
			path = checkout.getLocalPath().getPath();
			monitor.worked(1);
		}
		else
		{
			path = checkout.getDepotPath(new SubProgressMonitor(monitor, 1));
		}

		final IScmVersion base = checkout.getBaseVersion(new SubProgressMonitor(monitor, 1));
		monitor.done();
		return new ScmMultiVersionChange.ScmMultiVersionChangeSpec(path, "local",
		    (base == null) ? null : base.getVersion());
	}

	/**
	 * Local checkouts are delegated to getCheckoutSpec. Other versions prefer the local path over
	 * the depot path, and ask for at most two history entries, using the second as the
	 * predecessor: history [v5, v4] gives base v4, while a single entry gives null.
	 */
	private ScmMultiVersionChange.ScmMultiVersionChangeSpec getVersionSpec(final IScmVersion version,
	    final IProgressMonitor monitor) throws ScmCommunicationException
	{
		monitor.beginTask("Querying version info", 2);
		if (version instanceof IScmLocalCheckout)
		{
			return getCheckoutSpec((IScmLocalCheckout) version, new SubProgressMonitor(monitor, 1));
		}
		else
		{
			final String path = (version.getLocalPath() != null) ? version.getLocalPath().getPath()
			    : version.getDepotPath();
			final List<? extends IScmVersion> history = version.getHistory(2, new SubProgressMonitor(monitor, 1));
			final String baseVersion = (history.size() > 1) ? history.get(1).getFullyQualifiedVersion() : null;
			monitor.done();
			return new ScmMultiVersionChange.ScmMultiVersionChangeSpec(path,
			    version.getFullyQualifiedVersion(), baseVersion);
		}
	}

	/**
	 * Writes the list to a temporary file, blocks while the user edits it, then rebuilds the list
	 * from the saved file. IOExceptions are wrapped in CollabClientException, and the finally
	 * block deletes the file on success or failure.
	 */
	private void modifyEditList(final UserEditList editList, final IProgressMonitor monitor)
	    throws CollabClientException
	{
		log.info("Displaying edit list");

		monitor.beginTask("Displaying edit list", 100);
		File tempFile = null;
		try
		{

			tempFile = PathUtils.createTempFile("edit-list", ".txt");
			editList.writeFile(tempFile, new SubProgressMonitor(monitor, 50));

			monitor.subTask("Opening text editor for modifying edit list");
			openTextEditor(tempFile, options);

			editList.reset();
			editList.readFile(tempFile);
			monitor.worked(50);
		}
		catch (final IOException e)
		{
			throw new CollabClientException(e.getMessage(), e);
		}
		finally
		{
			if (tempFile != null)
			{
				SmartBearUtils.deleteFile(tempFile);
			}
		}
		monitor.done();
	}

	/**
	 * Opens a text editor to let the end user view and make changes to the file.
	 * The editor is launched synchronously; control returns only when the user has saved the changes
	 * and exited the editor.
	 *
	 * @param path The path to the file to be edited.
	 * @param options The options to check for an 'editor' option.
	 * @throws java.io.IOException on IO error.
	 */
	private void openTextEditor(final File path, final IGlobalOptions options)
	    throws IOException, CollabClientAskIOException
	{
		try
		{
			String textEditor = options.getEditor();

			// On Windows with no editor configured, Notepad is used.
			if (StringUtils.isEmpty(textEditor) && SystemUtils.IS_OS_WINDOWS)
			{
				printToConsole("If you would prefer a different text editor than Notepad, you can");
				printToConsole("set the \"editor\" global option.");
				textEditor = "notepad.exe";
			}

			if (StringUtils.isNotEmpty(textEditor))
			{
				printToConsole("Launching " + textEditor + " to edit the upload file list.");

				// The editor option is trimmed and split on whitespace, then the canonical file
				// path is appended; for example, "code --wait" runs ["code", "--wait", <path>]. An
				// editor path that contains spaces is split as well.
				final Process process = Runtime.getRuntime().exec((String[]) ArrayUtils.add(textEditor.trim()
				    .split("\\s+"), path.getCanonicalPath()));

				// With editor-prompt set, the method blocks twice: first until the process exits,
				// then until askUser reads an Enter press.
				if (options.isEditorPrompt())
				{
					printToConsole("");
					printToConsole("Press Enter when you've finished editing the file list...");
				}
				process.waitFor();
				CommandLine.killProcess(process);
				if (options.isEditorPrompt())
				{
					askUser("", "");
				}
			}
			else
			{
				printToConsole("To edit the list of files to upload, edit the temporary file");
				printToConsole(path.getAbsolutePath());
				printToConsole(
				    "You may need to press Ctrl-Z to get back to your terminal now, followed");
				printToConsole("by 'fg' to resume this process.");
				printToConsole(
				    "If you are running in an environment that supports graphical editors, you");
				printToConsole(
				    "may set the \"editor-prompt\" global option to automatically open your editor.");
				printToConsole("Sorry, terminal-based editors cannot be launched automatically.");
				printToConsole("");
				askUser("Press Enter when you've finished editing the file list...", "");
			}
		}
		catch (final InterruptedException e)
		{
			// Interruption is reported as an IOException, so callers handle it like any other
			// editor failure.
			throw new IOException("Interrupted application execution: " + e.getMessage());
		}
	}

	/**
	 * Creates a multi-line temporary file for the user to input new text in.
	 * Prompt is stored as a commented-out part of the temporary file,
	 * followed by default value.
	 *
	 * @param prompt        Prompt to be displayed
	 * @param defaultValue  The default value to be inserted.
	 * @return the temporary file created and filled as described.
	 * @throws CollabClientFileException if there is any problem initializing the temporary file.
	 */
	private static File createAndFillMultiLineTemp(final String prompt, final String defaultValue) throws
	                                                                                              CollabClientFileException
	{
		PrintWriter writer = null;
		File tempFile = null;
		try
		{
			tempFile = PathUtils.createTempFile("multi-line-edit", ".txt");
			writer = new PrintWriter(tempFile);

			// Each prompt line is prefixed with "# " so readMultiLineTemp drops it. The default
			// value is written without a prefix, so only its own lines that start with '#' are
			// lost.
			final String[] promptLines = Strings.breakIntoLines(prompt);
			for (final String line : promptLines)
			{
				writer.println("# " + line);
			}
			writer.println("# lines starting with '#' will be discarded.");
			writer.println(defaultValue);
			return tempFile;
		}
		catch (final IOException ioEx)
		{
			throw new CollabClientFileException("Error initializing temporary file", tempFile, ioEx);
		}
		finally
		{
			// The finally block closes the writer before the caller receives the file, so the
			// content is flushed before the editor opens it.
			IOUtils.closeQuietly(writer);
		}
	}


	/**
	 * Reads a multi-line temporary file filled by {@link #createAndFillMultiLineTemp(String, String)},
	 * skipping the comment (beginning with '#'),
	 * returning the entire file content as a string.
	 *
	 * @param tempFile The temporary file, as produced by {@link #createAndFillMultiLineTemp(String, String)}.
	 * @return the entire file content as a string, except for the skipped comment.
	 * @throws CollabClientFileException if there is any problem reading the user's input.
	 */
	private static String readMultiLineTemp(final File tempFile) throws CollabClientFileException
	{
		final StringWriter reply = new StringWriter();
		PrintWriter replyWriter = null;
		BufferedReader reader = null;
		try
		{
			replyWriter = new PrintWriter(reply);
			reader = new BufferedReader(new FileReader(tempFile));
			String line = reader.readLine();
			while (line != null)
			{
				// Every line starting with '#' is discarded, including ones the user typed. Kept
				// lines are rewritten with println, so a non-empty result ends with a line
				// separator.
				if (!line.startsWith("#"))
				{
					replyWriter.println(line);
				}
				line = reader.readLine();
			}
		}
		catch (final IOException ioEx)
		{
			throw new CollabClientFileException("Error reading user input", tempFile, ioEx);
		}
		finally
		{
			IOUtils.closeQuietly(replyWriter);
			IOUtils.closeQuietly(reader);
		}
		return reply.toString();
	}

	/**
	 * Ask the user to edit a multi-line string. For convenience of the user, will be put into a temporary file,
	 * that will be opened in a text editor.
	 * The temporary file will start with a commented out prompt.
	 *
	 * @param prompt        Prompt to be displayed
	 * @param defaultValue  The default value to be inserted.
	 * @return To what the user has changed the input.
	 * @throws com.welvitro.CollabClientException on any failure while getting user input.
	 */
	public String askUserMultiLine(final String prompt, final String defaultValue) throws CollabClientException
	{
		// Returns the default untouched, with no temporary file created.
		if (options.isNonInteractive())
		{
			return defaultValue;
		}

		File tempFile = null;
		try
		{
			tempFile = createAndFillMultiLineTemp(prompt, defaultValue);
			try
			{
				openTextEditor(tempFile, options);
			}
			catch (final IOException ioEx)
			{
				// Editor failures are rewrapped as CollabClientAskIOException; the finally block
				// below deletes the temporary file after reading or on any failure.
				throw new CollabClientAskIOException("Failure while asking user for multiline input", ioEx);
			}

			return readMultiLineTemp(tempFile);
		}
		finally
		{
			if (tempFile != null)
			{
				SmartBearUtils.deleteFile(tempFile);
			}
		}
	}
}
