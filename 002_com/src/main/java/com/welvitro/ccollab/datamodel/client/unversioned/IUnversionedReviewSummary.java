package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractChangelistPresenter;

import java.util.ArrayList;

/**
 * Extends IReviewSummary to add some unversioned-specific data.
 * 
 */
public interface IUnversionedReviewSummary extends IReviewSummary, IUnversionedConversationProvider {

  /**
   * Column widths of the materials table, typed by the changelist presenter.
   */
  public AbstractChangelistPresenter.ColWidths getMaterialsColWidths();

  // Returns the checklist with a covariant element type.
  public ArrayList<? extends IChecklistItem> getChecklist();
  
  /**
   * These listeners get unversioned-specific summary events on top of those from IReviewSummary.
   */
  public void addUnversionedReviewSummaryListener(IUnversionedReviewSummaryListener escape);

  /**
   * Pass the same listener instance given to the add method.
   */
  public void removeUnversionedReviewSummaryListener(IUnversionedReviewSummaryListener escape);

}
