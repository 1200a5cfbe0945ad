/*
 * One change record inside a ReviewSummaryChangelist: id, author, hash, Date, comment, status text
 * and a visibility flag. isVisible returns a Boolean wrapper, so callers must allow for null.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.Date;

public interface ReviewSummaryChange {

    public Integer getId();

    public void setId(Integer id);

    public String getAuthor();

    public void setAuthor(String author);

    public String getHash();

    public void setHash(String hash);

    public Date getDate();

    public void setDate(Date date);

    public String getComment();

    public void setComment(String comment);

    public String getStatus();

    public void setStatus(String status);

    public Boolean isVisible();

    public void setVisible(Boolean isVisible);

}
