/*
 * The "getchangesets" command lists change sets in one of two ways: the latest ones of a component
 * as seen from a workspace, or those linked to a work item. Options arrive through the annotated
 * setters. validate requires a work item or a component, and getScmData chooses the component path
 * whenever a component id is set. Output and error handling come from the base class.
 */
package com.welvitro.ccollab.client.commands.scm;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.scm.impl.rtc.RtcClientConfiguration;
import com.welvitro.scm.impl.rtc.RtcComponent;
import com.welvitro.scm.impl.rtc.RtcSystem;
import com.welvitro.scm.impl.rtc.RtcWorkItem;
import com.welvitro.scm.impl.rtc.RtcWorkspace;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandGetChangesets extends AbstractScmCommand {

    /**
     * Used only together with componentId; on the work item path it is ignored.
     */
    private String workspaceId;
    private String componentId;
    /**
     * An Integer, so "not given" (null) can be told apart from a number; null and 0 both mean no
     * limit.
     */
    private Integer maxChangeSetCount;
    private String workitemId;

    private static final String NAME = "getchangesets";
    private static final String ONE_LINE_DESCRIPTION = "Retrieves  RTC changesets in JSON format";
    private static final String LONG_DESCRIPTION = "Retrieves changesets from the RTC server. Changesets are listed in JSON format.\n" +
            "You need to specify an ID of work item linked to the desired changesets with the --workitem option.\n" +
            "or specify component and workspace IDs to which the the desired changesets belong with " +
            "the --component and --workspace options.\n" +
            "You also may specify the maximal number of latest changesets " +
            "that belong to the specified component with the --max-changesets-count option.\n" +
            "You may specify a path to the output file with the --o option.\n\n" +
            "Example:\n\nTo get all changesets linked to work item with ID '_BXDJEIf-Eee1-tX2Pas87g':\n" +
            "\tccollab scm getchangesets --workitem '_BXDJEIf-Eee1-tX2Pas87g' --o 'C:\\changsets.txt'\n" +
            "To get 10 latest changesets that belong to component with ID  '_BbuNtof-Eee1-tX2Pas87g' and workspace '_kvRcYDGbEeiNjMDs4W8xNg':\n" +
            "\tccollab scm getchangesets --component '_BbuNtof-Eee1-tX2Pas87g' --workspace '_kvRcYDGbEeiNjMDs4W8xNg' " +
            "--max-changesets-count 10 --o 'C:\\changesets.txt'\n";


    private static final String BEGIN_COMMAND_MESSAGE = "Extracting changesets...";
    private static final String WORKITEM_ID_OPTION_DESCRIPTION = "Specifies the ID of the work item the desired changesets are linked to";
    private static final String WORKSPACE_ID_OPTION_DESCRIPTION = "Specifies the ID of the workspace the desired changesets belong to";
    private static final String COMPONENT_ID_OPTION_DESCRIPTION = "Specifies the ID of the component the desired changesets belong to";
    private static final String MAX_CHANGESETS_COUNT_OPTION_DESCRIPTION = "Defines the number of latest changesets that belong to the specified component";
    private static final String INVALID_ARGUMENTS_MESSAGE = "Neither component ID nor workitem ID is specified";

    /**
     * Descriptor that ties the command name and help texts to this class and lists RtcSystem as
     * its only SCM system.
     */
    public static final ICommandDescriptor DESCRIPTOR =
            new SimpleCommandDescriptor(
                    CommandGetChangesets.class, NAME,
                    ONE_LINE_DESCRIPTION,
                    LONG_DESCRIPTION,
                    Collections.singleton(RtcSystem.INSTANCE), true

            );

    @ValidateBean.Optional
    @ValidateBean.Token("workspace")
    @ValidateBean.Description(WORKSPACE_ID_OPTION_DESCRIPTION)
    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    @ValidateBean.Optional
    @ValidateBean.Token("component")
    @ValidateBean.Description(COMPONENT_ID_OPTION_DESCRIPTION)
    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getComponentId() {
        return componentId;
    }

    @ValidateBean.Optional
    @ValidateBean.Token("max-changesets-count")
    @ValidateBean.Description(MAX_CHANGESETS_COUNT_OPTION_DESCRIPTION)
    public void setMaxChangeSetCount(Integer maxChangeSetCount) {
        this.maxChangeSetCount = maxChangeSetCount;
    }

    public Integer getMaxChangeSetCount() {
        return maxChangeSetCount;
    }

    @ValidateBean.Optional
    @ValidateBean.Token("workitem")
    @ValidateBean.Description(WORKITEM_ID_OPTION_DESCRIPTION)
    public void setWorkitemId(String workitemId) {
        this.workitemId = workitemId;
    }

    public String getWorkitemId() {
        return workitemId;
    }

    @Override
    public void validate() throws ValidateBean.ValidationException {
        super.validate();

        if (workitemId == null && componentId == null) {
            throw new ValidateBean.ValidationException(INVALID_ARGUMENTS_MESSAGE);
        }
    }

    @Override
    protected Object getScmData(RtcClientConfiguration scmClientConfiguration, IProgressMonitor monitor) throws CollabClientException {
        // Starts the task with 100 units; the SCM calls below receive the same monitor.
        monitor.beginTask(BEGIN_COMMAND_MESSAGE, 100);
        // When both ids are set, this branch wins and workitemId is not used.
        if (componentId != null) {
            RtcWorkspace workspace = scmClientConfiguration.getWorkspace(workspaceId, monitor);
            RtcComponent component = scmClientConfiguration.getComponent(componentId, monitor);
            // A missing or zero count means no limit
            int maxResults = maxChangeSetCount == null || maxChangeSetCount == 0 ? Integer.MAX_VALUE : maxChangeSetCount;
            return component.getLastChangeSets(workspace, maxResults, monitor);
        }
        // Reached only when componentId is null, so after a successful validate workitemId is
        // non-null here.
        RtcWorkItem workItem = scmClientConfiguration.getWorkItem(workitemId, monitor);
        return workItem.getLinkedChangeSets(monitor);

    }

}
