/*
 * Bundles what the client needs for SCM work on one review. It holds the owning action item, a
 * token, server connection parameters and matching patterns, and the gathered files and atomic
 * changelists.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmMatchingPatterns;

import java.util.ArrayList;

public interface IClientScmMaterials {
  IClientActionItem getActionItem();

  int getReviewId();

  String getToken();

  IScmConnectionParameters getServerConfiguration();

  IScmMatchingPatterns getServerMatchingPatterns();

  /**
   * The files are available directly here, and also grouped by changelist through
   * getClientAtomicChangelists.
   */
  ArrayList<? extends IClientFile> getClientFiles();

  ArrayList<? extends IClientAtomicChangelist> getClientAtomicChangelists();
}
