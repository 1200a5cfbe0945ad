/*
 * Implements the version-7001 collaboration service on top of the engine's data model. Most calls
 * follow one path: resolve the caller with requireTicketedUser, then load and access-check the
 * target review, defect or comment with the private lookup helpers. Next they check arguments and
 * permissions against the model's whyIsNotAllowed... reasons, and finally hand the change to
 * Workflow or save the entity directly. Collab7001DMConverter turns API locations into a review
 * ID, version ID and locator, and maps custom fields, specs and result objects between API and
 * model types. Group queries build a parent/child forest and flatten it depth-first with indent
 * levels. The class keeps no fields; the ticketed user, password check and engine all come from
 * the subclass.
 */
package com.welvitro.ccollab.service.impl.v7001;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.JiraAssignment;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.UserVersionAction;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.impl.DMGroup;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraLegacyConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.JiraService;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.ccollab.service.api.v7001.CodeCollaborator;
import com.welvitro.ccollab.service.api.v7001.NotAuthorizedException;
import com.welvitro.ccollab.service.api.v7001.ServerNotInitializedException;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;
import com.welvitro.ccollab.service.api.v7001.data.ActionItem;
import com.welvitro.ccollab.service.api.v7001.data.ConversationLocation;
import com.welvitro.ccollab.service.api.v7001.data.CustomField;
import com.welvitro.ccollab.service.api.v7001.data.GroupsList;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.PoolAssignmentBySpec;
import com.welvitro.ccollab.service.api.v7001.data.ReviewLocation;
import com.welvitro.ccollab.service.api.v7001.data.UserAssignmentBySpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.ActivityTypeSpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.DisplayChangeListAsSpec;
import com.welvitro.ccollab.service.api.v7001.data.spec.ReviewAccessSpec;
import com.welvitro.util.SmartBearUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of CodeCollaborator service, compatible with API version 7001.
 */
public abstract class Collab7001 implements CodeCollaborator {

    /**
     * The authenticator returns null on success or an error text on failure. A login that
     * authenticates but has no user record in the engine is still refused, so a ticket is only
     * issued for a user the engine can load. The returned string is the UID of a ticket issued
     * with the default time-to-live.
     */
    public String getLoginTicket(String login, String password) {
        String errorMsg = com.welvitro.ccollab.auth.UserAuthenticators.getUserAuthenticator().authenticateUser(login, password);
        if (errorMsg != null) {
            throw new NotAuthorizedException(errorMsg);
        }
        if (getEngine().userByLogin(login) == null) {
            throw new NotAuthorizedException("Could not find user " + login);
        }
        return new com.welvitro.ccollab.AuthTicketManager(getEngine()).issueTicketWithDefaultTtl(login).getUid();
    }

    /**
     * Only NotAuthorizedException is turned into false; any other exception from
     * requireTicketedUser still propagates to the caller.
     */
    public boolean checkLoginTicket() {
        try {
            requireTicketedUser();
        } catch (NotAuthorizedException ex) {
            return false;
        }
        return true;
    }

    public String getProductVersion() {
        return Product.current.getProductVersionNumber();
    }

    /**
     * The review comes from getReview, which has already checked that the actor may access its
     * content; Workflow then attaches the URLs together with the upload comment, acting as the
     * actor.
     */
    public void addReviewURLs(int reviewID, ArrayList<String> urls, String uploadComments) {
        final User actor = requireTicketedUser();
        final Review review = getReview(reviewID, actor);
        if (review == null) {
            throw new RuntimeException("Unknown review #" + reviewID);
        }
        Workflow.addURLs(actor, review, urls, uploadComments);
    }

