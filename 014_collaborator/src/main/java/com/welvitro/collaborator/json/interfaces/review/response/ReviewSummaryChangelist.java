/*
 * One changelist in a review summary: an Integer id, an scm id string, authors, name, description,
 * a date as text, the files it touches and its change records. ScmMaterials holds a list of these
 * plus one consolidated instance.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import java.util.ArrayList;
import java.util.List;

public interface ReviewSummaryChangelist {

    public Integer getChanglistId();

    public void setChanglistId(Integer id);

    public String getScmId();

    public void setScmId(String id);

    /**
     * Authors are typed as ArrayList rather than List, so implementations must supply that
     * concrete class.
     */
    public ArrayList<String> getAuthors();

    public void setAuthors(ArrayList<String> authors);

    public String getName();

    public void setName(String name);

    public String getDescription();

    public void setDescription(String description);

    public String getDate();

    public void setDate(String date);

    public List<ReviewSummaryFile> getReviewSummaryFiles();

    public void setReviewSummaryFiles(List<ReviewSummaryFile> reviewSummaryFiles);

    public List<ReviewSummaryChange> getChanges();

    public void setChanges(List<ReviewSummaryChange> changes);

}
