package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ExternalLink;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.ReviewTemplateList;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides an interface for editing Review Templates.
 */
public class AdminTemplates extends AbstractAdminWizardPage
{
	// ===========================================================================================
	// Constants
	// ===========================================================================================

	/** The ID assigned to a template that doesn't exist yet and hasn't been explicitly given an ID from the engine.
	 */
	private static final int NEW_TEMPLATE_ID = -1;

	/**
	 * Fallback for a templateId that does not parse. It must differ from NEW_TEMPLATE_ID, so a
	 * malformed parameter reports an error instead of silently starting a new template.
	 */
	private static final int INVALID_TEMPLATE_ID = -99999;

	// ===========================================================================================
	// Fields
	// ===========================================================================================

	/** The ReviewTemplate we are currently editing.  If a new template is being created, or the edit operation hasn't
	 * been specified, then this will be null.
	 */
	private ReviewTemplate template;

	// ===========================================================================================
	// Form
	// ===========================================================================================

	/** Form used to edit the template with a long form, and update the template when the form is submitted.
	 */
	private TemplateEditForm templateEditForm;
	
	// ====================================================================================================================
	// Enum
	// ========================================================================================================================	
	/** The result returned by validating the form inputs.
	 */
	private enum RESULT_VALIDATE_INPUT
	{
		/**
		 * FAIL_ROLE rejects the submission, IN_USED clones the template, and EDITABLE updates it
		 * in place.
		 */
		FAIL_ROLE, IN_USED, EDITABLE
	};
	
	// ===========================================================================================
	// Methods
	// ===========================================================================================

	@Override
	public String getPageTitle()
	{
		return "Review Templates";
	}
	
	@Override
	public IconImage getIcon()
	{
		return IconImage.FORM;
	}

	@Override
	public String getHelpContextToken()
	{
		return "admin-workflow";
	}
	
	@Override
	protected boolean isFeatureSupported()
	{
		// The page is available only in editions that support multiple workflows.
		return Product.getFeatures().supportsMultipleWorkflows();
	}
	
	@Override
	public void doInit()
	{
		super.doInit();
		
		// Get the template being edited by id, handling new requests and errors
		String templateParam = getRequest().getParameter("templateId");
		if (templateParam != null)
		{
			// A missing parameter skips this block, leaving template null so the form edits a new
			// template. An explicit NEW_TEMPLATE_ID has the same effect.
			int templateId = NumberUtils.parseInteger(templateParam, INVALID_TEMPLATE_ID);
			if (templateId == INVALID_TEMPLATE_ID)
			{
				appendError("Invalid template specified.  Please use the links provided.");
				return;
			}
			if (templateId != NEW_TEMPLATE_ID)
			{
				template = getEngine().loadEngineObjectById(ReviewTemplate.class, templateId);
				// Returning before the form is built leaves templateEditForm null, which
				// doAdminPageLoad checks before using it.
				if (template == null)
				{
					appendError("No review template with id " + templateId);
					return;
				}
			}
		}

		// Create the edit form
		templateEditForm = new TemplateEditForm(getEngine(), template);
		templateEditForm.setName("templateEditForm");
		addForm(templateEditForm);
	}
	
