/*
 * Holds an author's name and email address as a plain bean, with one getter and one setter per
 * field and no checks on the values.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

public class BitbucketServerAuthor {
    private String name;
    private String emailAddress;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
