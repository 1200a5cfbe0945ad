/*
 * Holds the stored fields of an object tied to a location in a file version, registers a validator
 * for each field, and fills them in from a review, version, locator, conversation and creator. The
 * locator is reduced to one integer kept in lineNumber: a line number for line locators, 0 for
 * overall, -1 for annotation, and for coordinate, cell and label locators the id of a matching
 * location record, found or newly created. The review and version ids must be assigned before that
 * conversion, because the visitor reloads both by id.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.DeletedLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.Map;

/**
 * Base class for data objects representing objects like comments
 * or change-requests which are tied to a specific version
 * of a file.
 */
public abstract class VersionLocatableDataObjectBase<E extends VersionLocatableEngineObjectBase<E, D>, D extends VersionLocatableDataObjectBase<E, D>> extends DataObjectBase<E, D>
{
	/**
	 * Key for the userId validator; it matches the field name.
	 */
	private static final String FIELD_USER_ID = "userId";

	/**
	 * Stays 0 when initializeBase gets no version.
	 */
	public Integer versionId = 0;
	public Integer lineNumber = 0;
	public Integer reviewId = 0;
	public Character locatorType = '?';
	public Date createdOn = Engine.MIN_DATABASE_DATE;
	public Integer userId = 0;
	public Integer conversationId = 0;

	public static final int MAX_LINE_NUMBER = Integer.MAX_VALUE - 3;

	public static final DataValidator CONVERSATION_ID_DATA_VALIDATOR = DataValidator.getIndexedId().setForeignKey(ConversationData.class, true).setSince(817);

	@Override
	public void getValidators(Map<String, DataValidator> validators)
	{
		super.getValidators(validators);
		validators.put("reviewId", DataValidator.getIndexedId().setForeignKey(ReviewData.class, false));
		validators.put("versionId", DataValidator.getObjectId().setForeignKey(VersionData.class, true));
		// The lower bound admits the -1 annotation code and the 0 overall code alongside real line
		// numbers and location record ids.
		validators.put("lineNumber", new DataValidator(-256, MAX_LINE_NUMBER));
		// The default '?' falls outside this range.
		validators.put("locatorType", new DataValidator('A', 'Z').setSince(514));
		validators.put(FIELD_USER_ID, DataValidator.getIndexedId().setForeignKey(UserData.class, false));
		validators.put("conversationId", CONVERSATION_ID_DATA_VALIDATOR);
	}

	protected void initializeBase(final Engine engine, final User creator, final Review review, final Version version, final ILocator locatorIn, final Conversation conversation)
	{
    // review must be non-null, while version and conversation may be null and leave their ids at
    // 0.
    reviewId = review.getId();
    if (version != null)
    {
      versionId = version.getId();
    }
    if (conversation != null)
    {
      conversationId = conversation.getId();
    }
		
    // locatorIn must be non-null; its type code goes in locatorType, and the visitor below picks
    // what lineNumber holds.
    locatorType = locatorIn.getType().getCode();
		// the stored line number holds the id of the location object for non-line locators
		lineNumber = locatorIn.accept(new ILocator.ILocatorVisitor<Integer>()
		{
			public Integer visit(CoordinateLocator locator)
			{
				// The version and review are reloaded from the ids assigned above, because these
				// locals shadow the method's parameters.
				Version version = engine.loadEngineObjectById(Version.class, versionId);
				Review review = engine.loadEngineObjectById(Review.class, reviewId);
				Integer initialVersionId = engine.getInitialVersion(review, version);
				// This is find-or-create: an existing page coordinate at the same page, x and y is
				// reused; otherwise one is created.
				PageCoordinate pageCoordinate = engine.pageCoordinateFind(version, locator.getPage(), locator.getX(), locator.getY(), initialVersionId);
				if (pageCoordinate == null)
				{
					pageCoordinate = engine.pageCoordinateCreate(review, version, locator.getPage(), locator.getX(), locator.getY(), initialVersionId);
				}
				return pageCoordinate.getId();
			}

			public Integer visit(CellLocator locator)
			{
				Version version = engine.loadEngineObjectById(Version.class, versionId);
				SpreadsheetCell spreadsheetCell = engine.spreadsheetCellFind(version, locator.getSheet(), locator.getRow(), locator.getColumn());
				if(spreadsheetCell == null)
				{
					spreadsheetCell = engine.spreadsheetCellCreate(version, locator.getSheet(), locator.getRow(), locator.getColumn());
				}
				return spreadsheetCell.getId();
			}

			public Integer visit(LineLocator locator)
			{
				return locator.getLineNumber();
			}

			public Integer visit(DeletedLocator locator)
			{
				// A deleted location can't be chosen when an object is created.
				throw new UnsupportedOperationException("Objects may not have their location set to deleted directly.");
			}

			public Integer visit(OverallLocator locator)
			{
				// 0 and -1 match the legacy encoding that convertLineNumberCompatiblyToLocator
				// decodes back to overall and annotation locators.
				return 0;
			}

			public Integer visit(AnnotationLocator locator)
			{
				return -1;
			}

			public Integer visit(LabelLocator locator)
			{
				Version version = engine.loadEngineObjectById(Version.class, versionId);
				LabeledLocation labeledLocation = engine.labeledLocationFind(version, locator.getLabel());
				if(labeledLocation == null)
				{
					labeledLocation = engine.labeledLocationCreate(version, locator.getLabel());
				}
				return labeledLocation.getId();
			}
		});
		// The creation time is the current UTC time at initialization, not a value supplied by the
		// caller.
		createdOn = UtcDateUtils.UTC();

		// With no creator, userId keeps its default of 0.
		if (creator != null)
		{
			userId = creator.getId();
		}
	}
}
