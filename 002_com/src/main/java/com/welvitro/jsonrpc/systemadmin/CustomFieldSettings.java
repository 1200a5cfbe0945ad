/*
 * Settings contract describing how one custom field is presented and validated, combining text
 * metadata, a CustomFieldType, phase-based visibility and due dates, and value limits.
 */
package com.welvitro.jsonrpc.systemadmin;

import com.welvitro.jsonrpc.review.ReviewPhase;

import java.util.ArrayList;
import java.util.List;

public interface CustomFieldSettings
{
	public String getTitle();
	public void setTitle( String title );

	public String getDescription();
	public void setDescription( String description );

	public Boolean isRequired();
	public void setRequired( Boolean isRequired );

	public List<ReviewPhase> getVisiblePhases();
	public void setVisiblePhases( List<ReviewPhase> phases );

	public CustomFieldType getCustomFieldType();
	public void setCustomFieldType( CustomFieldType customFieldType );

	/**
	 * Items are typed as a concrete ArrayList, unlike the List used for the visible phases, so
	 * implementations and callers must supply that class.
	 */
	public ArrayList<String> getItems();
	public void setItems( ArrayList<String> items );

	public String getDefaultValue();
	public void setDefaultValue( String defaultValue );

	public Integer getMinimumLength();
	public void setMinimumLength( Integer minimumLength );

	public Integer getMaximumLength();
	public void setMaximumLength( Integer maximumLength );

	public ReviewPhase getDueByPhase();
	public void setDueByPhase( ReviewPhase dueByPhase );
}
