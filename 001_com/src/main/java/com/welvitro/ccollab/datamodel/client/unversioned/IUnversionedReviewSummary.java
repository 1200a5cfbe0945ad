/*
 * Joins IReviewSummary with the phase and access getters, exposes materials column widths, and
 * registers IUnversionedReviewSummaryListener instances, which receive width changes.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IReviewSummary;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractChangelistPresenter;

public interface IUnversionedReviewSummary extends IReviewSummary, IUnversionedConversationProvider
{
     AbstractChangelistPresenter.ColWidths getMaterialsColWidths();

     public void addUnversionedReviewSummaryListener(IUnversionedReviewSummaryListener listener);
     public void removeUnversionedReviewSummaryListener(IUnversionedReviewSummaryListener listener);
}
