/*
 * Shared base for the group file-pattern subscription commands. It adds a file pattern argument to
 * the group and role handling of AbstractSubscriptionGroupCommand and supplies the progress task
 * name.
 */
package com.welvitro.ccollab.client.commands.admin.group.filesubscription;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.group.AbstractSubscriptionGroupCommand;
import com.welvitro.util.Strings;

abstract class AbstractFilePatternSubscriptionGroupCommand
    extends AbstractSubscriptionGroupCommand
{
    private static final int FILE_PATTERN_ORDER = 2;
    static final String FILE_PATTERN_TOKEN = "file-pattern";
    private static final String FILE_PATTERN_DESCRIPTION = "File pattern to match";

    private static final String EXECUTING_GROUP_FILE_PATTERN_SUBSCRIPTION =
        "Subscribing a group to reviews containing a specified file pattern";

    private String filePattern = "";

    public String getFilePattern()
    {
        return filePattern;
    }

    @Command.Argument
    @ValidateBean.Ordering( FILE_PATTERN_ORDER )
    @ValidateBean.Token( FILE_PATTERN_TOKEN )
    @ValidateBean.Description( FILE_PATTERN_DESCRIPTION )
    public void setFilePattern( String filePattern )
    {
        this.filePattern = filePattern;
    }

    @Override
    protected boolean isNotEmptyMainData()
    {
        // Main data counts as complete only if the inherited checks pass and the pattern also
        // contains data; the create, delete and edit messages each depend on this check.
        return super.isNotEmptyMainData() && Strings.containsData( filePattern );
    }

    @Override
    protected String getExecutingTaskName()
    {
        return EXECUTING_GROUP_FILE_PATTERN_SUBSCRIPTION;
    }
}
