/*
 * Implements the interactive side of a command-line client: console prompts for text and
 * passwords, certificate confirmation, opening review pages in a browser, and letting the user
 * edit file lists, changelists and multi-line answers in an external text editor. Every
 * interaction first checks the shared global options. In non-interactive mode it returns the
 * default, the input unchanged or null, or rejects the certificate, instead of asking. Edit flows
 * build a list, write it to a temporary file, launch the editor, read the file back and delete it,
 * then parse the lines. Answers from standard input share one static reader across all instances.
 */
package com.welvitro.ccollab;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.ISettableGlobalOptions;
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
import java.io.InputStream;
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

/**
 * Holds one set of global options that every prompt reads and that setOptions can replace; a
 * password and the user-provided-auth flag are written back into them.
 */
public class CommandLineClient implements ICollabClientInterface
{
    private IGlobalOptions options;

    public CommandLineClient(IGlobalOptions options)
    {
        setOptions(options);
    }

    /**
     * Because it is final it cannot be overridden, so the constructor's call never runs subclass
     * code before that subclass is initialised.
     */
    final public void setOptions(IGlobalOptions options)
    {
        this.options = options;
    }

    public IGlobalOptions getOptions()
    {
        return this.options;
    }

    /**
     * Prints the prompt, then the default in brackets when it is non-blank, then "> ", and reads
     * one line from the shared standard-input reader. A blank answer, or null at end of input,
     * becomes the default only when the default is non-blank; otherwise it is returned as is.
     * Example: with default "yes", pressing Enter gives "yes"; with default "", Enter gives "" and
     * end of input gives null.
     */
    public String askUser(String prompt, String defaultValue) throws CollabClientAskIOException
    {
        if (options.isNonInteractive())
            return defaultValue;

        printToConsole(prompt);
        if (!StringUtils.isBlank(defaultValue))
        {
            printToConsole("(default: " + defaultValue + ")");
        }
        printToConsole("> ");
        // Standard output is flushed so any text buffered there shows before the read blocks.
        System.out.flush();

        String response;
        try
        {
            response = getStandardInput().readLine();
        }
        catch (IOException e)
        {
            throw new CollabClientAskIOException("Could not ask user '" + prompt + "'", e);
        }

        if (StringUtils.isBlank(response) && !StringUtils.isBlank(defaultValue))
        {
            response = defaultValue;
        }
        return response;
    }

    /**
     * One reader of standard input serves every prompt, so answers piped in at once are read in
     * turn rather than lost in the buffer of a reader made for an earlier prompt. A new reader is
     * made only when standard input itself is replaced. It is never closed.
     */
    private static BufferedReader standardInput;
    /**
     * The stream the reader was built on, compared by identity to notice when System.in has been
     * replaced.
     */
    private static InputStream standardInputSource;

    /**
     * Synchronized so that two threads cannot each build a reader over the same stream and split
     * its buffered input between them.
     */
    private static synchronized BufferedReader getStandardInput()
    {
        if (standardInputSource != System.in)
        {
            standardInputSource = System.in;
            standardInput = new BufferedReader(new InputStreamReader(System.in));
        }
        return standardInput;
    }

    /**
     * Without a console, for example when input is piped, or in non-interactive mode, it falls
     * back to askUser with no default. The answer then echoes, and non-interactive mode yields
     * null. With a console, the typed characters are read without echo.
     */
    public String askUserPassword(String prompt) throws CollabClientAskIOException
    {
        Console console = System.console();
        if (console == null || options.isNonInteractive())
        {
            // A non-blank password typed here sets the user-provided-auth flag on the shared
            // options.
            String password = askUser(prompt, null);
            if (!StringUtils.isBlank(password))
                options.setUserProvidedAuth(true);
            return password;
        }

        System.out.println(prompt);
        System.out.println("(Input will not echo.)");

        System.out.flush();

        return new String(console.readPassword());
    }

