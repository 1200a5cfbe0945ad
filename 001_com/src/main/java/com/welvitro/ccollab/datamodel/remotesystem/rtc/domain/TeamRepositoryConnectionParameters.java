package com.welvitro.ccollab.datamodel.remotesystem.rtc.domain;

/**
 * Body of the request that opens a client configuration on the RTC bridge: the team repository
 * and the credentials for it.
 */
public class TeamRepositoryConnectionParameters {
    private final String teamRepositoryURI;
    private final String user;
    private final String password;

    public TeamRepositoryConnectionParameters(String teamRepositoryURI, String user, String password) {
        this.teamRepositoryURI = teamRepositoryURI;
        this.user = user;
        this.password = password;
    }

    public String getTeamRepositoryURI() {
        return teamRepositoryURI;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
