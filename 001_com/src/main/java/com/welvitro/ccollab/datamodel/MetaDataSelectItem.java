package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.util.CompareUtils;

import org.apache.commons.lang.StringUtils;

/**
 * View to expose database records from the metaDataSelectItem table.
 *
 */
public class MetaDataSelectItem extends EngineObjectBase<MetaDataSelectItem, MetaDataSelectItemData> implements IDropDownItem
{
    public static final int MAX_NUM_ITEMS_IN_SINGLE_FIELD = 10000;

    public MetaDataSelectItem(Engine engine, MetaDataSelectItemData data)
    {
        super(engine, data);
    }

    @Override
    public String getDisplayName()
    {
        return getTitle();
    }

    @Override
    public String getHelpText()
    {
        return getDescription();
    }

    /**
     * The value is the item id as text, so id 42 gives "42". MetaDataUtilities matches and parses
     * item values in this form.
     */
    @Override
    public String getValue()
    {
        return getId().toString();
    }

    /** @return the corresponding meta data field */
    public MetaDataDescription getParentField()
    {
        return (getEngine().loadEngineObjectById(MetaDataDescription.class, data.fieldId));
    }

    /** @return the sequence number of this item */
    public int getSequenceNumber()
    {
        return (data.seq);
    }

    /** Assign the sequence number for this item. */
    public void setSequenceNumber(int seq)
    {
        data.seq = seq;
    }

    /** @return <code>true</code> if this item is enabled */
    public boolean isEnabled()
    {
        return Engine.CHAR_Y.equals(data.enabled);
    }

    /** Set the enabled status of this item. */
    public void setEnabled(boolean enabled)
    {
        data.enabled = enabled ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    /** Disable this item to prevent users from adding it in the future. Also move it to the end of the list. */
    public void disable()
    {
        setEnabled(false);
        // 99999 is the largest sequence the seq validator accepts, so a disabled item sorts after
        // every enabled item of its field.
        setSequenceNumber(99999);
    }

    /** @return the title for this item. */
    public String getTitle()
    {
        return data.title;
    }

    /**
     * Assign the title for this item.
     * Does nothing if the given title is not at least 1 character long.
     */
    public void setTitle(String title)
    {
        // A null or empty title is ignored and the old title is kept.
        title = StringUtils.defaultString(title);
        if (title.length() > 0)
        {
            data.title = title;
        }
    }

    /** @return the description for this item. */
    public String getDescription()
    {
        return data.description;
    }

    /**
     * Assign the description for this item.
     */
    public void setDescription(String desc)
    {
        // A null description is stored as an empty string.
        data.description = StringUtils.defaultString(desc);
    }

    @Override
    public int compareTo(MetaDataSelectItem x)
    {
        // Orders by field first, then by sequence number, and uses the base comparison to break
        // any remaining tie.
        int cmp = CompareUtils.compareObjects(data.fieldId, x.data.fieldId);
        if (cmp == 0)
        {
            cmp = CompareUtils.compare(getSequenceNumber(), x.getSequenceNumber());
        }
        if (cmp == 0)
        {
            cmp = super.compareTo(x);
        }
        return cmp;
    }
}
