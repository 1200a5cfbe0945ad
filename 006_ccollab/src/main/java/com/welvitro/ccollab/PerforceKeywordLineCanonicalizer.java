/*
 * Rewrites every Perforce keyword in a line, whether bare like $Id$ or expanded with a value like
 * $Id: foo.c#3 $, to its bare $Keyword$ form. At construction one alternation regex is built with
 * one capturing group per keyword, from the built-in list plus whitespace-separated extras read
 * from a system property. canonicalize resets a Matcher held in a field for each line.
 * getReplacement then finds which group matched and returns the replacement stored at the same
 * position.
 */
package com.welvitro.ccollab;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/** Canonicalizes Perforce Keywords. By Canonical we mean to all keywords expanded and without values */
public class PerforceKeywordLineCanonicalizer implements ILineCanonicalizer
{
	public String canonicalize( String line )
	{
		final StringBuffer lineBuffer = new StringBuffer( line.length() );

		keywordMatcher.reset( line );
		while( keywordMatcher.find() )
			keywordMatcher.appendReplacement( lineBuffer, getReplacement() );
		keywordMatcher.appendTail( lineBuffer );
		return lineBuffer.toString();
	}

	String getReplacement()
	{
		// Groups are numbered from 1 in keyword order, so group i maps to keywordReplacements
		// index i - 1; the first non-empty group is the alternative that matched.
		for( int i = 1; i <= keywordMatcher.groupCount(); i++ )
		{
			final String groupStr = keywordMatcher.group( i );
			if( StringUtils.isNotEmpty( groupStr ) )
			{
				return ( String )keywordReplacements.get( i - 1 );
			}
		}
		return "";
	}

	/**
	 * This must be declared before keywordPattern, because field initializers run in order and
	 * getKeywordPattern adds to this list; declared after it, the list would still be null at that
	 * point.
	 */
	final ArrayList keywordReplacements = new ArrayList();
	final Pattern keywordPattern = getKeywordPattern();
	final Matcher keywordMatcher = keywordPattern.matcher( "" );

	private Pattern getKeywordPattern()
	{
		String[] keywords;
		String extraKeywords = System.getProperty( "com.welvitro.p4.keywords" );
		if( StringUtils.isNotBlank( extraKeywords ) )
		{
			String[] extras = extraKeywords.split( "\\s+" );
			keywords = ArrayUtils.addAll( PERFORCE_KEYWORDS, extras );
		}
		else
		{
			keywords = PERFORCE_KEYWORDS;
		}

		StringBuffer patternBuffer = new StringBuffer( 50 );
		for( int i = 0; i < keywords.length; i++ )
		{
			if( i > 0 )
				patternBuffer.append( '|' );
			// Only this outer group captures, since the value part uses (?:...), so there is
			// exactly one group per keyword.
			patternBuffer.append( "(\\$" );
			patternBuffer.append( keywords[ i ] );
			patternBuffer.append( "(?::[^$]*)?" ); // this covers keywords from the server with " : <description>"
			patternBuffer.append( "\\$)" );
			// Each $ is escaped because appendReplacement reads a bare $ as a group reference.
			keywordReplacements.add( "\\$" + keywords[ i ] + "\\$" );
		}

		return Pattern.compile( patternBuffer.toString() );
	}

    /**
     * Date before DateTime still works: on "$DateTime: x $" the Date alternative fails at "T",
     * which is neither ":" nor "$", so DateTime matches.
     */
    static final String[] PERFORCE_KEYWORDS = new String[]{"Id", "Header", "Date", "DateTime", "Change", "File",
        "Revision", "Author"};

}
