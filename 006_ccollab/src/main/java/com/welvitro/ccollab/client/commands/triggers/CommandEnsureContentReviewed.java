/*
 * Checks, before a changelist is submitted, that the files and text contents in the changelist
 * still match what was reviewed. Both entry points, ensureReviewed for Review objects and
 * ensureReviewedJson for a server response, run the superclass check first. Each then compares
 * path lists case-insensitively and pairs changelist files with review versions. Each text file is
 * then compared line by line after canonicalization, and the first difference is thrown as a
 * TriggerException. reviewDisplayText and latestChangelist are set during these runs and read by
 * the error messages; the line canonicalizer is chosen from noKeywords on first use and then
 * cached.
 */
package com.welvitro.ccollab.client.commands.triggers;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.CompositeCanonicalizer;
import com.welvitro.ccollab.ILineCanonicalizer;
import com.welvitro.ccollab.PerforceKeywordLineCanonicalizer;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.jsonrpc.triggers.ReviewResponse;
import com.welvitro.jsonrpc.triggers.TriggerCommand;
import com.welvitro.jsonrpc.triggers.TriggerReviewsByIdResponse;
import com.welvitro.jsonrpc.triggers.VersionResponse;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.util.CompareUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Ensures that a changelist being submitted:
 * - Has a Collaborator Review completed
 * - Contains identical file list
 * - Contains identical file content
 */
public class CommandEnsureContentReviewed extends CommandEnsureReviewed
{
	/**
	 * Optional bean property. It only takes effect if set before the first content check, because
	 * getLineCanonicalizer caches its choice.
	 */
	@ValidateBean.Optional
	@ValidateBean.Description("Disallow keyword expansion")
	public void setNoKeywords( Boolean noKeywords )
	{
		this.noKeywords = noKeywords;
	}

	/**
	 * A null setting reads as false, so Perforce keyword canonicalization is on unless this is
	 * explicitly set to true.
	 */
	public Boolean isNoKeywords()
	{
		return ObjectUtils.defaultIfNull( noKeywords, Boolean.FALSE );
	}

