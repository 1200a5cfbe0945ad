/*
 * Mutable bean with a name, an email and a timestamp. Each getter returns what its setter last
 * stored, or null if it was never set.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import java.util.Date;

/**
 * Author or committer of a commit.
 */
public class AzureGitCommitAuthor {
    private String name;
    private String email;
    /**
     * Holds the Date object that was passed in; it is returned as is.
     */
    private Date date;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
