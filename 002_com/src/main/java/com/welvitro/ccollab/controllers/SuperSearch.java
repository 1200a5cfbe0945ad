/*
 * Renders the search page: doInit builds a form for the search text and the result count, and
 * doPageLoad may send the user straight to a review whose ID matches the term. print then writes
 * the form and runs every standard search provider in turn, asking each for one more result than
 * it will show. Each provider's results go into a collapsible title box, with a table whose
 * columns depend on the type of the first result. The helper methods turn reviews, users, dates,
 * paths, locators and changelists into table cells, and matches of the term are highlighted
 * through a text decorator. The term and the searchAlways flag are read straight from request
 * parameters each time they are needed, not from the form.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.search.ISearchProvider;
import com.welvitro.ccollab.datamodel.search.SearchUtils;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputText;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnHtml;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.DataColumnPath;
import com.welvitro.html.table.DataTable;
import com.welvitro.scm.IScmSystem;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.text.CompositeTextDecorator;
import com.welvitro.text.HighlightSubstringTextDecorator;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.TimingLogger;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * This control displays the results of a search across reviews, files, changes, defects and comments.
 */
public class SuperSearch extends ReviewPageController
{
    /**
     * Logs the start and end of each search, and the timing line for each provider.
     */
    private static final Log LOG = LogFactory.getLog( SuperSearch.class );

    /**
     * Used as the form's default and as the fallback when the max-results input holds no integer.
     */
    private static final int DEFAULT_MAX_RESULTS = 10;
    /**
     * Upper bound of the max-results input; since providers are asked for max + 1, a provider can
     * return up to 1001 objects.
     */
    private static final int HIGHEST_ALLOWED_MAX_RESULTS = 1000;

    /**
     * Markup wrapped around each match by the highlight decorators; the SearchHighlight class
     * styles it.
     */
    private static final String HTML_HIGHLIGHT_START = "<span class=SearchHighlight>";
    private static final String HTML_HIGHLIGHT_END = "</span>";

    /**
     * Created in doInit; print reads inputMaxResults, so doInit must have run before print.
     */
    private Form form;
    private InputText inputSearchTerm;
    private InputInteger inputMaxResults;

    /**
     * Uses the trimmed request parameter, so with no term the title ends right after the colon.
     */
    @Override
    public String getPageTitle()
    {
        return "Search Results for: " + getSearchTerm();
    }

    @Override
    public IconImage getIcon()
    {
        return IconImage.SEARCH;
    }

    @Override
    public String getHelpContextToken()
    {
        return "ws-search";
    }

    /**
     * Calls super.doInit first, then registers the form before adding its inputs.
     */
    @Override
    public void doInit()
    {
        super.doInit();

        form = new Form();
        form.setName( "search" );
        form.setSubmitTitle( "Search" );
        addForm( form );

        inputSearchTerm = new InputText();
        inputSearchTerm.setName( "superSearchField" );
        inputSearchTerm.setTitle( "Search text" );
        // Pre-fills the box with the term from the current request, so the search just run shows
        // up again for editing.
        inputSearchTerm.setDefaultValue( getSearchTerm() );
        // Length bounds the form applies to the search text: 1 to 255 characters.
        inputSearchTerm.setMinLength( 1 );
        inputSearchTerm.setMaxLength( 255 );
        form.addInput( inputSearchTerm );

        inputMaxResults = new InputInteger();
        inputMaxResults.setName( "maxResults" );
        inputMaxResults.setTitle( "Number of search results" );
        inputMaxResults.setDefaultValue( DEFAULT_MAX_RESULTS );
        // The count may range from 1 to HIGHEST_ALLOWED_MAX_RESULTS; the default is
        // DEFAULT_MAX_RESULTS.
        inputMaxResults.setMinValue( 1 );
        inputMaxResults.setMaxValue( HIGHEST_ALLOWED_MAX_RESULTS );
        form.addInput( inputMaxResults );
    }

