package com.welvitro.html.form;

import com.welvitro.util.DateFormats;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.TimeZone;

/**
 * Text field for a day, written as in {@link DateFormats#DATE} and read in the user's time zone.
 */
public class InputDate extends InputText
{
    private final TimeZone timeZone;

    public InputDate( TimeZone timeZone )
    {
        this.timeZone = timeZone;
        setWidth( 12 );
        setMaxLength( 10 );
    }

    public String validateImpl()
    {
        String problem = super.validateImpl();
        if( problem != null )
        {
            return problem;
        }
        String text = getValue();
        if( text != null && text.length() > 0 && getValueAsDate() == null )
        {
            return "must be a date such as " + DateFormats.DATE.format( new Date(), timeZone ) + ".";
        }
        return null;
    }

    /**
     * @return the start of the day entered, or null if the field is empty or not a date
     */
    public Date getValueAsDate()
    {
        return parseDate( getValue() );
    }

    public void setValue( Date date )
    {
        setValue( date == null ? "" : DateFormats.DATE.format( date, timeZone ) );
    }

    /**
     * @return the start of the day the text names, or null if it names none
     */
    public final Date parseDate( String text )
    {
        if( text == null || text.trim().length() == 0 )
        {
            return null;
        }
        DateFormat format = DateFormats.DATE.getFormat( timeZone );
        format.setLenient( false );
        try
        {
            String trimmed = text.trim();
            ParsePosition position = new ParsePosition( 0 );
            Date date = format.parse( trimmed, position );
            if( date == null || position.getIndex() != trimmed.length() )
            {
                throw new ParseException( trimmed, position.getIndex() );
            }
            return date;
        }
        catch( ParseException e )
        {
            return null;
        }
    }
}