    /**
     * The password that logged in becomes the options' password, for the command's own log-in.
     */
    public void handleAuthorizationResponse(AuthorizationResponseInfo authorizationResponseInfo) {
        ((ISettableGlobalOptions) options).setPassword(authorizationResponseInfo.getPassword());
    }

    /**
     * All console text goes through the progress monitor's printer, so prompts and progress output
     * share one channel.
     */
    private void printToConsole(String message)
    {
        CommandLineProgressMonitor.printToConsole(message);
    }

    private static final Log log = LogFactory.getLog(CommandLineClient.class);

    /**
     * In non-interactive mode no one can answer, so the chain is refused by throwing, with the
     * caller's message appended. Otherwise the console confirmation asks the user and its answer
     * is returned.
     */
    public boolean confirmCertificateChain(X509Certificate[] chain, String message) throws CertificateException {
        if (options.isNonInteractive())
        {
            throw new CertificateException("User rejected certificate.  Original issue: " + message);
        }
        else
        {
            return new ConsoleUserConfirmation().confirmCertificateChain(chain, message);
        }
    }

    /**
     * Loads the review only to learn its phase; the URL is built on the server URL from the
     * options, with the planning flag set when the phase is PLANNING.
     */
    public void openReview(Engine engine, int reviewID) throws CollabClientBrowserLaunchingException
    {
        Review review = engine.loadEngineObjectById(Review.class, reviewID);
		boolean inPlanningStage = review.getPhase().equals(Phase.PLANNING);
		String url;
		try {
			url = DataModelUtils.getUrlToReviewFull(options.getUrl(), reviewID, inPlanningStage);
		} catch (MalformedURLException e) {
			throw new CollabClientBrowserLaunchingException("Error constructing Review URL", e);
		}
		openBrowser(url);
    }

    /**
     * The planning flag is always passed as true here, and no review is loaded before the URL is
     * built.
     */
    public void openNewReviewInBrowser(Engine engine, Integer id) throws CollabClientBrowserLaunchingException
    {
		String url;
		try {
			url = DataModelUtils.getUrlToReviewFull(options.getUrl(), id, true);
		} catch (MalformedURLException e) {
			throw new CollabClientBrowserLaunchingException("Error constructing Review URL", e);
		}
		openBrowser(url);
    }

    /**
     * Takes the phase and id from review info already in hand, so no engine load is needed before
     * building the URL.
     */
    public void openReview(ReviewInfo reviewInfo) throws CollabClientBrowserLaunchingException
    {
        boolean inPlanningStage = reviewInfo.getReviewPhase().equals(ReviewPhase.PLANNING);
		String url;
		try {
			url = DataModelUtils.getUrlToReviewFull(options.getUrl(), reviewInfo.getReviewId(), inPlanningStage);
		} catch (MalformedURLException e) {
			throw new CollabClientBrowserLaunchingException("Error constructing Review URL", e);
		}
		openBrowser(url);
    }

    /**
     * Browser failures are printed to standard error and swallowed, so callers never see an
     * exception from this method. With the no-browser option no browser is opened.
     */
    public void openBrowser(String url) {
		if (options.isNoBrowser()) {
			return;
		}
		try {
			Browser.openURL(url);
		} catch (Exception e) {
			System.err.println("Unable to open '" + url + "' in a browser: "
					+ e.getMessage());
		}
	}