    /**
     * Returns a controller to show instead of this page, or null to render the search results
     * through print.
     */
    @Override
    public Controller doPageLoad( boolean fillFormSuccessful )
    {
        Controller redirect = super.doPageLoad( fillFormSuccessful );
        if ( redirect != null )
            return redirect;

        // The "click here" link built below sets searchAlways=1, so following it skips this jump
        // and runs a real search for the same term.
        if ( !alwaysSearch() )
        {
            // See if this is a reference to jump directly to a review.
            String searchTerm = getSearchTerm();
            // A term that does not parse as an integer falls back to -1; the null check below
            // covers any ID for which no review loads.
            Review review = getEngine().loadEngineObjectById( Review.class, NumberUtils.parseInteger( searchTerm, -1 ) );
            // An ID for a review the current user cannot access is treated like a plain search
            // term.
            if ( review != null && review.canAccessContent( getCurrentUser() ) )
            {
                // Parameters for the link back to this page: the same term plus searchAlways=1.
                HashMap<String, String> selfProps = new HashMap<String, String>();
                selfProps.put( "superSearchField", searchTerm );
                selfProps.put( "searchAlways", "1" );

                String reallySearchUrl = getUrlToSelf( selfProps );

                ReviewDisplay reviewDisplay = new ReviewDisplay( review.getId().intValue() );
                // The term comes from the request, so it is encoded for HTML in the text and the
                // URL is encoded for the attribute.
                reviewDisplay.appendMessage( "Jumped directly to Review ID " + review.getId() + ".<br><br>If you want to search for \"" + ESAPI.encoder().encodeForHTML( searchTerm ) + "\", " +
                        "<a href=\"" + ESAPI.encoder().encodeForHTMLAttribute( reallySearchUrl ) + "\">click here</a>." );

                return reviewDisplay;
            }
        }

        return null;
    }

