package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * A sort key: a column and a direction, "asc" or "desc"; the inner inputs are named after the key
 * with "Item" and "Type" added.
 */
public class InputSortOrder extends AbstractFormInputContainer
{
    private final InputSelect<IDropDownItem> item = new InputSelect<IDropDownItem>();
    private final InputSelect<IDropDownItem> type = new InputSelect<IDropDownItem>();

    public InputSortOrder( IDropDownItem[] columns )
    {
        item.addItems( columns );
        item.setIncludeNullItem( true );
        item.setValueRequired( false );
        item.setHorizontalPadding( false );
        type.addItem( new DropDownItem( "asc", "ascending" ) );
        type.addItem( new DropDownItem( "desc", "descending" ) );
        type.setIncludeNullItem( true );
        type.setValueRequired( false );
        type.setHorizontalPadding( false );
    }

    @Override
    public void setName( String name )
    {
        super.setName( name );
        item.setName( name + "Item" );
        type.setName( name + "Type" );
    }

    public List<IFormInput> getSub()
    {
        return Arrays.<IFormInput>asList( item, type );
    }

    /**
     * @return the token of the column chosen, or null
     */
    public String getSortItem()
    {
        return item.getValue();
    }

    /**
     * @return "asc", "desc", or null or empty if no direction is chosen
     */
    public String getSortType()
    {
        return type.getValue();
    }

    @Override
    public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
    {
        item.printFormElement( container, out );
        out.print( "&nbsp;" );
        type.printFormElement( container, out );
    }
}
