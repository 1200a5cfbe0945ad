package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An input that offers a list of items; its value is the value of the chosen item.
 */
public abstract class AbstractInputItems<I extends IDropDownItem> extends InputBase
{
    private final List<I> items = new ArrayList<I>();
    private boolean includeNullItem = false;
    private String nullItemDisplayName = "";
    private ILabelProvider<? super I> labelProvider;

    /** The empty choice offered before the items. */
    private final IDropDownItem nullItem = new IDropDownItem()
    {
        public String getValue()
        {
            return "";
        }

        public String getDisplayName()
        {
            return nullItemDisplayName;
        }

        public String getHelpText()
        {
            return "";
        }
    };

    public void addItem(I item)
    {
        items.add(item);
    }

    public void addItems(Collection<? extends I> newItems)
    {
        items.addAll(newItems);
    }

    public void addItems(I[] newItems)
    {
        items.addAll(java.util.Arrays.asList(newItems));
    }

    public List<I> getItems()
    {
        return items;
    }

    /**
     * @return the item at the index, or null if there is none
     */
    public I getItem(int index)
    {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public I getItemByValue(String value)
    {
        for (I item : items)
        {
            if (item.getValue().equals(value))
            {
                return item;
            }
        }
        return null;
    }

    public I getItemByDisplayName(String displayName)
    {
        for (I item : items)
        {
            if (item.getDisplayName().equals(displayName))
            {
                return item;
            }
        }
        return null;
    }

    /**
     * @return the item whose value was submitted, or null
     */
    public I getValueItem()
    {
        return getItemByValue(getValue());
    }

    public I getDefaultValueItem()
    {
        return getItemByValue(getDefaultValue());
    }

    public void setValue(I item)
    {
        setValue(item == null ? null : item.getValue());
    }

    public void setDefaultValue(I item)
    {
        setDefaultValue(item == null ? null : item.getValue());
    }

    /**
     * @return whether an empty choice is offered before the items
     */
    public boolean includesNullItem()
    {
        return includeNullItem;
    }

    public void setIncludeNullItem(boolean includeNullItem)
    {
        this.includeNullItem = includeNullItem;
    }

    public IDropDownItem getNullItem()
    {
        return nullItem;
    }

    public void setNullItemDisplayName(String nullItemDisplayName)
    {
        this.nullItemDisplayName = nullItemDisplayName;
    }

    public void setLabelProvider(ILabelProvider<? super I> labelProvider)
    {
        this.labelProvider = labelProvider;
    }

    /**
     * @return the text shown for the item: the label provider's, if one is set, else the item's
     *         display name
     */
    @SuppressWarnings("unchecked")
    protected String getDisplayName(IDropDownItem item)
    {
        if (labelProvider != null && item != nullItem)
        {
            return labelProvider.getText((I) item);
        }
        return item.getDisplayName();
    }
}
