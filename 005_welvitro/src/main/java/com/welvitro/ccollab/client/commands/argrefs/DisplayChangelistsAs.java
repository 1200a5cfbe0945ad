/*
 * Maps the two changelist display choices onto a review's consolidated flag: single sets it true
 * and distinct sets it false.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.datamodel.Review;

public enum DisplayChangelistsAs {
	single {
		@Override
		public void configure(Review review) {
			review.setConsolidated(true);

		}
	},
	distinct {
		@Override
		public void configure(Review review) {
			review.setConsolidated(false);
		}
	};

	public abstract void configure(Review review);
}