    /**
     * Lets the user prune or extend the files to upload by editing a list of canonical paths, each
     * annotated with its version-control state, then maps each remaining line back to a checkout.
     * It aborts with an empty set on any directory, on a path outside version control, or on a
     * missing file that is not being deleted. An emptied list, which is how the user cancels, also
     * gives an empty set. Non-interactive mode returns the initial set unchanged.
     */
    public Set<IScmLocalCheckout> selectFiles(IScmClientConfiguration clientConfig, Set<IScmLocalCheckout> initialFiles, IProgressMonitor monitor) throws CollabClientException
    {
        log.info("Selecting files from list");

        monitor.beginTask("Selecting files from list", 100);
        if (options.isNonInteractive())
            return initialFiles;

        monitor.subTask("Loading " + clientConfig.getScmSystem().getName() + " data for " + initialFiles.size() + " selected files");

        HashMap<String, IScmLocalCheckout> localFileMap = new HashMap<String, IScmLocalCheckout>();
        UserEditList editList = new UserEditList();
        editList.addComment("FILE UPLOAD PREVIEW");
        editList.addComment("Modify this list as necessary, then save and close the text editor.");
        editList.addComment("To cancel, delete all paths before saving.");
        editList.addComment("");
        editList.add("");

        // The 100 units of work split into 40 for reading states, 20 for the editor and 40 for
        // scanning. Each file here gets 20 sub-units, so 3 files make a 60-unit task.
        IProgressMonitor filesMonitor = new SubProgressMonitor(monitor, 40);
        filesMonitor.beginTask("Mapping local files", initialFiles.size() * 20);
        for (IScmLocalCheckout file : initialFiles)
        {
            // Keys are canonical paths, so a line the user leaves unchanged is found in the map in
            // the lookup below and reuses its checkout.
            String path = PathUtils.canonicalize(file.getLocalPath(), false);
            localFileMap.put(path, file);

            final String stateString;
            // The state is written as a comment beside the path; any state not listed reads
            // "unknown state".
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
            }
            editList.addWithComment(path, stateString);
        }
        editList.add("");
        filesMonitor.done();

        modifyEditList(editList, new SubProgressMonitor(monitor, 20));

        // Keeps the order of the edited lines, and the same checkout reached twice is kept once.
        Set<IScmLocalCheckout> result = new LinkedHashSet<IScmLocalCheckout>();
        IProgressMonitor scanMonitor = new SubProgressMonitor(monitor, 40);
        scanMonitor.beginTask("Scanning file for paths", -1);
        // Each line is used as given, not canonicalized. A new or edited path only matches the map
        // if it is written in canonical form; otherwise it is resolved afresh through the
        // configuration.
        for (String line: editList.getLines())
        {
            File file = new File(line);
            if (file.isDirectory())
            {
                printToConsole("Only files can be specified: " + file.getAbsolutePath());
                return Collections.emptySet();
            }

            IScmLocalCheckout scmFile = localFileMap.get(line);
            if (scmFile == null)
            {
                scmFile = clientConfig.getLocalCheckout(file, new SubProgressMonitor(scanMonitor, 10));
            }

            if (scmFile == null)
            {
                printToConsole("File is not under version control: " + file.getAbsolutePath());
                return Collections.emptySet();
            }

            // Files being deleted are expected to be gone from disk, so the existence check is
            // skipped for them.
            if (scmFile.getState(new SubProgressMonitor(scanMonitor, 20)) != IScmCommitInfo.State.DELETING
                    && !file.exists())
            {
                printToConsole("File or directory does not exist: " + file.getAbsolutePath());
                return Collections.emptySet();
            }

            result.add(scmFile);
            scanMonitor.worked(10);
        }
        scanMonitor.done();

        if (result.size() == 0)
            return Collections.emptySet();

