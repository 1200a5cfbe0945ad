package com.welvitro.ccollab.service.api.v7001.data.spec;

/**
 * Who may access a review.
 */
public enum ReviewAccessSpec {
	ANYONE, GROUP_OR_PARTICIPANTS, PARTICIPANTS, GROUP, GROUP_PARTICIPANTS
}
