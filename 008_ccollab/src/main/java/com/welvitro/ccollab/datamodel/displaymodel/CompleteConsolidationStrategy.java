/*
 * Picks how changelists are consolidated for display. A given local state wins first, then a
 * consolidated review forces CONSOLIDATE_ALL, and otherwise the SCM's atomic changelist support
 * decides.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.api.IReview;
import com.welvitro.ccollab.datamodel.api.IScm;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.none.NoneSystem;

public class CompleteConsolidationStrategy implements IConsolidationStrategy {
	private IReview review;
	private ScmConsolidationMethod localState;

	public CompleteConsolidationStrategy(IReview review, ScmConsolidationMethod localState) {
		this.localState = localState;
		this.review = review;
	}

	public ScmConsolidationMethod getConsolidationMethod(IScm currentScm) {
		if (this.localState != null) {
			return this.localState;
		}
		if (review.isConsolidated()) {
			return ScmConsolidationMethod.CONSOLIDATE_ALL;
		}
		// A missing SCM system is treated as NoneSystem.INSTANCE. Local atomic support gives
		// CONSOLIDATE_NONE, server-only support gives CONSOLIDATE_NONATOMIC, and neither gives
		// CONSOLIDATE_ALL.
		IScmSystem system = currentScm.getScmSystem();
		if (system == null) {
			system = NoneSystem.INSTANCE;
		}
		boolean supportsLocal = system.supportsLocalAtomicChangelists();
		boolean supportsServer = system.supportsSubmittedAtomicChangelists();
		if (supportsLocal) {
			return ScmConsolidationMethod.CONSOLIDATE_NONE;			
		} else if (supportsServer) {
			return ScmConsolidationMethod.CONSOLIDATE_NONATOMIC;			
		}
		return ScmConsolidationMethod.CONSOLIDATE_ALL;
	}

}
