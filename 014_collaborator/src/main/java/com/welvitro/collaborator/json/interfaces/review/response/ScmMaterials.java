/*
 * Review materials for one Scm, extending it with a String id, a default consolidation method
 * name, consolidated changelist ids, one consolidated changelist, and the full list of
 * ReviewSummaryChangelist entries. Nothing here keeps the consolidated ids consistent with that
 * list.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.Scm;

import java.util.List;

public interface ScmMaterials extends Scm{

    /**
     * This id is a String, while ReviewSummaryChangelist keys its own changelist id as an Integer.
     */
    public String getId();

    public void setId(String id);

    public String getDefaultConsolidationMethod();

    public void setDefaultConsolidationMethod(String defaultConsolidationMethod);

    public List<Integer> getConsolidatedChangelistIds();

    public void setConsolidatedChangelistIds(List<Integer> consolidatedChangelistIds);

    public ReviewSummaryChangelist getConsolidatedChangelist();

    public void setConsolidatedChangelist(ReviewSummaryChangelist consolidatedChangelist);

    public List<ReviewSummaryChangelist> getReviewSummaryChangelists();

    public void setReviewSummaryChangelists(List<ReviewSummaryChangelist> reviewSummaryChangelists);

}
