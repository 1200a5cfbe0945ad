/*
 * Visitor that maps each ReviewAccess constant to its matching ReviewAccessSpec constant.
 * Collab7001DMConverter applies it to every ReviewAccess value at class load to build a two-way
 * map, so each method must return a spec that no other method returns.
 */
package com.welvitro.ccollab.service.impl.v7001;

import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.service.api.v7001.data.spec.ReviewAccessSpec;

class ReviewAccessConverter implements ReviewAccess.IReviewAccessVisitor<ReviewAccessSpec> {
	@Override
	public ReviewAccessSpec visitAnyone() {
		return ReviewAccessSpec.ANYONE;
	}

	@Override
	public ReviewAccessSpec visitGroupOrParticipants() {
		return ReviewAccessSpec.GROUP_OR_PARTICIPANTS;
	}

	@Override
	public ReviewAccessSpec visitParticipants() {
		return ReviewAccessSpec.PARTICIPANTS;
	}

	@Override
	public ReviewAccessSpec visitGroup() {
		return ReviewAccessSpec.GROUP;
	}

	@Override
	public ReviewAccessSpec visitGroupParticipants() {
		return ReviewAccessSpec.GROUP_PARTICIPANTS;
	}
}
