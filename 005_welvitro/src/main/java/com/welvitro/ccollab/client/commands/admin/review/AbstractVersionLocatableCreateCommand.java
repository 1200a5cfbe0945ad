/*
 * Base for admin review commands that create something at a location inside an existing review.
 * The optional file, line-number, page, x, y and annotation options are set through the annotated
 * setters. validate() works out a single locator type from whichever options are present and
 * checks the values that type needs. The final execute() repeats that choice to build an ILocator,
 * resolves the file to a Version of the review, and passes both to the subclass's execute with the
 * remaining progress. The static helpers build the help text that lists the locator options and
 * the message shown after creation.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBean.Description;
import com.welvitro.beans.ValidateBean.Optional;
import com.welvitro.beans.ValidateBean.ValidationException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.LocatorType.ILocatorTypeVisitor;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.Strings.IHumanReadableStringProvider;
import org.apache.commons.lang3.ObjectUtils;

import java.util.EnumSet;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public abstract class AbstractVersionLocatableCreateCommand extends AbstractExistingReviewCommand
{
	protected static String getCreatedProgressMessage( String object, Review review, Version version, final ILocator locator )
	{
		// The version becomes the quoted file-name part of its path, or null when there is no
		// version, so the overall message drops its 'on file' part.
		return getCreatedProgressMessage( object, review.getDisplayText( true ), version == null ? null : "'"
				+ PathUtils.getFileName( version.getFilePath() ) + "'", locator );
	}

	static String getCreatedProgressMessage( final String object, String reviewText, final String fileText, final ILocator locator )
	{
		final String inReviewText = " in " + reviewText;
		// Wording is chosen by locator type. With object comment and fileText 'foo.c', a line
		// locator gives: Created comment on <locator text> of file 'foo.c' in <review text>. The
		// deleted type has no message and throws.
		return locator.getType().accept( new ILocatorTypeVisitor<String>()
		{
			@Override
			public String visitOverall()
			{
				// Blank file text, meaning no version, gives the shorter form without 'on file'.
				if( StringUtils.isBlank( fileText ) )
					return "Created Overall " + object + inReviewText;
				return "Created Overall " + object + " on file " + fileText + inReviewText;
			}

			@Override
			public String visitLine()
			{
				return "Created " + object + " on " + locator.toString() + " of file " + fileText + inReviewText;
			}

			@Override
			public String visitDeleted()
			{
				throw new RuntimeException();
			}

			@Override
			public String visitCoordinate()
			{
				return "Created " + object + " on " + locator.toString() + " of file " + fileText + inReviewText;
			}

			@Override
			public String visitAnnotation()
			{
				return "Set Annotation of file " + fileText + inReviewText;
			}

		} );
	}

	protected static String getLocatorTypesDescription( String object, boolean includeAnnotation )
	{
		// Builds help text with one line per locator type, in enum order, naming the options that
		// select it, followed by example command lines.
		StringBuilder desc = new StringBuilder( "You can specify various options to control the location where the " )
				.append( object ).append( " is created.\n" );
		desc.append( '\n' );
		for( LocatorType locatorType : LocatorType.values() )
		{
			// Deleted is never listed, and annotation is listed only when includeAnnotation is
			// true; the inner check keeps the deleted visitor, which throws, from being called.
			if( locatorType != LocatorType.ANNOTATION || includeAnnotation )
			{
				if( locatorType != LocatorType.DELETED )
				{
					desc.append( locatorType.getDisplayName() ).append( ": " );
					desc.append( locatorType.accept( new LocatorType.ILocatorTypeVisitor<String>()
					{
						@Override
						public String visitOverall()
						{
							return "(default - no extra options necessary)";
						}

						@Override
						public String visitLine()
						{
							return "--line-number <number>";
						}

						@Override
						public String visitDeleted()
						{
							throw new RuntimeException();
						}

						@Override
						public String visitCoordinate()
						{
							return "--page <number> --x <number> --y <number>";
						}

						@Override
						public String visitAnnotation()
						{
							return "--annotation";
						}

					} ) );
					desc.append( '\n' );
				}
			}
		}
		desc.append( "\n" );
		desc.append( "Example:\n" );
		desc.append( "\tccollab admin review " ).append( object ).append( " create 123 \"overall review " ).append(
				object ).append( "\"\n" );
		// The annotation example appears only when the annotation option is listed above.
		if( includeAnnotation )
			desc.append( "\tccollab admin review " ).append( object ).append(
					" create 345 --file \"foobar.c\" --annotation \"my annotation\"\n" );
		desc.append( "\tccollab admin review " ).append( object ).append( " create 567 --file \"bizbaz.java\" --line-number 36 \"" )
				.append( object ).append( " on a line\"\n" );
		return desc.toString();
	}

	@Optional
	@Description( "Full path of file in Review" )
	public void setFile( String file )
	{
		this.file = file;
	}

	public String getFile()
	{
		return file;
	}

	private String file = null;

	@Optional
	@Description( "Line number in file" )
	public void setLineNumber( Integer lineNumber )
	{
		this.lineNumber = lineNumber;
	}

	public Integer getLineNumber()
	{
		return lineNumber;
	}

	private Integer lineNumber = null;
	/**
	 * No setter for this is declared here; isAnnotation treats null as false, so the annotation
	 * locator is only selected when this is set to true.
	 */
	protected Boolean annotation;

	public Boolean isAnnotation()
	{
		return ObjectUtils.defaultIfNull( annotation, false );
	}

	private Integer page;

	@Optional
	@Description( "Page number" )
	public void setPage( Integer page )
	{
		this.page = page;
	}

	public Integer getPage()
	{
		return page;
	}

	private Integer x;

	@Optional
	@Description( "X coordinate" )
	public void setX( Integer x )
	{
		this.x = x;
	}

	public Integer getX()
	{
		return x;
	}

	private Integer y;

	@Optional
	@Description( "Y coordinate" )
	public void setY( Integer y )
	{
		this.y = y;
	}

	public Integer getY()
	{
		return y;
	}

	/**
	 * Be sure to call the super!
	 */
	@Override
	public void validate() throws ValidationException
	{
		// The base-class checks run first, so their errors are reported before any locator error.
		super.validate();

		final LocatorType locatorType = getLocatorType();
		// Without a file, only the overall locator is allowed; for example, --line-number 5 with
		// no --file fails here, with the line type's display name in the message.
		if( StringUtils.isBlank( getFile() ) )
		{
			if( locatorType != LocatorType.OVERALL )
				throw new ValidationException( locatorType.getDisplayName() + " locator requires a 'file' to be specified" );
		}
		else
		{
			ValidationException locatorException = locatorType.accept( new ILocatorTypeVisitor<ValidationException>()
			{
				@Override
				public ValidationException visitOverall()
				{
					return null;
				}

				@Override
				public ValidationException visitLine()
				{
					// lineNumber is non-null here because the line type is only chosen when it is
					// set; 0 and negative values are rejected.
					return lineNumber > 0 ? null : new ValidationException( "line-number must be greater than zero" );
				}

				@Override
				public ValidationException visitDeleted()
				{
					throw new RuntimeException();
				}

				@Override
				public ValidationException visitCoordinate()
				{
					// Presence is checked before range, so a missing value is reported even when
					// another value is out of range; pages start at 1, while x and y may be 0.
					if( getPage() == null )
						return new ValidationException( LocatorType.COORDINATE.getDisplayName() + " locator must include 'page' number" );
					if( getX() == null )
						return new ValidationException( LocatorType.COORDINATE.getDisplayName() + " locator must include 'x' coordinate" );
					if( getY() == null )
						return new ValidationException( LocatorType.COORDINATE.getDisplayName() + " locator must include 'y' coordinate" );
					if( getPage() < 1 )
						return new ValidationException( "'page' number must be greater than zero" );
					if( getX() < 0 )
						return new ValidationException( "'x' coordinate can not be negative" );
					if( getY() < 0 )
						return new ValidationException( "'y' coordinate can not be negative" );
					return null;
				}

				@Override
				public ValidationException visitAnnotation()
				{
					return null;
				}
			} );
			// The visitor returns the error instead of throwing it, and the error is thrown here.
			if( locatorException != null )
			{
				throw locatorException;
			}
		}
	}

	/**
	 * Each type whose options are present is collected; more than one is an error, and none means
	 * overall.
	 */
	private LocatorType getLocatorType() throws ValidationException
	{
		EnumSet<LocatorType> locatorTypes = EnumSet.noneOf( LocatorType.class );
		for( LocatorType locatorType : LocatorType.values() )
		{
			Boolean foundLocatorType = locatorType.accept( new ILocatorTypeVisitor<Boolean>()
			{
				@Override
				public Boolean visitOverall()
				{
					// Overall and deleted are never collected, so overall is reached only as the
					// fallback and deleted is never returned.
					return null;
				}

				@Override
				public Boolean visitLine()
				{
					return getLineNumber() != null;
				}

				@Override
				public Boolean visitDeleted()
				{
					return null;
				}

				@Override
				public Boolean visitCoordinate()
				{
					// Any one of page, x or y selects the coordinate type; validate then reports
					// the values that are missing.
					return getPage() != null || getX() != null || getY() != null;
				}

				@Override
				public Boolean visitAnnotation()
				{
					return isAnnotation();
				}
			} );
			if( ObjectUtils.defaultIfNull( foundLocatorType, false ) )
				locatorTypes.add( locatorType );
		}
		// For example, --line-number 3 together with --page 1 fails here, and the message lists
		// both display names.
		if( locatorTypes.size() > 1 )
		{
			throw new ValidationException( "Only one locator type allowed - you specified "
					+ Strings.joinHumanReadable( locatorTypes, new IHumanReadableStringProvider<LocatorType>()
					{
						@Override
						public String getHumanReadableString( LocatorType locatorType )
						{
							return locatorType.getDisplayName();
						}
					}, false, null ) );
		}
		// Falls back to overall when the set yields no first element.
		return ObjectUtils.defaultIfNull( SmartBearUtils.getFirstObject( locatorTypes ), LocatorType.OVERALL );
	}

	@Override
	protected final void execute( Review review, IProgressMonitor monitor ) throws CollabClientException
	{
		// Builds the locator from the same choice validate made; getLocatorType runs again here,
		// so it must still see the same option values.
		final ILocator locator = getLocatorType().accept( new ILocatorTypeVisitor<ILocator>()
		{
			@Override
			public ILocator visitOverall()
			{
				return OverallLocator.INSTANCE;
			}

			@Override
			public ILocator visitLine()
			{
				return new LineLocator( getLineNumber() );
			}

			@Override
			public ILocator visitCoordinate()
			{
				return new CoordinateLocator( getPage(), getX(), getY() );
			}

			@Override
			public ILocator visitAnnotation()
			{
				return AnnotationLocator.INSTANCE;
			}

			@Override
			public ILocator visitDeleted()
			{
				throw new RuntimeException();
			}
		} );

		// Progress runs in 100 units: 30 go to the file lookup when a file is given, and the rest
		// (70, or all 100 without a file) go to the subclass through a sub-monitor.
		monitor.beginTask( "operating on comment", 100 );
		int workRemaining = 100;

		Version version = null;
		if( StringUtils.isNotBlank( file ) )
		{
			// The path is matched against all versions of the review; an unknown path stops the
			// command before the subclass runs.
			version = Version.findVersionByFilePathNormalized( review.getAllVersions(), file, true );
			if( version == null )
				throw new CollabClientInvalidInputException( "Could not find file in " + review.getDisplayText( true ) + " with path '"
						+ file + "'" );
			monitor.worked( 30 );
			workRemaining -= 30;
		}

		execute( review, version, locator, new SubProgressMonitor( monitor, workRemaining ) );
		monitor.done();
	}

	/**
	 * Subclasses do the actual creation; version is null when no file was given, and locator is
	 * never the deleted type.
	 */
	protected abstract void execute( Review review, final Version version, ILocator locator, IProgressMonitor monitor )
			throws CollabClientException;
}
