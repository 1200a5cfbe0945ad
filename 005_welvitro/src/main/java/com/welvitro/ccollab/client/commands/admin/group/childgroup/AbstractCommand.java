/*
 * Base for the childgroup admin subcommands. It holds the parent group reference given as a
 * command argument and turns it into a GUID string on demand. It also reaches the groups API
 * through the JSON client and reads the boolean success flag of a response. Subclasses must call
 * initializeGuid before getGuid, because the cached GUID stays empty until then. The JSON
 * execution path throws here and must be overridden by each concrete subcommand.
 */
package com.welvitro.ccollab.client.commands.admin.group.childgroup;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.argrefs.IGroupRef;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.api.SystemAdminApi;
import com.welvitro.collaborator.json.api.adminsettings.groups.GroupsApi;
import com.welvitro.collaborator.json.interfaces.group.response.SuccessResponse;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractCommand
    extends Command
{
    public static final String SUB_COMMAND_NAME = "childgroup";
    public static final String SHORT_DESCRIPTION = "Administer childgroup of a group.";
    public static final String LONG_DESCRIPTION = "Administer childgroup of a group long description.";

    private static final int GUID_ORDER = 1;
    private static final String GUID_TOKEN = "guid";
    private static final String GUID_DESCRIPTION = "GUID (Globally Unique IDentifier) of the group";

    private IGroupRef groupRef;
    /**
     * Cached GUID of the parent group; it stays empty until initializeGuid copies it from
     * groupRef.
     */
    private String guid = "";

    public IGroupRef getGroupRef()
    {
        return groupRef;
    }

    @Command.Argument
    @ValidateBean.Ordering( GUID_ORDER )
    @ValidateBean.Token( GUID_TOKEN )
    @ValidateBean.Description( GUID_DESCRIPTION )
    public void setGroupRef( IGroupRef groupRef )
    {
        this.groupRef = groupRef;
    }

    String getGuid()
    {
        return guid;
    }

    void initializeGuid()
    {
        // A missing group argument yields an empty GUID rather than null.
        guid = groupRef == null ? "" : groupRef.getGuid();
    }

    boolean isSuccess( SuccessResponse successResponse )
    {
        // Checks for null before unboxing the Boolean, so a null response or a null success flag
        // both count as failure instead of throwing NullPointerException.
        return successResponse != null && successResponse.isSuccess() != null && successResponse.isSuccess();
    }

    GroupsApi getGroupsApi()
    {
        CollaboratorJsonApi jsonApi = createJsonApi();
        SystemAdminApi systemAdminApi = jsonApi.systemAdminApi();
        return systemAdminApi.groupsApi();
    }

    @Override
    protected void executeJson( IProgressMonitor monitor )
        throws CollabClientException
    {
        // Only an override in a concrete subcommand reaches the server.
        throw new UnsupportedOperationException( "RPC protocol is not supported any more" );
    }
}
