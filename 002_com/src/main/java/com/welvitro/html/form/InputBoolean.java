/*
 * A select input built with two items, false at index 0 and true at index 1. Each item carries its
 * boolean alongside its submitted key and display text, so callers can set and read the choice as
 * a boolean instead of as an item.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

public class InputBoolean extends InputSelect< InputBoolean.BooleanDropDownItem >
{
    public InputBoolean( String falseKey, String falseValue, String trueKey, String trueValue )
    {
        addItem( new BooleanDropDownItem( false, falseKey, falseValue ) );
        addItem( new BooleanDropDownItem( true, trueKey, trueValue ) );
    }

    public InputBoolean( String falseValue, String trueValue )
    {
        // The default keys are "n" for false and "y" for true.
        this( "n", falseValue, "y", trueValue );
    }

    public void setDefaultValue( boolean bool )
    {
        setDefaultValue( getItem( bool ) );
    }

    public void setValue( boolean bool )
    {
        setValue( getItem( bool ) );
    }

    public Boolean getValueBoolean()
    {
        final BooleanDropDownItem item = getValueItem();
        // Returns null when no item is selected, so callers must handle three states.
        return item == null
            ? null
            : item.getBoolean();
    }

    public Boolean getDefaultValueBoolean()
    {
        final BooleanDropDownItem item = getDefaultValueItem();
        return item == null
            ? null
            : item.getBoolean();
    }

    private final BooleanDropDownItem getItem( boolean bool )
    {
        // Relies on the item order from the constructor: index 0 is false and index 1 is true.
        return getItem( bool
            ? 1
            : 0 );
    }

    public static class BooleanDropDownItem extends DropDownItem implements IDropDownItem
    {

        private boolean bool;

        public BooleanDropDownItem( boolean bool, String value, String displayName )
        {
            super( value, displayName );
            this.bool = bool;
        }

        public boolean getBoolean()
        {
            return bool;
        }
    }
}
