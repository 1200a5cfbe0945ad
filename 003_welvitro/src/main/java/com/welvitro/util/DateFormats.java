/*
 * Formats dates with the patterns defined in DateTimePatterns, one constant per pattern. Each
 * format or getFormat call builds a new SimpleDateFormat, so no formatter instance is shared
 * between calls.
 */
package com.welvitro.util;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public enum DateFormats implements IsSerializable, Serializable {

    DATE( DateTimePatterns.DATE.getPattern() ), TIME( DateTimePatterns.TIME.getPattern() ), DATETIME(
            DateTimePatterns.DATE_TIME.getPattern() ), DATETIME_WITH_TZ(
            DateTimePatterns.DATE_TIME_WITH_TIMEZONE.getPattern() ), DATETIME_WITH_TZ_NAME(
            DateTimePatterns.DATE_TIME_WITH_TIMEZONE_NAME.getPattern() ), XML_DATETIME(
            DateTimePatterns.DATE_TIME_XML.getPattern() );
    private String datePattern;

    private DateFormats( String simpleDateFormat )
    {
        this.datePattern = simpleDateFormat;
    }

    DateFormats() {

    }

    public String format( Date date, TimeZone timeZone )
    {
        // A new formatter is created on each call, and the time zone is set on it before
        // formatting, so the output reflects the given zone rather than the JVM default.
        SimpleDateFormat format = new SimpleDateFormat( datePattern );
        format.setTimeZone( timeZone );
        return format.format( date );
    }

    public String format( Date date )
    {
        return format( date, TimeZone.getDefault() );
    }

    public String format( Calendar calendar )
    {
        // This uses the calendar's own zone, so a Calendar set to UTC formats in UTC whatever the
        // default zone is.
        return format( calendar.getTime(), calendar.getTimeZone() );
    }

    public DateFormat getFormat( TimeZone timeZone )
    {
        SimpleDateFormat format = new SimpleDateFormat( datePattern );
        format.setTimeZone( timeZone );
        // The returned formatter belongs to the caller and can be reused, unlike the per-call
        // instances in format.
        return format;
    }

    public String getPattern()
    {
        return datePattern;
    }
}
