/*
 * Binds a Bitbucket comment and answers the generic RemoteSystemComment questions from it. The
 * text comes from the content's raw form and the hash from the commit. The inline block decides
 * whether the comment is overall or tied to a file path and line.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasCommit;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemComment;

public class BitbucketComment implements RemoteSystemComment {

    private BitbucketCommentContent content;
    private Inline inline;
    private BitbucketSaasCommit commit;

    public BitbucketCommentContent getContent() {
        return content;
    }

    public void setContent(BitbucketCommentContent content) {
        this.content = content;
    }

    public Inline getInline() {
        return inline;
    }

    public void setInline(Inline inline) {
        this.inline = inline;
    }

    public BitbucketSaasCommit getCommit() {
        return commit;
    }

    public void setCommit(BitbucketSaasCommit commit) {
        this.commit = commit;
    }

    public static class Inline {
        private String path;
        private Integer from;
        private Integer to;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public Integer getFrom() {
            return from;
        }

        public void setFrom(Integer from) {
            this.from = from;
        }

        public Integer getTo() {
            return to;
        }

        public void setTo(Integer to) {
            this.to = to;
        }
    }

    @Override
    public String getText() {
        return getContent().getRaw();
    }

    /**
     * A comment counts as overall when it has no inline block, or when its inline block has
     * neither from nor to. So an inline block with a path but no line numbers still counts as
     * overall.
     */
    @Override
    public boolean isOverallComment() {
        return getInline() == null || (getInline().getFrom() == null && getInline().getTo() == null);
    }

    @Override
    public String getCommitHash() {
        return commit.getHash();
    }

    @Override
    public String getPath() {
        return inline.getPath();
    }

    /**
     * Prefers from over to. For example, from=12,to=15 gives 12, from=null,to=15 gives 15, and a
     * comment with no inline block gives -1.
     */
    @Override
    public int getLine() {
        return getInline() == null ? -1 : (getInline().getFrom() == null ? getInline().getTo() : getInline().getFrom());
    }

}
