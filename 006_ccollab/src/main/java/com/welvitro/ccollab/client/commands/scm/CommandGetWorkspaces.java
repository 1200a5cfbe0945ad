/*
 * The "getworkspaces" command asks the client configuration for its workspaces and returns them
 * for the base class to print as JSON. It has no options beyond the inherited -o.
 */
package com.welvitro.ccollab.client.commands.scm;

import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.scm.impl.rtc.RtcClientConfiguration;
import com.welvitro.scm.impl.rtc.RtcSystem;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandGetWorkspaces extends AbstractScmCommand {

    private static final String NAME = "getworkspaces";
    private static final String ONE_LINE_DESCRIPTION = "Retrieves RTC workspaces in JSON format";
    private static final String LONG_DESCRIPTION = "Retrieves workspaces from the RTC server. Workspaces are listed in JSON format.\n" +
            "You may specify a path to the output file with the --o option.\n\n" +
            "Example:\n\n" +
            "\tccollab scm getworkspaces --o 'C:\\workspaces.txt'\n";

    private static final String BEGIN_COMMAND_MESSAGE = "Extracting workspaces...";

    /**
     * Descriptor that registers the command name and help texts for RtcSystem only.
     */
    public static final ICommandDescriptor DESCRIPTOR =
            new SimpleCommandDescriptor(
                    CommandGetWorkspaces.class, NAME,
                    ONE_LINE_DESCRIPTION,
                    LONG_DESCRIPTION,
                    Collections.singleton(RtcSystem.INSTANCE), true
            );

    @Override
    protected Object getScmData(RtcClientConfiguration scmClientConfiguration, IProgressMonitor monitor) throws CollabClientException {
        // Starts the task with 100 units; the configuration call receives the same monitor.
        monitor.beginTask(BEGIN_COMMAND_MESSAGE, 100);
        return scmClientConfiguration.getWorkspaces(monitor);
    }

}
