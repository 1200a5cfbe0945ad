/*
 * Extends IReviewMaterials with paired getters and setters for three values: the hide-files
 * switch, the hided-file count and the changelist column widths.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IReviewMaterials;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.AbstractChangelistPresenter;

public interface IUnversionedReviewMaterials extends IReviewMaterials
{
    boolean isAllowHideFiles();

    void setAllowHideFiles(boolean allowHideFiles);

    int getHidedFilesCount();

    void setHidedFilesCount(int count);

    AbstractChangelistPresenter.ColWidths getColWidths();

    void setColWidths(AbstractChangelistPresenter.ColWidths colWidths);
}
