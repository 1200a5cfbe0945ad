/*
 * SimpleDateFormat patterns shared by DateFormats. The two time-zone variants differ only in the
 * last letter: Z writes a numeric offset, and z writes a zone name.
 */
package com.welvitro.util;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public enum DateTimePatterns implements IsSerializable, Serializable {

	DATE("yyyy-MM-dd"), TIME("HH:mm"), DATE_TIME("yyyy-MM-dd HH:mm:ss"), DATE_TIME_WITH_TIMEZONE(
			"yyyy-MM-dd HH:mm:ss Z"), DATE_TIME_WITH_TIMEZONE_NAME("yyyy-MM-dd HH:mm:ss z"),

    /**
     * The quotes make T a literal character, so the date part has no dashes while the time keeps
     * its colons.
     */
    DATE_TIME_XML("yyyyMMdd'T'HH:mm:ss");

    private String pattern;

    private DateTimePatterns( String pattern )
    {
        this.pattern = pattern;
    }

    DateTimePatterns() {

    }

    public String getPattern()
    {
        return pattern;
    }
}
