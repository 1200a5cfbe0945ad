/*
 * Holds a pull-request comment's content and creation time, with a comparator that orders comments
 * by that time.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketCommentContent;

import java.util.Comparator;
import java.util.Date;

public class BitbucketSaasPullRequestComment
{
    private BitbucketCommentContent content;
    @JsonProperty("created_on")
    private Date createdDate;

    public BitbucketCommentContent getContent()
    {
        return content;
    }

    public void setContent(BitbucketCommentContent content)
    {
        this.content = content;
    }

    public Date getCreatedDate()
    {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate)
    {
        this.createdDate = createdDate;
    }

    /**
     * Orders newest first by comparing o2 to o1, so a comment created on day 3 sorts before one
     * from day 1; both dates must be set, since compareTo is called on them.
     */
    public static final Comparator<BitbucketSaasPullRequestComment> BY_CREATED_DATE = new Comparator<BitbucketSaasPullRequestComment>()
    {
        @Override
        public int compare(BitbucketSaasPullRequestComment o1, BitbucketSaasPullRequestComment o2)
        {
            return o2.createdDate.compareTo(o1.createdDate);
        }
    };
}