	/**
	 * Flow for a JSON server response: after the superclass check, verify that the file paths
	 * match, pair each changelist file with a review version, and compare the text of every
	 * paired, regular, text-decodable file.
	 */
	@Override
	protected void ensureReviewedJson( IScmChangelist scmChange, TriggerReviewsByIdResponse response ) throws TriggerException, ScmCommunicationException
	{
		super.ensureReviewedJson( scmChange, response );
		List<ReviewResponse> reviews = response.getReviewList();
		// Each pass overwrites the label, so with several reviews the text names the last one in
		// the list; with an empty list the previous value stays.
		for( ReviewResponse review : reviews )
		{
			reviewDisplayText = "review#" + review.getReviewId().toString();
		}

		List<IScmVersion> scmFiles = scmChange.getVersions( new NullProgressMonitor() );

		List<VersionResponse> versions = response.getVersionList();

		if( log.isDebugEnabled() )
		{
			log.debug( "Checking that the files in the changelist match the files in the review." );
			log.debug( "Files found in the changelist: " );
			for( IScmVersion scmFile : scmFiles )
			{
				log.debug( scmFile.getDepotPath() );
			}
			log.debug( "Files found in the review: " );
			for( VersionResponse version : versions )
			{
				log.debug( version.getFilePath() );
			}
		}

		// The path check runs before any content is loaded, so added and removed files are
		// reported together in one message rather than as a content mismatch.
		String mismatchedPathsError = verifySamePathsJson( scmFiles, versions );
		if( mismatchedPathsError != null )
			throw new TriggerException( getErrorMessage( scmChange.getId(), reviewDisplayText, mismatchedPathsError ) );

		Map<IScmVersion, VersionResponse> versionMap = getVersionMapJson( versions, scmFiles );
		for( IScmVersion scmFile : scmFiles )
		{
			// No mapping means the review entry was deleted or was never paired, so there is no
			// reviewed content to compare against.
			VersionResponse version = versionMap.get( scmFile );
			if( version == null )
				continue;

			log.debug( "Checking version " + version.getScmVersion() + " of: " + version.getFilePath() );
			log.debug( "Perforce version path: " + scmFile.getDepotPath() );

			IScmCommitInfo commitInfo = scmFile.getCommitInfo( new NullProgressMonitor() );
			// Only files in CONTROLLED or ADDING state have content to compare; any other state is
			// skipped rather than failed.
			if( commitInfo.getState() != IScmCommitInfo.State.CONTROLLED && commitInfo.getState() != IScmCommitInfo.State.ADDING )
			{
				// not a regular file
				log.debug( "Skipping content check because of state: " + commitInfo.getState() );
				continue;
			}

			byte[] scmContent = scmFile.getContent( 0, new NullProgressMonitor() );
			// The response carries boxed Byte values, so they are converted to a primitive array
			// to match the SCM bytes.
			byte[] collabContent = ArrayUtils.toPrimitive( versionMap.get( scmFile ).getFileContent() );

			log.debug( "Loaded content: scm length=" + scmContent.length + "; collab length=" + collabContent.length );

			String filePath = version.getFilePath();

			if( log.isDebugEnabled() )
				logByteCompareMessage( filePath, scmContent, collabContent );

			// A null result from the conversion is treated below as non-text content, so that file
			// is skipped.
			String scmString = MultiEncodingReader.convertToString( scmContent );
			String collabString = MultiEncodingReader.convertToString( collabContent );

			// If we've got some binary content, the encoding might not have been detected!
			scmContent = null;
			collabContent = null;

			// Binary or undecodable files on either side are never compared and never fail the
			// trigger.
			if( scmString == null || collabString == null )
			{
				log.debug( "At least one does not look like text: scmString=" + ( scmString != null ) + "; collabString=" + ( collabString != null ) );
				continue;
			}

			if( log.isDebugEnabled() )
				logComparisonStrings( filePath, scmString, collabString );

			doSingleFileContentCheckJson( scmString, collabString, scmChange, scmFile, filePath, version );

			log.debug( "File content checked out successfully: " + scmFile.getDepotPath() );
		}
	}