    /**
     * Prints the form, then stops after a notice for a blank term or for restricted search;
     * otherwise it runs every provider and prints one title box per provider.
     */
    @Override
    public void print( HtmlWriter out )
            throws IOException, CollabException
    {
        String searchText = getSearchTerm();
        // Falls back to DEFAULT_MAX_RESULTS when the input holds no integer value.
        int maxResults = inputMaxResults.getIntValue( DEFAULT_MAX_RESULTS );

        // Printed before any checks, so the user can change the search even when an error notice
        // follows.
        form.printAsLongForm( this, out );

        // getSearchTerm trims the parameter, so a term of only spaces counts as blank here.
        if ( StringUtils.isBlank( searchText ) )
        {
            CommonHtml.printNoteBarStart( out, CommonHtml.NotebarVariant.ERROR );
            out.println( "<b>No search string given.</b>" );
            CommonHtml.printNoteBarEnd( out );
            return;
        } else
        {
            // See if this is a reference to jump directly to a review.
            int reviewNum = NumberUtils.parseInteger( searchText, -1 );
            Review review = getEngine().loadEngineObjectById( Review.class, reviewNum );
            if ( review != null && review.canAccessContent( getCurrentUser() ) )
            {
                URI reviewUrl = WebUi.getReviewSummary( review.getId() );
                out.println( "<ul><li><a href=\"" + reviewUrl + "\">Go to " + review.getDisplayText( true ) + "</a></li></ul>" );
            } else if ( !engine.getSystemGlobals().getEnableAllSearchFeatures() )
            {
                CommonHtml.printNoteBarStart( out, CommonHtml.NotebarVariant.MESSAGE );
                // -1 here means the term did not parse as an integer (or was literally "-1"); any
                // other value is an ID with no accessible review.
                if ( reviewNum == -1 )
                {
                    out.println( "Your searches are currently limited to review numbers only by your administrator. Please enter a valid review number or contact your administrator." );
                } else
                {
                    out.println( "This review does not exist or you do not have access to it, and additional search functionality is currently disabled. Please enter a valid review number." );
                }
                CommonHtml.printNoteBarEnd( out );

                return;
            }
        }

        // Create the search result decorator
        AbstractTextDecorator searchResultDecorator = new CompositeTextDecorator(
                CollabReusable.getDefaultTextDecorator(),
                new HighlightSubstringTextDecorator( ESAPI.encoder().encodeForHTML( searchText ), HTML_HIGHLIGHT_START, HTML_HIGHLIGHT_END ),
                new HighlightSubstringTextDecorator( CollabReusable.getWrappablePathHtml( searchText, out.getBrowser() ), HTML_HIGHLIGHT_START, HTML_HIGHLIGHT_END )
        );

        // Run each search provider in turn.
        LOG.info( "Starting search for '" + searchText + "'" );
        // Providers run in the order of this array, each searched with the current user and the
        // same term and limit.
        ISearchProvider[] searchProviders = SearchUtils.getStandardSearchProviders();
        for ( int spIdx = 0; spIdx < searchProviders.length; ++spIdx )
        {
            ISearchProvider searchProvider = searchProviders[ spIdx ];

            // Do the search, and measure how long it took.
            String providerTitle = searchProvider.getTitle( getEngine().getSystemGlobals() );
            // Logs how long the provider took, labelled with its title and the term; the pattern's
            // {0} receives the elapsed milliseconds.
            TimingLogger timingLogger = new TimingLogger( LOG, providerTitle + "(" + searchText + ") took {0} ms.", 0L );
            timingLogger.start();

            // Ask for one extra result so we can tell whether there are more.
            List< ? extends IEngineObject > results = searchProvider.search( engine, getCurrentUser(), searchText, maxResults + 1 );
            // Stopped right after the search, so the time does not include rendering the results.
            timingLogger.stop();

            // Open a title box to hold the results of this one search
            TitleBox titlebox = new TitleBox();
            // The count shown is capped at maxResults, and a "+" marks the extra result; with
            // maxResults 10 and 11 results the title reads "(10+ results)".
            titlebox.setTitleHtml( getSearchResultsTitleHtml( searchProvider, Math.min( results.size(), maxResults ), results.size() > maxResults ) );
            titlebox.setExpandable( true );
            // Boxes for providers that found nothing start collapsed.
            titlebox.setStartsContracted( results.size() == 0 );
            titlebox.printTitleBoxStart( out );

            // More than maxResults only happens when the extra requested result came back.
            if ( results.size() > maxResults )
            {
                CommonHtml.printNoteBarStart( out, CommonHtml.NotebarVariant.MESSAGE );
                out.println( "Too many results; <b>displaying most recent " + maxResults + "</b>." );
                CommonHtml.printNoteBarEnd( out );
            }

            // Never more than maxResults, and never more than the list holds, so the subList calls
            // in the fill methods stay in range.
            int numResultsToDisplay = Math.min( results.size(), maxResults );

            String searchProviderDescription = searchProvider.getDescription( getEngine().getSystemGlobals() );
            // The provider's description is printed as given, so it may carry markup of its own.
            if ( !StringUtils.isBlank( searchProviderDescription ) )
            {
                out.print( "<p>" );
                out.print( searchProviderDescription );
                out.println( "</p>" );
            }

            if ( numResultsToDisplay == 0 )
            {
                out.print( "<p><i>No results</i></p>" );
            } else
            {
                DataTable resultTable = new DataTable();
                resultTable.setBanded( true );

                // The table layout is picked from the first result alone, and the unchecked casts
                // below rely on each provider returning objects of just one type.
                IEngineObject example = (IEngineObject)results.get( 0 );
                if ( example instanceof Review )
                {
                    fillResultTableReview( resultTable, (List<Review>)results, numResultsToDisplay );
                } else if ( example instanceof Version )
                {
                    fillResultTableVersion( resultTable, (List<Version>)results, numResultsToDisplay );
                } else if ( example instanceof Changelist )
                {
                    fillResultTableChangelist( resultTable, (List<Changelist>)results, numResultsToDisplay );
                } else if ( example instanceof Defect )
                {
                    fillResultTableDefect( resultTable, (List<Defect>)results, numResultsToDisplay );
                } else if ( example instanceof Comment )
                {
                    fillResultTableComment( resultTable, (List<Comment>)results, numResultsToDisplay );
                } else
                {
                    // For an unknown type the error is printed and the table keeps no columns or
                    // rows, yet it is still printed below.
                    CommonHtml.printNoteBarStart( out, CommonHtml.NotebarVariant.ERROR );
                    out.println( "<h2>Don't know how to display search results of type: " + example.getClass().getName() + "</h2>" );
                    CommonHtml.printNoteBarEnd( out );
                }

                // The decorator highlights the term in its HTML-encoded form and also in the form
                // getWrappablePathHtml produces for this browser, layered on the default
                // decorator.
                resultTable.print( out, getEngine(), searchResultDecorator );
            }

            titlebox.printTitleBoxEnd( out );
            // Sends each provider's box out before the next provider's search starts.
            out.flush();
        }
        LOG.info( "Completed search for '" + searchText + "'" );
    }

