/*
 * Admin custom-field page for per-participant review fields, plugging participant-specific choices
 * into the shared phase-restricted custom field base class. It builds fields through
 * CustomFieldBuilder.reviewParticipantField, files them under their own category, disables type-in
 * dropdowns, and limits visibility with a phase predicate that rejects only the planning phase.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.base.Predicate;
import com.welvitro.ccollab.datamodel.CustomFieldBuilder;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.client.Phase;

public class AdminParticipantCustomFields extends AbstractPhaseRestrictedCustomFields
{
	// Participant fields are visible in every phase except planning.
	private static final String PAGE_TITLE = "Participant Custom Fields";
	private static final Predicate<Phase> VISIBLE_PHASE_PREDICATE = new Predicate<Phase>()
	{
		@Override
		public boolean apply( Phase input )
		{
			// Equals on a non-null Phase returns false for a null input, so a null phase counts as
			// visible.
			return !Phase.PLANNING.equals( input );
		}
	};

	@Override
	protected CustomFieldBuilder getBuilder( String fieldName, CustomFieldBuilder.Type fieldType )
	{
		return CustomFieldBuilder.reviewParticipantField( fieldName, fieldType );
	}

	@Override
	protected String getCategory()
	{
		return "AdminReviewParticipantFields";
	}

	@Override
	protected String getHeaderExplanation()
	{
		return "This wizard will allow you to configure additional fields that will have a different value for each "
				+ "participant in the review.";
	}

	@Override
	protected boolean isFeatureSupported()
	{
		return Product.getFeatures().supportsParticipantCustomFields();
	}

	@Override
	protected boolean supportsTypeinDropdowns()
	{
		// Unlike the review fields page, participant dropdowns offer no type-in option.
		return false;
	}

	@Override
	protected Predicate<Phase> getVisiblePhasePredicate()
	{
		return VISIBLE_PHASE_PREDICATE;
	}

	@Override
	public String getPageTitle()
	{
		return PAGE_TITLE;
	}

}
