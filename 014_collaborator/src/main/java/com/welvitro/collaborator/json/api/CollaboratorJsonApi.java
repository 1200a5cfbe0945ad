/*
 * Holds one ConnectionOptions, made empty by the constructor and reachable through
 * getConnectionOptions, and hands that same object to each API it creates. The APIs keep the
 * reference they are given, and each batch reads the options when it is built, so options set
 * after an API was created still reach that API's next call. Each accessor builds its API only
 * while the field is still null.
 */
package com.welvitro.collaborator.json.api;

/**
 * Entry point of the JSON API. Set the connection options first; every API below is created on
 * first request, shares these options and is reused afterwards.
 */
public class CollaboratorJsonApi extends AbstractApi {
    private SessionApi sessionApi = null;
    private ServerInfoApi serverInfoApi = null;
    private SystemAdminApi systemAdminApi = null;
    private UserApi userApi = null;
    private ReviewApi reviewApi = null;
    private DiffViewerApi diffViewerApi = null;

    /**
     * Starts with default options: no server URL, no login and metadata off; set them through
     * getConnectionOptions before the first call.
     */
    public CollaboratorJsonApi() {
        super(new ConnectionOptions());
    }

    public SessionApi sessionApi() {
        if (sessionApi == null) {
            sessionApi = new SessionApi(getConnectionOptions());
        }
        return sessionApi;
    }

    public ServerInfoApi serverInfoApi() {
        if (serverInfoApi == null) {
            serverInfoApi = new ServerInfoApi(getConnectionOptions());
        }
        return serverInfoApi;
    }

    public SystemAdminApi systemAdminApi() {
        if (systemAdminApi == null) {
            systemAdminApi = new SystemAdminApi(getConnectionOptions());
        }
        return systemAdminApi;
    }

    public UserApi userApi() {
        if (userApi == null) {
            userApi = new UserApi(getConnectionOptions());
        }
        return userApi;
    }

    public ReviewApi reviewApi() {
        if (reviewApi == null) {
            reviewApi = new ReviewApi(getConnectionOptions());
        }
        return reviewApi;
    }

    public DiffViewerApi diffViewerApi() {
        if (diffViewerApi == null) {
            diffViewerApi = new DiffViewerApi(getConnectionOptions());
        }
        return diffViewerApi;
    }
}
