/*
 * Checks, for one submitted file, that the line changes between its SCM base and the submitted
 * content match the changes between the review's base and the reviewed content. Both check methods
 * find a previous version on each side: the review's prior version, and the second entry of a
 * two-item SCM history. When neither side has one, they fall back to the inherited whole-content
 * comparison; when only one side has one, they reject the file. Otherwise both base contents are
 * read as text, split into lines and canonicalized, and a Merger over a PatienceDifferencer
 * compares the two diffs; any conflict becomes a TriggerException naming the file.
 */
package com.welvitro.ccollab.client.commands.triggers;

import com.welvitro.ccollab.ILineCanonicalizer;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.ITriggerCommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.diffs.Merger;
import com.welvitro.diffs.PatienceDifferencer;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.jsonrpc.triggers.VersionResponse;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CommandEnsureDiffsReviewed extends CommandEnsureContentReviewed
{
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor( CommandEnsureDiffsReviewed.class,
			"ensure-diffs-reviewed", "Ensure the reviewed diffs are the same as the diffs in the change",
		"Ensure that the difference between the current content and proposed content of each file is the same as the " +
			"difference between the base and proposed content in the review by comparing the line-wise changes." +
			PerforceSystem.INSTANCE
	);

	/**
	 * Trigger registration offered only for Perforce, as a content trigger over every depot path;
	 * any other SCM gets an IllegalArgumentException, and supportsIgnoreIntegrate reports that the
	 * ignore-integrate option applies to this trigger.
	 */
	public static final ITriggerCommandDescriptor TRIGGER_DESCRIPTOR = new ITriggerCommandDescriptor()
	{
		public String getName()
		{
			return "ensure-diffs-reviewed";
		}

		public String getScmTriggerType( IScmSystem scmSystem )
		{
			if( scmSystem.equals( PerforceSystem.INSTANCE) )
				return "content //depot/...";

			throw new IllegalArgumentException();
		}

		public boolean supportsIgnoreIntegrate()
		{
			return true;
		}
	};

	/**
	 * Engine-model variant: version is the review's copy of scmFile, scmString is the submitted
	 * content and collabString the reviewed content, and both become the "new" sides of the diff
	 * comparison.
	 */
	@Override
	protected void doSingleFileContentCheck( String scmString, String collabString, IScmChangelist scmChange, IScmVersion scmFile,
														  String filePath, Version version ) throws TriggerException
	{
		// version is the review version of the scmFile.
		// get the prior versions
		Version collabPrevious = version.getPreviousVersion();

		IScmVersion scmPrevFile = null;
		try
		{
			// Asks for at most two history entries and takes index 1 as the SCM base, so a history
			// with fewer than two entries, as for a file added in this change, leaves scmPrevFile
			// null.
			List<IScmVersion> scmPrevious = scmFile.getHistory( 2, new NullProgressMonitor() );
			if( scmPrevious.size() >= 2 )
				scmPrevFile = scmPrevious.get(1);
		}
		catch( ScmCommunicationException e )
		{
			throw new TriggerException( "Error fetching version history from SCM", e );
		}
		// When neither side has a base, the file counts as added and only full content equality
		// can be checked.
		if( collabPrevious == null && scmPrevFile == null )
		{
			// fall back to full content equality for added file.
			super.doSingleFileContentCheck( scmString, collabString, scmChange, scmFile, filePath, version );
			return;
		}

		// A base on exactly one side means the two diffs start from different states, so the file
		// is rejected rather than compared.
		if( collabPrevious == null )
			throw new TriggerException( "No base version present in review, but present in SCM" );
		if( scmPrevFile == null )
			throw new TriggerException( "No base version present in SCM, but present in review" );

		try
		{
			// A null message means the Merger found no conflict, so the file passes silently.
			String message = detectConflictingChanges( scmString, collabString, collabPrevious, scmPrevFile );
			if( message != null )
				throw new TriggerException( "The changes being checked in are different from the changes that were reviewed in file "
					+ filePath + ".\n" + message );
		}
		catch( ScmCommunicationException sce )
		{
			throw new TriggerException( "Error getting content of SCM base version" );
		}
		catch( IOException ioe )
		{
			throw new TriggerException( "Error getting content of base version in Review" );
		}
	}

	/**
	 * Same decision flow as the engine variant, but the review side arrives as a JSON
	 * VersionResponse, and the added-file fallback passes null for the review version.
	 */
	@Override
	protected void doSingleFileContentCheckJson( String scmString, String collabString, IScmChangelist scmChange,
			IScmVersion scmFile, String filePath, VersionResponse version ) throws TriggerException
	{
		// version is the review version of the scmFile.
		// get the prior versions
		VersionResponse collabPrevious = version.getPreviousVersion();

		IScmVersion scmPrevFile = null;
		// A previous-version response whose SCM version, content and path are all null is treated
		// as no review base, so it takes the same path as a missing one.
		if( collabPrevious.getScmVersion() == null && collabPrevious.getFileContent() == null && collabPrevious.getFilePath() == null )
			collabPrevious = null;
		try
		{
			List<IScmVersion> scmPrevious = scmFile.getHistory( 2, new NullProgressMonitor() );
			if( scmPrevious.size() >= 2 )
				scmPrevFile = scmPrevious.get(1);
		}
		catch( ScmCommunicationException e )
		{
			throw new TriggerException( "Error fetching version history from SCM", e );
		}
		if( collabPrevious == null && scmPrevFile == null )
		{
			// fall back to full content equality for added file.
			super.doSingleFileContentCheck( scmString, collabString, scmChange, scmFile, filePath, null );
			return;
		}

		if( collabPrevious == null )
			throw new TriggerException( "No base version present in review, but present in SCM" );
		if( scmPrevFile == null )
			throw new TriggerException( "No base version present in SCM, but present in review" );

		try
		{
			String message = detectConflictingChangesJson( scmString, collabString, collabPrevious, scmPrevFile );
			if( message != null )
				throw new TriggerException( "The changes being checked in are different from the changes that were reviewed in file "
					+ filePath + ".\n" + message );
		}
		catch( ScmCommunicationException sce )
		{
			throw new TriggerException( "Error getting content of SCM base version" );
		}
		catch( IOException ioe )
		{
			throw new TriggerException( "Error getting content of base version in Review" );
		}
	}


	/*
	 * Loads the base content from SCM and from the review, then compares the submitted changes with the reviewed changes.
	 */
	private String detectConflictingChanges( String scmString, String collabString, Version collabPrevious, IScmVersion scmPrevFile )
			throws ScmCommunicationException, IOException
	{
		// defaultString turns a null result from convertToString into "", so such a base is
		// compared as an empty file.
		String scmBaseContent = StringUtils.defaultString( MultiEncodingReader.convertToString( scmPrevFile.getContent( 0, new NullProgressMonitor() ) ) );
		String collabBaseContent = StringUtils.defaultString( MultiEncodingReader.convertToString( collabPrevious.getContent() ) );
		return detectConflictingChanges( scmString, scmBaseContent, collabString, collabBaseContent );
	}


	private String detectConflictingChangesJson( String scmString, String collabString, VersionResponse collabPrevious, IScmVersion scmPrevFile )
			throws ScmCommunicationException, IOException
	{
		String scmBaseContent = StringUtils.defaultString( MultiEncodingReader.convertToString( scmPrevFile.getContent( 0, new NullProgressMonitor() ) ) );
		// toPrimitive unboxes the Byte[] content from the JSON response; a null array stays null
		// and ends as "" after defaultString.
		String collabBaseContent = StringUtils.defaultString( MultiEncodingReader.convertToString( ArrayUtils.toPrimitive( collabPrevious.getFileContent() ) ) );
		return detectConflictingChanges( scmString, scmBaseContent, collabString, collabBaseContent );
	}


	/**
	 * Takes plain strings so the comparison can be driven without SCM or review objects; the
	 * Merger gets each side twice, canonical and raw, in the order review old, review new, SCM
	 * old, SCM new.
	 */
	String detectConflictingChanges( String scmNew, String scmOld, String collabNew, String collabOld )
	{
		String[] rawScmNewLines = Strings.breakIntoLines( scmNew );
		String[] scmNewLines = canonicalize( rawScmNewLines );
		String[] rawScmOldLines =  Strings.breakIntoLines( scmOld );
		String[] scmOldLines = canonicalize( rawScmOldLines );

		String[] rawCollabNewLines =  Strings.breakIntoLines( collabNew );
		String[] collabNewLines = canonicalize( rawCollabNewLines );
		String[] rawCollabOldLines =  Strings.breakIntoLines( collabOld );
		String[] collabOldLines = canonicalize( rawCollabOldLines );

		// Compare the reviewed changes (review base -> review content) with the submitted changes
		// (SCM base -> SCM content); a non-null result describes where they conflict.
		Merger<String> merger = new Merger<String>( new PatienceDifferencer(), collabOldLines, collabNewLines, scmOldLines, scmNewLines,
			rawCollabOldLines, rawCollabNewLines, rawScmOldLines, rawScmNewLines );
		return merger.detectConflicts();
	}


	/**
	 * Returns a new array of the same length with line i replaced by its canonical form, fetching
	 * the canonicalizer once per call; for example, three input lines give three canonical strings
	 * in the same positions.
	 */
	private String[] canonicalize( String[] lines )
	{
		ILineCanonicalizer canon = getLineCanonicalizer();
		String[] canonical = new String[lines.length];
		for( int i = 0; i < lines.length; i++ )
		{
			canonical[i] = canon.canonicalize( lines[i] );
		}
		return canonical;
	}

}
