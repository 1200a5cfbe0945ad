/*
 * Holds a user's data together with the initials that a given review assigns to that user. An
 * instance is built either from server objects or from an InitData bundle, which pairs the
 * superclass's InitData with the initials. copy() builds a fresh instance from that bundle, while
 * clone() copies fields directly.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;

import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Description of a review requester
 */
@Convertible
public class DMContributor extends DMUser implements IContributor, ICloneable<DMContributor> {
	@Convert
	private final String initials;
	
	public DMContributor(User user, Review review, User currentUser) {
		super(user, currentUser);
		// Initials come from the review rather than the user, so they depend on the review passed
		// in.
		this.initials = review.getUserAbbreviation(user);
	}
	
	public DMContributor(InitData initData) {
		super(initData.superInitData);
		this.initials = initData.initials;
	}

	@SuppressWarnings("unused")
	protected DMContributor() {
		super();
		initials = null;
	}

	@Override
	public DMContributor clone() {
		// A shallow field copy is enough here because the only field declared in this class is a
		// final String.
		try {
			// immutable object
			return (DMContributor) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new RuntimeException("Could not clone " + getClass().getName());
		}
	}

	/**
	 * Because copy() goes through InitData and the constructor, its result is a plain
	 * DMContributor even when called on a subclass, unlike clone().
	 */
	public DMContributor copy() {
		return new DMContributor(getContributorInitData());
	}

	protected InitData getContributorInitData() {
		return new InitData(getUserInitData(), initials);
	}

	public String getInitials() {
		return initials;
	}

	@Override
	public String toString() {
		ReflectionToStringBuilder2 builder = new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE);
		return builder.toString();
	}

	/**
	 * Lets the full state, including the superclass part, travel through one constructor argument.
	 */
	public static class InitData {
		private final DMUser.InitData superInitData;
		private final String initials;

		public InitData(DMUser.InitData superInitData, String initials) {
			this.superInitData = superInitData;
			this.initials = initials;
		}
	}
}
