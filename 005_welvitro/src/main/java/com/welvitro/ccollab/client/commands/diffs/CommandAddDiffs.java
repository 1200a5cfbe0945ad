/*
 * Attaches file changes to a review in one of two ways, chosen by whether an `after` path is
 * given. Without one, `before` names a multi-file textual diff, or '-' for stdin; its format is
 * detected, each file's chunks are rebuilt into base and modified contents, and these are uploaded
 * as versions in a pair of new changelists. With one, `before` and `after` are two directories or
 * two files that a local configuration compares; the modified files are chosen, gathered into a
 * changeset and uploaded through the engine's diff SCM. Either way the resulting changelist is
 * added to the review for the current user, with progress reported on a 100-unit monitor.
 */
package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientFileException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.diffs.AbstractReconstructedFileReader;
import com.welvitro.diffs.ByFileDiffChunkReader;
import com.welvitro.diffs.DiffChunk;
import com.welvitro.diffs.DiffParserAutoDetectMultiFile;
import com.welvitro.diffs.DiffParsingException;
import com.welvitro.diffs.IMultiFileDiffChunkReader;
import com.welvitro.diffs.ReconstructedFileUtil;
import com.welvitro.diffs.ReconstructedNextFileReader;
import com.welvitro.diffs.ReconstructedPrevFileReader;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.io.SimpleLineReader;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.local.LocalConfiguration;
import com.welvitro.streams.BufferedTypedInputStream;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.IteratorTypedInputStream;
import com.welvitro.util.Hashing;
import com.welvitro.util.Strings;
import com.welvitro.util.UtcDateUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandAddDiffs extends AbstractCreateReviewCommand
{
	/**
	 * Registers the command under the name "adddiffs"; the class is passed so the command
	 * framework can bind arguments to the annotated setters below.
	 */
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandAddDiffs.class, "adddiffs", "Attaches file differences to a Review");

	private static final String DEFAULT_UPLOAD_COMMENT = "Local changes";

	/**
	 * Null unless set explicitly; getUploadComment then builds a default.
	 */
	private String uploadComment;

	/**
	 * A null `after` switches execute into diff-file mode, where `before` is the diff source. In
	 * compare mode, execute replaces both fields with absolute (and, for files, canonical) paths
	 * before use.
	 */
	private File before;
	private File after;

	@ValidateBean.Optional
	@ValidateBean.Description("Comment used to upload files")
	public void setUploadComment( String uploadComment )
	{
		this.uploadComment = uploadComment;
	}

	/**
	 * An explicit comment always wins. Otherwise, in compare mode, it names both paths on two
	 * lines, e.g. "Before: /work/a\nAfter: /work/b". In diff-file or stdin mode it falls back to
	 * "Local changes". Only the compare-mode upload in execute uses this.
	 */
	public String getUploadComment()
	{
		if( uploadComment != null )
			return uploadComment;
		else
		{
			if( before != null && after != null && !"-".equals( before.getPath() ) )
				return new StringBuilder().append( "Before: " ).append( before.getAbsolutePath() ).append( "\n" ).append( "After: " ).append(
						after.getAbsolutePath() ).toString();
			else
				return DEFAULT_UPLOAD_COMMENT;
		}
	}

	@Command.Argument
	@ValidateBean.Ordering( 2 )
	@ValidateBean.Description("If `after` is also given, a directory of files to treat as base files or file to use as base file (before changes were made).  If no `after` argument is given, this is a file containing multi-file textual diffs, or '-' to read diffs from stdin.")
	public void setBefore( File before )
	{
		this.before = before;
	}

	public File getBefore()
	{
		return before;
	}

	@Command.Argument
	@ValidateBean.Optional
	@ValidateBean.Ordering( 3 )
	@ValidateBean.Description("Directory of files to scan for differences or file to use as modified file(after changes have been made)")
	public void setAfter( File after )
	{
		this.after = after;
	}

	public File getAfter()
	{
		return after;
	}

	@ValidateBean.Optional
	@ValidateBean.Description("Upload as paths relative to the before or after directory")
	public void setRelative( Boolean relative )
	{
		this.relative = relative;
	}

	public Boolean getRelative()
	{
		return relative;
	}

	/**
	 * Declared after its accessors but defaults to false. It is passed unchanged to
	 * LocalConfiguration in execute.
	 */
	private Boolean relative = false;

	@Override
	public void validate() throws ValidateBean.ValidationException
	{
		super.validate();

		// Checks only diff-file mode with a real file; stdin ('-') and compare mode skip these
		// checks. In compare mode, existence and readability are checked later in execute.
		if( after == null && !"-".equals( before.getPath() ) )
		{
			if( !before.exists() )
			{
				throw new ValidateBean.ValidationException(
						"The file containing diffs does not exist.  If you're trying to compare two files, specify the 'after' parameter." );
			}
			else if( before.isDirectory() )
			{
				throw new ValidateBean.ValidationException(
						"To compare two directories, specify both a 'before' and 'after' directory.  Or specify a file to upload an existing diff." );
			}
		}

	}

	@Override
	protected void execute( Review review, IProgressMonitor monitor ) throws CollabClientException
	{
		if( after == null )
		{
			// Assigned before the try so that the finally block can close whichever stream was
			// opened. Note that it also closes System.in when reading from '-'.
			InputStream input = null;
			try
			{
				if( "-".equals( before.getPath() ) )
					input = System.in;
				else
					input = new FileInputStream( getBefore() );

				doSubAttachDiffsFromInput( review, input, monitor );
			}
			catch( IOException e )
			{
				throw new CollabClientFileException( "Error reading diffs", getBefore(), e );
			}
			finally
			{
				IOUtils.closeQuietly( input );
			}

			// Diff-file mode stops here; everything below is compare mode.
			return;
		}

		monitor.subTask( "Attaching Diffs to Review" );
		monitor.beginTask( "Attaching Diffs to Review", 100 );

		// A path that does not exist counts as a plain file, not a directory. This lets one side
		// of a file comparison be missing, such as a file that was added or deleted.
		boolean beforeIsDirectory = false;
		if( before.exists() )
		{
			beforeIsDirectory = before.isDirectory();
			if( !before.canRead() )
			{
				if( beforeIsDirectory )
					throw new CollabClientInvalidInputException( "cannot read from before directory (" + before.getAbsolutePath() + ")" );
				else
					throw new CollabClientInvalidInputException( "cannot read before file (" + before.getAbsolutePath() + ")" );
			}
		}

		boolean afterIsDirectory = false;
		if( after.exists() )
		{
			afterIsDirectory = after.isDirectory();
			if( !after.canRead() )
			{
				if( afterIsDirectory )
					throw new CollabClientInvalidInputException( "cannot read from after directory (" + after.getAbsolutePath() + ")" );
				else
					throw new CollabClientInvalidInputException( "cannot read after file (" + after.getAbsolutePath() + ")" );
			}
		}

		// Directories are accepted only in pairs. Directories need only absolute paths, while
		// files are canonicalised so that links and relative segments resolve first.
		if( beforeIsDirectory && afterIsDirectory )
		{
			before = before.getAbsoluteFile();
			after = after.getAbsoluteFile();
		}
		else if( beforeIsDirectory || afterIsDirectory )
		{
			throw new CollabClientInvalidInputException( "file type mismatch. Paths must specify either two directories, or matching filenames in different directories." );
		}
		else
		{
			// Fails only when both files are missing; one missing side is allowed.
			if( !before.exists() && !after.exists() )
				throw new CollabClientInvalidInputException( "specified files not found." );

			try
			{
				before = before.getCanonicalFile().getAbsoluteFile();
				after = after.getCanonicalFile().getAbsoluteFile();
			}
			catch( Exception e )
			{
				throw new CollabClientInvalidInputException( "invalid filenames specified. ", e );
			}
		}

		// Monitor budget for compare mode is 5 here, then 10 to find files, 10 to select, 30 to
		// gather, 40 to upload and 5 to associate. That totals the 100 units begun above.
		validateReviewForUploadTo( review, null, new SubProgressMonitor( monitor, 5 ) );

		IScmClientConfiguration clientConfig = new LocalConfiguration( before, after, relative );

		// this will be a list of LocalCheckouts (Files)
		Set<IScmLocalCheckout> selectedFiles = new LinkedHashSet<IScmLocalCheckout>();

		if( !afterIsDirectory )
		{
			// single file given, so create its local checkout explicitly
			IScmLocalCheckout modifiedFile = clientConfig.getLocalCheckout( after, new SubProgressMonitor( monitor, 10 ) );

			if( modifiedFile == null )
			{
				throw new CollabClientInvalidInputException( "File is not modified: " + after );
			}

			log.debug( "CommandAttachDiffs: found modified file." );
			selectedFiles.add( modifiedFile );
		}
		else // directories given
		{
			List<IScmLocalCheckout> modifiedFiles = clientConfig.getModifiedFiles( after, new SubProgressMonitor( monitor, 10 ) );
			log.debug( "CommandAttachDiffs: found " + modifiedFiles.size() + " modified files." );
			selectedFiles.addAll( modifiedFiles );
		}

		if( selectedFiles.size() == 0 )
			throw new CollabClientInvalidInputException( "No modified files found." );

		// The client may narrow the set. Set equality holds for any empty set, so an empty
		// selection ends the command quietly with nothing uploaded or attached.
		selectedFiles = getClient().selectFiles( clientConfig, selectedFiles, new SubProgressMonitor( monitor, 10 ) );
		if( selectedFiles.equals( Collections.EMPTY_SET ) )
			return;

		ScmChangeset changelist = new ScmChangeset();

		// go through all of the selected files
		IProgressMonitor filesMonitor = new SubProgressMonitor( monitor, 30 );
		// Each file gets 10 units, so for 3 files the sub-monitor spans 30 units, one slice per
		// addLocalCheckout call.
		filesMonitor.beginTask( "Getting selected files", selectedFiles.size() * 10 );
		for( IScmLocalCheckout file : selectedFiles )
		{
			changelist.addLocalCheckout( file, false, new SubProgressMonitor( filesMonitor, 10 ) );
		}
		filesMonitor.done();

		// A fresh GUID and the current UTC date are stamped on the uploaded changeset along with
		// the configuration's user name.
		String guid = Hashing.getGuid();
		// The same engine method backs diff-file mode via scmUploadDiffs, so both modes upload
		// through the diff SCM.
		Scm scmForDiffs = review.getEngine().scmForDiffs( null, null );

		Changelist change;
		try
		{
			change = scmForDiffs.uploadChangeset( new Scm.ChangesetParameters( changelist, getUploadComment() ).setGuid( guid ).setDate( UtcDateUtils.UTC() ).setAuthor( clientConfig.getUserName() ),
					new SubProgressMonitor( monitor, 40 ) );
		}
		catch( IOException e )
		{
			throw new CollabClientException( "Could not upload changest", e );
		}

		monitor.subTask( "Associating changelist with review..." );
		review.addChangelist( change, getCurrentUser() );
		monitor.worked( 5 );

		monitor.subTask( "Local changes successfully attached to " + review.getDisplayText( true ) );
		monitor.done();
	}

	/**
	 * Format detection runs before the review is validated, so unreadable input fails before the
	 * review is checked. Monitor budget is 5 for validation, 90 for upload and 5 for association.
	 */
	private void doSubAttachDiffsFromInput( Review review, InputStream input, IProgressMonitor monitor ) throws CollabClientException
	{
		monitor.beginTask( "Attaching Diffs to Review", 100 );
		monitor.subTask( "Attaching Diffs to Review" );

		monitor.subTask( "Detecting diff format..." );
		IMultiFileDiffChunkReader diffReader;
		// MultiEncodingReader decodes the raw bytes, and the buffered line reader it feeds is what
		// the format detector inspects.
		BufferedReader reader = new BufferedReader( new MultiEncodingReader( input ) );
		SimpleLineReader simpleReader = new SimpleLineReader( reader, true, false );
		try
		{
			diffReader = DiffParserAutoDetectMultiFile.getDiffReader( simpleReader );
		}
		catch( IOException e )
		{
			throw new CollabClientException( e.getMessage(), e );
		}
		// A null reader means no supported format matched the input.
		if( diffReader == null )
			throw new CollabClientInvalidInputException( "Unrecognized diff format.\n\tSee the user's manual for supported diff formats.\n\tOr give us a copy of your diff format: "
					+ Product.current.getProductSupportEmail() );

		monitor.subTask( "Recognized diff format: " + diffReader.getFormatName() );

		validateReviewForUploadTo( review, null, new SubProgressMonitor( monitor, 5 ) );

		monitor.subTask( "Uploading the diffs..." );
		Changelist change;
		try
		{
			change = scmUploadDiffs( review.getEngine(), null, null, diffReader );
		}
		catch( DiffParsingException e )
		{
			// The full parse exception goes only to the debug log; the user sees just its message
			// as invalid input.
			ScmUtils.getLog().debug( "Error parsing diff input", e );
			throw new CollabClientInvalidInputException( "Error parsing diff input: " + e.getMessage() );
		}
		catch( IOException e )
		{
			throw new CollabClientException( e.getMessage(), e );
		}

		monitor.worked( 90 );

		monitor.subTask( "Associating changes with review..." );
		review.addChangelist( change, getCurrentUser() );
		monitor.worked( 5 );

		monitor.subTask( "Changes successfully attached to " + review.getDisplayText( true ) );
		monitor.done();
	}

	/**
	 * Package-visible helper that passes a null message, so the changelist comment is just the
	 * fixed heading. Per-file progress is printed to System.out, and an empty diff becomes an
	 * invalid-input error instead of a null result.
	 */
	static Changelist scmUploadDiffs( Engine engine, IScmSystem scmSystem, String changelistMessage,
			ITypedInputStream<DiffChunk> diffReader ) throws IOException, DiffParsingException, CollabClientInvalidInputException
	{
		Changelist change = uploadReconstructedDiffs( engine.scmForDiffs( scmSystem, null ), diffReader, changelistMessage, System.out );
		if( change == null )
			throw new CollabClientInvalidInputException( "No differences were found." );
		return change;
	}

	/**
	 * Creates the modified-side changelist first and then a previous-side changelist. For each
	 * file in the diff it uploads a base version into the previous changelist and a modified
	 * version into the main one, linked to that base. It returns the main changelist, or null when
	 * either changelist could not be created or no file was read.
	 */
	private static Changelist uploadReconstructedDiffs( Scm scm, ITypedInputStream<DiffChunk> diffs, String changelistMessage, PrintStream status )
			throws DataModelException, IOException, DiffParsingException
	{
		StringBuffer comment = new StringBuffer( 200 );
		comment.append( "Uploaded File Differences" );

		// With a message "fix", the comment becomes "Uploaded File Differences\n\nfix"; a null or
		// empty message leaves only the heading.
		if( !StringUtils.isEmpty( changelistMessage ) )
		{
			comment.append( "\n\n" );
			comment.append( changelistMessage );
		}

		Date date = UtcDateUtils.UTC();
		Changelist changelist = scm.getEngine().changelistCreate( null, scm, Hashing.getGuid(), date, SystemUtils.USER_NAME, comment.toString() );

		if( changelist == null )
			return null;

		// the previous-version changelist is dated one hour earlier
		Changelist changelistPrevious = scm.getEngine().changelistCreate( null, scm, null, UtcDateUtils.UTC( date.getTime() - 3600000L ), SystemUtils.USER_NAME,
				"previous version placeholder for " + changelist.getId() );

		if( changelistPrevious == null )
			return null;

		// Groups the chunk stream by file. Each readFileChunks call returns all chunks of one
		// file, or null at the end.
		ByFileDiffChunkReader fileDiffReader = new ByFileDiffChunkReader( BufferedTypedInputStream.createBuffered( diffs ) );
		int counter = 0;
		List<DiffChunk> fileDiffChunks;
		boolean completed = false;
		try
		{
			while( ( fileDiffChunks = fileDiffReader.readFileChunks() ) != null )
			{
				// Only the first chunk of a file supplies its name and version descriptions, which
				// default to "Modified" and "Base" when blank.
				DiffChunk chunk = fileDiffChunks.get( 0 );
				String fileName = resolveFilename( chunk );
				String nextFileDesc = Strings.defaultIfBlank( chunk.nextFileDesc, "Modified" );
				String prevFileDesc = Strings.defaultIfBlank( chunk.prevFileDesc, "Base" );
				// Each reader gets its own iterator over the same chunk list, so the base and
				// modified contents are rebuilt independently. The base is uploaded first because
				// the modified version needs it as its previous version.
				Version versionPrev = uploadVersionFromReconstructedDiffs( null, changelistPrevious, fileName, prevFileDesc, status,
						new ReconstructedPrevFileReader( new IteratorTypedInputStream<DiffChunk>( fileDiffChunks ), unknownLineMarker ) );
				uploadVersionFromReconstructedDiffs( versionPrev, changelist, fileName, nextFileDesc, status,
						new ReconstructedNextFileReader( new IteratorTypedInputStream<DiffChunk>( fileDiffChunks ), unknownLineMarker ) );
				counter++;
			}
			completed = true;
		}
		finally
		{
			// A failure partway through removes both changelists so nothing orphaned stays.
			if( !completed )
			{
				changelist.delete();
				changelistPrevious.delete();
			}
		}

		// An input that parsed without error but held no files leaves no changelists behind; the
		// caller turns the null into "No differences were found."
		if( counter == 0 )
		{
			changelist.delete();
			changelistPrevious.delete();
			return null;
		}
		return changelist;
	}

	/**
	 * Passed the same way to both reconstructed readers, so base and modified rebuilds use
	 * identical text for this marker.
	 */
	private static final String unknownLineMarker = "*** unspecified line placeholder ***\n";

	private static String resolveFilename( DiffChunk chunk )
	{
		// Contains null so that a missing name is rejected the same way as the null-device names
		// used by diff tools.
		String[] INVALID_FILENAMES = { "/dev/null", null, "NUL" };

		// Prefers the new name and falls back to the old one. For an added file, prev "/dev/null"
		// and next "src/a.c" gives "src/a.c". For a deleted file, the next name is "/dev/null", so
		// the prev name is used. If both are invalid, a name is built from the first 10 characters
		// of a new GUID.
		if( !ArrayUtils.contains( INVALID_FILENAMES, chunk.nextFileName ) )
			return chunk.nextFileName;

		if( !ArrayUtils.contains( INVALID_FILENAMES, chunk.prevFileName ) )
			return chunk.prevFileName;

		return "unknown-file-name-" + Hashing.getGuid().substring( 0, 10 ) + ".txt";
	}

	/**
	 * Prints a status line, rebuilds the file's bytes from the reader, picks a change type,
	 * creates the version and sets its content. Base versions are called with a null previous
	 * version and are always MODIFIED.
	 */
	private static Version uploadVersionFromReconstructedDiffs( Version versionPrevious, Changelist changelist, String filename, String versionName,
			PrintStream status, AbstractReconstructedFileReader contentReader ) throws IOException, DiffParsingException
	{
		if( status != null )
			status.println( "\t" + filename + " (" + versionName + ")" );

		byte[] bytes = ReconstructedFileUtil.getBytesFromReconstructedReader( contentReader );

		ChangeType versionType;
		if( versionPrevious == null )
		{
			versionType = ChangeType.MODIFIED;
		}
		else
		{
			// Emptiness of the previous version is judged by its stored content MD5, while the
			// current one is judged by byte count.
			boolean prevIsEmpty = Hashing.MD5_EMPTY.equals( versionPrevious.getContentMD5() );
			boolean currIsEmpty = bytes.length == 0;

			// an empty previous version means the file was added, so it gets no previous version
			if( prevIsEmpty && !currIsEmpty )
			{
				versionType = ChangeType.ADDED;
				versionPrevious = null;
			}
			else if( !prevIsEmpty && currIsEmpty )
			{
				// Non-empty base with empty result is a deletion; the base stays linked. Both
				// empty, or both non-empty, counts as MODIFIED.
				versionType = ChangeType.DELETED;
			}
			else
			{
				versionType = ChangeType.MODIFIED;
			}
		}

		Version version = changelist.getEngine().versionCreate( changelist, filename, null, versionName, versionType, FileSource.CHECKEDIN );

		if( versionPrevious != null )
		{
			version.setPreviousVersion( versionPrevious );
		}

		// setContentByMd5 is tried first with the digest alone; only when it reports false are the
		// full bytes stored.
		if( !version.setContentByMd5( Hashing.getMD5( bytes ) ) )
			version.setContent( bytes );

		return version;
	}

	// Logging
	private static final Log log = LogFactory.getLog( CommandAddDiffs.class );
}