	/**
	 * Flow for Review objects: among all reviews, pick the changelist for this id with the latest
	 * date, then run the same path, pairing and content checks against that changelist's versions.
	 */
	@Override
	protected void ensureReviewed( IScmChangelist scmChange, Review[] reviews ) throws TriggerException, ScmCommunicationException
	{
		super.ensureReviewed( scmChange, reviews );
		List<IScmVersion> scmFiles = scmChange.getVersions( new NullProgressMonitor() );

		reviewContainingLatestChangelist = null;
		reviewDisplayText = null;
		
		for( Review review : reviews )
		{
			// Asks each review for its newest changelist matching this trigger's changelist id; a
			// review that holds none returns null and is ignored.
			Changelist myMostRecent = review.getMostRecentChangelist( getChangelistId() );

			// A strictly later date is required to replace the current pick, so when two reviews
			// tie, the first one seen is kept.
			if( myMostRecent != null
					&& ( latestChangelist == null || CompareUtils.compareObjects( myMostRecent.getDate(), latestChangelist.getDate() ) > 0 ) )
			{
				latestChangelist = myMostRecent;
				reviewContainingLatestChangelist = review;
				reviewDisplayText = review.getDisplayText( false );
			}
		}

		// No review holds this changelist, so there is no content to verify
		if( latestChangelist == null )
			return;

		// Every version of the chosen changelist is used, including deleted ones; deleted ones
		// count toward the path check but are left out of the pairing.
		List<Version> versions = latestChangelist.getVersions();

		if( log.isDebugEnabled() )
		{
			log.debug( "Checking that the files in the changelist match the files in the review." );
			log.debug( "Files found in the changelist: " );
			for( IScmVersion scmFile : scmFiles )
			{
				log.debug( scmFile.getDepotPath() );
			}
			log.debug( "Files found in the review: " );
			for( Version version : versions )
			{
				log.debug( version.getFilePath() );
			}
		}

		String mismatchedPathsError = verifySamePaths( scmFiles, versions );
		if( mismatchedPathsError != null )
			throw new TriggerException( getErrorMessage( scmChange.getId(), reviewDisplayText, mismatchedPathsError ) );

		Map<IScmVersion, Version> versionMap = getVersionMap( versions, scmFiles );
		for( IScmVersion scmFile : scmFiles )
		{
			Version version = versionMap.get( scmFile );
			if( version == null )
				continue;

			log.debug( "Checking version " + version.getScmVersion() + " of: " + version.getFilePath() );
			log.debug( "Perforce version path: " + scmFile.getDepotPath() );

			IScmCommitInfo commitInfo = scmFile.getCommitInfo( new NullProgressMonitor() );
			if( commitInfo.getState() != IScmCommitInfo.State.CONTROLLED && commitInfo.getState() != IScmCommitInfo.State.ADDING )
			{
				// not a regular file
				log.debug( "Skipping content check because of state: " + commitInfo.getState() );
				continue;
			}

			byte[] scmContent = scmFile.getContent( 0, new NullProgressMonitor() );
			byte[] collabContent;
			// An I/O failure reading reviewed content fails the whole trigger and names the depot
			// path.
			try
			{
				collabContent = versionMap.get( scmFile ).getContent();
			}
			catch( IOException e )
			{
				throw new TriggerException( "Could not get content of file '" + scmFile.getDepotPath() + "'" );
			}

			log.debug( "Loaded content: scm length=" + scmContent.length + "; collab length=" + collabContent.length );

			String filePath = version.getFilePath();

			if( log.isDebugEnabled() )
				logByteCompareMessage( filePath, scmContent, collabContent );

			String scmString = MultiEncodingReader.convertToString( scmContent );
			String collabString = MultiEncodingReader.convertToString( collabContent );

			// If we've got some binary content, the encoding might not have been detected!
			scmContent = null;
			collabContent = null;

			if( scmString == null || collabString == null )
			{
				log.debug( "At least one does not look like text: scmString=" + ( scmString != null ) + "; collabString=" + ( collabString != null ) );
				continue;
			}

			if( log.isDebugEnabled() )
				logComparisonStrings( filePath, scmString, collabString );

			doSingleFileContentCheck( scmString, collabString, scmChange, scmFile, filePath, version );

			log.debug( "File content checked out successfully: " + scmFile.getDepotPath() );
		}
	}

	/**
	 * Pairs changelist files with review versions in two passes. Example: changelist file
	 * //depot/A.txt and review path //depot/a.txt; pass one finds no exact match and records them
	 * as a case-insensitive candidate; pass two finds A.txt still unmapped and takes a.txt. Files
	 * with no exact or case-insensitive partner are absent from the result.
	 */
	public Map<IScmVersion, Version> getVersionMap( List<Version> versions, List<IScmVersion> scmFiles )
	{
		Map<IScmVersion, Version> versionMap = new HashMap<IScmVersion, Version>();
		SetMultimap<IScmVersion, Version> multimap = HashMultimap.create();
		for( Version version : versions )
		{
			// Deleted versions have no content, so they are never paired.
			if( version.getChangeType() == ChangeType.DELETED )
				continue;

			for( IScmVersion scmFile : scmFiles )
			{
				// An exact match ends the search for this version, but case-insensitive matches
				// keep scanning, so one version can become a candidate for several differently
				// cased files.
				if( scmFile.getDepotPath().equals( version.getFilePath() ) )
				{
					// exact match, we are fine
					versionMap.put( scmFile, version );
					break;
				}
				else if( scmFile.getDepotPath().equalsIgnoreCase( version.getFilePath() ) )
				{
					// possible false-negative because of different casing, add all to multi-map for later
					multimap.put( scmFile, version );
				}
			}
		}

		// let's add fall-back mappings for filenames with different casing on the server
		for( IScmVersion scmFile : scmFiles )
		{
			// Fallbacks only fill files that have no exact pairing and at least one
			// case-insensitive candidate.
			if( versionMap.containsKey( scmFile ) || !multimap.containsKey( scmFile ) )
			{
				continue;
			}

			for( Version v : multimap.get( scmFile ) )
			{
				// A version already paired is not reused. HashMultimap has no defined iteration
				// order, so with several candidates the one chosen is not fixed.
				if( !versionMap.containsValue( v ) )
				{
					versionMap.put( scmFile, v );
					break;
				}
			}
		}
		return versionMap;
	}