    public void cancelReview(int reviewID) throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        final User actor = requireTicketedUser();
        final Review review = getReview(reviewID, actor);
        // The review supplies both the yes/no answer and the reason text, and that text becomes
        // the ServiceException message.
        if (!review.isAllowedToCancelReview(actor)) {
            throw new ServiceException(review.whyIsNotAllowedToCancelReview(actor));
        }
        Workflow.cancelReview(actor, review);
    }

    /**
     * Returns the ID of a new, saved review whose creator is either the caller or, for
     * administrators, another named user.
     */
    public int createReview(String userLogin) throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        final User actor = requireTicketedUser();
        User creator = actor;
        // A null login, or one equal to the caller's login ignoring case, makes the caller the
        // creator with no admin check. For example, actor "alice" passing "ALICE" creates the
        // review as alice. Any other login requires admin rights and an existing user.
        if (null != userLogin && !actor.getLogin().equalsIgnoreCase(userLogin)) {
            if (!actor.isAdministrator()) {
                throw new ServiceException("Must be authenticated as an administrator to create a review for a different user.");
            }
            creator = getEngine().userByLogin(userLogin);
            if (null == creator) {
                throw new ServiceException("User with login '" + userLogin + "' does not exist.");
            }
        }
        // A null or empty reason means the creator may take part in reviews; any other text is
        // reported together with the creator's display name.
        String whyNot = creator.getWhyNotAllowedToReview();
        if (!Strings.isNullOrEmpty(whyNot)) {
            throw new ServiceException("User '" + creator.getDisplayName() + "' not allowed to create Reviews: " + whyNot);
        }
        // The review is saved before its ID is read, so the returned ID belongs to a persisted
        // review.
        Review review = getEngine().reviewCreate(creator, "Untitled Review");
        review.save();
        return review.getId();
    }

    /**
     * Only the most recent version of each file in the review is searched. Four passes run in
     * turn, from exact match to case-insensitive suffix match, and the first pass with any match
     * decides the result. More than one match in a pass throws instead of falling through to a
     * looser pass.
     */
    public int findLatestVersion(int reviewID, String filePath) throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        // A null or empty path is refused before the caller's ticket is checked, so the suffix
        // passes never test against an empty string.
        if (StringUtils.isEmpty(filePath)) {
            throw new ServiceException("filePath may not be null.");
        }

        User actor = requireTicketedUser();
        Review review = getReview(reviewID, actor);
        List<Version> mostRecentVersions = review.getMostRecentVersions();

        // Try progressively looser matches: exact, case-insensitive, suffix, case-insensitive suffix.
        Collection<Version> matches;

        // Each pass subclasses VersionFilePathPredicate and supplies only the comparison on the
        // version's path string. Collections2.filter returns a filtered view, so size() and
        // getFirstObject both walk the version list.
        matches = Collections2.filter(mostRecentVersions, new VersionFilePathPredicate() {
            @Override
            protected boolean apply(String versionPath) {
                return filePath.equals(versionPath);
            }
        });
        if (matches.size() > 1) {
            throw new ServiceException("Multiple (" + matches.size() + ") files in this review have the exact path '" + filePath + "' - specify 'version' instead of 'file' to disambiguate");
        } else if (!matches.isEmpty()) {
            // Example: filePath "src/A.java" against versions "src/A.java" and "lib/src/A.java"
            // matches only the first exactly, so its ID is returned without reaching the suffix
            // passes.
            return SmartBearUtils.getFirstObject(matches).getId();
        }

        matches = Collections2.filter(mostRecentVersions, new VersionFilePathPredicate() {
            @Override
            protected boolean apply(String versionPath) {
                return filePath.equalsIgnoreCase(versionPath);
            }
        });
        if (matches.size() > 1) {
            throw new ServiceException("Multiple (" + matches.size() + ") files in this review have the path '" + filePath + "' (case insensitive) - specify exact case of the path to disambiguate");
        } else if (!matches.isEmpty()) {
            return SmartBearUtils.getFirstObject(matches).getId();
        }


        // defaultString treats a null version path as "", which cannot end with the non-empty
        // filePath. Example: filePath "A.java" against "src/A.java" and "lib/A.java" fails both
        // exact passes and then matches twice here, so the call throws and asks for the full path.
        matches = Collections2.filter(mostRecentVersions, new VersionFilePathPredicate() {
            @Override
            protected boolean apply(String versionPath) {
                return StringUtils.defaultString(versionPath).endsWith(filePath);
            }
        });
        if (matches.size() > 1) {
            throw new ServiceException("Multiple (" + matches.size() + ") files in this review end with the path '" + filePath + "' - specify the full path to disambiguate");
        } else if (!matches.isEmpty()) {
            return SmartBearUtils.getFirstObject(matches).getId();
        }

        // Last resort: a suffix match that ignores case. When this pass also finds nothing, the
        // error names the review through its display text.
        matches = Collections2.filter(mostRecentVersions, new VersionFilePathPredicate() {
            @Override
            protected boolean apply(String versionPath) {
                return com.welvitro.util.Strings.endsWithIgnoreCase(StringUtils.defaultString(versionPath), filePath);
            }
        });

        if (matches.size() > 1) {
            throw new ServiceException("Multiple (" + matches.size() + ") files in this review end with the path '" + filePath + "' (case insensitive) - specify correct case of path to disambiguate");
        } else if (!matches.isEmpty()) {
            return SmartBearUtils.getFirstObject(matches).getId();
        } else {
            throw new ServiceException("Could not find file in " + review.getDisplayText(true) +
                    " with path '" + filePath + "'");
        }
    }

    /**
     * Modify permission is checked before the version is looked up. The version must belong to
     * this review, or getVersionRequired throws.
     */
    public void setAnnotation(int reviewID, int versionID, String comment) throws ServiceException {
        User actor = requireTicketedUser();
        Review review = getReview(reviewID, actor);
        String reason = review.whyIsNotAllowedToModify(actor);
        if (reason != null) {
            throw new ServiceException(reason);
        }
        Version version = getVersionRequired(review, versionID);
        Workflow.annotateVersion(review, actor, version, comment);
    }


    /**
     * A review-level comment: the ID is wrapped in a ReviewLocation, so the converter yields no
     * version ID and the comment is attached to the review rather than to a file.
     */
    public int createComment(int reviewID, String comment) throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        ReviewLocation rl = new ReviewLocation();
        rl.setReviewID(reviewID);
        return createCommentAt(rl, comment);
    }

    /**
     * Same as the three-argument form, with no conversation given.
     */
    public int createCommentAt(Location location, String comment) {
        return createCommentAt(location, comment, null);
    }

    /**
     * The converter decodes the API location into a review ID, an optional version ID and a
     * locator. A missing review ID is an error. A null version ID means no version is passed, and
     * a null conversation ID means no conversation is passed. The int returned by
     * Workflow.addComment becomes the call's result.
     */
    public int createCommentAt(Location location, String comment, Integer conversationId) {
        User actor = requireTicketedUser();
        Engine engine = actor.getEngine();

        Collab7001DMConverter.LocationData locationData = Collab7001DMConverter.convert(location, engine);
        // Both the review and the version come from the location itself, not from a separate
        // argument, so the location alone picks the target.
        Integer reviewID = locationData.getReviewID();
        if (reviewID == null) {
            throw new ServiceException("reviewID is required");
        }
        Review review = getReview(reviewID, actor);
        ILocator locator = locationData.getLocator();
        Version version = getVersion(review, locationData.getVersionID());

        Conversation conversation = resolveConversation(engine, conversationId);

        return Workflow.addComment(review, actor, version, locator, comment, conversation);
    }

    /**
     * getComment checks only that the comment exists, loading it through the actor's engine;
     * Workflow.redactComment receives the actor with it.
     */
    public void redactComment(final int commentId) {
        final User actor = requireTicketedUser();
        Workflow.redactComment(actor, getComment(actor, commentId));
    }

    /**
     * Accepts at review level by wrapping the ID in a ReviewLocation, the same way createComment
     * does.
     */
    public void accept(int reviewID) {
        ReviewLocation rl = new ReviewLocation();
        rl.setReviewID(reviewID);
        acceptAt(rl);
    }

    /**
     * The location here carries only a conversation ID; the converter has to supply the review ID
     * from it, or acceptAt throws "reviewID is required".
     */
    public void acceptConversation(int conversationId) {
        ConversationLocation cl = new ConversationLocation();
        cl.setConversationID(conversationId);
        acceptAt(cl);
    }

    public void acceptAt(Location location) throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        acceptAt(location, null);
    }

    /**
     * Follows the same resolution steps as createCommentAt, but records an acceptance through
     * Workflow.addCommentAccept and returns nothing.
     */
    public void acceptAt(Location location, Integer conversationId) throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        User actor = requireTicketedUser();
        Engine engine = actor.getEngine();

        Collab7001DMConverter.LocationData ld = Collab7001DMConverter.convert(location, engine);
        ILocator locator = ld.getLocator();
        Integer reviewID = ld.getReviewID();
        if (reviewID == null) {
            throw new ServiceException("reviewID is required");
        }
        Review review = getReview(reviewID, actor);
        Version version = getVersion(review, ld.getVersionID());
        Conversation conversation = resolveConversation(engine, conversationId);
        Workflow.addCommentAccept(review, actor, version, locator, conversation);
    }

    /**
     * The conversation ID goes straight to Workflow without being loaded or checked here.
     */
    public void markConversationRead(final int conversationId) {
        final User actor = requireTicketedUser();
        Workflow.markConversationRead(actor, conversationId);
    }

    /**
     * This method acts the same as createDefectAt, but uses the reviewID as the location.
     *
     * @param reviewID ID of the review
     * @param comment  descriptive text
     */
    @Deprecated
    public int createDefect(int reviewID, String comment, ArrayList<CustomField> customFields)
            throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        // Builds a review-level location so the defect carries no version or locator.
        ReviewLocation rl = new ReviewLocation();
        rl.setReviewID(reviewID);
        return createDefectAt(rl, comment, customFields);
    }

    /**
     * Add a new Defect to the given location.
     *
     * @param location object specifying the location
     * @param comment  descriptive text
     */
    public int createDefectAt(Location location, String comment, ArrayList<CustomField> customFields)
            throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        return createDefectAt(location, comment, customFields, null);
    }

    /**
     * Order of checks: decode the location, check access to the review, require defect text,
     * compare the template's required field names with the keys given, convert the fields, and
     * check the converted map again. Any failure throws before Workflow.addDefect is called.
     */
    public int createDefectAt(Location location, String comment, ArrayList<CustomField> customFields, Integer conversationId)
            throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        User actor = requireTicketedUser();
        Engine engine = actor.getEngine();
        Collab7001DMConverter.LocationData ld = Collab7001DMConverter.convert(location, engine);
        Integer reviewID = ld.getReviewID();
        if (reviewID == null) {
            throw new ServiceException("reviewID is required");
        }
        Review review = getReview(reviewID, actor);
        if (comment == null) {
            throw new ServiceException("The defect text is required.");
        }
        // A null list is treated as empty, so a template with required fields still makes the call
        // fail with a clear list of what is missing.
        customFields = null == customFields ? new ArrayList<CustomField>() : customFields;
        Set<String> reviewTemplateRequiredCustomFieldNames = new HashSet<String>();
        // Collects the titles of required defect fields from the review's template; the
        // CustomField keys are matched against these titles.
        for (MetaDataDescription mdd : review.getTemplate().getDefectFieldDescriptions(true)) {
            if (mdd.isRequired()) {
                reviewTemplateRequiredCustomFieldNames.add(mdd.getTitle());
            }
        }
        Set<String> customFieldNamesPresent = new HashSet<String>();
        for (CustomField cf : customFields) {
            customFieldNamesPresent.add(cf.getKey());
        }
        // Sets.difference gives the required titles that have no key among the given fields.
        // Example: required {Severity, Type} and keys {Severity} give the message "Missing
        // required custom field(s): Type".
        Sets.SetView<String> missingFields = Sets.difference(reviewTemplateRequiredCustomFieldNames, customFieldNamesPresent);
        if (!missingFields.isEmpty()) {
            throw new ServiceException("Missing required custom field(s): " + Joiner.on(", ").join(missingFields));
        }
        ILocator locator = ld.getLocator();
        Version version = getVersion(review, ld.getVersionID());
        // The template's default defect-field object tells the converter which fields exist and
        // supplies the defaults used by the second check below.
        MetaDataObject mdo = review.getTemplate().getUserDefinedDefectFieldDefaults();
        Map<String, Object> metaData = Collab7001DMConverter.convert(customFields, mdo);
        // This second check works on the converted map, after the name check above, and looks at
        // every field of the default object.
        checkRequiredCustomFieldsPresent(metaData, mdo);
        // An unknown conversation ID yields null here rather than an error, as resolveConversation
        // shows.
        Conversation conversation = resolveConversation(engine, conversationId);

        return Workflow.addDefect(review, actor, version, locator, comment, metaData, conversation);
    }

    /**
     * Examines every field described by mdo whose title is not a key of metaData. Multi-selection
     * fields are skipped. String fields pass only if mdo holds a non-null default that
     * validateInput accepts. Fields of any other type are reported. All problems are gathered
     * first and thrown as one ServiceException with one line per field.
     */
    private void checkRequiredCustomFieldsPresent(Map<String, Object> metaData, MetaDataObject mdo) throws ServiceException {
        List<String> errors = new ArrayList<String>();
        List<MetaDataDescription> fields = mdo.getFields();
        for (MetaDataDescription field : fields) {
            String fieldName = field.getTitle();
            // A field present in the converted map is accepted here whatever its value; the value
            // is not validated by this method.
            if (metaData.containsKey(fieldName)) {
                continue;
            }
            switch (field.getType()) {
                case MULTI_SELECTION:
                    // Probably ok, do nothing..
                    continue;
                case STRING:
                case STRINGBIG:
                    // check default value
                    String defaultValue = mdo.getString(fieldName);
                    // A non-null result from validateInput is treated as a rejection of the
                    // default. Example: a STRING field with no entry in metaData and a null
                    // default adds "The field "X" is required."
                    if (defaultValue == null || field.validateInput(defaultValue) != null) {
                        errors.add("The field \"" + fieldName + "\" is required.");
                    }
                    break;
                default:
                    errors.add("The field \"" + fieldName + "\" is required.");
            }
        }

        // Nothing is thrown when every field is present or excused.
        if (errors.size() > 0) {
            throw new ServiceException(Joiner.on("\n").join(errors));
        }
    }

    /**
     * Loads the defect with a modify-permission check, then maps the fields against the defect's
     * own field object rather than the template defaults.
     */
    public void updateDefect(int defectID, String comment, ArrayList<CustomField> customFields) {
        User actor = requireTicketedUser();
        Defect defect = getDefectForModify(defectID, actor);
        MetaDataObject mdo = defect.getUserDefinedFields();
        Map<String, Object> metaData = Collab7001DMConverter.convert(customFields, mdo);
        // A null comment becomes "" and is then trimmed, so Workflow.changeDefect always receives
        // non-null text without surrounding whitespace.
        comment = StringUtils.defaultString(comment);
        comment = StringUtils.trim(comment);
        Workflow.changeDefect(actor, defect, comment, metaData);
    }

    /**
     * Deletion uses the review's delete-defect permission check; the mark... methods below use the
     * modify-defect check.
     */
    public void deleteDefect(int defectID) {
        final User actor = requireTicketedUser();
        //noinspection ConstantConditions
        Workflow.deleteDefect(actor, getDefectForDelete(defectID, actor));
    }

    /**
     * Marks the defect as external under the given name, after the modify-permission check.
     */
    public void markDefectExternal(int defectID, String externalName) {
        final User actor = requireTicketedUser();
        //noinspection ConstantConditions
        Workflow.markDefectExternal(actor, getDefectForModify(defectID, actor), externalName);
    }

    /**
     * Marks the defect fixed, after the modify-permission check.
     */
    public void markDefectFixed(int defectID) {
        final User actor = requireTicketedUser();
        //noinspection ConstantConditions
        Workflow.markDefectFixed(actor, getDefectForModify(defectID, actor));
    }

    /**
     * Clears the external mark, after the modify-permission check.
     */
    public void markDefectNotExternal(int defectID) {
        final User actor = requireTicketedUser();
        //noinspection ConstantConditions
        Workflow.markDefectNotExternal(actor, getDefectForModify(defectID, actor));
    }

    /**
     * Reopens the defect, after the modify-permission check.
     */
    public void markDefectOpen(final int defectID) {
        final User actor = requireTicketedUser();
        //noinspection ConstantConditions
        Workflow.markDefectOpen(actor, getDefectForModify(defectID, actor));
    }

    /**
     * Deletion is allowed only in the planning phase and only for users who may cancel the review;
     * both checks run before the trigger fires.
     */
    public void deleteReview(final int reviewID) throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        final User actor = requireTicketedUser();
        final Review review = getReview(reviewID, actor);
        if (review.getPhase() != Phase.PLANNING) {
            throw new ServiceException("Reviews can only be deleted if they're still in the planning phase.  (" +
                    review.getDisplayText(true) + " is in the " + review.getPhase().getName() + " phase)");
        }
        if (!review.isAllowedToCancelReview(actor)) {
            throw new ServiceException(review.whyIsNotAllowedToCancelReview(actor));
        }
        // The deletion trigger runs while the review still exists. An exception from it is logged
        // as a warning and swallowed, so a failing trigger does not block the delete.
        try {
            TriggerFactory.getTriggers().reviewDeleted(review);
        } catch (Exception e) {
            review.getEngine().getLog().warn("Phase changing trigger threw an exception: ", e);
        }
        review.delete();
    }

    /**
     * Each null argument leaves its property unchanged. The properties are set in order and saved
     * once at the end. A failed check throws before review.save(), after earlier setters have
     * already changed the in-memory review; for example, a valid title followed by an unknown
     * group GUID throws with the title already set on the object.
     */
    public void updateReview(final int reviewID, final String title, final String groupGuid, Date deadline,
                             DisplayChangeListAsSpec displayChangeListAs, ReviewAccessSpec restrictAccess, final String templateName)
            throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        User actor = requireTicketedUser();
        Review review = getReview(reviewID, actor);

        if (null != title) {
            review.setTitle(title);
        }

        // The group must exist, must not be reporting-only, must be active, and must be one the
        // engine lets this actor associate with reviews; the checks run in that order.
        if (null != groupGuid) {
            GroupDescription groupDesc = getEngine().groupByGuid(groupGuid);
            if (groupDesc == null) {
                throw new ServiceException("Unknown Group guid '" + groupGuid + "': Group may have been deleted");
            }
            if (groupDesc.isReportingOnly()) {
                throw new ServiceException("This group can not be associated with Reviews.");
            }
            if (!groupDesc.isActive()) {
                throw new ServiceException("Disabled groups cannot be associated with a review.");
            }
            if (!getEngine().groupCanBeAssociatedWithReviewByUser(actor, groupDesc)) {
                throw new ServiceException("You must be an administrator to access that group.");
            }
            review.setGroup(groupDesc);
        }

        if (null != deadline) {
            review.setDeadline(deadline);
        }

        // The API spec is converted to a model access value, which must be in the system-wide set
        // of allowed review-specific access levels.
        if (null != restrictAccess) {
            ReviewAccess reviewAccess = Collab7001DMConverter.convert(restrictAccess);
            Set<ReviewAccess> allowed = getEngine().getSystemGlobals().getAllowedReviewSpecificAccess();
            if (!allowed.contains(reviewAccess)) {
                throw new ServiceException("Supplied review access is not allowed: '" + reviewAccess.getDisplayName() + "'");
            }
            review.setReviewAccess(reviewAccess);
        }

        // The template is looked up by name and must exist and be active before it replaces the
        // review's template.
        if (null != templateName) {
            ReviewTemplate template = getEngine().reviewTemplateByName(templateName);
            if (null == template) {
                throw new ServiceException("Template '" + templateName + "' not found");
            }
            if (!template.isActive()) {
                throw new ServiceException("Template '" + template.getName() + "' is currently inactive");
            }
            review.setTemplate(template);
        }

        review.save();
    }

    /**
     * The field object comes from the review's template for this particular review, and Workflow
     * applies the converted values as the actor.
     */
    public void updateReviewCustomFields(int reviewID, ArrayList<CustomField> customFields) throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        User actor = requireTicketedUser();
        final Review review = getReview(reviewID, actor);
        MetaDataObject mdo = review.getTemplate().getUserDefinedReviewFields(review);
        Map<String, Object> metaData = Collab7001DMConverter.convert(customFields, mdo);
        Workflow.updateReviewCustomFields(actor, review, metaData);
    }

    public void startAnnotatingPhase(final int reviewID) throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        final User actor = requireTicketedUser();
        final Review review = getReview(reviewID, actor);
        // A null or empty reason means the actor may move the review into annotating; any other
        // text is thrown as the error.
        String whyNot = review.whyIsNotAllowedToAnnotateReview(actor);
        if (!Strings.isNullOrEmpty(whyNot)) {
            throw new ServiceException(whyNot);
        }

        Workflow.changeReviewPhase(actor, review, Phase.ANNOTATING);
    }

    /**
     * In a pre-inspection phase this finishes planning for the review. In later phases it finishes
     * only the caller's own assignment, so the caller must be a participant.
     */
    public void finishReviewPhase(final int reviewID, final ActivityTypeSpec finishedUntil)
            throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        final User actor = requireTicketedUser();
        Review review = getReview(reviewID, actor);
        if (null == review) {
            throw new ServiceException("No review found with ID: " + reviewID);
        }
        if (review.getPhase().isPreInspection()) {
            Workflow.finishPlanningPhase(actor, review);
        } else {
            final Assignment assignment = review.getAssignmentForUser(actor);
            if (assignment == null) {
                throw new ServiceException("User '" + actor.getLogin() + "' is not a participant in " +
                        review.getDisplayText(true));
            }
            // Turn spec into activity type and set to Any if it was null
            ActivityType until = ObjectUtils.defaultIfNull(Collab7001DMConverter.convert(finishedUntil), ActivityType.Any);
            Workflow.finishReview(assignment, until);
        }
    }

    /**
     * The participant is resolved by login before the caller's ticket is checked; the ticket and
     * review access are checked in doReviewParticipantsPoke.
     */
    public void pokeReviewParticipant(int reviewID, String participantLogin) {
        final User participant = getEngine().userByLogin(participantLogin);
        if (null == participant) {
            throw new ServiceException("User login '" + participantLogin + "' not found.");
        }
        doReviewParticipantPoke(reviewID, participant);
    }

    protected void doReviewParticipantPoke(final int reviewID, final User participant) {
        // Single-user form of the list version; it builds a one-element list so the same
        // participant checks apply.
        doReviewParticipantsPoke(reviewID, Collections.singletonList(participant));
    }

    /**
     * Every listed user must have an assignment in the review. The first user without one throws
     * before any assignment is poked, and the collected assignments are poked together.
     */
    protected void doReviewParticipantsPoke(final int reviewID, final List<User> participants) {
        final User actor = requireTicketedUser();
        final Review review = getReview(reviewID, actor);
        final List<Assignment> assignments = Lists.newArrayListWithExpectedSize(participants.size());
        for (User participant : participants) {
            Assignment assignment = review.getAssignmentForUser(participant);
            if (null == assignment) {
                throw new ServiceException("User '" + participant.getDisplayName() + "' is not a participant in " +
                        review.getDisplayText(false));
            }
            assignments.add(assignment);
        }
        pokeParticipantAssignments(actor, assignments);
    }

    /**
     * Two passes: every assignment is checked first, so one refusal leaves none poked. A blank
     * reason counts as permission.
     */
    private void pokeParticipantAssignments(final User actor, final List<Assignment> assignments) throws ServiceException {
        // Check all before poking any...
        for (Assignment assignment : assignments) {
            String whyNotAllowed = assignment.whyIsNotAllowedToBePokedBy(actor);
            if (StringUtils.isNotBlank(whyNotAllowed)) {
                throw new ServiceException(whyNotAllowed);
            }
        }
        for (Assignment assignment : assignments) {
            assignment.poke(actor);
        }
    }

    public void pokeReviewPoolParticipant(int reviewID, final String groupGuid) throws ServiceRuntimeException {
        final User actor = requireTicketedUser();
        final Review review = getReview(reviewID, actor);
        // Takes the first unassigned pool assignment whose pool group GUID equals groupGuid;
        // Objects.equal also lets a null groupGuid match a null GUID. The role is not considered
        // here.
        final Assignment assignment = Iterables.tryFind(review.getUnassignedReviewPoolAssignments(), new Predicate<Assignment>() {
            @Override
            public boolean apply(Assignment assignment) {
                return Objects.equal(groupGuid, assignment.getPoolGroup().getGuid());
            }
        }).orNull();
        if (assignment == null) {
            throw new ServiceException("No Review Pool assignments with Group guid '" + groupGuid +
                    "' are pending in Review " + review.getId());
        }
        pokeParticipantAssignments(actor, Collections.<Assignment>singletonList(assignment));
    }

    /**
     * The group must exist, and the role is resolved by system name within the review's own
     * template. Both are checked before Workflow creates the pool assignment.
     */
    public void createReviewPoolAssignment(int reviewID, String groupGuid, String roleSystemName) throws ServiceRuntimeException {
        final User actor = requireTicketedUser();
        final Review review = getReview(reviewID, actor);
        final GroupDescription group = getEngine().groupByGuid(groupGuid);
        if (group == null) {
            throw new ServiceException("Unknown Group guid '" + groupGuid + "': Group may have been deleted");
        }
        final Role role = getEngine().roleBySystemName(review.getTemplate(), roleSystemName);
        if (role == null) {
            throw new ServiceException("Role '" + roleSystemName + "' not found or not active");
        }
        Workflow.createReviewPoolAssignment(actor, review, group, role);
    }

    /**
     * Returns the first unassigned pool assignment that matches the group GUID exactly and the
     * role system name ignoring case; no match throws with both values in the message.
     */
    private static Assignment findReviewPoolAssignment(final Review review, final String groupGuid, final String roleSystemName) throws ServiceException {
        final Assignment matchingAssignment = Iterables.tryFind(review.getUnassignedReviewPoolAssignments(), new Predicate<Assignment>() {
            @Override
            public boolean apply(Assignment assignment) {
                return Objects.equal(groupGuid, assignment.getPoolGroup().getGuid()) &&
                        StringUtils.equalsIgnoreCase(roleSystemName, assignment.getRole().getSystemName());
            }
        }).orNull();
        if (matchingAssignment == null) {
            throw new ServiceException("No Review Pool assignments with Group guid '" + groupGuid +
                    "' and Role " + roleSystemName + " are pending in Review " + review.getId());
        }
        return matchingAssignment;
    }

    /**
     * Scans all assignments, not just unassigned ones, so it can tell "already taken" apart from
     * "not found". Example: two matching pool slots, the first held by a user and the second free,
     * lead to the second being taken. If every match has a user, the "already taken" error is
     * thrown.
     */
    public void takeReviewPoolAssignment(final int reviewID, final String groupGuid, final String roleSystemName) throws ServiceRuntimeException {
        final User actor = requireTicketedUser();
        final Review review = getReview(reviewID, actor);
        boolean foundMatchingAssignment = false;
        for (Assignment assignment : review.getAllAssignments()) {
            // The null check on the pool group comes first, since user assignments without a pool
            // group are in the same list.
            if (assignment.getPoolGroup() != null && Objects.equal(groupGuid, assignment.getPoolGroup().getGuid()) &&
                    StringUtils.equalsIgnoreCase(roleSystemName, assignment.getRole().getSystemName())) {
                foundMatchingAssignment = true;
                if (assignment.getUser() == null) {
                    Workflow.takeReviewPoolAssignment(actor, assignment);
                    return;
                }
            }
        }
        if (foundMatchingAssignment) {
            throw new ServiceException("This Review Pool selection has already been taken.");
        }
        throw new ServiceException("No Review Pool assignments with Group guid '" + groupGuid +
                "' and Role " + roleSystemName + " were found in Review " + review.getId());
    }

    public void removeReviewPoolAssignment(int reviewID, String groupGuid, String roleSystemName) throws ServiceRuntimeException {
        final User actor = requireTicketedUser();
        final Review review = getReview(reviewID, actor);
        Assignment matchingAssignment = findReviewPoolAssignment(review, groupGuid, roleSystemName);
        Workflow.assignmentRemove(actor, review, matchingAssignment);
    }

    /**
     * Every user and pool spec is resolved and validated before the review is touched, so a bad
     * spec leaves the assignments unchanged. A null list is passed on as an empty one. User
     * assignments are set before pool assignments, and the method itself never calls save.
     */
    public void setAssignments(final int reviewId, final ArrayList<UserAssignmentBySpec> userAssignmentSpecs, final ArrayList<PoolAssignmentBySpec> poolAssignmentSpecs) throws ServiceRuntimeException {
        User actor = requireTicketedUser();
        final Review review = getReview(reviewId, actor);

        List<Review.PoolAssignmentInfo> poolAssignments = new ArrayList<Review.PoolAssignmentInfo>();
        List<Review.AssignmentInfo> userAssignments = new ArrayList<Review.AssignmentInfo>();

        if (userAssignmentSpecs != null) {
            for (UserAssignmentBySpec spec : userAssignmentSpecs) {
                User user = getEngine().userByLogin(spec.getUserLogin());
                if (user == null) {
                    throw new ServiceException("There is no user with the login: " + spec.getUserLogin());
                }
                // Roles are resolved within the review's current template, so a role name valid in
                // another template is refused here.
                Role role = getEngine().roleBySystemName(review.getTemplate(), spec.getRoleSystemName());
                if (role == null) {
                    throw new ServiceException("There is no role with the system name " + spec.getRoleSystemName() + " in the review template " + review.getTemplate().getName());
                }
                Review.AssignmentInfo assignment = new Review.AssignmentInfo(user, role);
                userAssignments.add(assignment);
            }
        }

        if (poolAssignmentSpecs != null) {
            for (PoolAssignmentBySpec spec : poolAssignmentSpecs) {
                String poolGroupGuid = spec.getGroupGuid();
                String roleSystemName = spec.getRoleSystemName();
                // A pool group must exist, be active and be a review pool; the role is then
                // resolved in the review's template.
                GroupDescription group = getEngine().groupByGuid(poolGroupGuid);
                if (group == null) {
                    throw new ServiceException("There does not exist a group with the guid: " + poolGroupGuid);
                }
                if (!group.isActive()) {
                    throw new ServiceException("The group with guid " + poolGroupGuid + " and name " + group.getDisplayName() + " is not an active group");
                }
                if (!group.isReviewPool()) {
                    throw new ServiceException("The group with guid " + poolGroupGuid + " and name " + group.getDisplayName() + " is not a review pool");
                }
                Role role = getEngine().roleBySystemName(review.getTemplate(), roleSystemName);
                if (role == null) {
                    throw new ServiceException("The role with system name " + roleSystemName + " does not exist in the current in use template");
                }
                Review.PoolAssignmentInfo info = new Review.PoolAssignmentInfo(group, role);
                poolAssignments.add(info);
            }
        }
        review.setAssignments(userAssignments);
        review.setPoolAssignments(actor, poolAssignments);
    }

    public void rejectReview(int reviewID, String reason) throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        User actor = requireTicketedUser();
        final Review review = getReview(reviewID, actor);
        // Only a null reason permits the rejection here, whereas reopen and uncancel also accept
        // an empty reason.
        String whyNot = review.whyIsNotAllowedToRejectReview(actor);
        if (whyNot != null) {
            throw new ServiceException(whyNot);
        }
        Workflow.rejectReview(actor, review, reason);
    }

    public void reopenReview(final int reviewID) throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        final User actor = requireTicketedUser();
        final Review review = getReview(reviewID, actor);
        // A null or empty reason means reopening is allowed.
        String reason = review.whyIsNotAllowedToReopenReview(actor);
        if (null != reason && !StringUtils.isEmpty(reason)) {
            throw new ServiceException(reason);
        }
        Workflow.reopenReview(actor, review);
    }

    public void uncancelReview(final int reviewID) throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        final User actor = requireTicketedUser();
        final Review review = getReview(reviewID, actor);
        // A null or empty reason means uncancelling is allowed.
        String reason = review.whyIsNotAllowedToUncancelReview(actor);
        if (null != reason && !StringUtils.isEmpty(reason)) {
            throw new ServiceException(reason);
        }
        Workflow.uncancelReview(actor, review);
    }

    /**
     * The spec is converted before the participant check, with null becoming ActivityType.Any.
     * Only the caller's own assignment is put into the waiting state.
     */
    public void waitReview(int reviewID, ActivityTypeSpec waitingUntil) throws NotAuthorizedException, ServerNotInitializedException, ServiceException {
        User actor = requireTicketedUser();
        Review review = getReview(reviewID, actor);
        // Turn spec into activity type and set to Any if it was null
        ActivityType until = ObjectUtils.defaultIfNull(Collab7001DMConverter.convert(waitingUntil), ActivityType.Any);
        final Assignment assignment = review.getAssignmentForUser(actor);
        if (assignment == null) {
            throw new ServiceException("User '" + actor.getLogin() + "' is not a participant in " +
                    review.getDisplayText(true));
        }
        Workflow.waitForResponse(assignment, until);
    }

    public com.welvitro.ccollab.service.api.v7001.data.User getCurrentUser() {
        // Converts the ticketed model user into the API user type.
        return Collab7001DMConverter.convert(requireTicketedUser());
    }

    /**
     * Each model action item is converted one to one, and the output keeps the order of
     * user.getActionItems().
     */
    public ArrayList<ActionItem> getActionItems() {
        User user = requireTicketedUser();
        List<com.welvitro.ccollab.datamodel.ActionItem> actionItems = user.getActionItems();
        ArrayList<ActionItem> out = Lists.newArrayListWithExpectedSize(actionItems.size());
        for (com.welvitro.ccollab.datamodel.ActionItem actionItem : actionItems) {
            out.add(Collab7001DMConverter.convert(actionItem));
        }
        return out;
    }

    /**
     * No ticket is required. All groups the engine finds are considered, a group is kept only if
     * it is active and a review pool, and the result is built as a forest.
     */
    public GroupsList getPoolGroupsList() throws NotAuthorizedException, ServerNotInitializedException {
        final Predicate<GroupDescription> include = new Predicate<GroupDescription>() {
            @Override
            public boolean apply(GroupDescription group) {
                return group.isActive() && group.isReviewPool();
            }
        };
        Set<GroupDescription> groups = Sets.newHashSet(getEngine().groupsFind());
        com.welvitro.ccollab.datamodel.client.unversioned.GroupsList pools = buildGroupsList(groups, include);
        return Collab7001DMConverter.convert(pools);
    }

    /**
     * Uses the review's group when the product supports groups and one is set, and otherwise the
     * built-in all-users group. That group's GUID is then forced into the list even if the normal
     * filter would drop it.
     */
    public GroupsList getGroupsList(int reviewId) {
        final User actor = requireTicketedUser();
        final Review review = getReview(reviewId, actor);
        if (review == null) {
            throw new RuntimeException("Unknown review #" + reviewId);
        }

        DMGroup group;
        if (Product.getFeatures().supportsGroups() && review.getGroup() != null) {
            group = ServerDMFactory.newGroup(review.getGroup());
        } else {
            group = ServerDMFactory.newGroup(review.getEngine().groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS));
        }

        // A null group gives a null GUID, and generateGroupsList then applies only its base
        // filter.
        String gUid = group == null ? null : group.getGuid();
        com.welvitro.ccollab.datamodel.client.unversioned.GroupsList groupsList = generateGroupsList(gUid);
        return Collab7001DMConverter.convert(groupsList);
    }

    /**
     * Starts from the groups the caller may associate with reviews and keeps those that are active
     * and not reporting-only. A given GUID also admits the group it resolves to, through the
     * or-combined equality predicate.
     */
    public com.welvitro.ccollab.datamodel.client.unversioned.GroupsList generateGroupsList(String gUid) {
        Set<GroupDescription> groups = getEngine().groupsUserCanAssociateWithReviews(requireTicketedUser());

        Predicate<GroupDescription> include = new Predicate<GroupDescription>() {

            @Override
            public boolean apply(GroupDescription group) {
                return group.isActive() && !group.isReportingOnly();
            }
        };

        if (gUid != null) {
            Predicate<GroupDescription> filter = Predicates.equalTo(getEngine().groupByGuid(gUid));
            include = Predicates.or(include, filter);
        }

        return buildGroupsList(groups, include);
    }

    /**
     * groupsRelateParents links each group to its parents, and toTree turns that into a map from
     * parent to children, with the null key holding the roots. A depth-first walk from the roots
     * gives the display order and indent levels. Example: root A with children B and C, and D
     * under B, gives A, B, D, C at levels 0, 1, 2, 1; sibling order follows the set iteration.
     */
    public com.welvitro.ccollab.datamodel.client.unversioned.GroupsList buildGroupsList(Set<GroupDescription> groups, Predicate<GroupDescription> include) {
        Map<GroupDescription, Set<GroupDescription>> parentsGraph = getEngine().groupsRelateParents(groups);
        HashMap<GroupDescription, Set<GroupDescription>> groupsForest = GroupDescription.toTree(parentsGraph, include);
        List<GroupDescription> groupsList = Lists.newArrayList();
        Map<GroupDescription, Integer> groupLevels = Maps.newHashMap();
        for (GroupDescription group : groupsForest.get(null)) {
            addGroupAndChildren(group, groupsForest, 0, groupsList, groupLevels);
        }

        // reuse DMGroup instances in all generated structures:
        Map<GroupDescription, DMGroup> serializationCache = Maps.newHashMapWithExpectedSize(groups.size());

        ArrayList<IGroup> dmGroupsList = Lists.newArrayListWithCapacity(groupsList.size());
        for (GroupDescription group : groupsList) {
            dmGroupsList.add(serialize(group, serializationCache));
        }

        HashMap<IGroup, Integer> dmGroupLevels = Maps.newHashMapWithExpectedSize(groupLevels.size());
        for (Map.Entry<GroupDescription, Integer> entry : groupLevels.entrySet()) {
            dmGroupLevels.put(serialize(entry.getKey(), serializationCache), entry.getValue());
        }

        return new com.welvitro.ccollab.datamodel.client.unversioned.GroupsList(dmGroupsList, dmGroupLevels);
    }

    /**
     * Memoized conversion: the first call for a group creates its DMGroup through ServerDMFactory,
     * and later calls return that same instance from the cache.
     */
    private DMGroup serialize(GroupDescription group, Map<GroupDescription, DMGroup> cache) {
        DMGroup serialized = cache.get(group);
        if (serialized == null) {
            serialized = ServerDMFactory.newGroup(group);
            cache.put(group, serialized);
        }
        return serialized;
    }

    /**
     * Records the group at the current indent, then recurses into its children at indent + 1. A
     * group with no entry in the forest is a leaf.
     */
    private void addGroupAndChildren(GroupDescription group,
                                     HashMap<GroupDescription, Set<GroupDescription>> groupsForest,
                                     int indent, List<GroupDescription> groupsList,
                                     Map<GroupDescription, Integer> groupLevels) {
        groupsList.add(group);
        groupLevels.put(group, indent);
        Set<GroupDescription> children = groupsForest.get(group);
        if (children != null) {
            for (GroupDescription child : children) {
                addGroupAndChildren(child, groupsForest, indent + 1, groupsList, groupLevels);
            }
        }
    }

    /**
     * The login must equal the ticketed user's login exactly, including case, and checkPassword
     * must return null. Only then is the caller's own user assignment signed.
     */
    public void signReview(int reviewId, String login, String password) {
        User currentUser = requireTicketedUser();
        if (!login.equals(currentUser.getLogin())) {
            throw new ServiceException("Login check failed");
        }

        String result = checkPassword(password);
        if (result != null) {
            throw new ServiceException("Password check failed: " + result);
        }

        Review review = getReview(reviewId, currentUser);
        Assignment assignment = requireAssignment(review, currentUser);
        Workflow.signReview(assignment);
    }

    /**
     * Runs the same login and password checks as signReview, then declines sign-off for the
     * caller's own assignment.
     */
    public void declineReviewSignOff(int reviewId, String login, String password) {
        User currentUser = requireTicketedUser();
        if (!login.equals(currentUser.getLogin())) {
            throw new ServiceException("Login check failed");
        }

        String result = checkPassword(password);
        if (result != null) {
            throw new ServiceException("Password check failed: " + result);
        }

        Review review = getReview(reviewId, currentUser);
        Assignment assignment = requireAssignment(review, currentUser);
        Workflow.declineReviewSignOff(assignment);
    }

    /**
     * The ticket service returns an error text or null. On success the result holds one link per
     * user ID, in the same position as in userIds, or "" when the configuration check returns
     * null.
     */
    public String[] createJiraTicket(int reviewId, String project, int[] userIds) throws ServiceException, NotAuthorizedException, ServerNotInitializedException {
        final User currentUser = requireTicketedUser();
        final Review review = getReview(reviewId, currentUser);
        String errorMsg = new JiraService().createJiraTicket(review, project, userIds, getEngine().getSystemGlobals().getUrlExternal(false));
        if (errorMsg != null) {
            throw new ServiceException(errorMsg);
        }
        String[] jiraTicketLinks = new String[userIds.length];
        for (int i = 0; i < userIds.length; i++) {
            int userId = userIds[i];
            List<JiraAssignment> assignments = review.getEngine().jiraAssignmentFind(1, userId, review.getId(), null, null, null);
            JiraLegacyConfigJson jiraConfigJson = new JiraService().checkConfiguration(review.getEngine());
            if (jiraConfigJson != null) {
                // The link is built from the issue key of the first assignment record found for
                // this user and review.
                jiraTicketLinks[i] = jiraConfigJson.getJiraTicketLink(assignments.get(0).getIssueKey());
            } else {
                jiraTicketLinks[i] = "";
            }
        }
        return jiraTicketLinks;
    }

    /**
     * No ticket is checked. Unknown GUIDs are skipped, and the set removes duplicate addresses
     * when users belong to several groups.
     */
    public Set<String> getGroupEmails(Set<String> GUIDs) {
        Set<String> emails = new HashSet<String>();

        for (String guid : GUIDs) {
            GroupDescription group = getEngine().groupByGuid(guid);

            if (group != null) {
                List<User> users = getEngine().usersByGroup(group);

                for (User user : users) {
                    emails.add(user.getEmail());
                }
            }
        }

        return emails;
    }

    /**
     * The version and review IDs are passed to the engine as given, without an access check here;
     * the action is saved before its ID is returned.
     */
    public int createUserVersionAction(int versionId, int reviewId) throws ServiceRuntimeException {
        final User actor = requireTicketedUser();
        final UserVersionAction userVersionAction = getEngine().userVersionActionCreate(actor.getId(), reviewId, versionId);
        userVersionAction.save();
        return userVersionAction.getId();
    }

    /**
     * Looks only at user assignments and compares users with equals. A caller with no assignment
     * gets a ServiceException naming the review.
     */
    protected Assignment requireAssignment(Review review, User user) throws ServiceException {
        for (Assignment assignment : review.getUserAssignments()) {
            if (user.equals(assignment.getUser())) {
                return assignment;
            }
        }

        throw new ServiceException("User '" + user.getDisplayName() + "' is not a participant in Review " + review.getId());
    }

    /**
     * A null ID gives null. Otherwise the engine's lookup result is returned as is, so an unknown
     * ID also yields null instead of an error.
     */
    protected Conversation resolveConversation(Engine engine, Integer conversationId) {
        Conversation conversation = null;
        if (conversationId != null) {
            conversation = engine.loadEngineObjectById(Conversation.class, conversationId);
        }
        return conversation;
    }

    /*************************** Service internals ******************************/

    /**
     * Return the Review identified by the given reviewID, and check that the actor is allowed to access it.
     *
     * @param reviewID ID of the review
     * @param actor    user making the request
     * @return specified Review
     * @throws ServiceException if the specified review could not be found or if the user is not allowed to access it
     */
    public Review getReview(int reviewID, User actor) throws ServiceException {
        // Every review-based call goes through this lookup: a missing ID or any non-null access
        // reason throws, so callers receive either an accessible review or an exception.
        Review review = getEngine().loadEngineObjectById(Review.class, reviewID);
        if (review == null) {
            throw new ServiceException("Can not find review ID: " + reviewID);
        }
        String reason = review.whyIsNotAllowedToAccessContent(actor);
        if (reason != null) {
            throw new ServiceException(reason);
        }
        return review;
    }

    /**
     * Checks only that the comment exists, loading it through the actor's engine; the result is
     * never null.
     */
    private Comment getComment(User actor, int commentID) {
        Engine engine = actor.getEngine();
        Comment comment = engine.loadEngineObjectById(Comment.class, commentID);
        if (comment == null) {
            throw new ServiceException("No such comment ID: " + commentID);
        }
        return comment;
    }


    /**
     * Return the Defect identified by the given defectID, and check that the actor is allowed to modify it.
     *
     * @param defectID ID of the defect
     * @param actor    user making the request
     * @return specified Defect
     * @throws ServiceException if the specified defect could not be found or if the user is not allowed to modify it
     */
    private Defect getDefectForModify(int defectID, User actor) throws ServiceException {
        // The permission check is asked of the defect's own review, so the defect ID alone decides
        // which review's rules apply.
        Defect defect = findDefect(defectID);
        String reason = defect.getReview().whyIsNotAllowedToModifyDefect(actor, defect);
        if (null != reason) {
            throw new ServiceException(reason);
        }
        return defect;
    }

    /**
     * Same as getDefectForModify, but checks delete permission instead of modify permission.
     */
    private Defect getDefectForDelete(int defectID, User actor) throws ServiceException {
        Defect defect = findDefect(defectID);
        String reason = defect.getReview().whyIsNotAllowedToDeleteDefect(actor, defect);
        if (null != reason) {
            throw new ServiceException(reason);
        }
        return defect;
    }

    /**
     * Shared by the modify and delete lookups; a missing defect throws here, so those checks never
     * see null.
     */
    private Defect findDefect(int defectID) {
        Defect defect = getEngine().loadEngineObjectById(Defect.class, defectID);
        if (null == defect) {
            throw new ServiceException("Can not find Defect with ID:" + defectID);
        }
        return defect;
    }

    /**
     * A null version ID means no version, for review-level items. A given ID must belong to the
     * review, or getVersionRequired throws.
     */
    private Version getVersion(Review review, Integer versionID) {
        if (versionID == null) {
            return null;
        }
        return getVersionRequired(review, versionID);
    }

    /**
     * Looks the version up only within the given review, so an ID from another review is reported
     * as not found.
     */
    private Version getVersionRequired(Review review, int versionID) throws ServiceException {
        Version version = review.getVersion(versionID);
        if (version != null) {
            return version;
        }
        throw new ServiceException("Version #" + versionID + " not found in Review: " + review.getDisplayText(true));
    }

    /**
     * Must return the user behind the current ticket or throw NotAuthorizedException, which
     * checkLoginTicket turns into false.
     */
    protected abstract User requireTicketedUser();

    /**
     * As used here, returns null when the password is accepted and an error text otherwise.
     */
    protected abstract String checkPassword(String password);

    /**
     * Supplies the engine behind every lookup, save and group query in this class.
     */
    protected abstract Engine getEngine();
}
