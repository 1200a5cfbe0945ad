/*
 * Adds a conversation count, path to version mappings, a hidden reverted files flag and a second
 * kind of listener to the summary changelist. Listeners registered with
 * addUnversionedChangelistListener receive the IUnversionedReviewSummaryChangelistListener events
 * and are kept apart from those added with addChangelistListener.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public interface IUnversionedReviewSummaryChangelist extends IReviewSummaryChangelist {

  /**
   * Declares UnsupportedOperationException, so callers must cope with an implementation that
   * cannot list its files.
   */
  @Override
  public ArrayList<? extends IReviewSummaryFile> getFiles() throws UnsupportedOperationException;

  public int getNumConvos();

  /**
   * A LinkedHashMap keeps its entries in insertion order.
   */
  public LinkedHashMap<String, Integer> getPathVersions();

  @Override
  public void addChangelistListener(IReviewSummaryChangelistListener changelistListener);

  public void addUnversionedChangelistListener(IUnversionedReviewSummaryChangelistListener listener);

  public void removeUnversionedChangelistListener(IUnversionedReviewSummaryChangelistListener listener);

  /**
   * Returns a boxed Boolean, so callers must check for null before unboxing it.
   */
  public Boolean getHiddenRevertedFiles();
}
