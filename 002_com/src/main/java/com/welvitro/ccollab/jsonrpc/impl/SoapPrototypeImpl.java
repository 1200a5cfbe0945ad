/*
 * Exposes the collaboration service's SOAP-style operations as JSON-RPC endpoints. Each endpoint
 * checks its required request fields, converts request types (lists, enums, custom fields,
 * assignments, locations) into the service's data types, and calls the matching method on
 * getCollabService(). Results come back as small anonymous response objects that wrap the returned
 * value. The private helpers do the conversions. Most of them turn a null input into a null output
 * rather than an empty one, so optional request parts reach the service as null.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.jsonrpc.api.SoapPrototype;
import com.welvitro.ccollab.service.api.v7001.data.ConversationLocation;
import com.welvitro.ccollab.service.api.v7001.data.CoordLocation;
import com.welvitro.ccollab.service.api.v7001.data.LabelLocation;
import com.welvitro.ccollab.service.api.v7001.data.LineLocation;
import com.welvitro.ccollab.service.api.v7001.data.OverallLocation;
import com.welvitro.ccollab.service.api.v7001.data.PoolAssignmentBySpec;
import com.welvitro.ccollab.service.api.v7001.data.ReviewLocation;
import com.welvitro.ccollab.service.api.v7001.data.User;
import com.welvitro.ccollab.service.api.v7001.data.UserAssignmentBySpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.ReviewAccessSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a prototype of a SOAP service implementation using JSON-RPC
 */
public class SoapPrototypeImpl extends ServiceImpl implements SoapPrototype {
    /**
     * Copies the request list into a new ArrayList, which is the list type the service methods are
     * given here. A null input gives null, not an empty list. ArrayList.addAll copies only
     * references, so the elements themselves are shared with the input.
     */
    private static <T> ArrayList<T> soapList(List<T> input) {
        if (input == null) return null;

        ArrayList<T> out = new ArrayList<T>();
        out.addAll(input);
        return out;
    }

    /**
     * Maps an enum constant from one enum type to another by constant name. For example, a request
     * constant named X becomes targetEnum's X. Enum.valueOf throws IllegalArgumentException if
     * targetEnum has no constant of that name. A null input, meaning the field was not supplied,
     * gives null.
     */
    private static <T extends Enum<T>> T soapEnum(Enum<?> input, Class<T> targetEnum) {
        if (input == null) return null;

        return Enum.valueOf(targetEnum, input.name());
    }

    @Override
    public LoginTicketResponse getLoginTicket(final LoginTicketRequest req) {
        final String ticket = getCollabService().getLoginTicket(req.getLogin(), req.getPassword());
        // A null ticket and an empty ticket are both treated as failed credentials, and the caller
        // gets an InvalidLogin error instead of a response.
        if (ticket == null || ticket.isEmpty()) {
            throw new JsonError("InvalidLogin", "Your login or password was incorrect.");
        }

        // The ticket is captured in a final local, so the response always returns the value
        // fetched here.
        return new LoginTicketResponse() {
            @Override
            public String getTicket() {
                return ticket;
            }
        };
    }

    @Override
    public CheckLoginTicketResponse checkLoginTicket() {
        final boolean loggedIn = getCollabService().checkLoginTicket();
        return new CheckLoginTicketResponse() {
            @Override
            public boolean isLoggedIn() {
                return loggedIn;
            }
        };
    }

    @Override
    public void addReviewURLs(AddReviewURLsRequest req) {
        // All three fields are checked before the service is called, so a request with a missing
        // field makes no partial change.
        notNull("reviewId", req.getReviewId());
        notEmpty("urls", req.getURLs());
        notNull("uploadComment", req.getUploadComment());
        getCollabService().addReviewURLs(req.getReviewId(), soapList(req.getURLs()), req.getUploadComment());
    }

    @Override
    public CreateReviewResponse createReview(CreateReviewRequest req) {
        // notNull returns the value it checks, so the check and the argument are a single
        // expression. The same pattern is used throughout this class.
        final int reviewId = getCollabService().createReview(notNull("creatorLogin", req.getCreatorLogin()));
        return new CreateReviewResponse() {
            @Override
            public Integer getReviewId() {
                return reviewId;
            }
        };
    }

    @Override
    public void updateReview(UpdateReviewRequest req) {
        // Only reviewId is checked. The other fields go through as given, and null means "not
        // supplied". The fifth argument is always null from this endpoint.
        getCollabService().updateReview(
                notNull("reviewId", req.getReviewId()),
                req.getTitle(),
                req.getGroupGuid(),
                req.getDeadline(),
                null,
                soapEnum(req.getRestrictAccess(), ReviewAccessSpec.class),
                req.getTemplateName());
    }

