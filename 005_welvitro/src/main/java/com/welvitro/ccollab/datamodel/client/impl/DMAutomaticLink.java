/*
 * Holds an immutable client-side copy of an external-link rule: its regex, title, tooltip, URL
 * format and case-sensitivity flag, all copied straight from an ExternalLink. A private
 * no-argument constructor leaves the fields null and false.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.client.IAutomaticLink;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMAutomaticLink implements IAutomaticLink {
	@Convert private final String regex;
	@Convert private final String title;
	@Convert private final String tooltip;
	@Convert private final String urlFormat;
	@Convert private final boolean caseSensitive;

	public DMAutomaticLink(ExternalLink link) {
		regex = link.getRegex();
		title = link.getTitle();
		tooltip = link.getTooltip();
		urlFormat = link.getUrlFormat();
		caseSensitive = link.isCaseSensitive();
	}
	
	/**
	 * Sets every final field explicitly, since a Java constructor must assign each final field.
	 */
	private DMAutomaticLink() {
		regex = null;
		title = null;
		tooltip = null;
		urlFormat = null;
		caseSensitive = false;
	}
	
	public String getRegex() {
		return regex;
	}

	public String getTitle() {
		return title;
	}

	public String getTooltip() {
		return tooltip;
	}

	public String getUrlFormat() {
		return urlFormat;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	@Override
	public String toString() {
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}
}
