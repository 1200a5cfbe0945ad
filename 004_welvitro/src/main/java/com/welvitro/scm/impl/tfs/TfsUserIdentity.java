package com.welvitro.scm.impl.tfs;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A user of a team project: display name and account; equal when both are.
 */
public class TfsUserIdentity {
	private final String displayName;
	private final String account;

	public TfsUserIdentity(String displayName, String account) {
		this.displayName = displayName;
		this.account = account;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getAccount() {
		return account;
	}

	@Override
	public boolean equals(Object o) {
		return EqualsBuilder.reflectionEquals(this, o);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
}
