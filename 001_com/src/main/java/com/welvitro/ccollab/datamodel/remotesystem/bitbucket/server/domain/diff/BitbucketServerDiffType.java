/*
 * Kinds of segment within a hunk: added, removed or context lines.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.diff;

public enum BitbucketServerDiffType {
    ADDED,
    REMOVED,
    CONTEXT;
}
