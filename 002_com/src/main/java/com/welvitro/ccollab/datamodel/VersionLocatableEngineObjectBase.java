package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.DeletedLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;

import java.util.Date;

/**
 * Base class for Engine objects of various types which involve
 * version-specific locations in the data-model
 */
public abstract class VersionLocatableEngineObjectBase<E extends VersionLocatableEngineObjectBase<E, D>, D extends VersionLocatableDataObjectBase<E, D>> extends EngineObjectBase<E, D>
{
	/**
	 * Built on the first getLocator call. Only setLocator clears it, so other changes to
	 * lineNumber or locatorType are not reflected.
	 */
	private ILocator cachedLocator;

	VersionLocatableEngineObjectBase(Engine engine, D data)
	{
		super(engine, data);
	}

	public final Date getCreationDate()
	{
		return data.createdOn;
	}

	public final User getCreator()
	{
		return getEngine().loadEngineObjectById(User.class, data.userId);
	}

	public final Integer getVersionId()
	{
		return getRawData().versionId;
	}

	public final void setVersionId(Integer versionId)
	{
		data.versionId = versionId;
	}

	public final Version getVersion()
	{
		return getEngine().loadEngineObjectById(Version.class, getRawData().versionId);
	}

	/**
	 * Checks to see if the comment is overall review comment (eg. not tied to a specific location in a file)
	 */
	public final boolean isOverallReview()
	{
		// Looks only at versionId, not the locator type. An object with an OVERALL locator but a
		// nonzero version returns false here and true from isOverall.
		return getRawData().versionId == 0;
	}

	public final boolean isAnnotation()
	{
		return getLocatorType() == LocatorType.ANNOTATION;
	}

	public final boolean isOverall()
	{
		return getLocatorType() == LocatorType.OVERALL;
	}

	/**
	 * Gets the type of the locator used for this object without
	 * constructing the actual locator.
	 * <p/>
	 * Generally this is used when making a decision as to
	 * which part of the comment location to use without the
	 * associated overhead of building the actual object. If you
	 * intend to call {@link #getLocator()}, it's preferable
	 * to call that and check the location type on the locator
	 * instead (generally faster unless you have a location with
	 * a lazy lookup of the actual location and don't want to
	 * incur that cost).
	 *
	 * @return Type of the locator which would be used if {@link #getLocator()} is called.
	 */
	public final LocatorType getLocatorType()
	{
		return LocatorType.getFromCode(data.locatorType);
	}

	public final ILocator getLocator()
	{
		if (cachedLocator == null)
		{
			cachedLocator = getLocatorType().accept(new LocatorType.ILocatorTypeVisitor<ILocator>()
			{

				public CoordinateLocator visitCoordinate()
				{
					final PageCoordinate pc = findCoordinate();

					CoordinateLocator locator;

					if (pc != null)
					{
						locator = new CoordinateLocator(pc.getPage(), pc.getX(), pc.getY(), pc.getPinNumber());
					}
					else
					{
						// The stored coordinate row is missing. Falls back to page 1, origin, pin
						// 0, tagged with this object's id.
						locator = new CoordinateLocator(1, 0, 0, 0);
						locator.setId(data.id);
					}
					return locator;
				}

				public ILocator visitCell()
				{
					// For cells, lineNumber holds the SpreadsheetCell id.
					SpreadsheetCell cell = getEngine().loadEngineObjectById(SpreadsheetCell.class, data.lineNumber);
					if (cell == null)
					{
						return DeletedLocator.INSTANCE;
					}
					return new CellLocator(cell.getSheet(), cell.getRow(), cell.getColumn());
				}

				public LineLocator visitLine()
				{
					return new LineLocator(data.lineNumber);
				}

				public DeletedLocator visitDeleted()
				{
					return DeletedLocator.INSTANCE;
				}

				public OverallLocator visitOverall()
				{
					return OverallLocator.INSTANCE;
				}

				public AnnotationLocator visitAnnotation()
				{
					return AnnotationLocator.INSTANCE;
				}

				public LabelLocator visitLabel()
				{
					LabeledLocation ll = getEngine().loadEngineObjectById(LabeledLocation.class, data.lineNumber);
					if(ll != null)
					{
						return new LabelLocator(ll.getLabel());
					}
					// A missing label row yields placeholder text carrying the object id instead
					// of failing.
					return new LabelLocator("Missing Label for comment " + data.id);
				}
			});
		}
		return cachedLocator;
	}

	/**
	 * Silently ignores objects whose stored type is not COORDINATE. The argument must then be a
	 * CoordinateLocator, or the cast throws ClassCastException.
	 */
	public final void setLocator(ILocator locator)
	{
		//right now, we only allow locator to be set on CoordinateLocators
		if (!LocatorType.COORDINATE.equals(getLocatorType()))
		{
			return;
		}
		cachedLocator = null;

		PageCoordinate pc = findCoordinate();
		CoordinateLocator coord = (CoordinateLocator) locator;
		// With no coordinate row, creates one and points lineNumber at its id, saving this object.
		if (pc == null)
		{
			Review review = getReview();
			Version version = getVersion();
			Integer initialVersionId = getEngine().getInitialVersion(review, version);

			pc = getEngine().pageCoordinateCreate(review, version, coord.getPage(), coord.getX(), coord.getY(), initialVersionId);
			pc.data.pinNumber = coord.getPinNumber();
			pc.save();
			this.data.lineNumber = pc.getId();
			save();
		}
		else
		{
			// Edits the referenced coordinate in place. Every object whose lineNumber holds the
			// same id moves with it.
			pc.data.page = coord.getPage();
			pc.data.xPos = coord.getX();
			pc.data.yPos = coord.getY();
			pc.data.pinNumber = coord.getPinNumber();
			pc.save();
		}
	}

	private PageCoordinate findCoordinate()
	{
		return getEngine().loadEngineObjectById(PageCoordinate.class, data.lineNumber);
	}


	public final Review getReview()
	{
		return getEngine().loadEngineObjectById(Review.class, getReviewId());
	}

	/**
	 * For more efficient loading
	 */
	public final int getReviewId()
	{
		return getRawData().reviewId;
	}

	public final int getConversationId()
	{
		return getRawData().conversationId;
	}

	public final void setConversationId(int conversationId)
	{
		getRawData().conversationId = conversationId;
	}

	/**
	 * Converts legacy encodings of line-numbers to their new
	 * equivalent locators.
	 *
	 * @param lineNumber Line number from database to be converted to new location format.
	 * @return Equivalent ILocator object for provided value.
	 */
	public static ILocator convertLineNumberCompatiblyToLocator(Integer lineNumber)
	{
		ILocator locator;
		// Decoding: null or 0 means overall and -1 means annotation. Any other value, including
		// other negatives, becomes a line number.
		if (lineNumber == null || lineNumber == 0)
		{
			locator = OverallLocator.INSTANCE;
		}
		else if (lineNumber == -1)
		{
			locator = AnnotationLocator.INSTANCE;
		}
		else
		{
			locator = new LineLocator(lineNumber);
		}
		return locator;
	}
}
