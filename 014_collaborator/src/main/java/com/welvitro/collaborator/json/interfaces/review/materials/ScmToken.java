/*
 * Names the source control system that a changelist or changelist search refers to.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public enum ScmToken
{
	NONE,
	SUBVERSION,
	CVS,
	PERFORCE,
	CLEARCASE,
	TFS,
	VSS,
	CMVC,
	ACCUREV,
	STARTEAM,
	MERCURIAL,
	GIT,
	SYNERGY,
	RTC,
	SURROUND,
	MKS,
	VAULT
}
