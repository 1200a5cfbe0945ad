/*
 * Describes one changed path in a Bitbucket Server change set. The change type is translated to a
 * FileStatus through BitbucketServerChangeType, and the node type tells submodules apart from
 * other entries.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

public class BitbucketServerChange {
    private BitbucketServerPath path;
    /**
     * Path before the change; a MOVE, reported as RENAMED, has a source path that differs from
     * path.
     */
    private BitbucketServerPath srcPath;
    private BitbucketServerChangeType type;
    /**
     * Content id after the change; fromContentId is the one before it.
     */
    private String contentId;
    private String fromContentId;
    private String nodeType;

    public BitbucketServerPath getPath() {
        return path;
    }

    public void setPath(BitbucketServerPath path) {
        this.path = path;
    }

    public BitbucketServerPath getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(BitbucketServerPath srcPath) {
        this.srcPath = srcPath;
    }

    public BitbucketServerChangeType getType() {
        return type;
    }

    public void setType(BitbucketServerChangeType type) {
        this.type = type;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getFromContentId() {
        return fromContentId;
    }

    public void setFromContentId(String fromContentId) {
        this.fromContentId = fromContentId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * Exact, case-sensitive match; any other node type, null included, is not a submodule.
     */
    public boolean isSubmodule() {
        return "SUBMODULE".equals(nodeType);
    }
}
