/*
 * Admin custom-field page for review-level fields, supplying the review-specific builder,
 * category, header text, feature check and page title to the shared phase-restricted base class.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.datamodel.CustomFieldBuilder;
import com.welvitro.ccollab.datamodel.Product;

/**
 * No phase predicate is overridden here, so field visibility follows the inherited behaviour.
 */
public class AdminReviewCustomFields extends AbstractPhaseRestrictedCustomFields
{
	private static final String PAGE_TITLE = "Review Custom Fields";

	@Override
	protected CustomFieldBuilder getBuilder( String fieldName, CustomFieldBuilder.Type fieldType )
	{
		return CustomFieldBuilder.reviewField( fieldName, fieldType );
	}

	@Override
	protected String getCategory()
	{
		return "AdminReviewFields";
	}

	@Override
	protected String getHeaderExplanation()
	{
		return "This wizard will allow you to configure additional fields presented to the user when creating reviews. "
				+ "By default the only custom fields are Overview and Review Reject Reasons.";
	}

	@Override
	protected boolean isFeatureSupported()
	{
		return Product.getFeatures().supportsReviewCustomFields();
	}

	@Override
	protected boolean supportsTypeinDropdowns()
	{
		// Dropdown fields on this page may accept typed-in values, the reverse of the participant
		// fields page.
		return true;
	}

	@Override
	public String getPageTitle()
	{
		return PAGE_TITLE;
	}
}
