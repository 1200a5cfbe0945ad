/*
 * One changelist in a review's SCM materials, with its SCM id, authors, name, description, date
 * and files; its listeners hear about author, file and text changes.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.Date;
import java.util.List;

public interface IReviewSummaryChangelist {
    IScmMaterials getScmMaterials();

    String getScmId();

    List<String> getAuthors();

    String getName();

    String getDescription();

    Date getDate();

    List<? extends IReviewSummaryFile> getFiles();

    void addChangelistListener(IReviewSummaryChangelistListener listener);

    void removeChangelistListener(IReviewSummaryChangelistListener listener);
}
