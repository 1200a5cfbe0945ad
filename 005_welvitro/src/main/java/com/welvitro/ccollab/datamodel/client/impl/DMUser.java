/*
 * Client-side user record whose identity is the id alone: equals accepts any IUser with the same
 * id, and hashCode is the id. Two constructors work out the deprecated current flag against a
 * given current user, and the other two leave it false.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMUser implements IUser {
	@Convert
	private final int id;
	@Convert
	private final String displayName;
	@Deprecated
	@Convert(deprecated = 6002)
	private final boolean current;
	


	public DMUser(int id, String displayName, User currentUser) {
		this.id = id;
		this.displayName = displayName;
		// Compares ids only, so a User with this id counts as current even if its other fields
		// differ.
		current = currentUser.getId() == id;
	}
	
	public DMUser(User user, User currentUser){
		this.id = user.getId();
		this.displayName = user.getDisplayName();
		// Relies on User.equals, unlike the id-based constructor above.
		this.current = user.equals(currentUser);
	}
	
	/**
	 * The server side leaves the deprecated current flag false; clients compare ids instead.
	 */
	public DMUser(InitData initData) {
		this.id = initData.id;
		this.displayName = initData.displayName;
		this.current = false;
	}

	/**
	 * A no-args constructor for Converter 
	 */
	@SuppressWarnings("unused")
	protected DMUser(){
		id = 0;
		displayName = null;
		current = false;
	}
	
	public int getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	protected InitData getUserInitData() {
		// Gives what the InitData constructor needs to rebuild this user; the current flag is not
		// carried.
		return new InitData(id, displayName);
	}
		
	@Override
	public boolean equals(Object obj) {
		return obj instanceof IUser &&
		((IUser) obj).getId() == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
	


	@Override
	public String toString() {
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}

	public static class InitData {
		private final int id;
		private final String displayName;

		public InitData(int id, String displayName) {
			this.id = id;
			this.displayName = displayName;
		}
	}
}
