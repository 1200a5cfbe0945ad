/*
 * Runs hg log --debug for one file at one revision and turns the text output into a commit record.
 * processStdout tries each line against the field patterns in a fixed order, and the first handler
 * that matches consumes the line. The description header ends the scan and takes all later lines
 * as the comment. Only the changeset, parents, user, date and description are stored. Tag,
 * manifest, files+ and extra lines are matched only so they are not logged as unhandled. getResult
 * converts the record and needs a changeset line to have been seen.
 */
package com.welvitro.scm.impl.mercurial;

import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.ScmCommitInfoSimple;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs the mercurial log command
 */
class MercurialCommandLog extends MercurialCommand implements ICommandLineText
{
  private static final Log LOG = LogFactory.getLog( MercurialCommandLog.class );

  /**
   * changeset:   12:7afb1licious7
   */
  private static final Pattern CHANGESET_PATTERN = Pattern.compile( "changeset:\\s*(\\d*):(\\w*)" );
  /**
   * tag:         tip
   */
  private static final Pattern TAG_PATTERN = Pattern.compile( "tag:\\s*(.*)" );
  /**
   * parent:      -1:000000000000
   */
  private static final Pattern PARENT_PATTERN = Pattern.compile( "parent:\\s*([\\-\\d]*):(\\w*)" );
  /**
   * manifest:    12:7afb1licious7
   */
  private static final Pattern MANIFEST_PATTERN = Pattern.compile( "manifest:\\s*(\\d*):(\\w*)" );
  /**
   * user:
   */
  private static final Pattern USER_PATTERN = Pattern.compile( "user:\\s*(.*)" );
  /**
   * date:        Wed Sep 11 15:28:29 2013 +0200
   */
  private static final Pattern DATE_PATTERN = Pattern.compile( "date:\\s*(.*)" );
  /**
   * files+:      source.txt
   */
  private static final Pattern ADDED_FILES_PATTERN = Pattern.compile( "files\\+:\\s*(.*)" );
  /**
   * extra:       branch=default
   */
  private static final Pattern EXTRA_INFO_PATTERN = Pattern.compile( "extra:\\s*(\\S*)" );
  /**
   * description:
   */
  private static final Pattern DESCRIPTION_PATTERN = Pattern.compile( "description:" );

  /**
   * Collects fields across all lines of one run; each command instance has its own record.
   */
  private final MercurialCommitInfo info = new MercurialCommitInfo();

  private final String target;
  private final String rev;

  public MercurialCommandLog( File mercurialExe, File mercurialWorkingDir, String target, String rev )
  {
    super( mercurialExe, mercurialWorkingDir );
    this.target = target;
    this.rev = rev;
  }

  @Override
  public List<String> getArgs()
  {
    List<String> args = super.getArgs();
    // Example: target "/repo/a.txt" and rev "12" with the default executable give "hg -y log
    // --debug /repo/a.txt -r 12".
    args.addAll( Arrays.asList( "log", "--debug", target, "-r", rev ) );
    return args;
  }


  public void processStdout( String[] stdout, IProgressMonitor monitor ) throws IOException, ScmCommunicationException
  {
    // Each matcher is created once with empty input and reset for every line, so the loop
    // allocates no matchers.
    Matcher changesetMatcher = CHANGESET_PATTERN.matcher( "" );
    Matcher tagMatcher = TAG_PATTERN.matcher( "" );
    Matcher parentMatcher = PARENT_PATTERN.matcher( "" );
    Matcher manifestMatcher = MANIFEST_PATTERN.matcher( "" );
    Matcher userMatcher = USER_PATTERN.matcher( "" );
    Matcher dateMatcher = DATE_PATTERN.matcher( "" );
    Matcher addedFilesMatcher = ADDED_FILES_PATTERN.matcher( "" );
    Matcher extraInfoMatcher = EXTRA_INFO_PATTERN.matcher( "" );
    Matcher descriptionMatcher = DESCRIPTION_PATTERN.matcher( "" );
    for( int i = 0; i < stdout.length; i++ )
    {
      String line = stdout[i];

      // All patterns use matches(), so a whole line must fit one pattern; indented lines fall
      // through to the debug log. For example, "changeset:   12:abc" captures "12" and "abc".
      if( handleChangeset( line, changesetMatcher ) ) continue;
      if( handleTag( line, tagMatcher ) ) continue;
      if( handleParent( line, parentMatcher ) ) continue;
      if( handleManifest( line, manifestMatcher ) ) continue;
      if( handleUser( line, userMatcher ) ) continue;
      if( handleDate( line, dateMatcher ) ) continue;
      if( handleAddedFiles( line, addedFilesMatcher ) ) continue;
      if( handleExtraInfo( line, extraInfoMatcher ) ) continue;
      // Stops the loop because the description consumes the rest of the output, so a comment line
      // such as "user: x" stays in the comment.
      if( handleDescription( stdout, i, descriptionMatcher ) ) break;

      LOG.debug( "Unhandled hg log output line:\n" + line );
    }
  }

