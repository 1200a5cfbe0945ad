/*
 * The "getworkitems" command looks up a stored query by its id and returns the work items that the
 * query yields. The base class writes the result as JSON to stdout or to the -o file. The query id
 * is a positional argument rather than a flag.
 */
package com.welvitro.ccollab.client.commands.scm;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.scm.impl.rtc.RtcClientConfiguration;
import com.welvitro.scm.impl.rtc.RtcQuery;
import com.welvitro.scm.impl.rtc.RtcSystem;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandGetWorkitems extends AbstractScmCommand {

    /**
     * Query id taken from the positional argument. Nothing in this class checks it for null before
     * it is used in getScmData.
     */
    private String queryId;

    private static final String NAME = "getworkitems";
    private static final String ONE_LINE_DESCRIPTION = "Retrieves RTC work items in JSON format";
    private static final String LONG_DESCRIPTION = "Retrieves RTC work items which conform to particular query. Work items are listed in JSON format.\n" +
            "You need to specify the ID of a query.\n" +
            "You may also specify a path to the output file with the --o option.\n\n" +
            "Example:\n\n" +
            "\tccollab scm getworkitems '_BbuNtof-Eee1-tX2Pas87g' --o 'C:\\workitems.txt'\n";

    private static final String QUERY_ID_OPTION_DESCRIPTION = "Specifies the ID of a query used to retrieve work items.";
    private static final String BEGIN_COMMAND_MESSAGE = "Extracting work items...";

    /**
     * Descriptor that registers the command name and help texts with RtcSystem as the only SCM
     * system.
     */
    public static final ICommandDescriptor DESCRIPTOR =
            new SimpleCommandDescriptor(
                    CommandGetWorkitems.class, NAME,
                    ONE_LINE_DESCRIPTION,
                    LONG_DESCRIPTION,
                    Collections.singleton(RtcSystem.INSTANCE), true
            );

    /**
     * Command.Argument with Ordering(1) makes this the first positional value, which is why the
     * help example gives the id without an option name.
     */
    @Command.Argument
    @ValidateBean.Ordering(1)
    @ValidateBean.Description(QUERY_ID_OPTION_DESCRIPTION)
    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public String getQueryId() {
        return queryId;
    }

    @Override
    protected Object getScmData(RtcClientConfiguration scmClientConfiguration, IProgressMonitor monitor) throws CollabClientException {
        // Two steps on one monitor: resolve the query through the configuration, then ask the
        // query for its work items.
        monitor.beginTask(BEGIN_COMMAND_MESSAGE, 100);
        RtcQuery query = scmClientConfiguration.getQuery(getQueryId(), monitor);
        return query.getWorkItems(monitor);
    }

}
