package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.safehtml.shared.SafeHtml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parent listener interface also receives all ISummaryChangelistListener callbacks and must implement them too.
 * 
 */
public interface IUnversionedReviewSummaryChangelistListener {
  /**
   * Fired if the number of conversations has changed.
   * @param summaryChangelist Changelist whose number of conversations has changed.
   * @param numConvos The new number of conversations.
   */
  public void numConvosChanged(IUnversionedReviewSummaryChangelist summaryChangelist, int numConvos);

  /**
   * Fired if the set of reviewed path/version pairs has changed.
   * @param summaryChangelist Changelist whose path versions have changed.
   * @param pathVersions The new set of path versions.
   */
  public void pathVersionsChanged(IUnversionedReviewSummaryChangelist summaryChangelist,
      Map<String, Integer> pathVersions);

  /**
   * Fired if the HTML table containing the materials inside the review has changed in some way.
   * @param summaryChangelist Changelist whose files have changed.
   * @param table The new table HTML source.
   */
  public void tableChanged(IUnversionedReviewSummaryChangelist summaryChangelist, SafeHtml table);

  /**
   * Fired if convos are added to any line.
   *
   * @param overallConvosAdded Map of location strings to line convo rows.
   */
  public void convoRowsAdded(IUnversionedReviewSummaryChangelist summaryChangelist,
      LinkedHashMap<String, SafeHtml> overallConvosAdded);

  /**
   * Fired if convos are added overall to any line.
   *
   * @param overallConvosAdded Map of convo IDs to overall convo rows.
   */
  public void overallConvosAdded(IUnversionedReviewSummaryChangelist summaryChangelist,
      Map<Integer, SafeHtml> overallConvosAdded);

  /**
   * Fired when conversation elements change.
   * @param convoChanges map lineID -> TR representing line conversations or empty TR if no convos
   */
  public void convoRowsChanged(IUnversionedReviewSummaryChangelist summaryChangelist, Map<String, SafeHtml> convoChanges);

  /**
   * Fired when changelist annotations change.
   *
   * @param changelist changelist whose annotations have changed
   * @param convoChanges map from lineID -> html representing changelist annotations
   */
  public void annotationsChanged(IUnversionedReviewSummaryChangelist changelist, Map<Integer, SafeHtml> convoChanges);


  /**
   * Fired when the hidden reverted files setting has changed
   * 
   * @param changelist changelist that has sent the message
   * @param bHidden true if hide, false if show
   */
  public void hiddenRevertedFilesChanged(IUnversionedReviewSummaryChangelist changelist, Boolean bHidden);
}