	/**
	 * Returns null when both path lists contain the same names ignoring case; otherwise returns a
	 * message listing both directions. Example: review {a.c, b.c} against changelist {a.c, c.c}
	 * yields b.c as missing and c.c as added. Only presence is tested, so duplicate entries are
	 * not counted.
	 */
	public String verifySamePaths( List<IScmVersion> scmFiles, List<Version> versions ) throws TriggerException
	{
		String result = null;

		// Find all files in the review that are no longer in the files listed by the scm
		List<String> filesMissing = new ArrayList<String>();
		for( Version version : versions )
		{
			boolean found = false;
			for( IScmVersion scmFile : scmFiles )
			{
				if( scmFile.getDepotPath().equalsIgnoreCase( version.getFilePath() ) )
				{
					found = true;
					break;
				}
			}
			if( !found )
			{
				filesMissing.add( version.getFilePath() );
			}
		}

		// Find all files in the scm listing that are not listed in the review
		List<String> filesAdded = new ArrayList<String>();
		for( IScmVersion scmFile : scmFiles )
		{
			boolean found = false;
			for( Version version : versions )
			{
				if( scmFile.getDepotPath().equalsIgnoreCase( version.getFilePath() ) )
				{
					found = true;
					break;
				}
			}
			if( !found )
			{
				filesAdded.add( scmFile.getDepotPath() );
			}
		}

		// Either non-empty list produces the message; the reviewed-but-gone section always comes
		// before the new-in-changelist section.
		if( filesMissing.size() > 0 || filesAdded.size() > 0 )
		{
			StringBuffer error = new StringBuffer();
			if( filesMissing.size() > 0 )
			{
				error.append( "The following files were reviewed but are no longer in the changelist:\r\n" );
				for( String path : filesMissing )
					error.append( "\t" + path + "\r\n" );
			}
			if( filesAdded.size() > 0 )
			{
				error.append( "The following files are in the changelist now, but were not there when the changelist was reviewed:\r\n" );
				for( String path : filesAdded )
					error.append( "\t" + path + "\r\n" );
			}
			result = error.toString();
			log.debug( result );
		}

		return result;
	}

	/**
	 * Same comparison as verifySamePaths, but reads paths from JSON version responses.
	 */
	public String verifySamePathsJson( List<IScmVersion> scmFiles, List<VersionResponse> versions ) throws TriggerException
	{
		String result = null;

		// Find all files in the review that are no longer in the files listed by the scm
		List<String> filesMissing = new ArrayList<String>();
		for( VersionResponse version : versions )
		{
			boolean found = false;
			for( IScmVersion scmFile : scmFiles )
			{
				if( scmFile.getDepotPath().equalsIgnoreCase( version.getFilePath() ) )
				{
					found = true;
					break;
				}
			}
			if( !found )
			{
				filesMissing.add( version.getFilePath() );
			}
		}

		// Find all files in the scm listing that are not listed in the review
		List<String> filesAdded = new ArrayList<String>();
		for( IScmVersion scmFile : scmFiles )
		{
			boolean found = false;
			for( VersionResponse version : versions )
			{
				if( scmFile.getDepotPath().equalsIgnoreCase( version.getFilePath() ) )
				{
					found = true;
					break;
				}
			}
			if( !found )
			{
				filesAdded.add( scmFile.getDepotPath() );
			}
		}

		if( filesMissing.size() > 0 || filesAdded.size() > 0 )
		{
			StringBuffer error = new StringBuffer();
			if( filesMissing.size() > 0 )
			{
				error.append( "The following files were reviewed but are no longer in the changelist:\r\n" );
				for( String path : filesMissing )
					error.append( "\t" + path + "\r\n" );
			}
			if( filesAdded.size() > 0 )
			{
				error.append( "The following files are in the changelist now, but were not there when the changelist was reviewed:\r\n" );
				for( String path : filesAdded )
					error.append( "\t" + path + "\r\n" );
			}
			result = error.toString();
			log.debug( result );
		}

		return result;
	}

