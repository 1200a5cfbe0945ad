package com.welvitro.ccollab.datamodel.remotesystem.github.domain.branchprotection;

import java.util.ArrayList;
import java.util.List;

/**
 * Users and teams allowed to push or to dismiss reviews, kept as the API sends them.
 */
public class Restrictions {
    private List<Object> users = new ArrayList<>();
    private List<Object> teams = new ArrayList<>();

    public List<Object> getUsers() {
        return users;
    }

    public void setUsers(List<Object> users) {
        this.users = users;
    }

    public List<Object> getTeams() {
        return teams;
    }

    public void setTeams(List<Object> teams) {
        this.teams = teams;
    }
}
