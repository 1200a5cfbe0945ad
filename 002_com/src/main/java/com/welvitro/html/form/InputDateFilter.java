package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A range of days, from a first day to a last one, either of which may be left empty; the inner
 * inputs are named after the range with "Low" and "High" added.
 */
public class InputDateFilter extends AbstractFormInputContainer
{
    private final InputDate low;
    private final InputDate high;

    public InputDateFilter( TimeZone timeZone )
    {
        low = new InputDate( timeZone );
        high = new InputDate( timeZone );
        low.setMinLength( 0 );
        high.setMinLength( 0 );
    }

    @Override
    public void setName( String name )
    {
        super.setName( name );
        low.setName( name + "Low" );
        high.setName( name + "High" );
    }

    public List<IFormInput> getSub()
    {
        return Arrays.<IFormInput>asList( low, high );
    }

    public void setValues( Date lowDate, Date highDate )
    {
        low.setValue( lowDate );
        high.setValue( highDate );
    }

    /**
     * @return the first day of the range, or null if none is set
     */
    public Date getLow()
    {
        return low.getValueAsDate();
    }

    /**
     * @return the last day of the range, or null if none is set
     */
    public Date getHigh()
    {
        return high.getValueAsDate();
    }

    @Override
    public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
    {
        low.printFormElement( container, out );
        out.print( "&nbsp;to&nbsp;" );
        high.printFormElement( container, out );
    }
}
