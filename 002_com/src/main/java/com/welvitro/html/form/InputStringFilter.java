/*
 * A text condition made of two inner inputs. One is a select of FilterType items, with a null item
 * and no required choice. The other is a text target that may be empty and is at most 255
 * characters. setName gives both inner inputs names derived from the condition's name.
 * getFilterTypeFromToken maps a submitted token back to its FilterType.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * A text condition: how to compare (contains, equals, ...) and the text to compare with; the
 * inner inputs are named after the condition with "Type" and "Target" added.
 */
public class InputStringFilter extends AbstractFormInputContainer
{
    /**
     * Each constant's token is its name in lower case, e.g. NOT_CONTAINS gives "not_contains".
     */
    public enum FilterType implements IDropDownItem
    {
        CONTAINS( "contains", false ),
        NOT_CONTAINS( "does not contain", false ),
        EQUALS( "equals", true ),
        NOT_EQUALS( "does not equal", true );

        private final String displayName;
        /**
         * True only for the equality comparisons. This enum only reports the flag and does not
         * enforce it; any check is up to callers.
         */
        private final boolean emptyTargetAllowed;

        FilterType( String displayName, boolean emptyTargetAllowed )
        {
            this.displayName = displayName;
            this.emptyTargetAllowed = emptyTargetAllowed;
        }

        public String getValue()
        {
            return name().toLowerCase();
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public String getHelpText()
        {
            return null;
        }

        /**
         * @return whether the comparison means something with an empty text
         */
        public boolean isEmptyTargetAllowed()
        {
            return emptyTargetAllowed;
        }
    }

    /**
     * @return the type with the token, or null if there is none
     */
    public static FilterType getFilterTypeFromToken( String token )
    {
        // Linear, case-insensitive search, so "CONTAINS" and "contains" both give CONTAINS. A null
        // token matches nothing, because equalsIgnoreCase(null) is false.
        for ( FilterType type : FilterType.values() )
        {
            if ( type.getValue().equalsIgnoreCase( token ) )
            {
                return type;
            }
        }
        return null;
    }

    public static List<? extends IDropDownItem> getFilterTypeDropDownItems()
    {
        // A fixed-size list over a fresh array of the constants, in declaration order.
        return Arrays.asList( FilterType.values() );
    }

    private final InputSelect<FilterType> type = new InputSelect<FilterType>();
    private final InputText target = new InputText();

    public InputStringFilter()
    {
        type.addItems( FilterType.values() );
        // The null item lets the user choose no comparison at all.
        type.setIncludeNullItem( true );
        type.setValueRequired( false );
        type.setHorizontalPadding( false );
        // Minimum length 0 lets the target stay empty.
        target.setMinLength( 0 );
        target.setMaxLength( 255 );
    }

    @Override
    public void setName( String name )
    {
        super.setName( name );
        // For the name "cond" the inner inputs become "condType" and "condTarget"; they get their
        // names only through this method.
        type.setName( name + "Type" );
        target.setName( name + "Target" );
    }

    public List<IFormInput> getSub()
    {
        // A new list on each call, in the same order the inputs are printed.
        return Arrays.<IFormInput>asList( type, target );
    }

    /**
     * @return the token of the comparison chosen, or null
     */
    public String getFilterType()
    {
        return type.getValue();
    }

    public String getFilterTarget()
    {
        return target.getValue();
    }

    @Override
    public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
    {
        type.printFormElement( container, out );
        out.print( "&nbsp;" );
        target.printFormElement( container, out );
    }
}
