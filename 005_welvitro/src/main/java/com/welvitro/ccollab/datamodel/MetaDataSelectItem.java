package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.util.CompareUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * <p>
 * Meta Data can optionally provide a list of selections the user may make.
 * Selections have a text display name and an optional help text.
 * Each selection may be set as enabled or disabled.
 */
public class MetaDataSelectItem
	extends EngineObjectBase<MetaDataSelectItem, MetaDataSelectItemData>
		implements IDropDownItem
{
	//============================================================
	// Constants
	//============================================================
	
	/**
	 * Maximum number of selection items per field.
	 */
	public static final int MAX_NUM_ITEMS_IN_SINGLE_FIELD = 10000;
	
	//============================================================
	// Construction
	//============================================================
	
	public MetaDataSelectItem( Engine engine, MetaDataSelectItemData data)
	{
		super( engine, data);
	}
	
	//============================================================
	// IDropDownItem Implementation
	//============================================================

	/**
	 * Returns the display name of the selection item.
	 * 
	 * @return	The selection item's text.
	 */
	public String getDisplayName()
	{
		return getTitle();
	}
	
	/**
	 * Returns the help text of the selection item.
	 * 
	 * @return	The selection item's help text.
	 */
	public String getHelpText()
	{
		return getDescription();
	}
	
	/**
	 * Returns the unique identifier for the selection item.
	 * 
	 * @return	The selection item's id, as a string.
	 */
	public String getValue()
	{
		// The drop-down value is the item's id as text, so a chosen value maps back to this item.
		return getId().toString();
	}
	
	//============================================================
	// Interface
	//============================================================
	
	/**
	 * Returns the field this selection item is associated with.
	 * 
	 * @return	The selection item's field.
	 */
	public MetaDataDescription getParentField()
	{
		return getEngine().loadEngineObjectById( MetaDataDescription.class, data.fieldId);
	}
	
	/**
	 * Returns the sequence number of this selection item.
	 * Selections are ordered by sequence number which may
	 * be changed at any time.
	 * 
	 * @return	The selection item's sequence number.
	 */
	public int getSequenceNumber()
	{
		return data.seq;
	}
	
	/**
	 * Sets the sequence number of this selection item.
	 * Selections are ordered by sequence number which may
	 * be changed at any time.
	 * 
	 * @param s	The new sequence number.
	 */
	public void setSequenceNumber( int s)
	{
		data.seq = s;
	}
	
	/**
	 * Returns whether the selection item is enabled.
	 * Disabled items are used for legacy data and may not be preferred
	 * for current use.
	 * 
	 * @return	true if the item is enabled.
	 */
	public boolean isEnabled()
	{
		// Compared with CHAR_Y as the receiver, so a null flag reads as disabled.
		return Engine.CHAR_Y.equals( data.enabled);
	}
	
	/**
	 * Sets whether the selection item is enabled.
	 * Disabled items are used for legacy data and may not be preferred
	 * for current use.
	 * 
	 * @param enabled	true (default) if the item is now enabled.
	 */
	public void setEnabled( boolean enabled)
	{
		data.enabled = enabled ? Engine.CHAR_Y : Engine.CHAR_N;
	}
	
	/**
	 * Disables the selection item.
	 * This operation cannot be undone easily (re-enabling the item
	 * will not return it to its zero state; it's sequence number
	 * won't be the first anymore).
	 * @see #setEnabled(boolean)
	 */
	public void disable()
	{
		// Also moving the sequence to INACTIVE_SEQ makes disabled items sort after all others in
		// their field.
		setEnabled( false);
		setSequenceNumber( MetaDataDescription.INACTIVE_SEQ);
	}

	/**
	 * Returns the string title of the selection item.
	 * 
	 * @return the title string of the selection item.
	 */
	public String getTitle()
	{
		return data.title;
	}
	
	/**
	 * Sets the title of the selection item.  Empty titles are ignored.
	 * 
	 * @param title	The new title of the selection item.
	 */
	public void setTitle( String title)
	{
		// Null and empty titles leave the previous title unchanged. This matches the minimum title
		// length of 1 in the validators.
		title = StringUtils.defaultString( title);
		if (title.length() > 0)
			data.title = title;
	}
	
	/**
	 * Returns the help text of the selection item.
	 * 
	 * @return	The help text string of the selection item.
	 */
	public String getDescription()
	{
		return data.description;
	}
	
	/**
	 * Sets the description of the selection item.
	 * 
	 * @param desc	The new description of the selection item.
	 */
	public void setDescription( String desc)
	{
		// Null is stored as an empty string.
		data.description = StringUtils.defaultString( desc);
	}
	
	@Override
	public int compareTo( MetaDataSelectItem x)
	{
		// Items group by parent field first, then by sequence number. The base comparison breaks
		// any remaining tie.
		int cmp = CompareUtils.compareObjects( data.fieldId, x.data.fieldId);
		if (cmp == 0)
			cmp = CompareUtils.compare( getSequenceNumber(), x.getSequenceNumber());
		if (cmp == 0)
			cmp = super.compareTo( x);
		return cmp;
	}
}