    @Override
    public void updateReviewCustomFields(UpdateReviewCustomFieldsRequest req) {
        int reviewId = notNull("reviewId", req.getReviewId());
        // Unlike the defect endpoints, which accept a missing custom field list, this endpoint
        // requires at least one field.
        List<CustomField> customFields = notEmpty("customFields", req.getCustomFields());
        getCollabService().updateReviewCustomFields(reviewId, customFields(customFields));
    }

    /**
     * A null fields list gives null. Output order and size match the input, one SOAP CustomField
     * per request field.
     */
    private ArrayList<com.welvitro.ccollab.service.api.v7001.data.CustomField> customFields(List<CustomField> fields) {
        if (fields == null) return null;

        ArrayList<com.welvitro.ccollab.service.api.v7001.data.CustomField> soapFields = Lists.newArrayListWithCapacity(fields.size());
        for (CustomField cf : fields) {
            soapFields.add(cf(cf));
        }
        return soapFields;
    }

    /**
     * Copies the key, and copies the values through soapList, so a field with null values reaches
     * the service with a null value rather than an empty list.
     */
    private com.welvitro.ccollab.service.api.v7001.data.CustomField cf(CustomField cf) {
        com.welvitro.ccollab.service.api.v7001.data.CustomField out = new com.welvitro.ccollab.service.api.v7001.data.CustomField();
        out.setKey(cf.getKey());
        out.setValue(soapList(cf.getValues()));
        return out;
    }

    @Override
    public void deleteReview(ReviewID reviewID) {
        getCollabService().deleteReview(notNull("reviewId", reviewID.getReviewId()));
    }

    @Override
    public void uncancelReview(ReviewID req) {
        getCollabService().uncancelReview(notNull("reviewId", req.getReviewId()));
    }

    @Override
    public void waitReview(WaitReviewRequest req) {
        // The optional waitingUntil enum is mapped by name onto ActivityTypeSpec. It stays null if
        // it was absent.
        getCollabService().waitReview(
                notNull("reviewId", req.getReviewId()),
                soapEnum(req.getWaitingUntil(), ActivityTypeSpec.class));
    }

    @Override
    public void startAnnotatingPhase(ReviewID req) {
        getCollabService().startAnnotatingPhase(notNull("reviewId", req.getReviewId()));
    }

    @Override
    public void finishReviewPhase(FinishReviewPhaseRequest req) {
        getCollabService().finishReviewPhase(
                notNull("reviewId", req.getReviewId()),
                soapEnum(req.getFinishedUntil(), ActivityTypeSpec.class));
    }

    @Override
    public void pokeReviewParticipant(PokeParticipantRequest req) {
        getCollabService().pokeReviewParticipant(
                notNull("reviewId", req.getReviewId()),
                req.getParticipantLogin());
    }

    @Override
    public void pokeReviewPoolParticipant(PokePoolParticipantRequest req) {
        getCollabService().pokeReviewPoolParticipant(
                notNull("reviewId", req.getReviewId()),
                req.getGroupGuid());
    }

    @Override
    public void createReviewPoolAssignment(CreateReviewPoolAssignmentRequest req) {
        getCollabService().createReviewPoolAssignment(
                notNull("reviewId", req.getReviewId()),
                req.getGroupGuid(),
                req.getRoleSystemName());
    }

    @Override
    public void setAssignments(SetAssignmentsRequest req) {
        // Either assignment list may be absent, and an absent list is passed to the service as
        // null rather than as an empty list.
        getCollabService().setAssignments(
                notNull("reviewId", req.getReviewId()),
                uas(req.getUserAssignments()),
                pas(req.getPoolAssignments()));
    }

    /**
     * Builds one PoolAssignmentBySpec per input entry, in the same order, copying the group GUID
     * and role name. A null list gives null, and an empty list gives an empty list.
     */
    private ArrayList<PoolAssignmentBySpec> pas(List<PoolAssignment> poolAssignments) {
        if (poolAssignments == null) return null;

        ArrayList<PoolAssignmentBySpec> pabs =
                Lists.newArrayListWithCapacity(poolAssignments.size());

        for (PoolAssignment pa : poolAssignments) {
            PoolAssignmentBySpec pab =
                    new PoolAssignmentBySpec();

            pab.setGroupGuid(pa.getGroupGuid());
            pab.setRoleSystemName(pa.getRoleSystemName());
            pabs.add(pab);
        }

        return pabs;
    }

