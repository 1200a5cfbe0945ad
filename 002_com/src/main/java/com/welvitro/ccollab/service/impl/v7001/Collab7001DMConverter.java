/*
 * Converts between the server's data model and the version 7001 SOAP data types, in both
 * directions. Static bidirectional maps, built once when the class loads, pair each review access
 * and activity type enum value with its SOAP spec, so each direction is a single lookup. The other
 * overloads build SOAP objects from data model objects, or check and convert incoming SOAP values
 * such as custom-field values and locations. Invalid custom-field input raises `ServiceException`;
 * unknown or missing locations raise `IllegalArgumentException`.
 */
package com.welvitro.ccollab.service.impl.v7001;

import com.google.common.base.Joiner;
import com.google.common.collect.EnumBiMap;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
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

/**
 * Contains methods for converting between the client data model and the SOAP data model.
 */
public class Collab7001DMConverter {

    //----------------------------Start of CACHE structures ---------------------------------------------//

    static EnumBiMap<ReviewAccessSpec, ReviewAccess> reviewAccessConversionMap;
    /**
     * Both maps are filled once in the static initializer below and only read afterwards.
     */
    static EnumBiMap<ActivityTypeSpec, ActivityType> activityTypeConversionMap;
    static {
        // Each data model enum value is sent through a visitor-style converter via `accept` to get
        // its SOAP spec, and the pair is stored keyed by that spec.
        ActivityTypeConverter atConverter = new ActivityTypeConverter();
        HashMap<ActivityTypeSpec, ActivityType> tempAtMap = new HashMap<ActivityTypeSpec, ActivityType>();
        for (ActivityType activityType : ActivityType.values()) {
            // Each value must yield a different spec; if two gave the same spec, the later `put`
            // would replace the earlier entry and that value would have no mapping.
            tempAtMap.put(activityType.accept(atConverter), activityType);
        }
        // `EnumBiMap.create` copies the map and supports `inverse()` lookups, so the same pairs
        // serve both directions.
        activityTypeConversionMap = EnumBiMap.create(tempAtMap);

        ReviewAccessConverter raConverter = new ReviewAccessConverter();
        HashMap<ReviewAccessSpec, ReviewAccess> tempRaMap = new HashMap<ReviewAccessSpec, ReviewAccess>();
        for (ReviewAccess reviewAccess : ReviewAccess.values()) {
            tempRaMap.put(reviewAccess.accept(raConverter), reviewAccess);
        }
        reviewAccessConversionMap = EnumBiMap.create(tempRaMap);

    }

    //----------------------------end of CACHE structures ---------------------------------------------//

    public static ActionItem convert(com.welvitro.ccollab.datamodel.ActionItem actionItem) {
        // Only the title (as text) and the next-action text are carried over to the SOAP action
        // item.
        ActionItem aa = new ActionItem();
        aa.setText(actionItem.getTitle());
        aa.setNextActionText(actionItem.getNextActionText());
        return aa;
    }

    /**
     * Copies each node in the list's order into a SOAP group, keeping the list's order.
     */
    public static GroupsList convert(com.welvitro.ccollab.datamodel.client.unversioned.GroupsList groupList) {
        ArrayList<IGroup> nodes = groupList.getNodes();
        ArrayList<Group> soapGroups = new ArrayList<Group>(nodes.size());
        GroupsList soapGroupList = new GroupsList();
        for (IGroup node : nodes) {
            Group group = new Group();
            group.setGuid(node.getGuid());
            group.setTitle(node.getTitle());
            group.setDescription(node.getDescription());
            group.setAssociableWithReviews(node.isAssociableWithReviews());
            group.setReviewPool(node.isReviewPool());
            group.setActive(node.isActive());
            // The level comes from the containing list rather than from the node, so each node is
            // looked up in `groupList`.
            group.setLevel(groupList.getLevel(node));
            soapGroups.add(group);
        }
        soapGroupList.setGroups(soapGroups);
        return soapGroupList;
    }

