/*
 * Runs every command parsed from one XML source, in order, over a single client session. execute
 * parses the commands file with the invocation's global and SCM options and the main descriptor,
 * so provideMain has to be called first. executeAll then puts the batch's global options on the
 * client for the whole run and sends each command through the JSON API or the legacy API. A
 * temporary ticket is passed from one command to the next. In a finally block it closes the legacy
 * engine if one was opened and restores the client's own options, even when a command fails.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ISettableGlobalOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.client.LoginUtils;
import com.welvitro.ccollab.client.commands.argrefs.IBatchCommandsRef;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.collections.Pair;
import com.welvitro.jsonrpc.user.UserInfo;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.util.SmartBearUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandBatch extends Command implements ICommandNeedsMain, ICliCommand {

    /**
     * Public so other code can refer to the exact phrase that the long description below embeds.
     */
    public static final String FULL_XML_SCHEMA_TO_LINKIFY = "full XML Schema";
    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandBatch.class,
            "batch", "Process multiple commands with one connection",
            "Running multiple commands in batch form ensures that the 'last' review and defect variables stay consistent, even if there are multiple concurrent invocations of the client.  It's also easier to encode non-ascii characters in XML.\n" +
                    "\n" +
                    "Global Options specified in the XML override the current Global Options.\n" +
                    "\n" +
                    "Command options should be given without the leading double-dash.  Both option and argument values are given as text values inside elements.  For option and argument elements that can accept multiple values, specify a new element for each value.\n" +
                    "\n" +
                    "Example XML file:\n" +
                    "\n" +
                    "<batch-commands>\n" +
                    "\t<global-options>\n" +
                    "\t\t<no-browser/>\n" +
                    "\t\t<non-interactive/>\n" +
                    "\t</global-options>\n" +
                    "\t<addchanges>\n" +
                    "\t\t<upload-comment>These are my latest changes!</upload-comment>\n" +
                    "\t\t<review>new</review>\n" +
                    "\t\t<file-spec>.</file-spec>\n" +
                    "\t</addchanges>\n" +
                    "\t<addfiles>\n" +
                    "\t\t<review>last</review>\n" +
                    "\t\t<file-path>checklist.txt</file-path>\n" +
                    "\t\t<file-path>foo/bar.java</file-path>\n" +
                    "\t\t<file-path>biz/buzz.java</file-path>\n" +
                    "\t</addfiles>\n" +
                    "\t<browse>\n" +
                    "\t\t<review>last</review>\n" +
                    "\t</browse>\n" +
                    "</batch-commands>\n" +
                    "\n" +
                    "Run 'ccollab help batch-xml' for the " + FULL_XML_SCHEMA_TO_LINKIFY + " accepted by this command.");

    /**
     * Null until provideMain is called; it is passed both to the XML parser and to each parsed
     * command that needs it.
     */
    private ISubCommanderDescriptor main;
    /**
     * Set through the command's single argument; execute reads it, so it must be set before the
     * batch runs.
     */
    private IBatchCommandsRef commandsFile;

    @Command.Argument()
    @ValidateBean.Description(value = "File containing commands in XML format, or \"-\" to read from STDIN")
    public void setCommandsFile(IBatchCommandsRef commandsFile) {
        this.commandsFile = commandsFile;
    }

    public IBatchCommandsRef getCommandsFile() {
        return commandsFile;
    }

    @Override
    public boolean needsLogin() {
        // executeAll logs in by itself, lazily and at most once per API, so the framework does not
        // need to log in beforehand.
        return false;
    }

    @Override
    public boolean overrideNonInteractive() {
        return false;
    }

    @Override
    public boolean overrideQuiet() {
        return false;
    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        // Both entry points share one path; whether each command uses JSON is decided per command
        // in executeAll.
        execute(monitor);
    }

	@Override
	protected void execute(IProgressMonitor monitor) throws CollabClientException {
        monitor.subTask("Parsing commands...");
		// The returned batch holds the parsed command list and the global and SCM options that the
		// commands will run with.
		IBatchCommandsRef.BatchCommands batchCommands = commandsFile.getBatchCommands(getGlobalOptions(), getScmOptions(), main);
		// Traced through the ternary, 1 gives "1 command", 3 gives "3 commands" and 0 gives "0
		// command".
		monitor.subTask("Successfully parsed " + batchCommands.commands.size() + (" command" + (batchCommands.commands.size() > 1 ? "s" : "")));
        monitor.subTask(" ");
		executeAll(getClient(), batchCommands, monitor);
	}

	@Override
	public void provideMain(ISubCommanderDescriptor main) {
		this.main = main;
	}

    private void executeAll(ICollabClientInterface clientInterface,
                            IBatchCommandsRef.BatchCommands batch,
                            IProgressMonitor monitor) throws CollabClientException {
        // Saved so the finally block can put the client back exactly as it was, whatever happens
        // in the loop.
        final IGlobalOptions originalClientInterfaceOptions = clientInterface.getOptions();
        // This settable object stays installed on the client for the whole run and is what the
        // JSON path passes to each command.
        final ISettableGlobalOptions batchGlobalOptions = GlobalOptions.copy(batch.globalOptions);
    	clientInterface.setOptions(batchGlobalOptions);

        IScmOptions batchScmOptions = batch.scmOptions;

        // Each command runs through the form it has: one without a JSON form, or every command
        // when the legacy API is asked for, runs through the legacy API with these options.
        final GlobalOptions legacyGlobalOptions = (GlobalOptions) GlobalOptions.copy(batchGlobalOptions);
        legacyGlobalOptions.setUseLegacyApi(true);

        // Login happens once for the whole batch on each API, before the first command that uses
        // it. Without a legacy command currentUser and engine stay null, so the finally block
        // skips closing the engine.
        User currentUser = null;
        Engine engine = null;
        UserInfo userInfo = null;

        // Of the 100 units, 95 go to the per-command iterator and the last 5 are reported in the
        // finally block.
        monitor.beginTask("Executing commands", 100);
        boolean aborted = false;
        try {
            final IteratorWithProgress<Pair<ISimpleCommandDescriptor,Command>> itr = IteratorWithProgress.getIterator(batch.commands, "Executing commands", new SubProgressMonitor(monitor, 95));
            // Each command receives the ticket left by the last command that produced one.
            String temporaryTicket = null;
            while (itr.hasNext()) {
                final Pair<ISimpleCommandDescriptor, Command> entry = itr.next();
                final ISimpleCommandDescriptor commandDesc = entry.getA();
                final Command command = entry.getB();
                command.setTemporaryTicket(temporaryTicket);
                try {
                    // The progress message is emitted while the client holds the invocation's own
                    // options; the finally puts the batch options back before the command runs,
                    // even if subTask throws.
                    clientInterface.setOptions(originalClientInterfaceOptions);
                    monitor.subTask("Executing command '" + commandDesc.getFullName() + "'");
                } finally {
                    clientInterface.setOptions(batchGlobalOptions);
                }

                // Parsed commands get the same main descriptor that this batch received.
                if (command instanceof ICommandNeedsMain) {
                    ((ICommandNeedsMain) command).provideMain(main);
                }

                // Execute the command
                try {
                    // JSON is used only when the batch options enable it and the command has a
                    // JSON form; anything else falls to the legacy branch.
                    if (batchGlobalOptions.isUseJsonApi() && CommandUtils.hasJsonForm(command)) {
                        if (userInfo == null) {
                            // The first JSON command logs in; later JSON commands reuse userInfo.
                            userInfo = LoginUtils.jsonLogin(batchGlobalOptions, clientInterface);
                        }
                        command.validateAndExecute(userInfo, clientInterface, batchGlobalOptions, batchScmOptions, itr.getIterationProgressMonitor());
                    } else {
                        if (currentUser == null) {
                            // The legacy login uses the copy with the legacy flag set, and its
                            // engine is shared by every later legacy command.
                            currentUser = LoginUtils.login(legacyGlobalOptions, clientInterface);
                            engine = currentUser.getEngine();
                        }
                        command.validateAndExecute(engine, currentUser, clientInterface, legacyGlobalOptions, batchScmOptions, itr.getIterationProgressMonitor());
                    }
                    // defaultIfEmpty keeps the previous ticket when a command returns null or "":
                    // if A yields "t1" and B yields "", then C still gets "t1".
                    temporaryTicket = StringUtils.defaultIfEmpty(command.getTemporaryTicket(), temporaryTicket);
                    if(log.isDebugEnabled())
                        log.debug("Ticket is '" + temporaryTicket + "' after command '" + command + "'");
                } catch (CollabClientException e) {
                    // The first failure stops the loop, so no later command runs; aborted makes
                    // the finally block skip saveAll and close the engine with false.
                    aborted = true;
                    log.debug("Error running command ", e);
                    throw e;
                } catch (Throwable throwable) {
                    aborted = true;
                    log.debug("Error running command ", throwable);
                    // Unchecked throwables are rethrown unchanged; only checked ones are wrapped
                    // in a CollabClientException.
                    SmartBearUtils.rethrowIfUnchecked(throwable);
                    throw new CollabClientException(throwable);
                }

                // Blank progress line between commands, shown with the original options
                if (itr.hasNext()) {
                    try {
                        clientInterface.setOptions(originalClientInterfaceOptions);
                        monitor.subTask(" ");
                    } finally {
                        clientInterface.setOptions(batchGlobalOptions);
                    }
                }
            }
        } finally {

            // Only the legacy login creates a user and engine.
            if (currentUser != null) {
                // Save what the commands changed, as a single command's run does, then close the
                // engine, telling it whether all commands succeeded
                if (!aborted) {
                    currentUser.getEngine().saveAll();
                }
                // close runs whether or not the batch failed; its argument is true only when every
                // command succeeded.
                currentUser.getEngine().close(!aborted);
            }
            // Reports the 5 units that were held back from the iterator.
            monitor.worked(5);

            // Restore original client options
            clientInterface.setOptions(originalClientInterfaceOptions);
        }
        // Reached only when no exception escapes the loop.
        monitor.done();
    }

    private static final Log log = LogFactory.getLog(CommandBatch.class);
}