    /**
     * numResults is the already capped count; thereAreMore adds a "+" after it.
     */
    private String getSearchResultsTitleHtml( ISearchProvider searchProvider, int numResults, boolean thereAreMore )
    {
        // Singular only for exactly one, so 1 gives "1 result", while 0 gives "0 results" and 5
        // with more gives "5+ results".
        String resultsText = numResults + ( thereAreMore ? "+" : "" ) + ( ( numResults == 1 ) ? " result" : " results" );
        // The provider title is HTML-encoded; the three non-breaking spaces set the count apart
        // from it.
        return ESAPI.encoder().encodeForHTML( searchProvider.getTitle( getEngine().getSystemGlobals() ) ) + "&nbsp;&nbsp;&nbsp;(" + resultsText + ")";
    }

    /**
     * One row per review in the first n results, where n is at most the list size.
     */
    private void fillResultTableReview( DataTable table, List<Review> reviews, int n )
    {
        table.addColumn( new DataColumnNumeric( "Review ID" ) );
        table.addColumn( new DataColumnDateTime( "Created On", getCurrentUser() ) );
        table.addColumn( new DataColumnFormatted( "Creator" ) );
        table.addColumn( new DataColumnFormatted( "Review Title" ) );

        for ( Review review : reviews.subList( 0, n ) )
        {
            // The ID cell is an action linking to the review summary page.
            IAction idAction = new ActionBase( review.getId().toString(), WebUi.getReviewSummary( review.getId().intValue() ).toString(), "Open Review" );
            table.addRow(
                    new DataTable.WrappedRow( idAction ),
                    getDateCell( review.getCreationDate() ),
                    getUserCell( review.getCreator() ),
                    review.getTitle()
            );
        }
    }

    /**
     * For each changelist, the reviews it belongs to are looked up, sorted, reversed and filtered
     * to those the user may read, and only the first is shown.
     */
    private void fillResultTableChangelist( DataTable table, List<Changelist> changes, int n )
    {
        table.addColumn( new DataColumnFormatted( "Review" ) );
        table.addColumn( new DataColumn( "SCM ID" ) );
        table.addColumn( new DataColumnDateTime( "Date", getCurrentUser() ) );
        table.addColumn( new DataColumnFormatted( "Author" ) );
        table.addColumn( new DataColumnFormatted( "State" ) );
        table.addColumn( new DataColumnFormatted( "Comment" ) );

        for ( Changelist changelist : changes.subList( 0, n ) )
        {
            // Copied into a new list so it can be sorted and reversed in place; after the reverse,
            // the first review is the last one in Review's natural ordering.
            List< Review > reviews = new ArrayList< Review >( getEngine().reviewsFind( 50, changelist ) );
            Collections.sort( reviews );
            Collections.reverse( reviews );
            // Filtering keeps the sorted order, so the first accessible review is the one shown.
            reviews = filterRestrictedReviews( reviews );

            table.addRow(
                    getFirstReviewCell( reviews ),
                    changelist.getScmIdentifier(),
                    getDateCell( changelist.getDate() ),
                    changelist.getAuthor(),
                    changelist.isLocal() ? "before check-in" : "after check-in",
                    changelist.getComment()
            );
        }
    }

