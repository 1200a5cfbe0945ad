/*
 * Holds the stored fields of an external link. Strings default to empty and case sensitivity to
 * CHAR_N. getValidators adds the length rules, and initialize fills every field while replacing
 * null strings with empty ones.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * DataObjectBase class for external link data.
 *
 */
class ExternalLinkData extends DataObjectBase<ExternalLink, ExternalLinkData> {

	public String title = "";

	public String regex = "";

	public Character caseSensitive = Engine.CHAR_N;

	public String urlFormat = "";

	public String toolTip = "";

	public ExternalLinkData()
	{
	}

	@Override
	public void getValidators(Map<String, DataValidator> validators) {
		super.getValidators(validators);
		// Title, regex, URL format and tooltip may each be 0 to 255 characters long; caseSensitive
		// must be exactly one character.
		final int _255 = 255;
		
		validators.put("title", new DataValidator(0, _255)
			.setSince(39));
		validators.put("regex", new DataValidator(0, _255)
			.setSince(39));
		validators.put("caseSensitive", new DataValidator(1, 1)
			.setSince(39));
		validators.put("urlFormat", new DataValidator(0, _255)
			.setSince(39));
		validators.put("toolTip", new DataValidator(0, _255)
			.setSince(39));
	}


	public void initialize(String title, String regex, boolean caseSensitive, String urlFormat, String tooltip)
	{
		this.title = StringUtils.defaultString(title);
		this.regex = StringUtils.defaultString(regex);
		this.caseSensitive = caseSensitive ? Engine.CHAR_Y : Engine.CHAR_N;
		this.urlFormat = StringUtils.defaultString(urlFormat);
		// An empty or null tooltip takes the urlFormat argument as given; for example, tooltip ""
		// with urlFormat "x" stores "x".
		this.toolTip = StringUtils.defaultIfEmpty(tooltip, urlFormat);
	}
}
