/*
 * Translates between the v7001 service API's data objects and the datamodel's objects through
 * static convert overloads, chosen by argument type. The review-access and activity-type enum
 * pairs go through two EnumBiMaps, filled once in the static initializer by running the visitor
 * converters over every datamodel constant, so both directions read one table. Custom-field input
 * is checked field by field against its metadata description and the review's current phase, and
 * every failure is gathered into one ServiceException. API locations become a LocationData holding
 * review id, version id and a datamodel locator; for conversation locations, a comment is loaded
 * from the Engine.
 */
package com.welvitro.ccollab.service.impl.v7001;

import com.google.common.base.Joiner;
import com.google.common.collect.EnumBiMap;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewCustomFieldProperties;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.unversioned.PhaseHelper;
import com.welvitro.ccollab.datamodel.customfields.MandatoryPhasesManager;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.data.ActionItem;
import com.welvitro.ccollab.service.api.v7001.data.CellLocation;
import com.welvitro.ccollab.service.api.v7001.data.ConversationLocation;
import com.welvitro.ccollab.service.api.v7001.data.CoordLocation;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.Group;
import com.welvitro.ccollab.service.api.v7001.data.GroupsList;
import com.welvitro.ccollab.service.api.v7001.data.LabelLocation;
import com.welvitro.ccollab.service.api.v7001.data.LineLocation;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.OverallLocation;
import com.welvitro.ccollab.service.api.v7001.data.ReviewLocation;
import com.welvitro.ccollab.service.api.v7001.data.User;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.ReviewAccessSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Collab7001DMConverter {


	/**
	 * Keyed by API spec. The datamodel-to-spec direction uses inverse(). A constant with no
	 * mapping makes the convert overloads return null.
	 */
	static EnumBiMap<ReviewAccessSpec, ReviewAccess> reviewAccessConversionMap;
	static EnumBiMap<ActivityTypeSpec, ActivityType> activityTypeConversionMap;

	static {
		ActivityTypeConverter atConverter = new ActivityTypeConverter();
		HashMap<ActivityTypeSpec, ActivityType> tempAtMap = new HashMap<ActivityTypeSpec, ActivityType>();
		for( ActivityType activityType : ActivityType.values() ) {
			// The visitor picks the spec for each datamodel constant. If two constants produced
			// the same spec, the later put would overwrite the earlier one, and that constant
			// would lose its mapping.
			tempAtMap.put( activityType.accept( atConverter ), activityType );
		}
		// Guava's EnumBiMap.create(Map) rejects an empty map and duplicate values. Values here are
		// distinct enum constants, and the loop adds one entry per ActivityType.
		activityTypeConversionMap = EnumBiMap.create( tempAtMap );

		ReviewAccessConverter raConverter = new ReviewAccessConverter();
		HashMap<ReviewAccessSpec, ReviewAccess> tempRaMap = new HashMap<ReviewAccessSpec, ReviewAccess>();
		for( ReviewAccess reviewAccess : ReviewAccess.values() ) {
			tempRaMap.put( reviewAccess.accept( raConverter ), reviewAccess );
		}
		reviewAccessConversionMap = EnumBiMap.create(tempRaMap);
	}

	/*
	----------------------------------------------------------------------------------------------------
	ActionItem
	----------------------------------------------------------------------------------------------------
	 */
	public static ActionItem convert( final com.welvitro.ccollab.datamodel.ActionItem actionItem ) {
		// Only the title (as text) and the next-action text are carried over. Every other
		// action-item property is left at the API object's defaults.
		final ActionItem aa = new ActionItem();
		aa.setText(actionItem.getTitle());
		aa.setNextActionText(actionItem.getNextActionText());
		return aa;
	}

    /*
	----------------------------------------------------------------------------------------------------
	GroupsList
	----------------------------------------------------------------------------------------------------
    */

	public static GroupsList convert(final com.welvitro.ccollab.datamodel.client.unversioned.GroupsList groupList) {
		// Flattens the nodes into a list in the order getNodes returns them. The list is presized
		// to the node count.
		final ArrayList<IGroup> nodes = groupList.getNodes();
		final ArrayList<Group> soapGroups = new ArrayList<Group>(nodes.size());
		final GroupsList soapGroupList = new GroupsList();
		for (final IGroup node : nodes) {
			final Group group = new Group();
			group.setGuid(node.getGuid());
			group.setTitle(node.getTitle());
			group.setDescription(node.getDescription());
			group.setAssociableWithReviews(node.isAssociableWithReviews());
			group.setReviewPool(node.isReviewPool());
			group.setActive(node.isActive());
			// Depth comes from the whole list, not the node, since a node's level depends on its
			// place in the list's hierarchy.
			group.setLevel(groupList.getLevel(node));
			soapGroups.add(group);
		}

		soapGroupList.setGroups(soapGroups);
		return soapGroupList;
	}

	/*
	 ----------------------------------------------------------------------------------------------------
	 CustomFields (metadata properties)
	 ----------------------------------------------------------------------------------------------------
	  */
	/**
	 * Convert input CustomFields into the Map format expected by the CCollab database.
	 *
	 * @param review     the review containing possible metadata properties
	 * @param fields     proposed values for the metadata properties
	 * @param metaDataDescription the structure describing all possible properties
	 * @return a map key-ed by custom field name of all properly typed propertyLocator.
	 */
	public static Map<String, Object> convert(final Review review, final ArrayList<CustomField> fields, final MetaDataObject metaDataDescription) {
		// Errors are collected rather than thrown at once, so one call reports every bad field. If
		// the same key is sent twice, the later value replaces the earlier one in the map.
		List<String> errors = new ArrayList<String>(5);
		Map<String, Object> metaData = new HashMap<String, Object>(10);

		for (CustomField cf : fields) {
			String key = cf.getKey();

			// All custom fields require a name.
			if (key == null) {
				// Only a null key is rejected here. An empty string key goes on to the field
				// lookup and fails there as an unknown field.
				errors.add("CustomField.key may not be empty.");
				continue;
			}

			// If there is no such custom field, report it.
			MetaDataDescription field = metaDataDescription.getField(key);
			if (field == null) {
				errors.add("No such custom field: " + key);
				continue;
			}

            try
            {
                ReviewCustomFieldProperties customFieldProperties = new ReviewCustomFieldProperties(field);
                MandatoryPhasesManager mandatoryPhasesManager = customFieldProperties.getMandatoryPhasesManager();
                Set<Phase> mandatoryPhases = mandatoryPhasesManager.getMandatoryPhases();

                Phase currentPhase = review.getPhase();

                boolean shouldRework = false;
                // Either flag makes the rework cases below possible. With both false, shouldRework
                // stays false and only the phase check decides.
                boolean isCompletedMandatory = mandatoryPhasesManager.isReworkAllowed();
                boolean isAnyPhaseMandatory = mandatoryPhasesManager.isAnyPhaseIncluded();

                if (isCompletedMandatory || isAnyPhaseMandatory) {
                    // Example: a review in INSPECTING with open defects allows empty values for
                    // any field with either flag set, because the review is heading back to
                    // rework.
                    if ((currentPhase == Phase.INSPECTING) && (review.hasOpenDefects())) {
                        shouldRework = true;
                    }

                    // In REWORK, empty is allowed only when rework is allowed and the any-phase
                    // flag is off. With the any-phase flag on, the field stays as strict as the
                    // phase set makes it.
                    if ((currentPhase == Phase.REWORK) && !isAnyPhaseMandatory) {
                        shouldRework = true;
                    }
                }

                boolean isPhaseMandatory;
                // With the any-phase flag, an INSPECTING review with no open defects treats the
                // field as mandatory, whatever the mandatory-phase set holds.
                if (isAnyPhaseMandatory && (currentPhase == Phase.INSPECTING) && !review.hasOpenDefects()) {
                    isPhaseMandatory = true;
                } else {
                    isPhaseMandatory = PhaseHelper.isPhaseMandatory(currentPhase, mandatoryPhases);
                }

                // Example: a field mandatory in the current phase gets acceptEmpty false unless a
                // rework case above applied. A field not mandatory in this phase always accepts
                // empty.
                boolean acceptEmpty = !isPhaseMandatory || shouldRework;
                Object value = convert(field, cf.getValue(), acceptEmpty);
                metaData.put(key, value);
            }
            catch (ServiceException e) {
                errors.add(e.getMessage());
			}
		}

		// The map is returned only when every field converted. Otherwise all messages are joined
		// by newlines into one exception.
		if (errors.size() > 0) {
			throw new ServiceException(Joiner.on("\n").join(errors));
		}

		return metaData;
	}

	/**
	 * Convert a single propertyLocator.
	 *
	 * @param field          the particular property to convert.
	 * @param values         the proposed values
	 * @param acceptedEmpty version of Collab.Properties may allow for empty values.
	 * @return data object for this particular meta-data.
	 * @throws ServiceException if anything went wrong.
	 */
	public static Object convert(final MetaDataDescription field, final ArrayList<String> values, final boolean acceptedEmpty)
			throws ServiceException {

		// Returned for optional string fields sent with no value, and for optional fields of types
		// not handled below.
		final String EMPTY_STRING = "";
		final MetaDataDescription.Type type = field.getType();

		// Ensure that there are values at all if The PropertyValue object structure created/sent
		// improperly
		if (values == null) {
			throw new ServiceException("CustomField.value may not be null.");
		}

		// Ensure that the value sent in is acceptable
		switch (type) {
			case STRING:
			case STRINGBIG:
			case SELECTION:
			case TREE_SELECTION:
				// The single-valued types need exactly one value when empty is not accepted.
				// Example: a mandatory STRING sent two values fails here. An optional one passes,
				// and only its first value is used below.
				int numValues = values.size();
				if ((numValues != 1) && !acceptedEmpty) {
					throw new ServiceException("Mandatory field " + field.getTitle() + " requires non-null value! ");
				}
				break;

			default:
				break;
		}

		// Runs after the count check, so a mandatory field with a wrong count reports the count
		// error even if it also holds null elements.
		for (String value : values) {
			if (value == null) {
				throw new ServiceException("Values may not be null.");
			}
		}

		// Validate the new value(s) being supplied.
		switch (type) {
			case STRINGBIG:
			case STRING:
				// An empty list is acceptable for optional string-based custom fields
				if (acceptedEmpty && (values.size() == 0)) {
					return EMPTY_STRING;
				}
				String value = values.get(0);

				// Acceptable empty used for optional string-based custom fields
				if (value.isEmpty() && acceptedEmpty) {
					return value;
				}
				// Over-long input is cut, not rejected, before validation. Example: maximum 10 and
				// a 15-character value keeps the first 10 characters.
				if (value.length() > field.getMaximum()) {
					value = value.substring(0, field.getMaximum());
				}

				final String error = field.validateInput(value);

				if (error != null) {
					throw new ServiceException(error);
				}

				return value;

			// Types not listed fall into the selection code. Unless the type is SELECTION,
			// TREE_SELECTION or MULTI_SELECTION, neither inner branch runs, and control leaves the
			// switch for the tail below.
			default:
				// FALL THROUGH - no need to break.
			case TREE_SELECTION:
			case SELECTION:
				// Maps each drop-down display text to its stored id, so values are given by
				// display text.
				final Map<String, Integer> itemMap = field.getDropDownDisplayValueIDs();

				if ((type == MetaDataDescription.Type.SELECTION) || (type == MetaDataDescription.Type.TREE_SELECTION)) {

					// If the sent property is empty and if it is acceptable, return the default value
					// of 0 so that selection property values can be set to empty.
					if (acceptedEmpty && (values.size() == 0)) {
						// Id 0 stands for "no selection". It is returned as an Integer, unlike the
						// String results of string fields.
						return 0;
					}

					String key = values.get(0);

					// Acceptable empty used for optional selection custom fields
					if (key.isEmpty() && acceptedEmpty) {
						return 0;
					}

					// Lookup is by exact display text. A text not in the map fails with the item
					// named in the message.
					Integer id = itemMap.get(key);
					if (id == null) {
						throw new ServiceException("No such drop-down item: " + key);
					}
					return id;

				} else if (type == MetaDataDescription.Type.MULTI_SELECTION) {
					// MULTI_SELECTION skips the count check in the first switch, so any number of
					// values is taken. An empty list gives an empty set, and repeated texts
					// collapse to one id.
					final Set<Integer> ids = new HashSet<Integer>(values.size());
					for (String key : values) {
						Integer id = itemMap.get(key);
						if (id == null) {
							throw new ServiceException("No such drop-down item: " + key);
						}
						ids.add(id);
					}
					return ids;
				}
		}

		// Acceptable empty used for custom fields of unsupported types.
		if (acceptedEmpty) {
			return EMPTY_STRING;
		}
		throw new ServiceException("Cannot set custom fields of type " + type.name());
	}

	public static User convert(com.welvitro.ccollab.datamodel.User ccollabUser) {
		// The datamodel's display name becomes the API's full name. The other fields copy across
		// by matching meaning.
		final User user = new User();
		user.setId(ccollabUser.getId());
		user.setFullName(ccollabUser.getDisplayName());
		user.setLogin(ccollabUser.getLogin());
		user.setDateFormatPattern(ccollabUser.getDateFormatPattern());
		user.setTimeFormatPattern(ccollabUser.getTimeFormatPattern());
		user.setAdministrator(ccollabUser.isAdministrator());
		return user;
	}

	public static ReviewAccess convert(ReviewAccessSpec reviewAccessSpec) {
		// Returns null for a spec that no ReviewAccess mapped to in the static initializer.
		return reviewAccessConversionMap.get(reviewAccessSpec);
	}

	public static ReviewAccessSpec convert(ReviewAccess reviewAccess) {
		return reviewAccessConversionMap.inverse().get(reviewAccess);
	}

	public static ActivityType convert(ActivityTypeSpec activityTypeSpec) {
		// Returns null for a spec that no ActivityType mapped to in the static initializer.
		return activityTypeConversionMap.get(activityTypeSpec);
	}

	public static ActivityTypeSpec convert(ActivityType activityType) {
		return activityTypeConversionMap.inverse().get(activityType);
	}

	public static LocationData convert(final Location location, final Engine engine) {
		final Collab7001DMConverter.LocationData ld = new Collab7001DMConverter.LocationData();

		// The type is matched by exact class, not instanceof, so a subclass of any listed location
		// type falls to the final else and is rejected.
		final Class<? extends Location> klass = location.getClass();

		if (klass == LineLocation.class) {
			final LineLocation ll = (LineLocation) location;
			final LineLocator locator = new LineLocator(ll.getLineNumber());
			ld.setReviewID(ll.getReviewID());
			ld.setVersionID(ll.getVersionID());
			ld.setLocator(locator);

		} else if (klass == CoordLocation.class) {
			final CoordLocation cl = (CoordLocation) location;
			final CoordinateLocator locator = new CoordinateLocator(cl.getPage(), cl.getX(), cl.getY(), cl.getPinNumber());
			// Of all the locators built here, only the coordinate locator gets an id copied from
			// the API object.
			locator.setId(cl.getId());
			ld.setReviewID(cl.getReviewID());
			ld.setVersionID(cl.getVersionID());
			ld.setLocator(locator);
		} else if (klass == CellLocation.class) {
			final CellLocation cl = (CellLocation) location;
			final CellLocator locator = new CellLocator(cl.getSheet(), cl.getRow(), cl.getColumn());
			ld.setReviewID(cl.getReviewID());
			ld.setVersionID(cl.getVersionID());
			ld.setLocator(locator);

		} else if (klass == LabelLocation.class) {
			final LabelLocation ll = (LabelLocation) location;
			final LabelLocator locator = new LabelLocator(ll.getLabel());
			ld.setReviewID(ll.getReviewID());
			ld.setVersionID(ll.getVersionID());
			ld.setLocator(locator);

		} else if (klass == ConversationLocation.class) {
			final ConversationLocation cl = (ConversationLocation) location;
			final int commentID = cl.getConversationID();
			// A conversation location carries only a comment id. Review, version and locator all
			// come from that comment and its chat thread.
			final Comment comment = engine.loadEngineObjectById(Comment.class, commentID);
			if (comment == null) {
				throw new IllegalArgumentException("No such comment #" + commentID);
			}

			final ChatThread conv = comment.getChatThread();

			Version version = conv.getOriginVersion();
			// A chat thread with no origin version leaves versionID null, the same as a
			// review-wide location.
			if (version != null) {
				ld.setVersionID(version.getId());
			}

			ld.setReviewID(comment.getReview().getId());
			ld.setLocator(conv.getOriginLocation());


		} else if (klass == OverallLocation.class) {
			// An overall location keeps its version id but uses the shared overall locator, so it
			// points at the whole version rather than a spot in it.
			final OverallLocation ol = (OverallLocation) location;
			ld.setReviewID(ol.getReviewID());
			ld.setVersionID(ol.getVersionID());
			ld.setLocator(OverallLocator.INSTANCE);

		} else if (klass == ReviewLocation.class) {
			final ReviewLocation rl = (ReviewLocation) location;
			ld.setReviewID(rl.getReviewID());
			// A review location ties to no version, only to the review as a whole.
			ld.setVersionID(null);
			ld.setLocator(OverallLocator.INSTANCE);

		} else {
			throw new IllegalArgumentException("Can't convert type: " + klass.getName());
		}

		return ld;
	}

	/**
	 * Result holder for the location conversion. Each field starts null and is filled only by the
	 * branch that matched, so a caller must allow a null versionID.
	 */
	public static class LocationData {
		private Integer reviewID = null;
		private Integer versionID = null;
		private ILocator locator = null;

		public Integer getReviewID() {
			return this.reviewID;
		}

		public void setReviewID(final Integer reviewID) {
			this.reviewID = reviewID;
		}

		public Integer getVersionID() {
			return this.versionID;
		}

		public void setVersionID(final Integer versionID) {
			this.versionID = versionID;
		}

		public ILocator getLocator() {
			return this.locator;
		}

		public void setLocator(final ILocator locator) {
			this.locator = locator;
		}
	}
}
