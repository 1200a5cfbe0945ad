/*
 * Passes its ConnectionOptions to each of the four admin sub-APIs for groups, archive, users and
 * file types, so they all reach the same server with the same login and settings. Each accessor
 * builds its API while the field is still null and returns that instance on every later call.
 */
package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.json.api.adminsettings.groups.GroupsApi;
import com.welvitro.collaborator.json.api.adminsettings.system.ArchiveApi;
import com.welvitro.collaborator.json.api.adminsettings.system.FileTypesApi;
import com.welvitro.collaborator.json.api.adminsettings.users.UsersApi;

/**
 * Entry point for system administration. The sub-APIs are created on first request and reused
 * afterwards.
 */
public class SystemAdminApi extends AbstractApi {
    private GroupsApi groupsApi = null;
    private ArchiveApi archiveApi = null;
    private UsersApi usersApi = null;
    private FileTypesApi fileTypesApi = null;

    /**
     * The options given here are the object each sub-API below receives.
     */
    public SystemAdminApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }

    /**
     * GroupsApi in turn creates further sub-APIs with these same options.
     */
    public GroupsApi groupsApi() {
        if (groupsApi == null) {
            groupsApi = new GroupsApi(getConnectionOptions());
        }
        return groupsApi;
    }

    public ArchiveApi archiveApi() {
        if (archiveApi == null) {
            archiveApi = new ArchiveApi(getConnectionOptions());
        }
        return archiveApi;
    }

    public UsersApi usersApi() {
        if (usersApi == null) {
            usersApi = new UsersApi(getConnectionOptions());
        }
        return usersApi;
    }

    public FileTypesApi fileTypesApi() {
        if (fileTypesApi == null) {
            fileTypesApi = new FileTypesApi(getConnectionOptions());
        }
        return fileTypesApi;
    }
}