	/**
	 * Same two-pass pairing as getVersionMap, using the response's deleted flag to drop deleted
	 * entries.
	 */
	public Map<IScmVersion, VersionResponse> getVersionMapJson( List<VersionResponse> versions, List<IScmVersion> scmFiles )
	{
		Map<IScmVersion, VersionResponse> versionMap = new HashMap<IScmVersion, VersionResponse>();
		SetMultimap<IScmVersion, VersionResponse> multimap = HashMultimap.create();
		for( VersionResponse version : versions )
		{
			if( version.isDeleted() )
			{
				continue;
			}

			for( IScmVersion scmFile : scmFiles )
			{
				if( scmFile.getDepotPath().equals( version.getFilePath() ) )
				{
					// exact match, we are fine
					versionMap.put( scmFile, version );
					break;
				}
				else if( scmFile.getDepotPath().equalsIgnoreCase( version.getFilePath() ) )
				{
					// possible false-negative because of different casing, add all to multi-map for later
					multimap.put( scmFile, version );
				}
			}
		}

		// let's add fall-back mappings for filenames with different casing on the server
		for( IScmVersion scmFile : scmFiles )
		{
			if( versionMap.containsKey( scmFile ) || !multimap.containsKey( scmFile ) )
			{
				continue;
			}

			for( VersionResponse version : multimap.get( scmFile ) )
			{
				if( !versionMap.containsValue( version ) )
				{
					versionMap.put( scmFile, version );
					break;
				}
			}
		}
		return versionMap;
	}

	/**
	 * Compares two decoded texts line by line after canonicalization. It throws at the first
	 * differing line and, if every shared line matches, throws when the line counts differ; it
	 * returns normally only when both match or when the reviewed copy was truncated.
	 */
	protected void doSingleFileContentCheck( String scmString, String collabString, IScmChangelist scmChange, IScmVersion scmFile, String filePath,
			Version version ) throws TriggerException
	{
		List<ParsePoint> scmLines = FileTypeUtils.parseLines( scmString );
		List<ParsePoint> collabLines = FileTypeUtils.parseLines( collabString );

		log.debug( "Loaded content lines: scm length=" + scmLines.size() + "; collab length=" + collabLines.size() );

		// A truncated reviewed copy cannot be compared in full, so the check passes without
		// looking further.
		if( Scm.wasFileTruncated( collabLines, collabString ) )
		{
			// Don't analyze further
			log.debug( "Not checking content because of truncation" );
			return;
		}

		// Only the shared prefix is compared here; extra trailing lines on either side are
		// reported by the count check afterwards.
		int minLines = Math.min( collabLines.size(), scmLines.size() );
		for( int k = 0; k < minLines; k++ )
		{
			// Each parse point is turned into its line text from the whole string, so the points
			// must come from the same string they are applied to.
			String scmNormalized = getLineCanonicalizer().canonicalize( scmLines.get( k ).substring( scmString ) );
			String collabNormalized = getLineCanonicalizer().canonicalize( collabLines.get( k ).substring( collabString ) );

			if( !scmNormalized.equals( collabNormalized ) )
			{
				if( log.isDebugEnabled() )
					logComparisonStrings( filePath, scmNormalized, collabNormalized );

				StringBuffer error = new StringBuffer();
				error.append( "This file has been changed between the time it was reviewed and the time it was committed, starting on line " );
				error.append( k + 1 ).append( ":\r\n\r\n" );
				error.append( scmFile.getDepotPath() );

				throw new TriggerException( getErrorMessage( scmChange.getId(), reviewDisplayText, error.toString() ) );
			}
		}

		if( scmLines.size() != collabLines.size() )
		{
			StringBuffer error = new StringBuffer();
			error.append( "This file has been changed between the time it was reviewed and the time it was committed:" );

			// Example: 12 SCM lines against 10 reviewed lines gives "2 lines have been added"; the
			// reverse gives "2 lines have been deleted".
			if( scmLines.size() > collabLines.size() )
			{
				error.append( scmLines.size() - collabLines.size() ).append( " lines have been added to the end of the file." );
			}
			else
			{
				error.append( collabLines.size() - scmLines.size() ).append( " lines have been deleted from the end of the file." );
			}

			error.append( "\r\n\r\n" );

			error.append( scmFile.getDepotPath() );

			throw new TriggerException( getErrorMessage( scmChange.getId(), reviewDisplayText, error.toString() ) );
		}
	}

