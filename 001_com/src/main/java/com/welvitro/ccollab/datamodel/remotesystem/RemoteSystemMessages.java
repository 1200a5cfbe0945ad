/*
 * Shared text prefixes about whether reviews reopen; each ends in a colon and a space, so a list
 * of conditions can follow.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

public class RemoteSystemMessages {

    public static final String REVIEW_REOPENING_RULES = "Administrators have configured Collaborator reviews to reopen when there is a: ";
    public static final String REVIEW_NOT_REOPENING_MESSAGE = "Administrators have configured Collaborator reviews to not reopen when there is a: ";

}
