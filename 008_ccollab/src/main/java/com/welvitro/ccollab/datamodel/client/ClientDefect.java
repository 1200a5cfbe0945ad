/*
 * Client-side defect that passes its location to ClientVersionLocatable and keeps a single state,
 * the display text, creator, external name, a user-field summary, a map of custom field values and
 * two reason strings. The fixed and external flags are both derived from that one state, and the
 * two permission checks are derived from whether each reason string is blank.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.api.IDefect;
import com.welvitro.ccollab.datamodel.api.IUser;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ClientDefect extends ClientVersionLocatable implements IDefect
{
	public static final ClientDefect[] EMPTY_ARRAY = new ClientDefect[0];

	/**
	 * Because one state drives both flags, a defect is never marked fixed and external at once,
	 * and OPEN makes both flags false.
	 */
	public enum State
	{
		OPEN, FIXED, EXTERNAL
	}

	private final State state;
	private final String text;
	private final Date date;
	private final ClientUser creator;
	private final String externalName;
	private final String userDefinedFieldsSummary;
	/**
	 * A blank reason means the action is allowed; non-blank text gives the reason it is refused.
	 */
	private final String whyNotAllowedToMarkFixed;
	private final String whyNotAllowedToDelete;
	/**
	 * Holds custom field values keyed by their descriptions; the map reference is kept as given,
	 * not copied.
	 */
	private final Map<ClientMetaDataDescription, Object> userDefinedFieldValues;

	public ClientDefect(int id, ILocator locator, ClientReview review, ClientVersion version,
	                    State state, String text, Date date, ClientUser creator, String externalName,
	                    String userDefinedFieldsSummary, String whyNotAllowedToMarkFixed,
						String whyNotAllowedToDelete, Map<ClientMetaDataDescription, Object> userDefinedFieldValues)
	{
		super(id, locator, review, version);

		this.state = state;
		this.text = text;
		this.date = date;
		this.creator = creator;
		this.externalName = externalName;
		this.userDefinedFieldsSummary = userDefinedFieldsSummary;
		this.whyNotAllowedToMarkFixed = whyNotAllowedToMarkFixed;
		this.whyNotAllowedToDelete = whyNotAllowedToDelete;
		this.userDefinedFieldValues = userDefinedFieldValues;
	}

	@Override
	public Date getCreationDate()
	{
		return date;
	}

	@Override
	public IUser getCreator()
	{
		return creator;
	}

	public State getState()
	{
		return state;
	}

	@Override
	public String getText()
	{
		return text;
	}

	@Override
	public String getName()
	{
		// Built from the id alone, so a defect with id 42 is named "D42".
		return "D" + getId();
	}

	@Override
	public String getExternalName()
	{
		return externalName;
	}

	@Override
	public String getUserDefinedFieldsSummary()
	{
		return userDefinedFieldsSummary;
	}

	@Override
	public boolean isMarkedExternal()
	{
		return state == State.EXTERNAL;
	}

	@Override
	public boolean isMarkedFixed()
	{
		return state == State.FIXED;
	}

	public String getWhyNotAllowedToMarkFixed()
	{
		return whyNotAllowedToMarkFixed;
	}

	public boolean canMarkedFixed()
	{
		// StringUtils.isBlank is true for null, empty or whitespace-only text, so a null reason
		// means the defect can be marked fixed.
		return StringUtils.isBlank(whyNotAllowedToMarkFixed);
	}

	public String getWhyNotAllowedToDelete()
	{
		return whyNotAllowedToDelete;
	}

	public boolean canDelete()
	{
		// Same rule as canMarkedFixed: only a reason with visible text blocks deletion.
		return StringUtils.isBlank(whyNotAllowedToDelete);
	}

	public Object getCustomFieldValue(ClientMetaDataDescription customField)
	{
		// Returns null both for a field not in the map and for one stored with a null value; a
		// null map passed to the constructor makes this throw NullPointerException.
		return userDefinedFieldValues.get(customField);
	}
}