	/**
	 * The shared check receives null for the version, since that check only needs the strings and
	 * SCM data.
	 */
	protected void doSingleFileContentCheckJson( String scmString, String collabString, IScmChangelist scmChange, IScmVersion scmFile, String filePath,
			VersionResponse version ) throws TriggerException
	{
		// The JSON response has no Version object, so the shared check gets null
		doSingleFileContentCheck( scmString, collabString, scmChange, scmFile, filePath, null );
	}

	/**
	 * Removes every space, tab, carriage return and line feed, so "\tint x = 1;\r\n" and "int
	 * x=1;\n" both become "intx=1;". Indentation and line-ending differences therefore never fail
	 * the check.
	 */
	private static class DefaultLineCanonicalizer implements ILineCanonicalizer
	{
		@Override
		public String canonicalize( String line )
		{
			return StringUtils.replaceChars( line, " \t\r\n", "" );
		}
	}

	/**
	 * Logs up to the first 128 byte values of each side as signed decimals, so bytes above 127
	 * show as negatives; each list ends with "...".
	 */
	private static void logByteCompareMessage( String filePath, byte[] scmContent, byte[] collabContent )
	{
		StringBuilder byteCompareMessage = new StringBuilder( 612 );
		byteCompareMessage.append( "File " ).append( filePath ).append( " bytes\n" );

		byteCompareMessage.append( "SCM Content:    " );
		int max = Math.min( NUM_CONTENT_BYTESCHARS_TO_LOG, scmContent.length );
		for( int i = 0; i < max; ++i )
		{
			byteCompareMessage.append( Byte.toString( scmContent[ i ] ) ).append( ' ' );
		}
		byteCompareMessage.append( "..." ).append( '\n' );

		byteCompareMessage.append( "Collab Content: " );
		max = Math.min( NUM_CONTENT_BYTESCHARS_TO_LOG, collabContent.length );
		for( int i = 0; i < max; ++i )
		{
			byteCompareMessage.append( Byte.toString( collabContent[ i ] ) ).append( ' ' );
		}
		byteCompareMessage.append( "..." );

		log.debug( byteCompareMessage );
	}

	/**
	 * Logs up to the first 128 characters of each string; shorter strings are logged whole.
	 */
	private static void logComparisonStrings( String filePath, String scmString, String collabString )
	{
		StringBuilder charCompareMessage = new StringBuilder( 612 );
		charCompareMessage.append( "File " ).append( filePath ).append( " strings\n" );

		charCompareMessage.append( "SCM Content:    " );
		charCompareMessage.append( scmString.substring( 0, Math.min( NUM_CONTENT_BYTESCHARS_TO_LOG, scmString.length() ) ) );
		charCompareMessage.append( " ..." ).append( '\n' );

		charCompareMessage.append( "Collab Content: " );
		charCompareMessage.append( collabString.substring( 0, Math.min( NUM_CONTENT_BYTESCHARS_TO_LOG, collabString.length() ) ) );
		charCompareMessage.append( " ..." );

		log.debug( charCompareMessage );
	}