	@Override
	protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws AbstractAdminWizardPage.CollabAdminChangeException
	{
		// Update the template if required
		if (fillFormSuccessful && templateEditForm != null)
		{
			// Only a submitted form is validated and applied. On a plain page load, only the
			// action parameter below is handled.
			if (templateEditForm.wasSubmitted())
			{
				RESULT_VALIDATE_INPUT result = templateEditForm.validateInputs(this);
				if (result == RESULT_VALIDATE_INPUT.EDITABLE)
				{
					templateEditForm.updateTemplate();
				}
				else if (result == RESULT_VALIDATE_INPUT.IN_USED)
				{
					// An in-use template whose role changed is not modified in place. It is
					// disabled, and a new template with the submitted settings takes over.
					templateEditForm.cloneNewTemplate();
				}
				else
				{
					// FAIL_ROLE already appended its error in validateInputs. Returning here also
					// skips any action parameter on the same request.
					return null;
				}
			}
		}

		// Perform command triggered actions
		String actionParameter = getRequest().getParameter("action");
		if ("disable".equals(actionParameter))
		{
			// Checked before any change to the template's active state.
			assertCanChange();
			if (template != null && template.isActive())
			{
				//Must be at least 2 active templates before disabling
				List<ReviewTemplate> templates = getEngine().reviewTemplatesFind(true, 2);
				// Asking for at most 2 active templates is enough to tell "only one" from "more
				// than one". A size of 1 means this template is the last active one.
				if (templates.size() == 1)
				{
					appendError(template.getName() + " is the only active template, so it cannot be disabled.  " +
							"To disable it, first create another template or enable one that is currently disabled.");
				}
				else
				{
					template.setActive(false);
					template.save(true);
				}
			}
		}
		else if ("enable".equals(actionParameter))
		{
			// Enabling has no count check; only disabling must keep at least one template active.
			assertCanChange();
			if (template != null)
			{
				template.setActive(true);
				template.save(true);
			}
		}

		return null;
	}

	@Override
	protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException
	{
		// Display title and work flow disablement message
		out.println("<h2>Review Template Configuration</h2>");
		// Even when the page is reached without the feature, it shows an error note instead of the
		// list and form.
		if (!Product.getFeatures().supportsMultipleWorkflows())
		{
			CommonHtml.printNoteBarStart(out,
					CommonHtml.NotebarVariant.ERROR);
			out.println("Template administration is not available in this edition of " +
					Product.current.getProductName());
			CommonHtml.printNoteBarEnd(out);	
			return;
		}

		// Print out the basic overview messaging
		printTutorial(out);
		
		// Get and display the templates
		List<ReviewTemplate> templates = getEngine().reviewTemplatesFind(false, 1000); 
		// The list links back to this page, which is where the templateId and action parameters
		// come from.
		ReviewTemplateList templateList = new ReviewTemplateList(getEngine(), getUrlToSelf());
		templateList.setReviewTemplates(templates);
		templateList.emit(out);

		// If we got here because of an action=X type call, then the form is added and 
		// we are preparing for user to edit.  
		String actionParam = getRequest().getParameter("action");
		// The edit form is printed only for the edit and new actions.
		if ("edit".equals(actionParam) || "new".equals(actionParam))
		{
			String title = (template == null) ? "New Template" : template.getName();
			CommonHtml.printTitleBoxStart(out, title);
			CommonHtml.printTitleBoxStartContent(out);
			Set<Integer> usedTemplates = engine.getInUseReviewTemplates();
			// Only an existing template that is in use gets the confirming submit. A new template
			// never does.
			if (usedTemplates != null && template != null && usedTemplates.contains(template.getId()))
			{
				templateEditForm.setHasConfirmation(true);
			}
			templateEditForm.printAsLongForm(this, out);
			CommonHtml.printTitleBoxEnd(out);
		}
	}

	/**
	 * Explains to the administrator how the number of templates changes the custom field rules.
	 */
	private void printTutorial(HtmlWriter out)
		throws IOException
	{
		CommonHtml.printTutorialBoxStart(out, false);
		out.println("<p>" + 
				"This wizard allows you to configure templates that control the workflow rules and custom fields for " +
				"reviews.  When only a single template is available (i.e., the default template), users will not be " +
				"shown the template selection box when creating reviews.  Furthermore, when there is only one " +
				"template, all changes to the Review and Defect Custom fields are immediately reflected in the template," +
				" without the need to edit the template.  New fields are automatically added to the template." +
				"</p><p>" +
				"Once an additional template has been created, users will need to choose the template each time the review" +
				" is created.  It is important to specify descriptive names and appropriate descriptions, so users will not " +
				"be confused what template to choose.  Also, with the addition of a user-specified template, the rules for " +
				"custom fields also change.  In this case, new fields will not be added to any template without specific" +
				" administrator action." +
				"</p><p>" +
				"Disabled templates will not be available for selection at review creation time, but they do count as a " +
				"template when considering the custom field rules described above." +
				"</p>");
		
		CommonHtml.printTutorialBoxEnd(out);
	}