        monitor.done();
        return result;
    }

    /**
     * Shows each change as a line of path, newer version and optional older version, lets the user
     * edit it, and builds a changeset from the result. Local checkouts are written with the
     * version name "local" and their base version. Committed versions are written with their fully
     * qualified version and, when history has one, the one before. Non-interactive mode returns
     * null without asking, after the heading is printed.
     */
    public ScmChangeset editChangelist(ScmMultiVersionChange changelist, IProgressMonitor monitor) throws CollabClientException
    {
        // TODO: Show in current text editor instead of an external application
        printToConsole("Editing changelist");
        if (options.isNonInteractive())
            return null;

        // Five units, one each for listing checkouts, listing versions, querying specs, editing
        // and reading back.
        monitor.beginTask("Editing changelist", 5);
        
        UserEditList editList = new UserEditList();

        List<IScmLocalCheckout> checkouts = changelist.getLocalCheckouts(new SubProgressMonitor(monitor, 1));
        List<IScmVersion> versions = changelist.getVersions(new SubProgressMonitor(monitor, 1));

        IProgressMonitor loopMonitor = new SubProgressMonitor(monitor, 1);
        loopMonitor.beginTask("Querying changes", checkouts.size() + versions.size());
        
        for (IScmLocalCheckout checkout: checkouts)
        {
            ScmMultiVersionChange.ScmMultiVersionChangeSpec spec = getCheckoutSpec(checkout, new SubProgressMonitor(loopMonitor, 1));
            editList.add(new String[] {spec.path, spec.latestVersion, spec.predecessorVersion});
        }

        for (IScmVersion version: versions)
        {
            ScmMultiVersionChange.ScmMultiVersionChangeSpec spec = getVersionSpec(version, new SubProgressMonitor(loopMonitor, 1));
            editList.add(new String[] {spec.path, spec.latestVersion, spec.predecessorVersion});
        }
        loopMonitor.done();

        modifyEditList(editList, new SubProgressMonitor(monitor, 1));

        ScmChangeset changeset = new ScmChangeset();
        List<String[]> inputLines = editList.getLinesAsTokens();
        
        loopMonitor = new SubProgressMonitor(monitor, 1);
        loopMonitor.beginTask("Reading edit list", inputLines.size() * 2);
        for (String[] tokens: inputLines)
        {
            // Blank lines give no tokens and are skipped, still counting their two units so the
            // task total stays balanced.
            if (tokens.length == 0)
            {
                loopMonitor.worked(2);
                continue;
            }

            String path = tokens[0];
            // A path alone is rejected; the third token, the older version, is optional.
            if (tokens.length < 2)
                throw new CollabClientInvalidInputException("No versions given for path " + path + ".  Lines in the edit list should contain a path and newer version name, and optionally a previous version name.");

            String versionName = tokens[1];
            String versionPreviousName = tokens.length > 2 ? tokens[2] : null;
            IScmLocalCheckout checkout = null;
            IScmVersion version = null;
            IScmVersion base = null;

            // The version name "local" means the working copy at that path, looked up through the
            // configuration.
            if ("local".equals(versionName))
            {
                checkout = changelist.getClientConfiguration().getLocalCheckout(new File(path), new SubProgressMonitor(loopMonitor, 1));
                if (checkout == null)
                    throw new CollabClientInvalidInputException("File is not under version control: " + path);
            }
            else
            {
                version = changelist.getClientConfiguration().getVersion(new Tuple(path, versionName), new SubProgressMonitor(loopMonitor, 1));
                if (version == null)
                    throw new CollabClientInvalidInputException("Unknown version " + versionName + " for path " + path);
                // A named version that turns out to be a local checkout is handled as a checkout,
                // so it reaches addLocalCheckout below rather than addChange.
                if (version instanceof IScmLocalCheckout)
                {
                    checkout = (IScmLocalCheckout) version;
                    version = null;
                }
            }

            // An empty or missing older version name leaves base null.
            if (StringUtils.isNotEmpty(versionPreviousName))
            {
                base = changelist.getClientConfiguration().getVersion(new Tuple(path, versionPreviousName), new SubProgressMonitor(loopMonitor, 1));
                if (base == null)
                    throw new CollabClientInvalidInputException("Unknown version " + versionPreviousName + " for path " + path);
            }

            // Example: "src/A.java local 12" adds the checkout of src/A.java against version 12,
            // while "src/A.java 14 12" adds a change from 12 to 14.
            if (checkout != null)
                changeset.addLocalCheckout(checkout, base);
            else
                changeset.addChange(base, version);
        }
        loopMonitor.done();

        monitor.done();

        return changeset;
    }

    /**
     * Prefers the local path and only asks for the depot path when the local path is null or
     * empty. The older version is the checkout's base version, or null when it has none. The two
     * units of work are one for the path and one for the base.
     */
    private ScmMultiVersionChange.ScmMultiVersionChangeSpec getCheckoutSpec(IScmLocalCheckout checkout, IProgressMonitor monitor) throws ScmCommunicationException
    {
        monitor.beginTask("Querying checkout info", 2);
        String path;
        if (checkout.getLocalPath() != null && StringUtils.isNotEmpty(checkout.getLocalPath().getPath()))
        {
            path = checkout.getLocalPath().getPath();
            monitor.worked(1);
        }
        else
        {
            path = checkout.getDepotPath(new SubProgressMonitor(monitor, 1));
        }

        IScmVersion base = checkout.getBaseVersion(new SubProgressMonitor(monitor, 1));
        monitor.done();
        return new ScmMultiVersionChange.ScmMultiVersionChangeSpec(path, "local", base == null ? null : base.getVersion());
    }

    /**
     * Local checkouts are handed to getCheckoutSpec. For other versions, up to two history entries
     * are fetched, and the second, when present, gives the older version's fully qualified name. A
     * version with a single history entry gets a null older version.
     */
    private ScmMultiVersionChange.ScmMultiVersionChangeSpec getVersionSpec(IScmVersion version, IProgressMonitor monitor) throws ScmCommunicationException
    {
        monitor.beginTask("Querying version info", 2);
        if (version instanceof IScmLocalCheckout)
        {
            return getCheckoutSpec((IScmLocalCheckout) version, new SubProgressMonitor(monitor, 1));
        }

        // Unlike getCheckoutSpec, a non-null local path is used here even when its path string is
        // empty.
        String path = version.getLocalPath() != null ? version.getLocalPath().getPath() : version.getDepotPath();
        List<? extends IScmVersion> history = version.getHistory(2, new SubProgressMonitor(monitor, 1));
        String baseVersion = history.size() > 1 ? history.get(1).getFullyQualifiedVersion() : null;
        monitor.done();
        return new ScmMultiVersionChange.ScmMultiVersionChangeSpec(path, version.getFullyQualifiedVersion(), baseVersion);
    }

    /**
     * Round-trips the list through a temporary file: it writes the list, waits for the user's
     * editor, then clears the list and reloads it from the file. Callers therefore see the edited
     * content in the same object they passed in. The file is deleted on every exit path, and IO
     * errors are rethrown as CollabClientException.
     */
    private void modifyEditList(UserEditList editList, IProgressMonitor monitor) throws CollabClientException
    {
        // TODO: Show in current text editor instead of an external application
        log.info("Displaying edit list");
        monitor.beginTask("Displaying edit list", 100);
        File tempFile = null;
        try
        {
            tempFile = PathUtils.createTempFile("edit-list", ".txt");
            editList.writeFile(tempFile, new SubProgressMonitor(monitor, 50));

            monitor.subTask("Opening text editor for modifying edit list");
            openTextEditor(tempFile, options);
            // Reset before reading so the file's lines replace the original ones rather than being
            // appended after them.
            editList.reset();
            editList.readFile(tempFile);
            monitor.worked(50);
            
        }
        catch (IOException e)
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
     * Uses the editor option, or the system's plain text editor on Windows when none is set. The
     * option is split on whitespace so it can carry arguments, and the file's canonical path is
     * added as the last argument. Without any editor, it prints instructions and waits for Enter
     * instead.
     */
    private void openTextEditor(File path, IGlobalOptions options) throws IOException, CollabClientAskIOException
    {
        try
        {
            String textEditor = options.getEditor();
            if (StringUtils.isEmpty(textEditor) && SystemUtils.IS_OS_WINDOWS)
            {
                printToConsole("If you would prefer a different text editor than Notepad, you can");
                printToConsole("set the \"editor\" global option.");
                textEditor = "notepad.exe";
            }
            if (StringUtils.isNotEmpty(textEditor))
            {
                printToConsole("Launching " + textEditor + " to edit the upload file list.");
                // Example: editor "myeditor  -w " becomes the command myeditor, -w, followed by
                // the canonical path of the temporary file.
                Process process = Runtime.getRuntime().exec(ArrayUtils.add(textEditor.trim().split("\\s+"), path.getCanonicalPath()));
                if (options.isEditorPrompt())
                {
                    printToConsole("");
                    printToConsole("Press Enter when you've finished editing the file list...");
                }
                process.waitFor();

                CommandLine.killProcess(process);

                // With editor-prompt set, the user is also asked to press Enter after the process
                // ends, and that answer is discarded.
                if (options.isEditorPrompt())
                {
                    askUser("", "");
                }
            }
            else
            {
                printToConsole("To edit the list of files to upload, edit the temporary file");
                printToConsole(path.getAbsolutePath());
                printToConsole("You may need to press Ctrl-Z to get back to your terminal now, followed");
                printToConsole("by 'fg' to resume this process.");
                printToConsole("If you are running in an environment that supports graphical editors, you");
                printToConsole("may set the \"editor-prompt\" global option to automatically open your editor.");
                printToConsole("Sorry, terminal-based editors cannot be launched automatically.");
                printToConsole("");
                // The empty default means Enter simply returns; in non-interactive mode askUser
                // returns at once without waiting.
                askUser("Press Enter when you've finished editing the file list...", "");
            }
        }
        catch (InterruptedException e)
        {
            // An interrupted wait becomes an IOException carrying only the message, so callers
            // handle it like any other editor failure.
            throw new IOException("Interrupted application execution: " + e.getMessage());
        }
    }

    /**
     * Writes each prompt line as a "#" comment, then a note that such lines are discarded, then
     * the default value as the editable text. The writer is closed on every path before the editor
     * opens the file.
     */
    private static File createAndFillMultiLineTemp(String prompt, String defaultValue)
            throws CollabClientFileException
    {
        PrintWriter writer = null;
        File tempFile = null;
        try
        {
            tempFile = PathUtils.createTempFile("multi-line-edit", ".txt");
            writer = new PrintWriter(tempFile);

            for (String line : Strings.breakIntoLines(prompt))
            {
                writer.println("# " + line);
            }
            writer.println("# lines starting with '#' will be discarded.");
            writer.println(defaultValue);
            return tempFile;
        }
        catch (IOException ioEx)
        {
            throw new CollabClientFileException("Error initializing temporary file", tempFile, ioEx);
        }
        finally
        {
            IOUtils.closeQuietly(writer);
        }
    }

    /**
     * Keeps every line that does not start with "#", each ended with the platform line separator,
     * so a non-empty reply always ends in a newline. Example: a file holding "# Q", "a", "#x", "b"
     * gives "a" and "b" on two lines.
     */
    private static String readMultiLineTemp(File tempFile) throws CollabClientFileException
    {
        StringWriter reply = new StringWriter();
        PrintWriter replyWriter = null;
        BufferedReader reader = null;
        try
        {
            replyWriter = new PrintWriter(reply);
            reader = new BufferedReader(new FileReader(tempFile));
            String line = reader.readLine();
            while (line != null)
            {
                if (!line.startsWith("#"))
                {
                    replyWriter.println(line);
                }
                line = reader.readLine();
            }
        }
        catch (IOException ioEx)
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
     * Non-interactive mode returns the default untouched. Otherwise the prompt and default go into
     * a temporary file for the user to edit, comment lines are stripped from the reply, and the
     * file is deleted on every exit path. Editor IO errors become CollabClientAskIOException.
     */
    public String askUserMultiLine(String prompt, String defaultValue) throws CollabClientException
    {
        if (options.isNonInteractive())
            return defaultValue;

        File tempFile = null;
        try
        {
            tempFile = createAndFillMultiLineTemp(prompt, defaultValue);
            try
            {
                openTextEditor(tempFile, options);
            }
            catch (IOException ioEx)
            {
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