	/**
	 * Registers the command name and description, with Perforce as the only supported SCM system.
	 */
	public static final ISimpleCommandDescriptor DESCRIPTOR = new AbstractCommandEnsureDescriptor( CommandEnsureContentReviewed.class,
			"ensure-content-reviewed", "Changelist cannot be submitted until review completed & file list/content is unchanged", Collections
					.singleton( PerforceSystem.INSTANCE ) )
	{
		@Override
		public String getLongDescription( IScmSystem scm )
		{
			StringBuilder desc = new StringBuilder();

			desc.append( "This trigger ensures that a Review has been completed and the file list and file content is unchanged before changes can be submitted to version control.\n" );
			desc.append( "If a Review has not been completed, or the Review contains different files or file contents, the submit will fail and the user will get an error message explaining that the changes need to be reviewed before submit.\n" );
			desc.append( "\n" );
			desc.append( getInstallInstructions( scm, "content" ) );
			desc.append( getGeneralDescription( scm ) );

			return desc.toString();
		}

		// Only Perforce has a trigger type; any other system throws IllegalArgumentException.
		public String getScmTriggerType( IScmSystem scmSystem )
		{
			if( PerforceSystem.INSTANCE.equals( scmSystem ) )
			{
				return "content //depot/...";
			}

			throw new IllegalArgumentException( "Unsupported SCM system: " + scmSystem.getName() );
		}
	};

	/**
	 * Upper bound for both the byte and the character debug dumps.
	 */
	private static final int NUM_CONTENT_BYTESCHARS_TO_LOG = 128;

	private static final Log log = LogFactory.getLog( CommandEnsureContentReviewed.class );

	private Boolean noKeywords;

	/**
	 * Set by ensureReviewed to the review whose changelist had the latest date, or null when no
	 * review holds one.
	 */
	protected Review reviewContainingLatestChangelist;
	/**
	 * Review label inserted into error messages; the JSON path sets it from the review id, the
	 * other path from the review's display text.
	 */
	protected String reviewDisplayText;

	/**
	 * Newest matching changelist found across the reviews; ensureReviewed also compares against
	 * this value when making its pick.
	 */
	private Changelist latestChangelist;

	/**
	 * Built lazily by getLineCanonicalizer and reused for every later line comparison.
	 */
	private ILineCanonicalizer lineCanonicalizer;

	@Override
	protected void initializeTrigger()
	{
		// Selects the content-reviewed trigger kind for the superclass's processing.
		trigger = TriggerCommand.CONTENT_REVIEWED;
	}

	private static String getErrorMessage( String changelistId, String reviewText, String baseMessage )
	{
		StringBuffer result = new StringBuffer( baseMessage );

		result.append( "\r\n\r\n" );
		result.append( "Upload changelist @" );
		result.append( changelistId );
		result.append( " to " );
		result.append( reviewText );
		result.append( " to fix this discrepancy." );

		return result.toString();
	}

	/**
	 * With keywords allowed, whitespace removal runs first and Perforce keyword canonicalization
	 * runs second in a composite.
	 */
	protected ILineCanonicalizer getLineCanonicalizer()
	{
		if( lineCanonicalizer == null )
		{
			if( isNoKeywords() )
			{
				lineCanonicalizer = new DefaultLineCanonicalizer();
			}
			else
			{
				CompositeCanonicalizer composite = new CompositeCanonicalizer();
				composite.add( new DefaultLineCanonicalizer() );
				composite.add( new PerforceKeywordLineCanonicalizer() );
				lineCanonicalizer = composite;
			}
		}
		return lineCanonicalizer;
	}

}
