/*
 * Chooses a consolidation method for a given SCM.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.welvitro.ccollab.datamodel.api.IScm;

public interface IConsolidationStrategy {
	public ScmConsolidationMethod getConsolidationMethod(IScm currentScm);
}