    /**
     * Builds one UserAssignmentBySpec per input entry, in input order, copying the user login and
     * role name. A null list gives null.
     */
    private ArrayList<UserAssignmentBySpec> uas(List<UserAssignment> userAssignments) {
        if (userAssignments == null) return null;

        ArrayList<UserAssignmentBySpec> uabs =
                Lists.newArrayListWithCapacity(userAssignments.size());

        for (UserAssignment ua : userAssignments) {
            UserAssignmentBySpec uab =
                    new UserAssignmentBySpec();

            uab.setUserLogin(ua.getUserLogin());
            uab.setRoleSystemName(ua.getRoleSystemName());
            uabs.add(uab);
        }

        return uabs;
    }

    @Override
    public void takeReviewPoolAssignment(ReviewPoolReference req) {
        getCollabService().takeReviewPoolAssignment(
                notNull("reviewId", req.getReviewId()),
                req.getGroupGuid(),
                req.getRoleSystemName());
    }

    @Override
    public void removeReviewPoolAssignment(ReviewPoolReference req) {
        getCollabService().removeReviewPoolAssignment(
                notNull("reviewId", req.getReviewId()),
                req.getGroupGuid(),
                req.getRoleSystemName());
    }

    @Override
    public VersionIdResponse findLatestVersion(FindLatestVersionRequest req) {
        // The service returns a primitive int, which is boxed to Integer when the response's
        // getter is called.
        final int resp = getCollabService().findLatestVersion(
                notNull("reviewId", req.getReviewId()),
                req.getFilePath());
        return new VersionIdResponse() {
            @Override
            public Integer getVersionId() {
                return resp;
            }
        };
    }

    @Override
    public void setAnnotation(AnnotationRequest req) {
        getCollabService().setAnnotation(
                notNull("reviewID", req.getReviewId()),
                notNull("versionId", req.getVersionId()),
                req.getComment());
    }

    @Override
    public CommentID createComment(CreateCommentRequest req) {
        int id = getCollabService().createComment(
                notNull("reviewId", req.getReviewId()),
                req.getComment());
        return commentID(id);
    }

    /**
     * Wraps a new comment's id in a CommentID response. It is shared by createComment and
     * createCommentAt.
     */
    private CommentID commentID(final int id) {
        return new CommentID() {
            @Override
            public Integer getCommentId() {
                return id;
            }
        };
    }

    @Override
    public CommentID createCommentAt(CreateCommentAtRequest req) {
        int id = getCollabService().createCommentAt(location(req.getLocation()), req.getComment());
        return commentID(id);
    }

    /**
     * Converts a request location into the matching service Location subclass based on its type.
     * Each case checks only the fields that type needs. REVIEW needs just reviewId. OVERALL adds
     * versionId. LINE adds lineNumber, and LABEL adds label. CONVERSATION needs only
     * conversationId. For example, a LINE location with reviewId 5, versionId 9 and lineNumber 12
     * becomes a LineLocation carrying those three values.
     */
    private com.welvitro.ccollab.service.api.v7001.data.Location location(Location location) {
        notNull("location", location);
        // The type is checked before the switch because it selects which fields are required.
        LocationType locationType = notNull("type", location.getType());

        com.welvitro.ccollab.service.api.v7001.data.Location soapLocation;
        switch (locationType) {
            case CONVERSATION: {
                ConversationLocation cl = new ConversationLocation();
                cl.setConversationID(notNull("conversationId", location.getConversationId()));
                soapLocation = cl;
                break;
            }

            case COORDINATE: {
                CoordLocation coord = new CoordLocation();
                coord.setReviewID(notNull("reviewId", location.getReviewId()));
                coord.setVersionID(notNull("versionId", location.getVersionId()));
                coord.setX(notNull("x", location.getX()));
                coord.setY(notNull("y", location.getY()));
                coord.setPage(notNull("pageNumber", location.getPageNumber()));
                // pinNumber is the only coordinate field that is not checked, so a missing pin
                // number is passed on as given.
                coord.setPinNumber(location.getPinNumber());
                soapLocation = coord;
                break;
            }

            case LABEL: {
                LabelLocation lbl = new LabelLocation();
                lbl.setReviewID(notNull("reviewId", location.getReviewId()));
                lbl.setVersionID(notNull("versionId", location.getVersionId()));
                lbl.setLabel(notNull("label", location.getLabel()));
                soapLocation = lbl;
                break;
            }

            case LINE: {
                LineLocation ll = new LineLocation();
                ll.setReviewID(notNull("reviewId", location.getReviewId()));
                ll.setVersionID(notNull("versionId", location.getVersionId()));
                ll.setLineNumber(notNull("lineNumber", location.getLineNumber()));
                soapLocation = ll;
                break;
            }

            case OVERALL: {
                OverallLocation oa = new OverallLocation();
                oa.setReviewID(notNull("reviewId", location.getReviewId()));
                oa.setVersionID(notNull("versionId", location.getVersionId()));
                soapLocation = oa;
                break;
            }

            case REVIEW: {
                ReviewLocation rl = new ReviewLocation();
                rl.setReviewID(notNull("reviewId", location.getReviewId()));
                soapLocation = rl;
                break;
            }

            // This is reached only for a LocationType constant that has no case above. It is
            // reported as a server error because the request itself was well formed.
            default:
                throw new JsonError("ServerError", "Don't know how to handle LocationType: " + locationType.name());
        }

        return soapLocation;
    }