    /**
     * Keeps the input order; an empty list gives an empty list.
     */
    private List< Review > filterRestrictedReviews( List< Review > reviews )
    {
        List< Review > reviewList = new ArrayList< Review >( reviews.size() );
        for ( Review review : reviews )
        {
            if ( review.canAccessContent( getCurrentUser() ) )
                reviewList.add( review );
        }

        return reviewList;
    }

    /**
     * Shows at most one row per pair of first accessible review and file path, so the table can
     * hold fewer than n rows.
     */
    private void fillResultTableVersion( DataTable table, List<Version> versions, int n )
    {
        // Holds keys of the form "reviewId;path" already emitted in this table.
        Set< String > emittedReviewPathCombos = new HashSet< String >();

        table.addColumn( new DataColumnFormatted( "Review" ) );
        table.addColumn( new DataColumnPath( "Path" ) );
        table.addColumn( new DataColumn( "Version" ) );
        table.addColumn( new DataColumnFormatted( "Change" ) );

        for ( Version version : versions.subList( 0, n ) )
        {
            Changelist changelist = version.getChangelist();
            String versionString;
            // Local changelists have no SCM version, so the literal "local" is shown.
            if ( changelist.isLocal() )
            {
                versionString = "local";
            } else
            {
                versionString = version.getFormattedScmVersion();
            }

            // Same review lookup, order and filter as for changelist rows.
            List<Review> reviews = new ArrayList<Review>( getEngine().reviewsFind( 50, changelist ) );
            Collections.sort( reviews );
            Collections.reverse( reviews );
            reviews = filterRestrictedReviews( reviews );

            // E.g. review 42 and path /src/a.c give "42;/src/a.c"; versions with no accessible
            // review all use -1, so each such path appears only once.
            String displayKey = ( reviews.size() > 0 ? reviews.get( 0 ).getId().intValue() : -1 ) + ";" + version.getFilePath();
            // Set.add returns false for a key already present, which skips the row.
            if ( !emittedReviewPathCombos.add( displayKey ) )
            {
                // Skip review/path combinations that have already been shown.
                continue;
            }

            table.addRow(
                    getFirstReviewCell( reviews ),
                    getPathCell( version ),
                    versionString,
                    getChangelistCell( changelist )
            );
        }
    }

    /**
     * Like the comment table, plus a defect ID column; the ID and line cells both link to the
     * defect.
     */
    private void fillResultTableDefect( DataTable table, List<Defect> defects, int n )
    {
        table.addColumn( new DataColumnFormatted( "Review" ) );
        table.addColumn( new DataColumnHtml( "Defect ID" ) );
        table.addColumn( new DataColumnDateTime( "Date", getCurrentUser() ) );
        table.addColumn( new DataColumnFormatted( "Author" ) );
        table.addColumn( new DataColumnPath( "File" ) );
        table.addColumn( new DataColumnHtml( "Line" ) );
        table.addColumn( new DataColumnFormatted( "Comment" ) );

        for ( Defect defect : defects.subList( 0, n ) )
        {
            // A null review yields "N/A" in getReviewCell.
            Review review = defect.getReview();
            table.addRow(
                    getReviewCell( review ),
                    "<a href=\"" + CollabUtils.getDefectURI( defect ) + "\">D" + defect.getId() + "</a>",
                    getDateCell( defect.getCreationDate() ),
                    getUserCell( defect.getCreator() ),
                    getPathCell( defect.getVersion() ),
                    "<a href=\"" + CollabUtils.getDefectURI( defect ) + "\">" + getLineNumberCell( defect.getLocator() ) + "</a>",
                    defect.getText()
            );
        }
    }

