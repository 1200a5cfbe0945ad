/*
 * Creates a review from command-line options, either through the legacy data model (execute) or
 * through the JSON API (executeJson). The bean setters store each option, validate() checks the
 * title length and the deadline, and both execution paths read the same fields. The legacy path
 * wraps an anonymous AbstractCreateReviewCommand that applies every option that is not null to the
 * review it is handed. The JSON path builds one create or edit request, sends it in a batch and
 * then looks up the resulting review. CommandReviewEdit reuses both paths by overriding
 * getReview().
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.CustomFieldRefUtils;
import com.welvitro.ccollab.client.commands.argrefs.ICustomFieldRef;
import com.welvitro.ccollab.client.commands.argrefs.IDisplayChangelistsAsRef;
import com.welvitro.ccollab.client.commands.argrefs.IGroupRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewAccessRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewTemplateRef;
import com.welvitro.ccollab.client.commands.argrefs.IUserRef;
import com.welvitro.ccollab.client.commands.argrefs.ReviewRefBySpec;
import com.welvitro.ccollab.client.commands.argrefs.ReviewSuggestorFactory;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.jsonrpc.ReviewService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.AccessPolicy;
import com.welvitro.jsonrpc.review.BaseReview;
import com.welvitro.jsonrpc.review.CreateReviewRequest;
import com.welvitro.jsonrpc.review.CustomField;
import com.welvitro.jsonrpc.review.EditReviewRequest;
import com.welvitro.jsonrpc.review.HasReviewId;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.UtcDateUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.time.DateUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandReviewCreate extends Command {

	/**
	 * Registers the command under the name "create" with its one-line help text.
	 */
	public final static ICommandDescriptor DESCRIPTOR =
		new SimpleCommandDescriptor(CommandReviewCreate.class,
									"create",
									"Create a new Review");

	/**
	 * Assigned only by the legacy path, after every option has been applied; stays null on the
	 * JSON path or when an option fails.
	 */
	private Review createdReview = null;
	private IUserRef creator;
	private String title;
	private IReviewTemplateRef templateRef;
	/**
	 * Checked in validate(): must not fall before the current UTC day.
	 */
	private Date deadline;
	private IGroupRef groupRef;
	/**
	 * Null and zero-length arrays are both skipped on the legacy path and give an empty list on
	 * the JSON path.
	 */
	private ICustomFieldRef[] customFields;
	private ICustomFieldRef[] participantCustomFields;
	private IDisplayChangelistsAsRef displayChangelistsAsRef;
	/**
	 * Must resolve to an access level in the system's allowed set, or the legacy path rejects it.
	 */
	private IReviewAccessRef restrictAccess;
	/**
	 * Written on both paths: via setExternalTaskId on the legacy path, and as an internal custom
	 * field on the JSON path.
	 */
	private String externalTaskId;
	/**
	 * Filled only at the end of executeJson, from a lookup by the id the server returned.
	 */
	private ReviewInfo createdReviewInfo = null;

	@ValidateBean.Description("The login of the creator of the Review, defaults to logged-in user if not specified")
	@ValidateBean.Optional
	public void setCreator( IUserRef creator ) {
		this.creator = creator;
	}

	public IUserRef getCreator() {
		return creator;
	}

	@ValidateBean.Optional
	public void setTitle( String title ) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@ValidateBean.Optional
	public void setTemplate( IReviewTemplateRef template ) {
		this.templateRef = template;
	}

	public IReviewTemplateRef getTemplate() {
		return templateRef;
	}

	@ValidateBean.Description("Deadline in the format 'yyyy-MM-dd'")
	@ValidateBean.Optional
	public void setDeadline( Date deadline ) {
		this.deadline = deadline;
	}

	public Date getDeadline() {
		return deadline;
	}

	@ValidateBean.Optional
	@ValidateBean.Description("Guid of the group to specify.")
	public void setGroup( IGroupRef group ) {
		this.groupRef = group;
	}

	public IGroupRef getGroup() {
		return groupRef;
	}

	@ValidateBean.Optional
	@ValidateBean.Token("custom-field")
	@ValidateBean.Description("Setting for custom fields, in the form field-name=field-value (e.g. \"Overview=this is the overview\")")
	public void setCustomFields( ICustomFieldRef... customFields ) {
		this.customFields = customFields;
	}

	public ICustomFieldRef[] getCustomFields() {
		return customFields;
	}

	@ValidateBean.Optional
	@ValidateBean.Token("participant-custom-field")
	@ValidateBean.Description("Setting for participant custom fields, in the form field-name=field-value")
	public void setParticipantCustomFields( ICustomFieldRef ... participantCustomFields ) {
		this.participantCustomFields = participantCustomFields;
	}

	public ICustomFieldRef[] getParticipantCustomFields() {
		return participantCustomFields;
	}

	@ValidateBean.Optional
	@ValidateBean.Token("display-changelists-as")
	@ValidateBean.Description("Default to showing changelists rolled up('single') or individually('distinct').")
	public void setDisplayChangelistsAs( IDisplayChangelistsAsRef value ) {
		displayChangelistsAsRef = value;
	}

	public IDisplayChangelistsAsRef getDisplayChangelistsAs() {
		return displayChangelistsAsRef;
	}

	@ValidateBean.Optional
	@ValidateBean.Description("Restrict Access (anyone/group/participants/group-and-participants)")
	public void setRestrictAccess( IReviewAccessRef restrictAccess ) {
		this.restrictAccess = restrictAccess;
	}

	public IReviewAccessRef getRestrictAccess() {
		return restrictAccess;
	}

	/**
	 * The id of the task in an external system that this review belongs to, kept in the review's
	 * internal ExternalTaskId field. Set by integrations, not from the command line.
	 */
	public void setExternalTaskId( String externalTaskId ) {
		this.externalTaskId = externalTaskId;
	}

	@Override
	public void validate() throws ValidateBean.ValidationException {
		super.validate();
		// A null title is skipped; a title of 256 characters fails and one of 255 passes.
		if ( title != null && title.length() > 255 ) {
			throw new ValidateBean.ValidationException("title too long (maximum allowed 255 characters, was " + title.length() + " characters");
		}
		if ( deadline != null ) {
			// Today is truncated to midnight UTC, so a deadline on today's date compares equal and
			// passes; only earlier days fail.
			Date today = DateUtils.truncate(UtcDateUtils.UTC(), Calendar.DAY_OF_MONTH);
			if ( CompareUtils.compareDates(deadline, today) < 0 ) {
				throw new ValidateBean.ValidationException("Can not set deadline earlier than today");
			}
		}
	}

	/**
	 * The literal "new" spec makes this command create a review; CommandReviewEdit overrides this
	 * to return the user's argument.
	 */
	protected IReviewRef getReview() {
		return new ReviewRefBySpec("new");
	}

	@Override
	protected void execute( IProgressMonitor monitor ) throws CollabClientException {
		// Options are applied in a fixed order, and each one that is set can throw before
		// createdReview is assigned, so a failure leaves that field null.
		AbstractCreateReviewCommand command = new AbstractCreateReviewCommand() {
			@Override
			protected void execute( Review review, IProgressMonitor monitor ) throws CollabClientException {
				if ( title != null ) {
					review.setTitle(title);
					monitor.subTask("Set title to '" + title + "'");
				}
				if ( templateRef != null ) {
					// The template is looked up through the engine and rejected if inactive,
					// before anything is set on the review.
					ReviewTemplate template = templateRef.getReviewTemplate(getEngine());
					if ( ! template.isActive()) {
						throw new CollabClientInvalidInputException("Template '" + template.getName() + "' is currently inactive");
					}
					review.setTemplate(template);
					monitor.subTask("Set template to '" + template.getName() + "'");
				}
				if ( deadline != null ) {
					review.setDeadline(deadline);
					monitor.subTask("Set deadline to '" + getCurrentUser().getDisplayDate(deadline) + "'");
				}
				if ( groupRef != null ) {
					// The group must pass three checks in order: not reporting-only, active, and
					// associable by the current user. Only the last check raises the must-be-admin
					// error.
					GroupDescription group = groupRef.getGroup(getEngine());
					if ( group.isReportingOnly() ) {
						throw new CollabClientInvalidInputException("Reporting-only groups cannot be associated with a review.");
					}
					if ( ! group.isActive() ) {
						throw new CollabClientInvalidInputException("Disabled groups cannot be associated with a review.");
					}
					if ( ! getEngine().groupCanBeAssociatedWithReviewByUser(getCurrentUser(), group) ) {
						throw new CollabClientMustBeAdminException("You must be an administrator to access that group.");
					}
					review.setGroup(group);
				}
				// ArrayUtils.isEmpty treats null and an empty array alike, so neither case touches
				// the review's field data.
				if ( ! ArrayUtils.isEmpty(customFields) ) {
					MetaDataObject customFieldsData = review.getUserDefinedFields();
					for ( ICustomFieldRef customField : customFields ) {
						CustomFieldRefUtils.setData(customField, customFieldsData);
						monitor.subTask("Set custom field '" + customField.getTitle() + "'");
					}
				}
				if ( ! ArrayUtils.isEmpty(participantCustomFields) ) {
					MetaDataObject customFieldsData = review.getParticipantFields();
					for ( ICustomFieldRef customField : participantCustomFields ) {
						// Unlike the review fields, participant fields are set with the current
						// user passed along.
						CustomFieldRefUtils.setData(customField, customFieldsData, getCurrentUser());
						monitor.subTask("Set participant custom field '" + customField.getTitle() + "'");
					}
				}
				if ( restrictAccess != null ) {
					SystemGlobals systemGlobals = getEngine().getSystemGlobals();
					ReviewAccess reviewAccess = restrictAccess.getReviewAccess();
					Set<ReviewAccess> allowed = systemGlobals.getAllowedReviewSpecificAccess();
					// Access is checked against the system-wide allowed set before the review's
					// current value is compared, so a disallowed value fails even when it is
					// already in place.
					if ( ! allowed.contains(reviewAccess) ) {
						throw new CollabClientInvalidInputException("Supplied review access is not allowed: '" + reviewAccess.getDisplayName() + "'");
					}
					if ( reviewAccess == review.getReviewAccess() ) {
						monitor.subTask("Review access is already " + reviewAccess.getDisplayName());
					} else {
						monitor.subTask("Setting access restriction to " + reviewAccess.getDisplayName());
						review.setReviewAccess(reviewAccess);
					}
				}
				if ( displayChangelistsAsRef != null ) {
					// Only this path supports display-changelists-as; jsonFormTakesOptions()
					// steers such runs away from the JSON path.
					displayChangelistsAsRef.getDisplayChangelistsMethod().configure(review);
				}
				if ( externalTaskId != null ) {
					review.setExternalTaskId(externalTaskId);
				}
				// Exposed through getCreatedReview() once the inner command has applied every
				// option.
				createdReview = review;
			}
		};
		// The review ref must be set before validateAndExecute, which works on the review it
		// names.
		command.setReview(getReview());
		// Progress budget of 100 units: resolving a creator takes 10 and the inner command the
		// remaining 90; with no creator, the inner command gets all 100.
		monitor.beginTask("creating review", 100);
		if ( creator != null ) {
			command.setCreator(creator.getUser(getEngine(), new SubProgressMonitor(monitor, 10)));
		}
		command.validateAndExecute(
			getEngine(),
			getCurrentUser(),
			getClient(),
			getGlobalOptions(),
			getScmOptions(),
			new SubProgressMonitor(monitor, creator == null ? 100 : 90)
		);
		monitor.done();
	}

	/** The JSON API has no setting for display-changelists-as: with it, the legacy form runs. */
	@Override
	protected boolean jsonFormTakesOptions() {
		return displayChangelistsAsRef == null;
	}

	/**
	 * Creates the review (or, for CommandReviewEdit, edits it) through the JSON API with the
	 * options given.
	 */
	@Override
	protected void executeJson( IProgressMonitor monitor ) throws CollabClientException {
		// Direct calls with display-changelists-as set are refused here rather than silently
		// dropping the option.
		if ( !jsonFormTakesOptions() ) {
			throw new CollabClientInvalidInputException("display-changelists-as is not available via the JSON API");
		}
		// The flag returned by resolving the ref decides between a create request and an edit
		// request.
		boolean newReview = getReview().resolve(getClient(), null, true, ReviewSuggestorFactory.createUploadReviewSuggestor(this));
		BatchRequest batch = createBatchRequest();
		ReviewService svc = JsonRpcUtils.create(ReviewService.class, batch);
		BaseReview request;
		if ( newReview ) {
			CreateReviewRequest createRequest = JsonRpcUtils.create(CreateReviewRequest.class);
			if ( creator != null ) {
				createRequest.setCreator(creator.getLogin(null, monitor));
			}
			request = createRequest;
		} else {
			EditReviewRequest editRequest = JsonRpcUtils.create(EditReviewRequest.class);
			// The ref's string form is parsed as the integer review id, so it must be plain digits
			// at this point.
			editRequest.setReviewId(Integer.valueOf(getReview().asString()));
			request = editRequest;
		}
		// Title and deadline are always copied, even when they are null.
		request.setTitle(title);
		request.setDeadline(deadline);
		if ( templateRef != null ) {
			request.setTemplateName(templateRef.getRef());
		}
		if ( groupRef != null ) {
			request.setGroupGuid(groupRef.getGuid());
		}
		if ( restrictAccess != null ) {
			ReviewAccess access = restrictAccess.getReviewAccess();
			// ReviewAccess.GROUP_PARTICIPANTS maps to AccessPolicy.GROUP_AND_PARTICIPANTS. Every
			// other value maps to the AccessPolicy constant with the same name, and valueOf throws
			// IllegalArgumentException if no such constant exists.
			request.setAccessPolicy(access == ReviewAccess.GROUP_PARTICIPANTS ? AccessPolicy.GROUP_AND_PARTICIPANTS : AccessPolicy.valueOf(access.name()));
		}
		// toJson turns a null array into an empty list, so both custom-field lists are always
		// sent.
		request.setCustomFields(toJson(customFields));
		request.setParticipantCustomFields(toJson(participantCustomFields));
		if ( externalTaskId != null ) {
			// The external task id travels as a single-value internal custom field named
			// "ExternalTaskId".
			CustomField taskId = JsonRpcUtils.create(CustomField.class);
			taskId.setName("ExternalTaskId");
			taskId.setValue(Collections.singleton(externalTaskId));
			request.setInternalCustomFields(Collections.singletonList(taskId));
		}
		// The call goes through the batch proxy; the review id is read from the response only
		// after sendBatch.
		HasReviewId response = newReview ? svc.createReview((CreateReviewRequest) request) : svc.editReview((EditReviewRequest) request);
		sendBatch(batch);
		// The returned id is recorded as the last review before the full review info is fetched by
		// that id.
		ConfigUtils.saveLastReview(response.getReviewId());
		createdReviewInfo = createJsonApi().reviewApi().utilitiesApi().findReviewById(response.getReviewId());
		if ( newReview ) {
			monitor.subTask("New review created: " + createdReviewInfo.getDisplayText());
		}
	}

	/**
	 * Each ref becomes one JSON custom field, with the ref's title as its name and getValues(null)
	 * as its values; the order of the input array is kept.
	 */
	private static List<CustomField> toJson( ICustomFieldRef[] fields ) {
		List<CustomField> result = new ArrayList<CustomField>();
		for ( ICustomFieldRef field : ArrayUtils.nullToEmpty(fields, ICustomFieldRef[].class) ) {
			CustomField jsonField = JsonRpcUtils.create(CustomField.class);
			jsonField.setName(field.getTitle());
			jsonField.setValue(field.getValues(null));
			result.add(jsonField);
		}
		return result;
	}

	/**
	 * The review as the JSON API reports it; null until executeJson() has run to the end.
	 */
	public ReviewInfo getCreatedReviewInfo() {
		return createdReviewInfo;
	}

	/**
	 * Null until the legacy execute path has applied every option.
	 */
	public Review getCreatedReview() {
		return createdReview;
	}
}