    @Override
    public void redactComment(RedactCommentRequest req) {
        getCollabService().redactComment(notNull("commentId", req.getCommentId()));
    }

    @Override
    public DefectID createDefect(CreateDefectRequest req) {
        // The custom field list is optional here. A missing list becomes null through
        // customFields, while an empty list stays empty.
        int id = getCollabService().createDefect(
                notNull("reviewId", req.getReviewId()),
                req.getComment(),
                customFields(req.getCustomFields()));

        return defectID(id);
    }

    /**
     * Wraps a new defect's id in a DefectID response. It is shared by createDefect and
     * createDefectAt.
     */
    private DefectID defectID(final int id) {
        return new DefectID() {
            @Override
            public Integer getDefectId() {
                return id;
            }
        };
    }

    @Override
    public DefectID createDefectAt(CreateDefectAtRequest req) {
        // location() runs first, so a malformed location is rejected before the service is asked
        // to create the defect.
        int id = getCollabService().createDefectAt(
                location(req.getLocation()),
                req.getComment(),
                customFields(req.getCustomFields()));
        return defectID(id);
    }

    @Override
    public void updateDefect(UpdateDefectRequest req) {
        getCollabService().updateDefect(
                notNull("defectId", req.getDefectId()),
                req.getComment(),
                customFields(req.getCustomFields()));
    }

    @Override
    public void markDefectFixed(DefectID request) {
        getCollabService().markDefectFixed(notNull("defectId", request.getDefectId()));
    }

    @Override
    public void markDefectExternal(MarkDefectExternalRequest req) {
        getCollabService().markDefectExternal(
                notNull("defectId", req.getDefectId()),
                req.getExternalName());
    }

    @Override
    public void markDefectNotExternal(DefectID req) {
        getCollabService().markDefectNotExternal(notNull("defectId", req.getDefectId()));
    }

    @Override
    public void markDefectOpen(DefectID req) {
        getCollabService().markDefectOpen(notNull("defectId", req.getDefectId()));
    }

    @Override
    public void deleteDefect(DefectID req) {
        getCollabService().deleteDefect(notNull("defectId", req.getDefectId()));
    }

    @Override
    public void markConversationRead(ConversationID req) {
        getCollabService().markConversationRead(notNull("conversationId", req.getConversationId()));
    }

    @Override
    public void acceptAt(AcceptAtRequest req) {
        getCollabService().acceptAt(location(req.getLocation()));
    }

    @Override
    public ActionItemsResponse getActionItems() {
        // Each service item is wrapped in an adapter that reads its text when the getter is
        // called, not when it is wrapped. The result list keeps the service's order and size.
        ArrayList<com.welvitro.ccollab.service.api.v7001.data.ActionItem> items = getCollabService().getActionItems();
        List<ActionItem> actionItems = Lists.newArrayListWithCapacity(items.size());
        for (final com.welvitro.ccollab.service.api.v7001.data.ActionItem item : items) {
            ActionItem ai = new ActionItem() {
                @Override
                public String getText() {
                    return item.getText();
                }

                @Override
                public String getNextActionText() {
                    return item.getNextActionText();
                }
            };

            actionItems.add(ai);
        }

        return new ActionItemsResponse() {
            @Override
            public List<ActionItem> getActionItems() {
                return actionItems;
            }
        };
    }

    @Override
    public UserInfo getCurrentUser() {
        // The returned UserInfo delegates to the service's User object, so login and full name are
        // read from it on each call.
        final User user = getCollabService().getCurrentUser();
        return new UserInfo() {
            @Override
            public String getLogin() {
                return user.getLogin();
            }

            @Override
            public String getFullName() {
                return user.getFullName();
            }
        };
    }
}
