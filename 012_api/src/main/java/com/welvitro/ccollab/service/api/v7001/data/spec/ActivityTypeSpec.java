package com.welvitro.ccollab.service.api.v7001.data.spec;

/**
 * The activities a review participant can wait for or finish with.
 */
public enum ActivityTypeSpec {
	ANY, AUTHOR, FILE, POKE
}