    /**
     * Converts a batch of SOAP custom fields into a key-to-value map for `mdo`, checking each
     * field against its metadata description.
     */
    public static Map<String, Object> convert(ArrayList<CustomField> customFields, MetaDataObject mdo) {
        List<String> errors = new ArrayList<String>(5);
        Map<String, Object> metaData = new HashMap<String, Object>(10);
        // Errors are collected rather than thrown at once, so the caller sees every bad field in
        // one message; a repeated key keeps the value from its last entry.
        for (CustomField cf : customFields) {
            String key = cf.getKey();
            if (key == null) {
                errors.add("CustomField.key may not be empty.");
                continue;
            }
            MetaDataDescription field = mdo.getField(key);
            if (field == null) {
                errors.add("No such custom field: " + key);
                continue;
            }
            try {
                Object value = convert(field, cf.getValue());
                metaData.put(key, value);
            } catch (ServiceException e) {
                errors.add(e.getMessage());
            }
        }
        // An empty input list gives an empty map; any error at all discards the whole map.
        if (errors.size() > 0)
            throw new ServiceException(Joiner.on("\n").join(errors));
        return metaData;
    }

    /**
     * Converts a SOAP list of values into the proper data model value for the metadata description.
     * @param field the metadata field to which the conversion applies.
     * @param values the SOAP values to be converted.
     * @return a value which is compatible with the data type for the metadata.
     * @throws ServiceException if any of the values are illegal.
     */
    public static Object convert(MetaDataDescription field, ArrayList<String> values) throws ServiceException {
        MetaDataDescription.Type type = field.getType();
        if (values == null)
            throw new ServiceException("CustomField.value may not be null.");
        // String, big-string, selection and tree-selection fields need exactly one value;
        // multi-selection fields may have any number, including none.
        switch (type) {
            case STRING:
            case STRINGBIG:
            case SELECTION:
            case TREE_SELECTION:
                int numValues = values.size();
                if (numValues != 1) {
                    throw new ServiceException("In " + field.getTitle() + ": Expected 1 value, but found " + numValues);
                }
            // The single-value cases fall through to here after a successful check, so the switch
            // only validates and never returns.
            default:
                break;
        }
        // Null elements are rejected before any conversion, so the lookups below never see a null
        // key.
        for (String value: values) {
            if (value == null)
                throw new ServiceException("Values may not be null.");
        }
        switch (type) {
            case STRING:
            case STRINGBIG: {
                // In this case there's only one value in values, checked above
                String value = values.get(0);
                // `validateInput` returns an error message or null; the message is passed on
                // unchanged as the exception text.
                String error = field.validateInput(value);
                if (error != null)
                    throw new ServiceException(error);
                return value;
            }
            default: {
                // Drop-down items are given by their display text and turned into numeric ids
                // through the field's display-value map.
                Map<String, Integer> itemMap = field.getDropDownDisplayValueIDs();
                if (type == MetaDataDescription.Type.SELECTION || type == MetaDataDescription.Type.TREE_SELECTION) {
                    String key = values.get(0);
                    Integer id = itemMap.get(key);
                    if (id == null) {
                        throw new ServiceException("No such drop-down item: " + key);
                    }
                    return id;
                } else if (type == MetaDataDescription.Type.MULTI_SELECTION) {
                    // Ids are put in a set, so repeated items collapse: values "Red", "Blue",
                    // "Red" yield two ids, and an empty list yields an empty set.
                    Set<Integer> ids = new HashSet<Integer>(values.size());
                    for (String value: values) {
                        Integer id = itemMap.get(value);
                        if (id == null)
                            throw new ServiceException("No such drop-down item: " + value);
                        ids.add(id);
                    }
                    return ids;
                }
                // Any other type, such as a character field, is reached only after the value
                // checks above and is rejected here.
                throw new ServiceException("Cannot set custom fields of type " + type.name());
            }
        }
    }
    
	/**
	 * Only the display name (as full name) and the login are copied to the SOAP user.
	 */
	public static User convert(com.welvitro.ccollab.datamodel.User ccollabUser) {
		User user = new User();
		user.setFullName(ccollabUser.getDisplayName());
		user.setLogin(ccollabUser.getLogin());
		return user;
	}

    public static ReviewAccess convert(ReviewAccessSpec reviewAccessSpec) {
       // Returns null for a spec with no entry in the map.
       return reviewAccessConversionMap.get(reviewAccessSpec);
    }


    public static ReviewAccessSpec convert(ReviewAccess reviewAccess) {
        // The inverse view gives the reverse lookup, again null when absent.
        return reviewAccessConversionMap.inverse().get(reviewAccess);
    }


