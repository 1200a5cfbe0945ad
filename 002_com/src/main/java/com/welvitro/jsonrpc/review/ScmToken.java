package com.welvitro.jsonrpc.review;

/**
 * Enumerates SCM kinds, NONE included, used by ReviewsFindByScmChangelistRequest.
 */
public enum ScmToken{
	NONE,
	SUBVERSION,
	CVS,
	PERFORCE,
	CLEARCASE,
	TFS,
	ACCUREV,
	MERCURIAL,
	GIT,
	SYNERGY,
	RTC,
	SURROUND,
	MKS
}
