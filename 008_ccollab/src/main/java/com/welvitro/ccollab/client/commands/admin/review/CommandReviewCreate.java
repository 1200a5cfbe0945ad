/*
 * Implements the create command. Its setters receive the creator, title, template, group, custom
 * fields and access restriction as command properties, and validate caps the title at 255
 * characters. execute wraps the work in an anonymous AbstractCreateReviewCommand. The callback
 * applies each supplied setting to the review, rejects inactive templates, unusable groups and
 * disallowed access levels, and then records the review for getCreatedReview. The outer execute
 * resolves the creator first, then runs the inner command with this command's engine, user, client
 * and options.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.ICustomFieldRef;
import com.welvitro.ccollab.client.commands.argrefs.IGroupRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewAccessRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewRef;
import com.welvitro.ccollab.client.commands.argrefs.IReviewTemplateRef;
import com.welvitro.ccollab.client.commands.argrefs.IUserRef;
import com.welvitro.ccollab.client.commands.argrefs.ReviewRefBySpec;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewAccess;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.util.commons.ArrayUtils;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandReviewCreate extends Command
{
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandReviewCreate.class, "create", "Create a new Review");

	/**
	 * Set only at the end of the inner callback, so it stays null if execute has not run or failed
	 * before that point.
	 */
	private Review createdReview = null;

	private IUserRef creator;
	private String title;
	private IReviewTemplateRef templateRef;
	private IGroupRef groupRef;
	private ICustomFieldRef[] customFields;
	private IReviewAccessRef restrictAccess;
	
	public CommandReviewCreate()
	{
	}

	@ValidateBean.Description("The login of the creator of the Review, defaults to logged-in user if not specified")
	@ValidateBean.Optional
	public void setCreator(IUserRef creator)
	{
		this.creator = creator;
	}

	public IUserRef getCreator()
	{
		return creator;
	}

	@ValidateBean.Optional
	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	@ValidateBean.Optional
	public void setTemplate(IReviewTemplateRef template)
	{
		this.templateRef = template;
	}

	public IReviewTemplateRef getTemplate()
	{
		return templateRef;
	}

	@ValidateBean.Optional
	@ValidateBean.Description("Guid of the group to specify.")
	public void setGroup(IGroupRef group)
	{
		this.groupRef = group;
	}

	public IGroupRef getGroup()
	{
		return groupRef;
	}

	@ValidateBean.Optional
	@ValidateBean.Token("custom-field")
	@ValidateBean.Description("Setting for custom fields, in the form field-name=field-value (e.g. \"Overview=this is the overview\")")
	public void setCustomFields(ICustomFieldRef... customFields)
	{
		this.customFields = customFields;
	}

	public ICustomFieldRef[] getCustomFields()
	{
		return customFields;
	}

	@ValidateBean.Optional
	@ValidateBean.Description("Restrict Access (anyone/group/participants/group-and-participants)")
	public void setRestrictAccess(IReviewAccessRef restrictAccess)
	{
		this.restrictAccess = restrictAccess;
	}

	public IReviewAccessRef getRestrictAccess()
	{
		return restrictAccess;
	}

	@Override
	public void validate() throws ValidateBean.ValidationException
	{
		super.validate();
		// A null title means the option was not given; the 255-character limit fails an overlong
		// title before any engine work starts.
		if (title != null && title.length() > 255)
		{
			throw new ValidateBean.ValidationException("title too long (maximum allowed 255 characters, was " + title.length() + " characters");
		}
	}

  /**
   * Supplies the review reference for the inner create command; the spec "new" goes through
   * ReviewRefBySpec, and a subclass can override this to target a different review.
   */
  protected IReviewRef getReview()
  {
    return new ReviewRefBySpec("new");
  }

	@Override
	protected void execute(IProgressMonitor monitor) throws CollabClientException
	{
    AbstractCreateReviewCommand command = new AbstractCreateReviewCommand()
		{
			@Override
			protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException
			{
				// Each setting is applied only when its option was given, so settings left
				// unspecified keep whatever the review already has.
				if (title != null)
				{
					review.setTitle(title);
					monitor.subTask("Set title to '" + title + "'");
				}
				
				if (templateRef != null)
				{
					ReviewTemplate template = templateRef.getReviewTemplate(getEngine());
					// The template is resolved through the engine before the active check; an
					// inactive template stops creation before any later setting is applied.
					if (!template.isActive())
					{
						throw new CollabClientInvalidInputException("Template '" + template.getName() + "' is currently inactive");
					}
					review.setTemplate(template);
					monitor.subTask("Set template to '" + template.getName() + "'");
				}

				if (groupRef != null)
				{
					GroupDescription group = groupRef.getGroup(getEngine());

					// Group checks run in this order: reporting-only, then active, then the user's
					// permission. The first rule that fails decides the error, so a group that is
					// both reporting-only and disabled gets the reporting-only message.
					if (group.isReportingOnly())
					{
						throw new CollabClientInvalidInputException("Reporting-only groups cannot be associated with a review.");
					}

					if (!group.isActive())
					{
						throw new CollabClientInvalidInputException("Disabled groups cannot be associated with a review.");
					}

					if (!getEngine().groupCanBeAssociatedWithReviewByUser(getCurrentUser(), group))
					{
						throw new CollabClientMustBeAdminException("You must be an administrator to access that group.");
					}

					review.setGroup(group);
				}
				
				// Each custom field ref writes its own value into the MetaDataObject the review
				// returns, in the order the refs were given.
				if (!ArrayUtils.isEmpty(customFields))
				{
					MetaDataObject customFieldsData = review.getUserDefinedFields();
					for (ICustomFieldRef customField : customFields)
					{
						customField.setData(customFieldsData);
						monitor.subTask("Set custom field '" + customField.getKey() + "'");
					}
				}
				
				if (restrictAccess != null)
				{
					SystemGlobals systemGlobals = getEngine().getSystemGlobals();
					ReviewAccess reviewAccess = restrictAccess.getReviewAccess();
					// The requested access must be in the set that the system globals allow for
					// review-specific restriction. When the review already has that access, no
					// setter call is made and only a message is reported.
					Set<ReviewAccess> allowed = ReviewAccess.getAllowedReviewSpecificAccess(systemGlobals);
					if (!allowed.contains(reviewAccess))
					{
						throw new CollabClientInvalidInputException("Supplied review access is not allowed: '" + reviewAccess.getDisplayName() + "'");
					}
					if (reviewAccess == review.getReviewAccess())
					{
						monitor.subTask("Review access is already " + reviewAccess.getDisplayName());
					}
					else
					{
						monitor.subTask("Setting access restriction to " + reviewAccess.getDisplayName());
						review.setReviewAccess(reviewAccess);
					}
				}

				// Reached only when every check above has passed, so a failed check leaves
				// createdReview unchanged.
				createdReview = review;
			}
		};
		// The inner command gets its review reference before it is validated and run.
		command.setReview(getReview());

		monitor.beginTask("creating review", 100);
		// Example: with a creator, resolving the user takes 10 units and the inner command 90;
		// without one, the inner command gets all 100.
		if (creator != null)
		{
			command.setCreator(creator.getUser(getEngine(), new SubProgressMonitor(monitor, 10)));
		}
		command.validateAndExecute(getEngine(), getCurrentUser(), getClient(), getGlobalOptions(),
				getScmOptions(), new SubProgressMonitor(monitor, creator == null ? 100 : 90));
		monitor.done();
	}

	/**
	 * Callers read this after execute returns to get the review that the callback populated.
	 */
	public Review getCreatedReview()
	{
		return createdReview;
	}

}
