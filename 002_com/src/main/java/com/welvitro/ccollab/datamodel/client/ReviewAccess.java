/*
 * Defines the review access policies shown in a drop-down, each with a title, a one-character
 * stored code and help text. It offers predicates for whether a policy needs participant or group
 * access, and decodes a stored code with a fallback. It also combines two policies into the
 * stricter one, and dispatches on the policy through a visitor with one method per constant.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Objects;
import com.welvitro.convert.ConvertDefault;

public enum ReviewAccess implements IDropDownItem {
	ANYONE("Anyone", 'N', "No restrictions on who can access Reviews") {
		@Override
		public <T> T accept(final IReviewAccessVisitor<T> visitor) {
			return visitor.visitAnyone();
		}
	},
	GROUP_OR_PARTICIPANTS("Participants or Group Based", 'O',
			"Users must be participants in the Review or currently have access to the Review's associated group to access Reviews") {
		@Override
		public <T> T accept(final IReviewAccessVisitor<T> visitor) {
			return visitor.visitGroupOrParticipants();
		}
	},
	GROUP("Group Based", 'G', "Users must have access to the Review's associated group to access Reviews") {
		@Override
		public <T> T accept(final IReviewAccessVisitor<T> visitor) {
			return visitor.visitGroup();
		}
	},
	PARTICIPANTS("Participants", 'Y', "Users must be participants in the Review to access Reviews") {
		@Override
		public <T> T accept(final IReviewAccessVisitor<T> visitor) {
			return visitor.visitParticipants();
		}
	},
	@ConvertDefault
	GROUP_PARTICIPANTS(
			"Participants and Group Based",
			'R',
			"Users must be participants in the Review and currently have access to the Review's associated group to access Reviews") {
		@Override
		public <T> T accept(final IReviewAccessVisitor<T> visitor) {
			return visitor.visitGroupParticipants();
		}
	};

	final char code;
	private final String title;
	private final String helpText;

	private ReviewAccess(final String title, final char code, final String helpText) {
		this.code = code;
		this.title = title;
		this.helpText = helpText;
	}

	@Override
	public String getDisplayName() {
		return title;
	}

	@Override
	public String getHelpText() {
		return helpText;
	}

	/**
	 * The drop-down value is the constant name, not the one-character code.
	 */
	@Override
	public String getValue() {
		return name();
	}

	public boolean requiresParticipantAccess() {
		return this == PARTICIPANTS || this == GROUP_PARTICIPANTS;
	}

	/**
	 * GROUP_OR_PARTICIPANTS counts here but not in requiresParticipantAccess, so callers treat
	 * participation as optional for it.
	 */
	public boolean requiresGroupAccess() {
		return this == GROUP || this == GROUP_PARTICIPANTS || this == ReviewAccess.GROUP_OR_PARTICIPANTS;
	}

	public char getCode() {
		return code;
	}

	public abstract <T> T accept(IReviewAccessVisitor<T> visitor);

	/**
	 * Besides the legacy '1', a character that matches no constant yields ANYONE, the least
	 * restrictive policy.
	 */
	public static ReviewAccess fromCode(final char code) {
		if (code == '1') {
			return PARTICIPANTS; // legacy code '1' is read as PARTICIPANTS
		}

		for (final ReviewAccess ra : values()) {
			if (ra.code == code) {
				return ra;
			}
		}
		return ANYONE;
	}

	/**
	 * ANYONE and then GROUP_OR_PARTICIPANTS act as identities, so the other argument wins. GROUP
	 * with PARTICIPANTS gives GROUP_PARTICIPANTS, and GROUP_OR_PARTICIPANTS with GROUP gives
	 * GROUP.
	 */
	public static ReviewAccess combineAccessLimits(final ReviewAccess a, final ReviewAccess b) {
		if (a == ANYONE) {
			return b;
		}
		if (b == ANYONE) {
			return a;
		}
		// These next two form a partially ordered set, and (ANYONE) and (GROUP_PARTICIPANTS) are the top and
		// bottom elements, so the other elements don't need to be compared here, just noted that they exist between the top and bottom.
		if (a == ReviewAccess.GROUP_OR_PARTICIPANTS) {
			return b;
		}
		if (b == ReviewAccess.GROUP_OR_PARTICIPANTS) {
			return a;
		}

		// Two equal policies return unchanged; any remaining pair, such as GROUP and PARTICIPANTS,
		// falls through to the strictest policy.
		if (Objects.equal(a, b)) {
			return a;
		}

		return GROUP_PARTICIPANTS;
	}

	/**
	 * A must override visitor interface to ensure all review access types are handled
	 * in switch statements
	 * 
	 */
	public interface IReviewAccessVisitor<T> {
		T visitAnyone();

		T visitGroupOrParticipants();

		T visitParticipants();

		T visitGroup();

		T visitGroupParticipants();
	}
}
