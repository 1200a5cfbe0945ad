/*
 * A remote system comment, either an overall one or one attached to a commit, path and line.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

public interface RemoteSystemComment {
    String getText();
    boolean isOverallComment();
    String getCommitHash();
    String getPath();
    int getLine();
}
