/*
 * Pull request states bound from JSON; only OPEN counts as active.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

public enum BitbucketPullRequestState {
	OPEN, MERGED, DECLINED
}
