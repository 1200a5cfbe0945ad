package com.welvitro.scm.impl;

/**
 * What an SCM system calls its submitted atomic changes, in the singular and the plural.
 */
public enum SCMSubmittedChangelistText {
	PERFORCE("changelist", "changelists"),
	SUBVERSION("revision", "revisions"),
	CLEARCASE("activity", "activities");

	public final String singular;
	public final String plural;

	SCMSubmittedChangelistText(String singular, String plural) {
		this.singular = singular;
		this.plural = plural;
	}
}
