/*
 * Callback carrying new materials column widths from an IUnversionedReviewSummary.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractChangelistPresenter;

public interface IUnversionedReviewSummaryListener
{
    public void materialsColWidthsChanged(IUnversionedReviewSummary summary, AbstractChangelistPresenter.ColWidths widths);
}
