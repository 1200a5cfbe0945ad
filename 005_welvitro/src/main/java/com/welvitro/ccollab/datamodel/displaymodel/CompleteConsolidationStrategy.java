package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.none.NoneSystem;

/**
 * IConsolidationStrategy that uses a given consolidation method if there is one, and otherwise
 * decides from the review and the capabilities of the SCM system.
 */
public class CompleteConsolidationStrategy implements IConsolidationStrategy {

  private Review review;
  private ScmConsolidationMethod localState;

  /**
   * Constructs new CompleteConsolidationStrategy with specified review and consolidation method
   * 
   * @param review review whose changes are to be displayed
   * @param localState consolidation method to be preferred when deciding how to display the changes
   */
  public CompleteConsolidationStrategy(Review review, ScmConsolidationMethod localState) {
    this.localState = localState;
    this.review = review;
  }

  public ScmConsolidationMethod getConsolidationMethod(Scm currentScm) {
    // An explicitly given method always wins over the review and SCM checks.
    if (localState != null) {
      return localState;
    }
    if (review.isConsolidated()) {
      return ScmConsolidationMethod.CONSOLIDATE_ALL;
    } else {
      IScmSystem system = currentScm.getScmSystem();
      // A missing SCM system is treated as NoneSystem, so the capability checks below never see
      // null.
      if (system == null) {
        system = NoneSystem.INSTANCE;
      }
      boolean supportsLocal = system.supportsLocalAtomicChangelists();
      boolean supportsServer = system.supportsSubmittedAtomicChangelists();
      // Local atomic changelists are checked before submitted ones. Without either, everything is
      // consolidated.
      if (supportsLocal) {
        return ScmConsolidationMethod.CONSOLIDATE_NONE;
      } else if (supportsServer) {
        return ScmConsolidationMethod.CONSOLIDATE_NONATOMIC;
      }
      return ScmConsolidationMethod.CONSOLIDATE_ALL;
    }
  }
}