    public static ActivityType convert(ActivityTypeSpec activityTypeSpec) {
        return activityTypeConversionMap.get(activityTypeSpec);
    }

    public static ActivityTypeSpec convert(ActivityType activityType) {
        return activityTypeConversionMap.inverse().get(activityType);
    }

    /**
     * Carries the result of a location conversion; the version ID is left null when the location
     * is not tied to a version.
     */
    public static class LocationData {
        private Integer reviewID = null;
        private Integer versionID = null;
        private ILocator locator = null;

        public Integer getReviewID() {
            return reviewID;
        }

        public void setReviewID(Integer reviewID) {
            this.reviewID = reviewID;
        }

        public Integer getVersionID() {
            return versionID;
        }

        public void setVersionID(Integer versionID) {
            this.versionID = versionID;
        }

        public ILocator getLocator() {
            return locator;
        }

        public void setLocator(ILocator locator) {
            this.locator = locator;
        }
    }

    /**
     * Turns a SOAP location into a review ID, optional version ID and client locator; the engine
     * is used only to load the comment for a conversation location.
     */
    public static LocationData convert(Location location, Engine engine) {
        LocationData ld = new LocationData();
        // Classes are compared exactly, so a subclass of one of these location types does not
        // match and falls through to the final exception.
        Class<? extends Location> klass = location.getClass();

        if (klass == LineLocation.class) {
            LineLocation ll = (LineLocation) location;
            LineLocator locator = new LineLocator(ll.getLineNumber());
            ld.setReviewID(ll.getReviewID());
            ld.setVersionID(ll.getVersionID());
            ld.setLocator(locator);
        } else if (klass == CoordLocation.class) {
            CoordLocation cl = (CoordLocation) location;
            CoordinateLocator locator = new CoordinateLocator(
                    cl.getPage(), cl.getX(), cl.getY(), cl.getPinNumber());
            ld.setReviewID(cl.getReviewID());
            ld.setVersionID(cl.getVersionID());
            ld.setLocator(locator);
        } else if (klass == CellLocation.class) {
            CellLocation cl = (CellLocation) location;
            CellLocator locator = new CellLocator(cl.getSheet(), cl.getRow(), cl.getColumn());
            ld.setReviewID(cl.getReviewID());
            ld.setVersionID(cl.getVersionID());
            ld.setLocator(locator);
        } else if (klass == LabelLocation.class) {
            LabelLocation ll = (LabelLocation) location;
            LabelLocator locator = new LabelLocator(ll.getLabel());
            ld.setReviewID(ll.getReviewID());
            ld.setVersionID(ll.getVersionID());
            ld.setLocator(locator);
        } else if (klass == ConversationLocation.class) {
            ConversationLocation cl = (ConversationLocation)location;
            // The conversation ID is looked up as a comment ID, and the locator and IDs come from
            // that comment's conversation.
            int commentID = cl.getConversationID();
            Comment comment = engine.loadEngineObjectById(Comment.class, commentID);
            if (comment == null) {
                throw new IllegalArgumentException("No such comment #" + commentID);
            } else {
                ChatThread conv = comment.getConversation();
                Version version = conv.getOriginVersion();
                // A conversation with no origin version leaves the version ID null, marking a
                // location that does not belong to a file version.
                if (version != null) {
                    ld.setVersionID(version.getId());
                }
                ld.setReviewID(comment.getReview().getId());
                ld.setLocator(conv.getOriginLocation());
            }
        } else if (klass == OverallLocation.class) {
            OverallLocation ol = (OverallLocation) location;
            ld.setReviewID(ol.getReviewID());
            ld.setVersionID(ol.getVersionID());
            ld.setLocator(OverallLocator.INSTANCE);
        } else if (klass == ReviewLocation.class) {
            // A review-wide location sets the version to null explicitly and uses the overall
            // locator, unlike an overall location, which keeps its version.
            ReviewLocation rl = (ReviewLocation)location;
            ld.setReviewID(rl.getReviewID());
            ld.setVersionID(null);
            ld.setLocator(OverallLocator.INSTANCE);
        } else {
            throw new IllegalArgumentException("Can't convert type: " + klass.getName());
        }
        return ld;
    }
}
