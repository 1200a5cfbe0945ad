package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.Scm;

/**
 * Decides how the changes of a review are consolidated for display.
 */
public interface IConsolidationStrategy {

  /**
   * Gets the consolidation method to be used.
   */
  public ScmConsolidationMethod getConsolidationMethod(Scm currentScm);
}
