/*
 * Adds a review title, author text, an author-is-current-user flag, a deadline and a phase to an
 * action item. Equality and hashing extend the inherited ones with these five fields, comparing
 * through the interface getters so any IUnversionedActionItem with matching values can be equal.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.impl.DMActionItem;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedActionItem;
import com.welvitro.util.ToStringBuilder;

import java.util.Date;

public class DMUnversionedActionItem extends DMActionItem implements IUnversionedActionItem
{
  private String reviewTitle;
  private String authorText;
  /**
   * A Boolean, so it may be null; isAuthorCurrentUser returns it as is, and callers that unbox it
   * must check first.
   */
  private Boolean authorCurrentUser;
  private Date deadline;
  
  private Phase phase;

  protected DMUnversionedActionItem(DMActionItem.InitData superInitData, String reviewTitle, String authorText, Boolean authorCurrentUser, Date deadline, Phase phase)
  {
    super(superInitData);
    this.reviewTitle = reviewTitle;
    this.authorText = authorText;
    this.authorCurrentUser = authorCurrentUser;
    this.deadline = deadline;
    this.phase = phase;
  }

  private DMUnversionedActionItem() {} // GWT RPC support
  
  public String getReviewTitle() 
  {
    return reviewTitle;
  }

  public String getAuthorText()
  {
    return authorText;
  }

  public Boolean isAuthorCurrentUser()
  {
    return authorCurrentUser;
  }

  public Date getDeadline()
  {
    return deadline;
  }

  public Phase getPhase()
  {
    return phase;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // The inherited comparison runs first and a false from it is final; only then are the five
    // added fields compared.
    if (!super.equals(obj)) { return false; }
    
    if (obj instanceof IUnversionedActionItem) {
      IUnversionedActionItem actionItem = (IUnversionedActionItem)obj;
      // Objects.equal treats two nulls as equal, so a null deadline matches a null deadline.
      return  Objects.equal(reviewTitle, actionItem.getReviewTitle()) &&
              Objects.equal(authorText, actionItem.getAuthorText()) &&
              Objects.equal(authorCurrentUser, actionItem.isAuthorCurrentUser()) &&
              Objects.equal(deadline, actionItem.getDeadline()) &&
              Objects.equal(phase, actionItem.getPhase());
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    // Adding the hash of the five fields to the inherited hash keeps equal objects hashing alike,
    // since equality needs both the inherited match and all five fields to match.
    return super.hashCode() + Objects.hashCode(reviewTitle, authorText, authorCurrentUser, deadline, phase);
  }
  
  @Override
  public String toString()
  {
    ToStringBuilder builder = new ToStringBuilder(this);
    builder.append("super()", super.toString());
    builder.append("reviewTitle", reviewTitle);
    builder.append("authorText", authorText);
    builder.append("authorCurrentUser", authorCurrentUser);
    builder.append("deadline", deadline);
    builder.append("phase", phase);
    return builder.toString();
  }

}
