/*
 * Masks credential values in log text: each record is formatted by SimpleFormatter and then passed
 * through obscure. obscure tries a quoted-option rule, then an embedded-option rule, then a list
 * of key=value and header rules. It returns the first masked result, or the text unchanged when
 * nothing matches.
 */
package com.welvitro.util;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DebugLogFormatter extends SimpleFormatter
{
    @Override
    public synchronized String format( LogRecord record )
    {
        return obscure( super.format( record ) );
    }

    public static String obscure(String msg)
    {
        if( StringUtils.isEmpty( msg ))
            return "";

        // Every pattern below needs one of these tokens to match, so a message containing none of
        // them skips all regex work and is returned as is.
        if( StringUtils.indexOfAny( msg, TOKENS_OBSCURE) < 0 )
            return msg;

        Matcher matcher = PATTERNS_QUOTED.matcher( msg );

        if( matcher.matches() )
        {
            // Example: run "--password" "secret" "-u" "bob" keeps run "--password" and adds a
            // quoted mask. nextMatcher then finds the next quoted option after whitespace in the
            // remainder and appends it, giving run "--password" "********" "-u" "bob".
            String logMsg = msg.substring( 0, matcher.start(1) ) + " \"********\"";
            Matcher nextMatcher = PATTERNS_NEXT_QUOTED.matcher( matcher.group(1) );
            if ( nextMatcher.find() && nextMatcher.groupCount() == 2 )
            {
                logMsg += nextMatcher.group(2);
            }
            return logMsg;
        }

        matcher = PATTERNS_QUOTED_EMBEDDED.matcher( msg );

        if( matcher.matches() )
        {
            // The value sits inside the same quoted argument as its option, so the closing quote
            // is re-added after the mask. A following option is appended only when nextMatcher
            // matches the whole remainder.
            String logMsg = msg.substring( 0, matcher.start(1) ) + "********\"";
            Matcher nextMatcher = PATTERNS_NEXT_QUOTED.matcher( matcher.group(1) );
            if ( nextMatcher.matches() && nextMatcher.groupCount() == 2 )
            {
                logMsg += nextMatcher.group(2);
            }
            return logMsg;
        }

        for( Pattern pattern : PATTERNS_PASSWORD_MATCHED )
        {
            matcher = pattern.matcher( msg );

            if( matcher.matches() )
            {
                // Group 1 keeps the text through the key, and group 2 resumes at the [0x...]
                // marker or at the literal [\r][\n] text, so only the value between them is
                // masked.
                return matcher.group( 1 ) + "********" + matcher.group( 2 );
            }
        }
        return msg;
    }

    private static final String[] TOKENS_OBSCURE = {"--password", "\"-P", "\"-y", "\"/login", "-pw", "Authorization: Basic"};

    private static final Pattern PATTERNS_QUOTED = Pattern.compile( ".*?\"(?:--password|-P|-pw)\"(.*?)", Pattern.DOTALL);
    private static final Pattern PATTERNS_QUOTED_EMBEDDED = Pattern.compile( ".*?\"(?:-y[^:]+:|-y[^,]+,|/login:[^,]+,)(.*?)", Pattern.DOTALL);
    private static final Pattern PATTERNS_NEXT_QUOTED = Pattern.compile( "(.*?)\"(\\s+\"?[-/].*)" );

    private static final Pattern PATTERNS_PASSWORD_MATCHED[] = new Pattern[] {
            Pattern.compile( "(.*]?--password=).*?(\\[0x[^\\]\\]].*)", Pattern.DOTALL ),
            Pattern.compile( "(.*?Authorization: Basic ).+(\\Q[\\r][\\n]\\E.*)", Pattern.DOTALL ),
    };
}