  private boolean handleDescription( String[] stdout, int index, Matcher descriptionMatcher )
  {
    descriptionMatcher.reset( stdout[index] );
    if( descriptionMatcher.matches() )
    {
      // Lines ["description:", "Fix", "", "More"] give "Fix\n\nMore". A header on the last line
      // gives an empty array, which joins to "".
      String[] commentLines = ArrayUtils.subarray( stdout, index + 1, stdout.length );
      info.description = StringUtils.join( commentLines, '\n' );
      return true;
    }
    return false;
  }

  private boolean handleExtraInfo( String line, Matcher extraInfoMatcher )
  {
    extraInfoMatcher.reset( line );
    if( extraInfoMatcher.matches() )
    {
      return true;
    }
    return false;
  }

  private boolean handleAddedFiles( String line, Matcher addedFilesMatcher )
  {
    addedFilesMatcher.reset( line );
    if( addedFilesMatcher.matches() )
    {
      return true;
    }
    return false;
  }

  private boolean handleDate( String line, Matcher dateMatcher )
  {
    dateMatcher.reset( line );
    if( dateMatcher.matches() )
    {
      try
      {
        String dateString = dateMatcher.group( 1 );
        // A new format is built on each call, and Locale.US lets English day and month names, as
        // in "Wed Sep 11 15:28:29 2013 +0200", parse whatever the default locale is.
        SimpleDateFormat format = new SimpleDateFormat( "EEE MMM d HH:mm:ss yyyy Z", Locale.US );
        info.date = format.parse( dateString );
      } catch( ParseException e )
      {
        LOG.error( "Unable to parse checkin date from mercurial log for revision " + rev
            + ". Using current date" );
        // After a date line the date is never null, but it stays null if no date line appears.
        info.date = Calendar.getInstance().getTime();
      }
      return true;
    }
    return false;
  }

  private boolean handleUser( String line, Matcher userMatcher )
  {
    userMatcher.reset( line );
    if( userMatcher.matches() )
    {
      info.user = userMatcher.group( 1 );
      return true;
    }
    return false;
  }

  private boolean handleManifest( String line, Matcher manifestMatcher )
  {
    manifestMatcher.reset( line );
    if( manifestMatcher.matches() )
    {
      return true;
    }
    return false;
  }

  private boolean handleParent( String line, Matcher parentMatcher )
  {
    parentMatcher.reset( line );
    if( parentMatcher.matches() )
    {
      // The pattern allows '-', so "-1:000000000000" is stored as ("-1", "000000000000").
      info.parents.add( new Tuple<String>( parentMatcher.group( 1 ), parentMatcher.group( 2 ) ) );
      return true;
    }
    return false;
  }

  private boolean handleTag( String line, Matcher tagMatcher )
  {
    tagMatcher.reset( line );
    if( tagMatcher.matches() )
    {
      return true;
    }
    return false;
  }

  private boolean handleChangeset( String line, Matcher changesetMatcher )
  {
    changesetMatcher.reset( line );
    if( changesetMatcher.matches() )
    {
      // Stores the pair (number, hash). \d* also allows an empty number.
      info.changeset = new Tuple<String>( changesetMatcher.group( 1 ), changesetMatcher.group( 2 ) );
      return true;
    }
    return false;
  }

  public IScmCommitInfo getResult()
  {
    return info.toScmCommitInfoSimple();
  }

  static class MercurialCommitInfo
  {
    private Tuple<String> changeset;
    private List<Tuple<String>> parents = new ArrayList<Tuple<String>>();
    private String user;
    private Date date;
    /**
     * Starts as "" so the result's comment is not null when no description line appears.
     */
    private String description = "";

    private ScmCommitInfoSimple simpleCommitInfo;

    private IScmCommitInfo toScmCommitInfoSimple()
    {
      // One result object is reused, and its fields are overwritten on each call.
      if( null == simpleCommitInfo )
      {
        simpleCommitInfo = new ScmCommitInfoSimple();
      }
      // Example: "12" gives 12. With no changeset line this throws NullPointerException, and an
      // empty number throws NumberFormatException.
      simpleCommitInfo.setAtomicTransactionId( Integer.parseInt( changeset.get( 0 ) ) );
      simpleCommitInfo.setDate( date );
      simpleCommitInfo.setAuthor( user );
      simpleCommitInfo.setComment( description );

      return simpleCommitInfo;
    }
  }
}