    /**
     * One row per comment, with the line cell linking to the comment.
     */
    private void fillResultTableComment( DataTable table, List<Comment> comments, int n )
    {
        table.addColumn( new DataColumnFormatted( "Review" ) );
        table.addColumn( new DataColumnDateTime( "Date", getCurrentUser() ) );
        table.addColumn( new DataColumnFormatted( "Author" ) );
        table.addColumn( new DataColumnPath( "File" ) );
        table.addColumn( new DataColumnHtml( "Line" ) );
        table.addColumn( new DataColumnFormatted( "Comment" ) );

        for ( Comment comment : comments.subList( 0, n ) )
        {
            Review review = comment.getReview();
            table.addRow(
                    getReviewCell( review ),
                    getDateCell( comment.getCreationDate() ),
                    getUserCell( comment.getCreator() ),
                    getPathCell( comment.getVersion() ),
                    "<a href=\"" + CollabUtils.getCommentURI(  comment ) + "\">" + getLineNumberCell( comment.getLocator() ) + "</a>",
                    comment.getText()
            );
        }
    }

    /**
     * "N/A" for a null review; otherwise a link labelled with the review number and title.
     */
    private Object getReviewCell( Review review )
    {
        if ( review == null )
            return "N/A";

        return new DataTable.WrappedRow( new ActionBase( "Review #" + review.getId() + ": " + review.getTitle(), WebUi.getReviewSummary( review.getId().intValue() ).toString(), "Open Review" ) );
    }

    /**
     * Shows the first review of a list that callers have already sorted and filtered.
     */
    private Object getFirstReviewCell( List<Review> reviews )
    {
        return getReviewCell( SmartBearUtils.getFirstObject( reviews ) );
    }

    /**
     * Builds text such as "<formatted id>:  On <date> by <author>:\n<comment>"; with a blank SCM
     * ID it starts with " On".
     */
    private Object getChangelistCell( Changelist changelist )
    {
        Scm scm = changelist.getScm();
        // An SCM with no known system makes scmSystem null, handled below by showing the raw ID.
        IScmSystem scmSystem = scm.getScmSystem();

        StringBuffer changeString = new StringBuffer( 1000 );
        if ( !StringUtils.isBlank( changelist.getScmIdentifier() ) )
        {
            if ( scmSystem == null )
            {
                // We don't know what kind of SCM system this is, so give the raw value.
                changeString.append( changelist.getScmIdentifier() );
            } else
            {
                changeString.append( scmSystem.formatChangelist( changelist.getScmIdentifier() ) );
            }
            changeString.append( ": " );
        }
        changeString.append( " On " ).append( getCurrentUser().getFormattedDateTime( changelist.getDate() ) );
        changeString.append( " by " ).append( changelist.getAuthor() );
        if ( !StringUtils.isBlank( changelist.getComment() ) )
        {
            changeString.append( ":\n" ).append( changelist.getComment() );
        }

        // The StringBuffer itself is returned, leaving its conversion to text to the formatted
        // column.
        return changeString;
    }

    private Object getPathCell( Version version )
    {
        return version == null ? "N/A" : version.getFilePath();
    }

    /**
     * Compares by identity against the two shared locator instances; any other locator is shown
     * through its toString.
     */
    private Object getLineNumberCell( ILocator locator )
    {
        if ( locator == AnnotationLocator.INSTANCE )
        {
            return "[File Annotation]";
        }

        if ( locator == OverallLocator.INSTANCE )
        {
            return "[Overall]";
        }

        return locator.toString();
    }

    private Object getUserCell( User user )
    {
        // "N/A" when the user is null, otherwise the display name.
        return user == null ? "N/A" : user.getDisplayName();
    }

    private Object getDateCell( Date date )
    {
        // Formatted with the current user's date and time settings, or "N/A" when the date is
        // null.
        return date == null ? "N/A" : getCurrentUser().getFormattedDateTime( date );
    }

    /**
     * Reads the request parameter on every call, not the form input; a missing parameter gives ""
     * and the value is trimmed.
     */
    private String getSearchTerm()
    {
        String term = getRequest().getParameter( "superSearchField" );
        if ( term == null )
            return "";

        return term.trim();
    }

    private boolean alwaysSearch()
    {
        // Only the exact value "1" turns it on; a missing or other value leaves the review jump
        // enabled.
        return "1".equals( getRequest().getParameter( "searchAlways" ) );
    }
}
