/*
 * Streams unified diff downloads for a review's file versions and builds the relative URLs and
 * HTML links that request them. A request goes from service to outputDiffs, which parses
 * "prev,next" version id pairs, loads the review, checks login and review access, and turns the
 * pairs into version pairs. If no usable pair is left, it falls back to the review's most recent
 * text versions. It then checks content availability and per-version access before writing all
 * diffs as one UTF-8 attachment. The static URL builders emit the same parameter names and id
 * formats that outputDiffs parses.
 */
package com.welvitro.ccollab.rpc;

import com.google.common.collect.Maps;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.ContentUnavailableException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.diff.VersionDiffUtils;
import com.welvitro.ccollab.html.Icon;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.collections.Tuple;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Handler for receiving and responding to requests for unified diff files
 */
public class DiffGeneratorServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * Marks a missing side of a pair (for example "0,41" for an added file). It is also the
     * fallback review id when the reviewid parameter is absent or unparsable.
     */
    private static final int NULL_VERSION_ID = 0;
    /**
     * Generated URLs start with this bare name and no leading slash, so a browser resolves them
     * against the current page's path.
     */
    private static final String SERVLET_NAME = "diff";
    private static final String CONTEXT_LINES_PARAM = "context";
    private static final String REVIEW_ID_PARAM = "reviewid";
    private static final String DIFF_VERSION_IDS_PARAM = "diffversionids";
    /**
     * Used when the request has no context parameter; the multi-version URL builders explicitly
     * ask for 10.
     */
    private static final int DEFAULT_CONTEXT_LINES = 5;

    /**
     * Overrides service, so every HTTP method is handled the same way. Either a returned error
     * message or a caught exception's stack trace is sent back as a plain-text body.
     */
    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response )
            throws ServletException, IOException
    {
        String error = null;

        try
        {
            error = outputDiffs( request, response );
        }
        catch( Exception e )
        {
            StringWriter stackTrace = new StringWriter();
            PrintWriter pw = new PrintWriter( stackTrace );
            e.printStackTrace( pw );
            pw.close();
            error = stackTrace.toString();
        }

        if( error != null )
        {
            response.setContentType( "text/plain" );
            //clear any previously set header values, including the one that signals the web browser to treat the
            //response as an attachment.
            response.setHeader( "Content-Disposition", "" );

            // getBytes without an argument encodes the message in the platform default charset.
            response.getOutputStream().write( error.getBytes() );
            response.getOutputStream().flush();
        }
    }

    /**
     * A null version counts as not plain text, so callers that allow a missing side must test for
     * null before calling this.
     */
    private boolean isPlainText( Version version )
    {
        if(version == null)
        {
            return false;
        }

        if( !version.isBinary() && !version.isImage() )
        {
            return true;
        }

        return false;
    }

    /**
     * @return null if successful, otherwise the String is the error message.
     * @throws java.io.UnsupportedEncodingException
     * @throws java.io.IOException
     */
    private String outputDiffs( HttpServletRequest request,
            HttpServletResponse response ) throws UnsupportedEncodingException, IOException
    {
        // Null is also returned right after sendError, because the response is already finished
        // and service must not write an error body as well.
        final String NO_ERRORS = null;

        CollabReusable.init( request );

        Engine engine = CollabReusable.getEngine( request );

        Review review = null;
        // diffVersionIds holds the parsed id pairs, and diffVersions holds the loaded, filtered
        // version pairs built from them; 30 is only an initial capacity.
        ArrayList<Tuple<Integer>> diffVersionIds = new ArrayList<Tuple<Integer>>( 30 );
        ArrayList<Tuple<Version>> diffVersions = new ArrayList<Tuple<Version>>( 30 );

        int reviewId = NumberUtils.parseInteger( request.getParameter( REVIEW_ID_PARAM ), NULL_VERSION_ID );
        String[] diffParams = ObjectUtils.defaultIfNull( request.getParameterValues( DIFF_VERSION_IDS_PARAM ),
                ArrayUtils.EMPTY_STRING_ARRAY );

        int contextLines = NumberUtils.parseInteger( request.getParameter( CONTEXT_LINES_PARAM ), DEFAULT_CONTEXT_LINES );

        // Each value splits at its first comma: "12,34" gives prev 12 and next 34, and "0,34" is
        // accepted because only -1 is rejected. Every value is parsed before the review is loaded,
        // so a malformed pair is reported even when the review id is also bad.
        for( String both : diffParams )
        {
            int comma = both.indexOf( "," );

            if( comma == -1 )
            {
                return "diffversionids expects two comma-separated version IDs";
            }

            Integer prevVersion = NumberUtils.parseInteger( both.substring( 0, comma ), -1 );
            if( prevVersion == -1 )
            {
                return "error: invalid prev version in '" + both + "'";
            }

            Integer nextVersion = NumberUtils.parseInteger( both.substring( comma + 1 ), -1 );
            if( nextVersion == -1 )
            {
                return "error: invalid next version in '" + both + "'";
            }

            diffVersionIds.add( new Tuple<Integer>( prevVersion, nextVersion ) );
        }

        review = engine.loadEngineObjectById( Review.class, reviewId );

        if( review == null )
        {
            return "error: invalid review";
        }


        // Login is checked only after the review id is validated, so a bad review id yields the
        // "invalid review" text before any 401.
        User user = CollabReusable.getCurrentUser();
        if( user == null )
        {
            response.sendError( HttpServletResponse.SC_UNAUTHORIZED, "Not logged in." );
            return NO_ERRORS;
        }
        if( !review.canAccessContent( user ) )
        {
            response.sendError( HttpServletResponse.SC_FORBIDDEN, "You can't access review " + reviewId + "'s content." );
            return NO_ERRORS;
        }

        // Includes previous versions of the changelists' versions, so an older "before" side
        // passes the membership check below; membership in this set is the only permission test
        // for explicit ids.
        Set<Version> allReviewVersions = Changelist.getAllVersionsWithPrevious( review.getChangelists() );

        // Expand diffVersionIds into diffVersions
        for( Tuple<Integer> verIds : diffVersionIds )
        {
            Integer prevVersionId = verIds.get( 0 );
            // The version is loaded even for id 0; the null and membership checks below are
            // skipped only for that id.
            Version prevVersion = engine.loadEngineObjectById( Version.class, prevVersionId );
            if( prevVersionId != NULL_VERSION_ID )
            {
                if( prevVersion == null )
                {
                    return "error: invalid before version ID " + prevVersionId;
                }

                if( !allReviewVersions.contains( prevVersion ) )
                {
                    return "error: no permission to view version ID " + prevVersionId;
                }
            }

            Integer nextVersionId = verIds.get( 1 );
            Version nextVersion = engine.loadEngineObjectById( Version.class, nextVersionId );
            if( nextVersionId != NULL_VERSION_ID )
            {
                if( nextVersion == null )
                {
                    return "error: invalid next version ID " + nextVersionId;
                }

                if( !allReviewVersions.contains( nextVersion ) )
                {
                    return "error: no permission to view version ID " + nextVersionId;
                }
            }

            // A missing side (id 0) is allowed, so added and deleted files are kept; a pair is kept
            // when at least one side loaded and no loaded side is binary or an image.
            if( ( prevVersion != null || nextVersion != null )
                    && ( prevVersion == null || isPlainText( prevVersion ) )
                    && ( nextVersion == null || isPlainText( nextVersion ) ) )
            {
                diffVersions.add( new Tuple<Version>( prevVersion, nextVersion ) );
            }
        }

        //if no explicit diffversionids specified, include all most recent versions that can be diffed
        if( diffVersions.isEmpty() )
        {

            // This fallback also runs when pairs were supplied but every one was dropped as binary
            // or image, so such a request gets the most recent versions' diffs instead.
            for( Version after : review.getMostRecentVersions() )
            {
                if( !isPlainText( after ) )
                {
                    continue;
                }
                // A null before side makes the pair diff against nothing, as for an added file.
                Version before = getDiffPreviousVersion( review, after, user );
                diffVersions.add( new Tuple<Version>( before, after ) );
            }
        }

        if( diffVersions.isEmpty() )
        {
            return "error: No versions in review #" + review.getId();
        }

        // Remote-URL versions skip this check. Because this is a set, a version shared by several
        // pairs is listed once; the message lists ids in the set's iteration order, for example
        // "Unavailable content for versions: 7, 9".
        HashSet<Version> unavailableVersions = new HashSet<Version>();

        for( Tuple<Version> vers : diffVersions )
        {
            Version prevVersion = vers.get( 0 );
            Version nextVersion = vers.get( 1 );

            if( prevVersion != null && !prevVersion.isRemoteUrl() && !prevVersion.isContentAvailable() )
            {
                unavailableVersions.add( prevVersion );
            }

            if( nextVersion != null && !nextVersion.isRemoteUrl() && !nextVersion.isContentAvailable() )
            {
                unavailableVersions.add( nextVersion );
            }
        }

        if( !unavailableVersions.isEmpty() )
        {
            StringBuilder unavailableVersionsStr = new StringBuilder( unavailableVersions.size() * 4 );

            for( Version v : unavailableVersions )
            {
                if( unavailableVersionsStr.length() > 0 )
                {
                    unavailableVersionsStr.append( ", " );
                }
                unavailableVersionsStr.append( String.valueOf( v.getId() ) );
            }

            response.sendError( HttpServletResponse.SC_NOT_FOUND, "Unavailable content for versions: " + unavailableVersionsStr.toString() );
            return NO_ERRORS;
        }

        // Runs after the availability check, so a 404 for missing content wins over an access
        // refusal. The first refusal reason found is returned as the plain-text error.
        for( Tuple<Version> tuple : diffVersions )
        {
            for( Version version : tuple )
            {
                if( version == null )
                {
                    continue;
                }
                String whyNot = CollabUtils.getWhyNotAllowedToAccessVersionContent( version, request );
                if( whyNot != null )
                {
                    return whyNot;
                }
            }
        }

        // Headers are set only after all checks pass. If an exception happens later, service
        // overwrites Content-Disposition with an empty value so the error text is not saved as a
        // file.
        response.setContentType( "text/x-diff" );

        response.setHeader( "Content-Disposition", "attachment; filename=\"review-" + reviewId + ".diff\";" );

        response.setCharacterEncoding( "UTF-8" );

        ServletUtils.setNoCache( response );

        // The charset is given explicitly, so the bytes match the UTF-8 encoding declared above
        // and do not depend on the platform default.
        BufferedWriter utf8Writer = new BufferedWriter(
                new OutputStreamWriter( response.getOutputStream(), "UTF-8" ) );

        for( Tuple<Version> vers : diffVersions )
        {
            Version prevVersion = vers.get( 0 );
            Version nextVersion = vers.get( 1 );

            try
            {
                // Each call appends one pair's unified diff to the shared writer, so the download
                // is all diffs concatenated in diffVersions order.
                VersionDiffUtils.writeUnifiedDiff( utf8Writer, prevVersion, nextVersion, contextLines );
            }
            catch( ContentUnavailableException e )
            {
                // versions whose content cannot be loaded are skipped
            }
        }

        // The BufferedWriter is flushed first; without this, text still in its buffer would never
        // reach the response stream, since the writer is not closed.
        utf8Writer.flush();

        response.getOutputStream().flush();

        return NO_ERRORS;
    }

    /**
     * A blank URL gives an empty string, so no link is drawn when getPatchDownloadUrl returns "".
     * Otherwise it returns an anchor that wraps the external-diff icon.
     */
    private static String urlToLink( String title, String url )
    {
        if( StringUtils.isBlank( url ) )
        {
            return "";
        }

        StringBuilder link = new StringBuilder( url.length() + title.length() + 30 );

        link.append( "<a href=\"" );
        link.append( url );
        link.append( "\" title=\"" ).append( title ).append( "\" class=\"Image\">" );
        link.append( new Icon( IconImage.EXTERNAL_DIFF, CollabReusable.getContextPath() ).setEncodedTitle( "Download a unified diff" ).addCssClass( "IconInText" ).getHtml() );
        link.append( "</a>" );

        return link.toString();
    }

    /**
     * Builds "diff?key=value&key=value", repeating the key once for each value in its set. Keys
     * and values are URL-encoded, and parameter order follows HashMap iteration, so it is not
     * fixed.
     */
    private static String paramsToUrl( Map<String, Set<String>> params )
    {
        StringBuilder urlParams = new StringBuilder( 30 * params.size() );

        urlParams.append( SERVLET_NAME ).append( '?' );

        boolean appended = false;

        for( Map.Entry<String, Set<String>> entry : params.entrySet() )
        {
            for( String value : entry.getValue() )
            {
                if( appended )
                {
                    urlParams.append( '&' );
                }

                urlParams.append( Strings.urlEncode( entry.getKey() ) );
                urlParams.append( "=" );
                urlParams.append( Strings.urlEncode( value ) );

                appended = true;
            }
        }

        return urlParams.toString();
    }

    public static String getPatchDownloadUrl( Review review, Version before, Version after )
    {
        // no url when either side is missing or the file was deleted
        if( before == null || after == null || after.getChangeType() == ChangeType.DELETED )
        {
            return "";
        }

        // Only the pair and the review id are sent, so outputDiffs uses DEFAULT_CONTEXT_LINES for
        // this download.
        Map<String, Set<String>> params = new HashMap<String, Set<String>>();
        String paramValue = before.getId().toString() + "," + after.getId().toString();
        params.put( DIFF_VERSION_IDS_PARAM, Collections.singleton( paramValue ) );
        params.put( REVIEW_ID_PARAM, Collections.singleton( review.getId().toString() ) );

        return paramsToUrl( params );
    }

    /**
     * Single-pair link titled "Download Diff"; it is empty whenever getPatchDownloadUrl returns
     * "".
     */
    public static String getPatchDownloadLink( Review review, Version before, Version after )
    {
        return urlToLink( "Download Diff", getPatchDownloadUrl( review, before, after ) );
    }

    /**
     * Builds one pair per version, using the same rules outputDiffs applies when it falls back to
     * the most recent versions. A deleted version 40 whose previous version is 35, with no review
     * default, gives "35,0". A version 41 with no before version gives "0,41". Identical pairs
     * collapse in the set.
     */
    public static String getPatchDownloadUrl( Review review, User user, List<Version> versions )
    {
        Set<String> diffVersions = new HashSet<String>();
        Map<String, Set<String>> params = new HashMap<String, Set<String>>();
        for( Version after : versions )
        {
            Version before = review.getDefaultPrevVersionToDiff( user, after );

            String beforeStr = NULL_VERSION_ID + "";
            final String afterStr;
            if( before != null )
            {
                beforeStr = before.getId().toString();
            }
            else
            if( ChangeType.DELETED == after.getChangeType() && after.getPreviousVersion() != null )
            {
                beforeStr = after.getPreviousVersion().getId().toString();
            }

            if( after.getChangeType() != ChangeType.DELETED )
            {
                afterStr = after.getId().toString();
            }
            else
            {
                afterStr = NULL_VERSION_ID + "";
            }

            String paramValue = beforeStr + "," + afterStr;

            diffVersions.add( paramValue );
        }

        params.put( REVIEW_ID_PARAM, Collections.singleton( review.getId().toString() ) );
        params.put( CONTEXT_LINES_PARAM, Collections.singleton( String.valueOf( 10 ) ) );
        params.put( DIFF_VERSION_IDS_PARAM, diffVersions );

        return paramsToUrl( params );
    }

    /**
     * Returns the review's default before-version. Failing that, a deleted file falls back to its
     * previous version, and any other file gets null so it diffs as a whole new file.
     */
    private Version getDiffPreviousVersion( Review review, Version version, User user )
    {
        Version before = review.getDefaultPrevVersionToDiff( user, version );

        if( before != null )
        {
            return before;
        }

        before = version.getPreviousVersion();
        if( ChangeType.DELETED == version.getChangeType() )
        {
            return before;
        }

        return null;
    }

    /**
     * Multi-version link titled "Download Multidiff", built from the same pair rules as
     * getPatchDownloadUrl.
     */
    public static String getPatchDownloadLink( Review review, User user, List<Version> versions )
    {
        return urlToLink( "Download Multidiff", getPatchDownloadUrl( review, user, versions ) );
    }

    /**
     * No diffversionids are sent, so outputDiffs takes its fallback and diffs every plain-text
     * most recent version of the review with 10 context lines.
     */
    public static String getReviewMostRecentVersionsUrl( Review review, User user )
    {
        Map<String, Set<String>> params = Maps.newHashMap();

        params.put( REVIEW_ID_PARAM, Collections.singleton( review.getId().toString() ) );
        params.put( CONTEXT_LINES_PARAM, Collections.singleton( String.valueOf( 10 ) ) );

        return paramsToUrl( params );
    }

}