	// ===========================================================================================
	// Form Components
	// ===========================================================================================

	/** Implements a Form for editing ReviewTemplates.
	 */
	public static class TemplateEditForm
		extends Form
	{
		private static final String EXTERNAL_LINK_PREFIX = "externalLink";
		private static final String DEFECT_FIELD_PREFIX = "defectField";
		private static final String REVIEW_FIELD_PREFIX = "reviewField";
		private static final String PARTICIPANT_FIELD_PREFIX = "participantField";

		// ===========================================================================================
		// Fields
		// ===========================================================================================
		ReviewTemplate template;

		Engine engine;
		
		/** This input contains the id of the template being edit.  If it is NEW_TEMPLATE_ID, then a new
		 * template will be created.
		 */
		InputHidden templateIdInput;

		/**
		 * One checkbox per field, in the order the fields were listed when the form was built.
		 */
		private final List<InputBoolean> reviewFieldFormInputs;
		private final List<InputBoolean> participantFieldFormInputs;
		private final List<InputBoolean> defectFieldFormInputs;
		private final List<InputBoolean> externalLinkFormInputs;
		
		InputBoolean reviewRejectReasonInput;
		InputText nameInput;
		InputTextArea descriptionInput;
		InputSelect<DropDownItem> roleInput;
		InputSelect<DropDownItem> checklistInput;
		
		InputBoolean checklistMandatory;
		/**
		 * Set by the page for in-use templates. It switches the submit button to the confirming
		 * one.
		 */
		private boolean hasConfirmation;


		/** Creates a review template edit form.
		 * 
		 * @param engine Engine, used for loading and querying current configuration.  May not be null.
		 * @param template The template to edit.  If null, a new template will be created.
		 */
		public TemplateEditForm(Engine engine, ReviewTemplate template)
		{
			// Store this off for later
			this.engine = engine;
			this.template = template;
			
			// If no template given, then a new Template instance will be created
			String templateId = (template == null) ? Integer.toString(NEW_TEMPLATE_ID) : template.getId().toString();
			// Carries the edited template's id through the post. NEW_TEMPLATE_ID means the submit
			// creates a template.
			templateIdInput = new InputHidden("templateId", templateId);
			addInput(templateIdInput);
			
			// ---------------------------------------------------------------------
			// General Settings
			// ---------------------------------------------------------------------
			addInput(new InputHeader("General Settings"));
			nameInput = new InputText();
			nameInput.setTitle("Name");
			nameInput.setName("templateName");
			nameInput.setValue((template == null) ? "New Template" : template.getName());
			// The name may not be empty. The description may be empty but is capped at 255
			// characters.
			nameInput.setMinLength(1);
			addInput(nameInput);
			descriptionInput = new InputTextArea();
			descriptionInput.setTitle("Description");
			descriptionInput.setName("templateDescription");
			descriptionInput.setValue((template == null) ? "" : template.getDescription());
			descriptionInput.setMinLength(0);
			descriptionInput.setMaxLength(255);
			addInput(descriptionInput);

			// ---------------------------------------------------------------------
			// Review reject reason configuration
			// ---------------------------------------------------------------------
			addInput(new InputHeader("Review Reject Reasons"));
			reviewRejectReasonInput = new InputBoolean("No", "Yes");
			reviewRejectReasonInput.setName("reviewRejectReasons");
			// A new template starts without review reject reasons.
			boolean useReviewRejectReason = (template == null) ? 
					false : template.getUseReviewRejectReason();
			reviewRejectReasonInput.setDefaultValue(useReviewRejectReason);
			reviewRejectReasonInput.setTitle("Review Reject Reasons:");
			addInput(reviewRejectReasonInput);

			// ---------------------------------------------------------------------
			// Checklist configuration			
			// ---------------------------------------------------------------------
			if (Product.getFeatures().supportsChecklists())
			{
				//Checklist enabled
				List<Checklist> checklists = engine.checklistsFind(true, 1000);
				
				addInput(new InputHeader("Checklists"));
				
				checklistInput = new InputSelect<>();
				checklistInput.setName("templateChecklists");
				checklistInput.setTitle("Checklist");	
				checklistInput.setIncludeNullItem(true);
				checklistInput.setNullItemDisplayName("-- None --");
				checklistInput.setValueRequired(false);
				
				// With no active checklists, the select is never added to the form. Only the
				// mandatory flag is shown.
				if (!checklists.isEmpty())
				{	
					//If the template has a checklist, create that one's drop down place holder.
					if (template != null && template.getCheckList() != null)
					{
						// The template's current checklist is added first and made the default. It
						// is then removed from the remaining list so it does not appear twice.
						DropDownItem checklistDefault = new DropDownItem(template.getCheckList().getId().toString(), 
								template.getCheckList().getTitle());
						checklistInput.addItem(checklistDefault);
						checklistInput.setDefaultValue(checklistDefault);
						//Remove current checklist from options so it isn't shown twice
						checklists.remove(template.getCheckList());
					}
					
					for (Checklist checklist : checklists)
					{
						checklistInput.addItem(new DropDownItem(checklist.getId().toString(), checklist.getTitle()));
					}
					addInput(checklistInput);
				}		
				checklistMandatory = new InputBoolean("Non-Mandatory", "Mandatory");
				checklistMandatory.setDefaultValue((template == null) ? 
						false : template.isChecklistMandatory());
				
				checklistMandatory.setTitle("Checklist Mandatory?");
				checklistMandatory.setName("checklistMandatory");
				addInput(checklistMandatory);

			}

			// ---------------------------------------------------------------------
			// Meta-data configuration for reviews
			// ---------------------------------------------------------------------
			addInput(new InputHeader("Review Custom Fields"));
			// The full list of review fields. The same category is queried again on update to
			// resolve the ids that were checked.
			List<MetaDataDescription> reviewFields = engine.metaDataDescriptionsForCategory("AdminReviewFields", true);
			List<MetaDataDescription> selectedFields;
			if (template == null)
			{
				//All fields are selected when template is null
				selectedFields = reviewFields;
			}
			else
			{
				selectedFields = template.getReviewFieldDescriptions(true);
			}
			reviewFieldFormInputs = initialFieldInputs(reviewFields, selectedFields, REVIEW_FIELD_PREFIX);
			
			// ---------------------------------------------------------------------
			// Meta-data configuration for participants
			// ---------------------------------------------------------------------
			if (Product.getFeatures().supportsParticipantCustomFields())
			{
				addInput(new InputHeader("Participant Custom Fields"));
				List<MetaDataDescription> participantFields = engine.metaDataDescriptionsForCategory("AdminReviewParticipantFields", true);
				List<MetaDataDescription> selectedParticipantFields;
				if (template == null)
				{
					//All fields are selected when template is null
					selectedParticipantFields = participantFields;
				}
				else
				{
					selectedParticipantFields = template.getParticipantFieldDescriptions(true);
				}
				participantFieldFormInputs = initialFieldInputs(participantFields, selectedParticipantFields, PARTICIPANT_FIELD_PREFIX);
			}
			else
			{
				// Empty, so the final field is always assigned. The update methods skip
				// participant fields when the feature is off.
				participantFieldFormInputs = Collections.emptyList();
			}

			// ---------------------------------------------------------------------
			// Meta-data configuration for defects
			// ---------------------------------------------------------------------
			addInput(new InputHeader("Defect Custom Fields"));
			List<MetaDataDescription> defectFields = engine.metaDataDescriptionsForCategory("AdminDefectFields", true);
			List<MetaDataDescription> selectedDefectFields;
			if (template == null)
			{
				//All fields are selected when template is null
				selectedDefectFields = defectFields;
			}
			else
			{
				selectedDefectFields = template.getDefectFieldDescriptions(true);
			}
			defectFieldFormInputs = initialFieldInputs(defectFields, selectedDefectFields, DEFECT_FIELD_PREFIX);
			
			// ---------------------------------------------------------------------
			// Roles configuration for reviews
			// ---------------------------------------------------------------------
			{
				addInput(new InputHeader("Roles"));
				roleInput = new InputSelect<>();
				roleInput.setName("templateRoles");
				roleInput.setTitle("Roles");
				// A new template has no roles, so no entry is preselected.
				List<Role> currentRoles = Collections.emptyList();
				if (template != null)
				{
					currentRoles = template.getRoles(false);
				}
				for(String roleTemplate : engine.roleTemplates())
				{
					// Uses the first role found for each role template name. The item's value is
					// that role's id and its label is the name, so roleInput.getValue() returns a
					// role id string.
					Role role = engine.rolesFind(roleTemplate, false).get(0);
					roleInput.addItem(new DropDownItem(role.getId().toString(), roleTemplate));
					// A default is set for each role the template already has. If several match,
					// the last one wins.
					if (currentRoles.contains(role))
					{
						roleInput.setDefaultValue(role.getId().toString());
					}
				}
				addInput(roleInput);
			}
			
			// ---------------------------------------------------------------------
			// External links configuration for reviews
			// ---------------------------------------------------------------------
			{
				addInput(new InputHeader("External Links"));
				externalLinkFormInputs = initialExternalLinkInputs();
			}
		}

		/**
		 * Must be called before the form is printed to take effect.
		 */
		public void setHasConfirmation(boolean hasConfirmation)
		{
			this.hasConfirmation = hasConfirmation;
		}
		
		
		@Override
		public void printFormSubmit(FormContainer container, HtmlWriter out, boolean enabled)
				throws IOException
		{
			// Print other buttons
			for (InputButton button : super.getSubmits())
			{
				button.printFormElement(container, out);
			}
			
			// The confirming button replaces the default submit; it is not added alongside it.
			if (!hasConfirmation)
			{
				super.printFormDefaultSubmit(out, enabled);
			}
			else
			{
				this.printFormSubmitWithConfirmation(out, enabled);
			}
				
		}
		
		public void printFormSubmitWithConfirmation(HtmlWriter out, boolean enabled) throws IOException
		{
			if (this.hasSubmit())
			{
				// The onClick returns the confirm() result, so cancelling the dialog stops the
				// form from being submitted.
				out.print("<input type=\"submit\" name=\"buttonSubmit\" " +
						"value=\"" + this.getSubmitTitle() + "\"" +
						" class=\"Button\"" +
						" onClick=\"return confirm" +
						"('Since this template is currently in use, saving will create a new template of the same name and mark the previous one disabled. Future reviews will use the new template.') " +
						"\"");
						
						if (!enabled)
						{
							out.print(" disabled");
						}
						out.println(">");
						
			}
		}

		/** Creates a list of Boolean fields, representing inclusion of the given fields.
		 * 
		 * @param allFields List of all fields that will be selectable
		 * @param selectedFields List of currently selected fields, which will generate inputs with the default value selected.
		 * Implementations must allow this to be the same as allFields.
		 * @param fieldInputName Prefix applied to the field id to generate the field input name.  Suggested values include
		 * REVIEW_FIELD_PREFIX and DEFECT_FIELD_PREFIX
		 * @return List of boolean fields that can be added to this form.
		 */
		private ArrayList<InputBoolean> initialFieldInputs(
			List<MetaDataDescription> allFields,
			List<MetaDataDescription> selectedFields,
			String fieldInputName)
		{
			// Presized to one input per field. Inputs are returned in the same order as allFields.
			ArrayList<InputBoolean> inputs = new ArrayList<InputBoolean>(allFields.size());
			for (MetaDataDescription possibleField : allFields)
			{
				InputBoolean fieldInput = new InputBoolean("No", "Yes");
				// Names are the prefix followed by the field id, for example "reviewField42".
				// getSelectedFieldDescriptions parses that back, so the two must use the same
				// prefix.
				fieldInput.setName(fieldInputName + possibleField.getId());
				// A field starts checked when it appears in selectedFields. selectedFields may be
				// allFields itself, in which case every box starts checked.
				fieldInput.setDefaultValue(selectedFields.contains(possibleField));
				fieldInput.setTitle(possibleField.getTitle());
				addInput(fieldInput);
				inputs.add(fieldInput);
			}
			return inputs;
		}
		
		private ArrayList<InputBoolean> initialExternalLinkInputs()
		{
			List<ExternalLink> allExternalLinks = engine.externalLinksGetAll();
			List<ExternalLink> disabledExternalLinks;
			if (template == null)
			{
				disabledExternalLinks = Collections.emptyList();
			}
			else
			{
				disabledExternalLinks = template.getDisabledExternalLinks();
			}
			ArrayList<InputBoolean> inputs = new ArrayList<InputBoolean>(allExternalLinks.size());
			for (ExternalLink externalLink : allExternalLinks)
			{
				InputBoolean externalLinkInput = new InputBoolean("Enabled", "Disabled");
				externalLinkInput.setName(EXTERNAL_LINK_PREFIX + externalLink.getId());
				// The input is true when the link is disabled for this template.
				// updateExternalLinks reads it the same way and collects every true input as
				// disabled.
				externalLinkInput.setDefaultValue(disabledExternalLinks.contains(externalLink));
				externalLinkInput.setTitle(externalLink.getTitle());
				addInput(externalLinkInput);
				inputs.add(externalLinkInput);
			}
			return inputs;
		}
		
		void printGeneral(Controller controller, HtmlWriter out) throws IOException
		{
			out.print(nameInput.getTitle());
			nameInput.printFormElement(controller, out);
			out.print("<br>");
			out.print(descriptionInput.getTitle());
			descriptionInput.printFormElement(controller, out);
		}
		
		
		// ===========================================================================================
		// Methods
		// ===========================================================================================
		
		/** Modifies the template being edited to match the contents of the form.
		 */
		void updateTemplate()
		{
			// Must run first, because every later step dereferences template.
			createTemplateIfNotExists();
			
			// Update the general values, review reject reason
			updateGeneralFields();
			updateReviewRejectReasons();
			
			// Update the review meta-data fields
			template.setReviewFieldDescriptions(getSelectedFieldDescriptions(
				engine.metaDataDescriptionsForCategory("AdminReviewFields", true),
				REVIEW_FIELD_PREFIX,
				reviewFieldFormInputs));
			template.setDefectFieldDescriptions(getSelectedFieldDescriptions(
				engine.metaDataDescriptionsForCategory("AdminDefectFields", true),
				DEFECT_FIELD_PREFIX,
				defectFieldFormInputs));
			// Participant fields are written only when supported, matching the condition under
			// which their inputs are built.
			if (Product.getFeatures().supportsParticipantCustomFields())
			{
				template.setParticipantFieldDescriptions(getSelectedFieldDescriptions(
					engine.metaDataDescriptionsForCategory("AdminReviewParticipantFields", true),
					PARTICIPANT_FIELD_PREFIX,
					participantFieldFormInputs));
			}
			
			if (Product.getFeatures().supportsChecklists())
			{
				//Update the checklist, if there is one.
				template.setChecklistById(NumberUtils.parseInteger(checklistInput.getValue(), 0));
				template.setChecklistMandatory(checklistMandatory.getValueBoolean());				
			}
			
			// Update roles and external links
			template.setRolesByExampleId(NumberUtils.parseInteger(roleInput.getValue(), -1));
			updateExternalLinks();
			
			// Save our changes
			engine.saveAll();
		}
		
		/**
		 * Retires the current template and builds a replacement from the form. The old template is
		 * deactivated and saved first, because the reassignment below drops the form's only
		 * reference to it.
		 */
		void cloneNewTemplate()
		{
			//Deactivate the original template
			template.setActive(false);
			//Keep the previous description or generate a new one
			if (StringUtils.isEmpty(template.getDescription()))
			{
				// A description is stamped only when the old one is empty, so the retired copy is
				// still distinguishable from its replacement in the list.
				template.setDescription("Automatically updated on " +
						UtcDateUtils.UTC(System.currentTimeMillis()).toString() + "UTC");
				
			}
			// Save the retired template now. After the next line, template points at the new
			// object, and only that one is covered by the steps that follow.
			template.save(true);
			
			//New name and description
			template = engine.reviewTemplateCreate(nameInput.getValue(), descriptionInput.getValue());
			
			// Update the general values, Review Reject Reason
			updateGeneralFields();
			updateReviewRejectReasons();
			
			// Update the review meta-data fields
			template.setReviewFieldDescriptions(getSelectedFieldDescriptions(
				engine.metaDataDescriptionsForCategory("AdminReviewFields", true),
				REVIEW_FIELD_PREFIX,
				reviewFieldFormInputs));
			
			template.setDefectFieldDescriptions(getSelectedFieldDescriptions(
				engine.metaDataDescriptionsForCategory("AdminDefectFields", true),
				DEFECT_FIELD_PREFIX,
				defectFieldFormInputs));
			
			if (Product.getFeatures().supportsParticipantCustomFields())
			{
				template.setParticipantFieldDescriptions(getSelectedFieldDescriptions(
					engine.metaDataDescriptionsForCategory("AdminReviewParticipantFields", true),
					PARTICIPANT_FIELD_PREFIX,
					participantFieldFormInputs));
			}
			
			// Checklist and mandatory flag are applied only when checklists are supported, the
			// same condition under which those inputs are built.
			if (Product.getFeatures().supportsChecklists())
			{
				//Update the checklist, if there is one.
				template.setChecklistById(NumberUtils.parseInteger(checklistInput.getValue(), -1));
				template.setChecklistMandatory(checklistMandatory.getValueBoolean());				
			}
			
			// Update roles and external links
			template.setRolesByExampleId(NumberUtils.parseInteger(roleInput.getValue(), -1));
			updateExternalLinks();
			
			// Save our changes
			engine.saveAll();
		}
		
		private RESULT_VALIDATE_INPUT validateInputs(Controller controller)
		{
			//Check roles
			int roleId = NumberUtils.parseInteger(roleInput.getValue(), -1);
			// A missing or unparsable role value becomes -1, which finds no role and fails
			// validation.
			Role role = engine.loadEngineObjectById(Role.class, roleId);
			if (role == null)
			{
				controller.appendError("Invalid role configuration specified.  Please select from the list given.");
				return RESULT_VALIDATE_INPUT.FAIL_ROLE;
			}
			// Only existing templates can be in use. A new one skips the in-use check.
			if (template != null)
			{
				Set<Integer> usedTemplates = engine.getInUseReviewTemplates();
				Role currentRole = engine.loadEngineObjectById(Role.class, template.getRoleId());
				// An existing template is cloned instead of edited only when it is in use and its
				// current role's template does not equal the submitted role's template. A new template,
				// where template is null, is always EDITABLE.
				if (!currentRole.getTemplate().equals(role.getTemplate()) && usedTemplates.contains(template.getId()))
				{
					return RESULT_VALIDATE_INPUT.IN_USED;
				}
			}
				
			return RESULT_VALIDATE_INPUT.EDITABLE;
		}
		
		
		/** Creates a new ReviewTemplate instance, if we are creating a new template, as noted by NEW_TEMPLATE_ID.
		 */
		private void createTemplateIfNotExists()
		{
			// Creates a template only when none was loaded and the hidden id is NEW_TEMPLATE_ID.
			// An unparsable id also falls back to NEW_TEMPLATE_ID, so "abc" creates a template as
			// well.
			if ((template == null) && (NumberUtils.parseInteger(templateIdInput.getValue(), NEW_TEMPLATE_ID) == NEW_TEMPLATE_ID))
			{
				template = engine.reviewTemplateCreate(nameInput.getValue(), descriptionInput.getValue());
			}
		}

		/** Update the template name and description.
		 */
		private void updateGeneralFields()
		{
			// Read the template general (Name/Description) values
			template.setName(nameInput.getValue());
			template.setDescription(descriptionInput.getValue());
		}

		/** Updates whether the template uses reject reasons
		 */
		private void updateReviewRejectReasons()
		{
			template.setReviewRejectReason(reviewRejectReasonInput.getValueBoolean());
		}
		
		/** Get a new list of MetaDataDescriptions from a list of inputs and a list of descriptions
		 * @param inputFields list of meta data field descriptions
		 * @param inputFieldName the name prefix of the input booleans for the given field descriptions
		 * @param fieldFormInputs the list of the check boxes.
		 * @return the list of selected meta data descriptions
		 */
		private List<MetaDataDescription> getSelectedFieldDescriptions(List<MetaDataDescription> inputFields, 
				String inputFieldName, Collection<InputBoolean> fieldFormInputs)
		{
			// Maps ids back to description objects, so ids parsed from input names can be
			// resolved.
			HashMap<Integer, MetaDataDescription> inputFieldsById = new HashMap<Integer, MetaDataDescription>();
			for (MetaDataDescription reviewField : inputFields)
			{
				inputFieldsById.put(reviewField.getId(), reviewField);
			}

			HashSet<MetaDataDescription> selectedFields = new HashSet<MetaDataDescription>();
			int prefixLength = inputFieldName.length();
			for (InputBoolean input : fieldFormInputs)
			{
				if (input.getValueBoolean())
				{
					// Strips the prefix to recover the id. For example, "defectField17" minus the
					// 11-character prefix gives "17". The names come from initialFieldInputs.
					String idString = input.getName().substring(prefixLength);
					int id = NumberUtils.parseInteger(idString, -1);
					// The HashSet drops duplicate descriptions. The returned list therefore has no
					// defined order.
					selectedFields.add(inputFieldsById.get(id));
				}
			}
			return new ArrayList<MetaDataDescription>(selectedFields);
		}
		
		/** Update which external links are disabled by this template.
		 */
		private void updateExternalLinks()
		{
			Map<Integer, ExternalLink> externalLinksById = new HashMap<Integer, ExternalLink>();
			List<ExternalLink> allExternalLinks = engine.externalLinksGetAll();
			for (ExternalLink externalLink : allExternalLinks)
			{
				// Indexed by id, so the ids parsed from input names resolve to link objects.
				externalLinksById.put(externalLink.getId(), externalLink);
			}
			
			Set<ExternalLink> disabledExternalLinks = new HashSet<ExternalLink>();
			// The prefix "externalLink" is 12 characters, so an input named "externalLink5" yields
			// id 5.
			int prefixLength = EXTERNAL_LINK_PREFIX.length();
			for (InputBoolean input : externalLinkFormInputs)
			{
				if (input.getValueBoolean())
				{
					String idString = input.getName().substring(prefixLength);
					int id = NumberUtils.parseInteger(idString, -1);
					disabledExternalLinks.add(externalLinksById.get(id));
				}
			}
			// Replaces the template's disabled set with every link whose input is true. An empty
			// set leaves no link disabled.
			template.setDisabledExternalLinks(disabledExternalLinks.toArray(new ExternalLink[disabledExternalLinks.size()]));
		}
	}
}
