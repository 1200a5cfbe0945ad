/*
 * Captures a review template for the client: its name, description, whether it is the user's
 * default, its roles, three groups of custom fields and the automatic links that apply. The
 * constructor turns each source Role into a DMRole and each remaining ExternalLink into a
 * DMAutomaticLink; after that every field is final and the getters return the stored lists.
 * Equality and hash code use only the name.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.client.IReviewTemplate;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMReviewTemplate implements IReviewTemplate
{
	@Convert
	private final String name;
	@Convert
	private final String description;
	@Convert
	private final boolean userDefault;
	@Convert
	private final List<DMRole> roles;
	@Convert
	private final List<DMCustomField> reviewCustomFields;
	@Convert
	private final List<DMCustomField> participantCustomFields;
	@Convert
	private final List<DMCustomField> defectCustomFields;
	@Convert
	private final List<DMAutomaticLink> automaticLinks;

	public DMReviewTemplate(ReviewTemplate template, boolean isUserDefault)
	{
		name = template.getName();
		description = template.getDescription();
		// Supplied by the caller rather than read from the template.
		userDefault = isUserDefault;

		List<Role> templateRoles = template.getRoles(true);
		roles = Lists.newArrayListWithCapacity(templateRoles.size());
		for (Role role : templateRoles)
			roles.add(new DMRole(role));

		reviewCustomFields = DMCustomField.create(template.getReviewFieldDescriptions(true));
		participantCustomFields = DMCustomField.create(template.getParticipantFieldDescriptions(true));
		defectCustomFields = DMCustomField.create(template.getDefectFieldDescriptions(true));

		// Only include the automatic links that are applied to this type of review
		List<ExternalLink> links = template.getEngine().externalLinksGetAll();
		// Keeps the engine's external links minus those the template disables; removeAll matches
		// them by ExternalLink.equals.
		links.removeAll(template.getDisabledExternalLinks());
		automaticLinks = Lists.newArrayListWithCapacity(links.size());
		for (ExternalLink link : links)
		{
			automaticLinks.add(new DMAutomaticLink(link));
		}
	}

	/**
	 * No-argument constructor; every final field must be assigned, so all lists are null and
	 * userDefault is false.
	 */
	private DMReviewTemplate()
	{
		name = null;
		description = null;
		userDefault = false;
		roles = null;
		reviewCustomFields = null;
		participantCustomFields = null;
		defectCustomFields = null;
		automaticLinks = null;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isDefault()
	{
		return userDefault;
	}

	public List<DMRole> getRoles()
	{
		return roles;
	}

	public List<DMCustomField> getReviewCustomFields()
	{
		return reviewCustomFields;
	}

	public List<DMCustomField> getParticipantCustomFields()
	{
		return participantCustomFields;
	}

	public List<DMCustomField> getDefectCustomFields()
	{
		return defectCustomFields;
	}

	public List<DMAutomaticLink> getAutomaticLinks()
	{
		return automaticLinks;
	}

	@Override
	public boolean equals(Object o)
	{
		// Two templates with the same name are equal even if their roles, fields or links differ;
		// hashCode hashes only the name to match.
		return o instanceof DMReviewTemplate && ((DMReviewTemplate)o).name.equals(name);
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append(name).toHashCode();
	}

	@Override
	public String toString()
	{
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}
}
