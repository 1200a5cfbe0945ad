/*
 * Maps each publish state to a fixed four-character code and back, and dispatches on the state
 * through a visitor whose interface has one method per constant. The constructor rejects any code
 * whose length is not four, and fromCode falls back to SENT, with an info log, when a code matches
 * no constant.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.welvitro.convert.ConvertDefault;

import java.util.EnumSet;
import java.util.logging.Logger;

public enum PublishState {

	@ConvertDefault
	SENT("sent") {
		@Override
		public <T> T accept(IPublishStateVisitor<T> visitor) {
			return visitor.visitSent();
		}
	},

	REDACTED("rdct") {
		@Override
		public <T> T accept(IPublishStateVisitor<T> visitor) {
			return visitor.visitRedacted();
		}
	};

	private static final Logger LOG = Logger.getLogger(PublishState.class.getName());

	/**
	 * Built after the constants exist; Maps.uniqueIndex fails class initialization if two
	 * constants ever share a code.
	 */
	private static ImmutableMap<String, PublishState> fromCodeMap = Maps.uniqueIndex(
			EnumSet.allOf(PublishState.class), new Function<PublishState, String>() {
				@Override
				public String apply(final PublishState from) {
					return from.getCode();
				}
			});

	/**
	 * A null or unknown code finds no entry, so the result is SENT rather than null.
	 */
	public static PublishState fromCode(final String code) {
		final PublishState result = fromCodeMap.get(code);
		if (result != null) {
			return result;
		}
		LOG.info("Using SENT for unrecognized PublishState: " + code);
		return SENT;
	}

	private final String code;

	private PublishState(final String code) {
		if (code.length() != 4) {
			throw new IllegalArgumentException("PublishState code must be exactly 4 characters, was: '" + code + "'");
		}

		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public abstract <T> T accept(IPublishStateVisitor<T> visitor);

	/**
	 * A must override visitor interface to ensure all publish states are handled for switch statements
	 * 
	 */
	public interface IPublishStateVisitor<T> {

		T visitSent();

		T visitRedacted();

	}

}
