/*
 * Runs a list of client commands parsed from an XML source (a file or standard input) over one
 * shared connection. execute parses the commands using the caller's options and the descriptor set
 * by provideMain, logs how many were found, then hands them to executeAll. executeAll installs the
 * batch's global options on the client interface for the whole run and briefly switches back to
 * the caller's options around each progress message. Commands run in order, and the first failure
 * stops the batch. The connection is then finished and the original options are put back.
 */
package com.welvitro.ccollab.client.commands.admin;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.ISettableGlobalOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientConnection;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.ICommandNeedsMain;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.ISubCommanderDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IBatchCommandsRef;
import com.welvitro.collections.Pair;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.util.SmartBearUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandBatch extends Command implements ICommandNeedsMain {
    private static final Log log = LogFactory.getLog(CommandBatch.class);

    /**
     * The same text is appended into the help description below, so changing this constant changes
     * that text too.
     */
    public static final String FULL_XML_SCHEMA_TO_LINKIFY = "full XML Schema";

    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
            CommandBatch.class,
            "batch",
            "Process multiple commands with one connection",
            new StringBuilder()
                    .append("Running multiple commands in batch form ensures that the 'last' review and defect variables stay consistent, ")
                    .append("even if there are multiple concurrent invocations of the client.  It's also easier to encode non-ascii characters ")
                    .append("in XML.\n")
                    .append("\n")
                    .append("Global Options specified in the XML override the current Global Options.\n")
                    .append("\n")
                    .append("Example XML file:\n")
                    .append("\n")
                    .append("<batch-commands>\n")
                    .append("\t<global-options>\n")
                    .append("\t\t<no-browser/>\n")
                    .append("\t\t<non-interactive/>\n")
                    .append("\t</global-options>\n")
                    .append("\t<addchanges>\n")
                    .append("\t\t<review>new</review>\n")
                    .append("\t\t<file-spec>.</file-spec>\n")
                    .append("\t</addchanges>\n")
                    .append("\t<addfiles>\n")
                    .append("\t\t<review>last</review>\n")
                    .append("\t\t<file-path>checklist.txt</file-path>\n")
                    .append("\t</addfiles>\n")
                    .append("\t<browse>\n")
                    .append("\t\t<review>last</review>\n")
                    .append("\t</browse>\n")
                    .append("</batch-commands>\n")
                    .append("\n")
                    .append("Run 'ccollab help batch-xml' for the ").append(FULL_XML_SCHEMA_TO_LINKIFY)
                    .append(" accepted by this command.").toString());

    /**
     * Stays null until provideMain is called. It is passed both to the parser and to every batched
     * command that also needs it, so provideMain must be called before execute.
     */
    private ISubCommanderDescriptor main;

    private IBatchCommandsRef commandsFile;

    public CommandBatch() {
    }

    @ValidateBean.Description("File containing commands in XML format, or \"-\" to read from STDIN")
    @Command.Argument
    public void setCommandsFile(final IBatchCommandsRef commandsFile) {
        this.commandsFile = commandsFile;
    }

    public IBatchCommandsRef getCommandsFile() {
        return commandsFile;
    }

    @Override
    protected void execute(final CollabClientConnection client, final IProgressMonitor monitor) throws CollabClientException {
        client.logProgress("Parsing commands...");
        IBatchCommandsRef.BatchCommands batchCommands = commandsFile.getBatchCommands(client.getOptions(), main);
        // Only sizes above one get the plural: 1 gives "1 command", 3 gives "3 commands", and 0
        // gives "0 command".
        client.logProgress("Successfully parsed " + batchCommands.commands.size() + " command" + (batchCommands.commands.size() > 1 ? "s" : ""));
        client.logProgress("");

        executeAll(client.getClientInterface(), batchCommands, monitor);
    }

    public void provideMain(final ISubCommanderDescriptor main) {
        this.main = main;
    }

    private void executeAll(final ICollabClientInterface clientInterface,
                            final IBatchCommandsRef.BatchCommands batch, final IProgressMonitor monitor) throws CollabClientException {

        // Saved so the caller's options can be restored around each progress message and again
        // once the batch ends.
        IGlobalOptions originalClientInterfaceOptions = clientInterface.getOptions();

        ISettableGlobalOptions batchOptions = GlobalOptions.copy(batch.options);
        // From here on, the interface and the new connection below share batchOptions, so every
        // command runs with the batch's settings.
        clientInterface.setOptions(batchOptions);

        CollabClientConnection client = new CollabClientConnection(clientInterface, batchOptions);

        // 100 units are split so that 95 go to running the commands and the last 5 go to finishing
        // the connection.
        monitor.beginTask("Executing commands", 100);
        boolean aborted = false;
        try {
            IteratorWithProgress<Pair<ISimpleCommandDescriptor, Command>> itr =
                    IteratorWithProgress.getIterator(batch.commands, "Executing commands", new SubProgressMonitor(monitor, 95));


            while (itr.hasNext()) {
                Pair<ISimpleCommandDescriptor, Command> entry = itr.next();
                ISimpleCommandDescriptor commandDesc = entry.a;
                Command command = entry.b;
                try {

                    // The progress message is logged under the caller's original options. The
                    // finally block restores the batch options even if logging throws.
                    clientInterface.setOptions(originalClientInterfaceOptions);
                    client.logProgress("Executing command '" + commandDesc.getFullName() + "'");
                } finally {
                    clientInterface.setOptions(batchOptions);
                }

                // Nested commands receive the same descriptor that this command was given.
                if (command instanceof ICommandNeedsMain) {
                    ((ICommandNeedsMain) command).provideMain(main);
                }

                try {
                    command.validateAndExecute(client, itr.getIterationProgressMonitor());
                } catch (CollabClientException e) {
                    // Marking the batch aborted tells finished that it stopped early. Rethrowing
                    // skips every remaining command.
                    aborted = true;
                    log.debug("Error running command ", e);
                    throw e;
                } catch (Throwable throwable) {
                    aborted = true;
                    log.debug("Error running command ", throwable);
                    // Unchecked throwables propagate unchanged. Any other checked exception is
                    // wrapped so the method only declares CollabClientException.
                    SmartBearUtils.rethrowIfUnchecked(throwable);
                    throw new CollabClientException(throwable);
                }

                // The blank separator line is written only between commands, never after the last
                // one.
                if (itr.hasNext()) {
                    try {
                        clientInterface.setOptions(originalClientInterfaceOptions);
                        client.logProgress("");
                    } finally {
                        clientInterface.setOptions(batchOptions);
                    }
                }
            }
        } finally {
            // This runs on both success and failure, so the connection is always finished with the
            // aborted flag. The interface is then left with the options it had before the batch.
            client.finished(aborted, new SubProgressMonitor(monitor, 5));
            clientInterface.setOptions(originalClientInterfaceOptions);
        }

        // This is reached only when no command failed, because any exception has already left
        // through the finally block.
        monitor.done();
    }


}
