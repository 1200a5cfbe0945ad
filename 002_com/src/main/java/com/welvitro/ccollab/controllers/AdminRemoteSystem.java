/*
 * An administrator wizard page for remote-system integrations. It turns the JIRA and GitHub
 * integrations on or off, creates remote-system records and edits each one's JSON configuration
 * through form inputs generated from the config bean's properties. It can also test a connection,
 * load JIRA projects into the "JIRA Project" review field, delete configurations and add or remove
 * that field on review templates. doInit builds the forms, doAdminPageLoad acts on submitted forms
 * and URL parameters, and print renders the result. The remoteSystem field is the shared state: it
 * decides whether an edit form exists and which config class is used to read and write its JSON.
 */
package com.welvitro.ccollab.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.remotesystem.github.polling.GitHubConfigPolling;
import com.welvitro.ccollab.datamodel.remotesystem.jira.JiraLegacyConfigJson;
import com.welvitro.ccollab.datamodel.remotesystem.service.RemoteSystemLifecycleManager;
import com.welvitro.ccollab.datamodel.remotesystem.JiraService;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubService;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.ReviewTemplateList;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.JavascriptAction;
import com.welvitro.html.beans.IBeanFormConnector;
import com.welvitro.html.beans.ValidateBeanHtmlUtils;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataTable;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * Holds three forms. The edit form exists only while a remote system is selected; the other two
 * are rebuilt on every doInit.
 */
public class AdminRemoteSystem extends AbstractAdminWizardPage {

	/**
	 * Stays null until doInit finds a remote system to edit; print and doAdminPageLoad touch it
	 * only after a null or remoteSystem check.
	 */
	private RemoteSystemConfigurationForm formEditConfigRemoteSystem;
	private NewConfigurationForm formNewConfig;
	private IntegrationStatusForm formIntegrationStatus;

	/**
	 * The system being edited, loaded from the edit id parameter or assigned from a newly created
	 * system; getJsonConfigClass and getRemoteSystemConfig both read it.
	 */
	private RemoteSystem remoteSystem;

	@Override
	public void doInit() {
		super.doInit();

		// Clears the forms first because doInit runs again after a create or a delete, and without
		// this the forms would be added twice.
		this.getForms().clear();

		formIntegrationStatus = new IntegrationStatusForm();
		addForm(formIntegrationStatus);

		formNewConfig = new NewConfigurationForm();
		addForm(formNewConfig);

		// A missing or non-numeric parameter parses to 0 and skips the load, while for example
		// "remoteSystemId=7" loads record 7.
		int remoteSystemId = NumberUtils.parseInteger(getRequest().getParameter(PARAM_EDIT_REMOTE_SYSTEM_ID), 0);
		if (remoteSystemId > 0)
		{
			remoteSystem = getEngine().loadEngineObjectById(RemoteSystem.class, remoteSystemId);
			// An unknown id reports an error and returns before any edit form is built, so print
			// shows only the other sections.
			if (remoteSystem == null) {
				appendError("No Remote System with id " + remoteSystemId);
				return;
			}
		}

		// Tests the field rather than the loaded value, so a system assigned by doAdminPageLoad
		// before it re-runs doInit also gets an edit form when no id parameter was sent.
		if (this.remoteSystem != null)
		{
			Class<? extends RemoteSystemConfig> jsonConfigClass = getJsonConfigClass();
			// This is null when the stored JSON cannot be parsed, for example the empty config of
			// a new system; the inputs are then created with no value.
			RemoteSystemConfig remoteSystemConfig = getRemoteSystemConfig(jsonConfigClass);
			formEditConfigRemoteSystem = new RemoteSystemConfigurationForm(getEngine(), remoteSystem);
			// Walks the bean properties in sorted order, skipping undocumented ones and any
			// without SERVER affinity, and turns each kept property into an input prefilled from
			// the current config.
			for (ValidateBeanUtils.ValidateBeanProperty<RemoteSystemConfig> property : getConfigurationProperties(jsonConfigClass)) {
				if (!property.isUndocumented() && property.hasAffinity(ValidateBean.ClientAffinity.Client.SERVER)) {
					//noinspection unchecked
					IBeanFormConnector connector = ValidateBeanHtmlUtils.getBeanFormConnector((ValidateBeanUtils.ValidateBeanProperty<?>) property);
					IFormInput input = connector.createFormInput(property, (remoteSystemConfig != null ? ValidateBeanUtils.get(property, remoteSystemConfig): null));
					formEditConfigRemoteSystem.addInput(input);
				}
			}
			addForm(formEditConfigRemoteSystem);
		}
	}

	/**
	 * Builds a fresh config bean of the class for the system's token and fills it from the form
	 * values. It then sets the title and the serialised JSON on the remote system without saving
	 * it, so callers must save. Every failure is rethrown as IllegalStateException.
	 */
	public void copyRemoteSystemConfigurationFieldsIntoRemoteSystem(RemoteSystemConfigurationForm form, RemoteSystem remoteSystem) {
		Validate.notNull(form);
		Validate.notNull(remoteSystem);
		try {
			ObjectMapper mapper = JsonRpcUtils.createObjectMapper();
			// Needs a public no-argument constructor. A token other than JIRA or GITHUB yields no
			// class, and that failure surfaces through the last catch.
			RemoteSystemConfig remoteSystemConfig = getJsonConfigClass().getConstructor().newInstance();
			ValidateBeanHtmlUtils.setBeanFromForm(form, remoteSystemConfig);
			// Reads the title input by the same name that RemoteSystemConfigurationForm gives it.
			remoteSystem.setTitle(form.getInputByName(FORM_INPUT_TITLE).getValue());
			remoteSystem.setConfig(mapper.writeValueAsString(remoteSystemConfig));
		} catch (ValidateBeanConversionException e) { //probably that form was not validated
			throw new IllegalStateException("Form was not validated: " + e.getMessage(), e);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Something wrong with json convertion: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new IllegalStateException("Could not apply remote system configuration: " + e.getMessage(), e);
		}
	}

  /**
   * Form submissions are handled only when fillFormSuccessful, in a fixed order: create, then
   * edit, then integration status. Deletion and template enable/disable come from URL parameters
   * and run regardless. Always returns null, including on early exits.
   */
  @Override
	public Controller doAdminPageLoad( boolean fillFormSuccessful ) throws CollabException
  {
		//Create new remote system input is correctly filled
 		if (fillFormSuccessful) {

			// Creates and saves the system, then rebuilds the forms so this same response already
			// shows its edit form.
			if (formNewConfig != null && formNewConfig.wasSubmitted()) {
				RemoteSystem newRemoteSystem = formNewConfig.createRemoteSystemConfig();
				remoteSystem = newRemoteSystem;
				doInit();
			}

			if (formEditConfigRemoteSystem != null && formEditConfigRemoteSystem.wasSubmitted()) {
				// Copies and saves before acting on the button, so a connection test or service
				// init works from the configuration just entered.
				copyRemoteSystemConfigurationFieldsIntoRemoteSystem(formEditConfigRemoteSystem, remoteSystem);
				remoteSystem.save(true);
				// getSubmittedButton is compared with the button titles, which are also the submit
				// values.
				if (HTML_BUTTON_TEST_CONNECTION.equals(formEditConfigRemoteSystem.getSubmittedButton())) {
					List<String> errors = formEditConfigRemoteSystem.testConnection();
					Preconditions.checkNotNull(errors);
					if (errors.isEmpty()) {
						appendMessage("Connection to " + remoteSystem.getTitle() + " server was successfull!");
					} else {
						for (String err : errors) {
							appendError(err);
						}
					}
				} else if (HTML_BUTTON_LOAD_PROJECTS.equals(formEditConfigRemoteSystem.getSubmittedButton())) {
					// On success, updateProjects has written the fetched list into the "projects"
					// input. That input is copied again and saved so the list persists, and then
					// it is pushed into the JIRA Project select field.
					String errorMsg = formEditConfigRemoteSystem.updateProjects();
					if (errorMsg == null) {
						//Save the list of projects to remote system config after the projects are uploaded
						copyRemoteSystemConfigurationFieldsIntoRemoteSystem(formEditConfigRemoteSystem, remoteSystem);
						remoteSystem.save(true);
						updateJiraProjectCustomField(getMetaDataJiraProject());
						appendMessage("Project List was successfully updated!");
					} else {
						appendError("Can't update project list. " + errorMsg);
					}
				} else {
					// A plain submit, not one of the extra buttons, re-initialises the system's
					// services; each returned message is shown as an error.
					for (String err : RemoteSystemLifecycleManager.initServices(getCurrentUser(), remoteSystem, false)) {
						appendError(err);
					}
				}
			}

			//JIRA and GitHub integration status form
			if (formIntegrationStatus != null && formIntegrationStatus.wasSubmitted()) {
				// A missing boolean value counts as false, so an empty submission disables the
				// integration.
				boolean enableJira = formIntegrationStatus.enableJira.getValueBoolean() != null ? formIntegrationStatus.enableJira.getValueBoolean().booleanValue() : false;
				boolean enableGitHub = formIntegrationStatus.enableGitHub.getValueBoolean() != null ? formIntegrationStatus.enableGitHub.getValueBoolean().booleanValue() : false;
				engine.getSystemGlobals().setEnableJiraIntegration(enableJira);
				engine.getSystemGlobals().setEnableGitHubIntegration(enableGitHub);
				engine.saveAll();

				// The GitHub service is started or shut down right after the flag is saved.
				if (enableGitHub) {
					GitHubService.startAfterInit();
				} else {
					GitHubService.shutdown();
				}

				MetaDataDescription metaDataJiraProject = getMetaDataJiraProject();
				if (enableJira) {
					// A limit of 1 is enough because only existence is checked. Returning here
					// also skips deletion and template handling for this request, even though the
					// enable flag was already saved above.
					if (engine.remoteSystemsFind(1, RemoteSystemToken.JIRA.name()).isEmpty()) {
						appendError("You should create JIRA configuration first!");
						return null;
					}

					//an existing JIRA Project field must be a selection field
					if (metaDataJiraProject != null && metaDataJiraProject.getType() != MetaDataDescription.Type.SELECTION) {
						appendError("Custom field with title JIRA Project already exists and has wrong format " + metaDataJiraProject.getType().name());
						return null;
					}

					if (metaDataJiraProject == null) {
						// Creates the selection field under the same group and title that
						// getMetaDataJiraProject searches for, so later lookups find it.
						metaDataJiraProject = engine.metaDataDescriptionCreateSelectField("AdminReviewFields", "JIRA Project", "", 0, false, Review.class);
					}

					//Update projects in review meta data field
					updateJiraProjectCustomField(metaDataJiraProject);
				} else {
					// Disabling JIRA deletes the field, so templates lose it as well.
					if (metaDataJiraProject != null) {
						metaDataJiraProject.delete();
					}
				}

				engine.saveAll();
			}

		}

		RemoteSystem remoteSystemToDelete = null;
		// The delete id comes from a URL parameter that the table's delete link sets; when it is
		// absent it parses as 0.
		if ((remoteSystemToDelete = getRemoteSystemToDelete()) != null)
		{
			// Removes the system's remote user mappings before deleting the system itself.
			remoteSystemToDelete.getEngine().remoteUserMappingDelete(remoteSystemToDelete);
			remoteSystemToDelete.delete();
			// Rebuilds the forms so the list and the new-configuration choices reflect the
			// deletion.
			doInit();
			appendMessage(HTML_REMOTE_SYSTEM_WAS_DELETED);
		}

		//Enable/disable JIRA tagging for specific review template.
		String actionParameter = getRequest().getParameter("action");
		if (actionParameter != null) {
			// The template id falls back to -1 when it is missing or not a number.
			int templateIdParameter = NumberUtils.parseInteger(getRequest().getParameter("templateId"), -1);
			ReviewTemplate template = engine.loadEngineObjectById(ReviewTemplate.class, templateIdParameter);
			MetaDataDescription metaDataJiraProject = getMetaDataJiraProject();
			if (template != null && metaDataJiraProject != null) {
				// Inactive templates are ignored without any message.
				if (!template.isActive())		//silently return for inactive templates
					return null;

				//templates already in use by reviews are cloned before their fields list is modified,
				//so existing reviews keep the original template
				Set<Integer> usedTemplates = engine.getInUseReviewTemplates();
				if(usedTemplates.contains(template.getId()))
					template = template.cloneTemplate(true);

				// Unknown action values fall through with no change. Both branches read the active
				// field list, edit it and save it back on the template, or on its clone.
				if ("disable".equals(actionParameter)) {
					List<MetaDataDescription> activeReviewFieldDescriptions = template.getReviewFieldDescriptions(true);
					activeReviewFieldDescriptions.remove(metaDataJiraProject);
					template.setReviewFieldDescriptions(activeReviewFieldDescriptions);
					template.save(true);
				} else if ("enable".equals(actionParameter)) {
					List<MetaDataDescription> activeReviewFieldDescriptions = template.getReviewFieldDescriptions(true);
					activeReviewFieldDescriptions.add(metaDataJiraProject);
					template.setReviewFieldDescriptions(activeReviewFieldDescriptions);
					template.save(true);
				}
			}
		}
    return null;
  }


	/**
	 * Renders the integration status form, the new-configuration form and the system table. When a
	 * system is selected it adds its edit form and, for JIRA with integration enabled, a template
	 * list whose links return to this page.
	 */
	@Override
  protected void print( Wizard wizard, HtmlWriter out ) throws IOException, CollabException
	{
		final AbstractTextDecorator DECORATOR = CollabReusable.getDefaultTextDecorator();

		out.println( "<h2>" + HTML_TITLE_INTEGRATION_STATUS_FORM + "</h2>" );
		this.formIntegrationStatus.printAsLongForm( this, out );

		out.println( "<h2>" + HTML_TITLE_NEW_CONFIGURATION_FORM + "</h2>" );
		this.formNewConfig.printAsLongForm( this, out );

		out.println( "<h2>" + HTML_TITLE_REMOTE_SYSTEMS + "</h2>" );
		getRemoteSystemTable().print( out, getEngine(), DECORATOR );


		//A remote system is selected for editing
		if (this.remoteSystem != null)
		{
			// The system's title is HTML-encoded before it is substituted into {0} of the heading.
			out.println( "<h2>" +
					Strings.substitute( HTML_TITLE_EDITING_REMOTE_SYSTEM,
							new String[] { ESAPI.encoder().encodeForHTML(this.remoteSystem.getTitle()) } )
					+ "</h2>" );
			this.formEditConfigRemoteSystem.printAsLongForm( this, out );

			if (RemoteSystemToken.JIRA.getTitle().equalsIgnoreCase(this.remoteSystem.getToken()) && engine.getSystemGlobals().getEnableJiraIntegration()) {
				List<ReviewTemplate> templates = getEngine().reviewTemplatesFind(true, 1000);
				// The base URL carries the edit id, so following a template's enable or disable
				// link keeps the same system open for editing.
				ReviewTemplateList templateList = new ReviewTemplateList(getEngine(), getUrlToSelf() + "&" + PARAM_EDIT_REMOTE_SYSTEM_ID + "=" + this.remoteSystem.getId());
				templateList.setReviewTemplates(templates);

				templateList.emitForJiraConfiguration(out);
			}

		}
	}

	@Override
	public IconImage getIcon()
	{
		return IconImage.SCMCONFIG;
	}

	@Override
	public String getPageTitle() {
		return "Remote System Integration";
	}



	@Override
  public String getHelpContextToken()
  {
  	return "admin-remote-systems";
  }


	// ==========================================================================================
	// CLASS for RemoteSystem Drop Down Item
	// ==========================================================================================
	private class RemoteSystemDropDownItem extends DropDownItem implements IDropDownItem
	{
		/**
		 * Kept so createRemoteSystemConfig can recover the enum value. The item's key is the token
		 * name and its label is the token title.
		 */
		final RemoteSystemToken remoteSystemToken;

		public RemoteSystemDropDownItem(RemoteSystemToken remoteSystemToken)
		{
			super(remoteSystemToken.name(), remoteSystemToken.getTitle());

			this.remoteSystemToken = remoteSystemToken;
		}

		public RemoteSystemToken getRemoteSystemToken()
		{
			return this.remoteSystemToken;
		}
	}

	/**
	 * Does nothing when the field is null or when checkConfiguration returns no JIRA config.
	 * Otherwise it replaces the field's select items with the configured project list.
	 */
	private void updateJiraProjectCustomField(MetaDataDescription metaDataJiraProject) {
		if (metaDataJiraProject != null) {
			JiraService jiraService = new JiraService();
			JiraLegacyConfigJson jiraConfig = jiraService.checkConfiguration(engine);

			if (jiraConfig != null) {
				List<String> projectList = jiraConfig.getProjectList();
				String[] projectArray = new String[projectList.size()];
				engine.metaDataSetSelectItems(metaDataJiraProject, projectList.toArray(projectArray));
			}
		}
	}

	//Remember, that there could be only one JIRA Configuration
	private MetaDataDescription getMetaDataJiraProject() {
		// Searches up to 1000 descriptions in group "AdminReviewFields" titled "JIRA Project" and
		// returns the first active one, or null if none is active.
		List<MetaDataDescription> metaDataList = engine.metaDataDescriptionsFind(1000, "AdminReviewFields", "JIRA Project");
		//There could be only one active JIRA Configuration which has active JIRA Project custom field
		MetaDataDescription metaDataJiraProject = null;
		for (MetaDataDescription metaDataDescription : metaDataList) {
			if (metaDataDescription.isActive()) {
				metaDataJiraProject = metaDataDescription;
				break;
			}
		}
		return metaDataJiraProject;
	}


	// ==========================================================================================
	// CLASS for Form that allows an administrator to create a new remote system
	// ==========================================================================================
	private class NewConfigurationForm extends Form {

		InputSelect<RemoteSystemDropDownItem> inputRemoteSystem;

		public NewConfigurationForm()
		{
			super( TOKEN_NEW_CONFIGURATION );

			setHasRevert( false );

			setSubmitTitle( "Create" );

			this.inputRemoteSystem = new InputSelect<RemoteSystemDropDownItem>();
			this.inputRemoteSystem.setName( TOKEN_REMOTE_SYSTEM );
			this.inputRemoteSystem.setTitle( TITLE_REMOTE_SYSTEM );

			//We need to prevent creating more than one JIRA configuration so jira remote system is unavailable for the list
			for (RemoteSystemToken rsToken : RemoteSystemToken.values())
			{
				// A limit of 1 suffices because only whether any JIRA system exists matters.
				if (rsToken == RemoteSystemToken.JIRA && getEngine().remoteSystemsFind(1, RemoteSystemToken.JIRA.name()).size() > 0) {
					inputRemoteSystem.setEncodedHelpDoc("Remote System JIRA is missing as you already have created configuration for it.");
				}
				else {
					this.inputRemoteSystem.addItem(
							new RemoteSystemDropDownItem(
									rsToken
							)
					);
				}
			}
			addInput( this.inputRemoteSystem );
		}

		/** Requires a remote system to be selected. **/
		@Override
	  public void validate( FormContainer container )
		{
			super.validate( container );

			// Rejects a submission with no selected item, so createRemoteSystemConfig can assume a
			// value.
			if (((RemoteSystemDropDownItem)this.inputRemoteSystem.getValueItem()) == null)	{
				registerValidationError( container, this.inputRemoteSystem, TEXT_INVALID_REMOTE_SYSTEM );
			}
		}


		public RemoteSystem createRemoteSystemConfig()
		{
			// Creates the record with the token name, the token title as the default title and an
			// empty config string. getRemoteSystemConfig therefore logs and returns null for it
			// until it is first edited.
			RemoteSystemToken remoteSystemToken = this.inputRemoteSystem.getValueItem().getRemoteSystemToken();
			RemoteSystem remoteSystem = getEngine().remoteSystemCreate(remoteSystemToken.name(), remoteSystemToken.getTitle(), "");
			remoteSystem.save(true);

			return remoteSystem;
		}

	};



	// ==========================================================================================
	// CLASS for Form that allows an administrator to edit an existing remote system.
	// ==========================================================================================
	private class RemoteSystemConfigurationForm extends Form
	{
		private final RemoteSystem remoteSystem;
		private final Engine engine;
		private final InputHidden inputId;
		private final InputText inputTitle;
		private final InputButton inputTestConnection;
		private InputButton inputUpdateProjects;

		private RemoteSystemConfigurationForm(Engine engine, RemoteSystem remoteSystem) {

			super(TOKEN_REMOTE_SYSTEM_CONFIGURATION);

			this.remoteSystem = remoteSystem;
			this.engine = engine;

			//--------------------------------------
			// Add an invisible input to track the 'id' field of the remote system.
			//--------------------------------------
			this.inputId = new InputHidden( PARAM_EDIT_REMOTE_SYSTEM_ID, remoteSystem != null ? remoteSystem.getId().toString() : "" );
			addInput( inputId );

			//--------------------------------------
			// Add a text input for the 'title' field of the remote system.
			//--------------------------------------
			this.inputTitle = new InputText();
			this.inputTitle.setTitle( "Title" );
			this.inputTitle.setName( FORM_INPUT_TITLE );
			this.inputTitle.setValue( remoteSystem != null ? remoteSystem.getTitle() : "" );
			addInput(this.inputTitle);
			//--------------------------------------


			this.inputTestConnection = new InputButton();
			this.inputTestConnection.setName( "testConnection" );
			this.inputTestConnection.setTitle( HTML_BUTTON_TEST_CONNECTION );
			addSubmit( this.inputTestConnection );

			// The Load Projects button is added only when the stored token matches the JIRA title,
			// ignoring case. This line dereferences remoteSystem, so it needs a non-null system
			// despite the checks above.
			if (RemoteSystemToken.JIRA.getTitle().equalsIgnoreCase(remoteSystem.getToken())) {
				this.inputUpdateProjects = new InputButton();
				this.inputUpdateProjects.setName("updateProjects");
				this.inputUpdateProjects.setTitle(HTML_BUTTON_LOAD_PROJECTS);
				addSubmit(this.inputUpdateProjects);
			}
		}

		/**
		 * Returns a one-message list when the stored config cannot be parsed; otherwise it
		 * delegates to the lifecycle manager with the already-saved system.
		 */
		private List<String> testConnection()
		{
			Class<? extends RemoteSystemConfig> jsonConfigClass = getJsonConfigClass();
			RemoteSystemConfig remoteSystemConfig = getRemoteSystemConfig(jsonConfigClass);
			if (remoteSystemConfig != null)	{
				return RemoteSystemLifecycleManager.testConnection(remoteSystem);
			}
			else {
				return ImmutableList.of("Couldn't find RemoteSystemConfig");
			}
		}

		/**
		 * Returns null on success or for configs that are not JIRA, and an error message
		 * otherwise. An empty server list gives a fixed message, and an exception gives its
		 * message, or its toString when the message is null.
		 */
		String updateProjects() {
			Class<? extends RemoteSystemConfig> jsonConfigClass = getJsonConfigClass();
			RemoteSystemConfig remoteSystemConfig = getRemoteSystemConfig(jsonConfigClass);

			if (remoteSystemConfig != null) {
				if (remoteSystemConfig instanceof JiraLegacyConfigJson) {
					try {
						String projectList = ((JiraLegacyConfigJson) remoteSystemConfig).serverJiraProjects();
						if (projectList.length() != 0) {
							// Looks up the "projects" input on the page's edit form; if no such
							// input exists the fetched list is silently dropped, yet the call
							// still reports success.
							InputText projectsInput = (InputText) formEditConfigRemoteSystem.getInputByName("projects");
							if (projectsInput != null) {
								projectsInput.setValue(projectList);
							}
						} else {
							return "JIRA Project List is empty. Please fill it manually!";
						}
					} catch (Exception e) {
						return e.getMessage() != null ? e.getMessage() : e.toString();
					}
				}
			}
			return null;
		}

		/**
		 * Prints the extra submit buttons before the default submit button.
		 */
		@Override
    public void printFormSubmit(FormContainer container, HtmlWriter out, boolean enabled) throws IOException {

			for (InputButton button : super.getSubmits())
			{
				button.printFormElement(container, out);
			}

			super.printFormDefaultSubmit(out, enabled);
		}

	}


	// ==========================================================================================
	// CLASS for Form that allows an administrator to enable or disable integrations.
	// ==========================================================================================
	private class IntegrationStatusForm extends Form
	{
		private InputBoolean enableJira;
		private InputBoolean enableGitHub;

		public IntegrationStatusForm() {
			super( TOKEN_INTEGRATION_STATUS );

			setHasRevert( false );

			setSubmitTitle( "Save" );

			// Submits "0" or "1", shown as No and Yes, which getValueBoolean maps back to a
			// boolean.
			this.enableJira = new InputBoolean("0", "No", "1", "Yes");
			this.enableJira.setName("enable-jira");
			this.enableJira.setTitle("Enable JIRA Integration");
			this.enableJira.setEncodedHelpDoc("Whether to enable JIRA integration with Collaborator to have ability to create jira tickets from review.");
			this.enableJira.setDefaultValue(engine.getSystemGlobals().getEnableJiraIntegration());
			addInput(this.enableJira);

			this.enableGitHub = new InputBoolean("0", "No", "1", "Yes");
			this.enableGitHub.setName("enable-github");
			this.enableGitHub.setTitle("Enable GitHub Integration");
			this.enableGitHub.setEncodedHelpDoc("Whether to enable GitHub integration with Collaborator");
			this.enableGitHub.setDefaultValue(engine.getSystemGlobals().getEnableGitHubIntegration());
			addInput(this.enableGitHub);
		}
	}

	// ==========================================================================================
	// HTML VIEW METHODS
	// ==========================================================================================

	private DataTable getRemoteSystemTable() {
		// Lists up to 1000 systems with no token filter. Each row gets an edit action and a delete
		// action.
		List<RemoteSystem> remoteSystems = getEngine().remoteSystemsFind(1000, null);

		DataTable result = new DataTable();
		result.addColumn( new DataColumnAction() );
		result.addColumn( new DataColumn( "Remote System" ) );

		for( RemoteSystem remoteSystemTemp : remoteSystems )
		{

			IAction editMeAction;
			// The system already open for editing gets a JavaScript alert instead of a link, since
			// its edit form is already on the page.
			if( remoteSystemTemp != null && remoteSystemTemp.equals(this.remoteSystem) )
			{
				// encode for JavaScript (no need to encode for HTML)
				String js = "alert( '" + ESAPI.encoder().encodeForJavaScript(TEXT_ALREADY_EDITING_CONFIG_REMOTE_SYSTEM) + "' );return false;";
				editMeAction = new JavascriptAction(
						TITLE_EDIT_LINK,
						TOOLTIP_EDIT_REMOTE_SYSTEM_LINK,
						js );
			}
			else
			{
				// The edit link is this page's URL with remoteSystemId set, which doInit reads on
				// the next request.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put( PARAM_EDIT_REMOTE_SYSTEM_ID, remoteSystemTemp.getId().toString() );
				String url = getUrlToSelf( params );
				editMeAction = new ActionBase(
						TITLE_EDIT_LINK,
						url,
						TOOLTIP_EDIT_REMOTE_SYSTEM_LINK );
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put( PARAM_DELETE_REMOTE_SYSTEM_ID, remoteSystemTemp.getId().toString() );
			String url = getUrlToSelf( params );
			// encode for JavaScript (no need to encode for HTML)
			String js = "return confirm( '"
					+ ESAPI.encoder().encodeForJavaScript(TEXT_SURE_YOU_WANT_TO_DELETE_CONFIG)
					+ "');";
			IAction deleteMeAction = new ActionBase(
					TITLE_DELETE_LINK,
					url,
					TOOLTIP_DELETE_LINK,
					js );

			result.addRow( new IAction[]{ editMeAction, deleteMeAction }, remoteSystemTemp.getTitle() );

		}

		return result;
	}


	// ==========================================================================================
	// INTERNAL HELPER METHODS
	// ==========================================================================================


	private Class<? extends RemoteSystemConfig> getJsonConfigClass() {
		Class<? extends RemoteSystemConfig> clazz = null;
		if (this.remoteSystem != null)
		{
			if (RemoteSystemToken.JIRA.name().equals(this.remoteSystem.getToken())) {
				clazz =  JiraLegacyConfigJson.class;
			} else if (RemoteSystemToken.GITHUB.name().equals(this.remoteSystem.getToken())) {
				clazz = GitHubConfigPolling.class;
			}
		}
		return clazz;
	}


	/**
	 * Requires a non-null remoteSystem. Any parse failure, including an empty config or a null
	 * class, is logged at info level and null is returned instead of an exception.
	 */
	private RemoteSystemConfig getRemoteSystemConfig(Class<? extends RemoteSystemConfig> jsonConfigClass)
	{
		final ObjectMapper mapper = JsonRpcUtils.createObjectMapper();
		RemoteSystemConfig remoteSystemConfig = null;
		try {
			remoteSystemConfig = mapper.readValue(this.remoteSystem.getConfig(), jsonConfigClass);
		} catch (Exception e) {
			log.info("Json configuration is empty for Remote System id " + this.remoteSystem.getId());
		}

		return remoteSystemConfig;

	}

	private RemoteSystem getRemoteSystemToDelete()
	{
		// An absent delete parameter parses to 0 and is passed as the id.
		return this.engine.loadEngineObjectById( RemoteSystem.class,
				NumberUtils.parseInteger( getRequest().getParameter( PARAM_DELETE_REMOTE_SYSTEM_ID ), 0 ) );
	}

	/**
	 * Copies the properties into a mutable list and sorts it, so the generated inputs appear in
	 * the same order on every render.
	 */
	private List<ValidateBeanUtils.ValidateBeanProperty<RemoteSystemConfig>> getConfigurationProperties(Class clazz)
	{
		List<ValidateBeanUtils.ValidateBeanProperty<RemoteSystemConfig>> properties = new ArrayList<ValidateBeanUtils.ValidateBeanProperty<RemoteSystemConfig>>(ValidateBeanUtils.getValidateBeanProperties(clazz));
		Collections.sort(properties);
		return properties;
	}

	// ==========================================================================================
	// CONSTANTS
	// ==========================================================================================

	private static final Log log = LogFactory.getLog( AdminRemoteSystem.class );

	//URL parameters with the ids of edit/delete remote system
	private static final String PARAM_EDIT_REMOTE_SYSTEM_ID = "remoteSystemId";
	private static final String PARAM_DELETE_REMOTE_SYSTEM_ID = "deleteSystemId";

	private static final String HTML_TITLE_REMOTE_SYSTEMS = "Remote System Configuration List";

	private static final String TITLE_EDIT_LINK = "Edit";
	private static final String TOOLTIP_EDIT_REMOTE_SYSTEM_LINK = "Edit this remote system configuration";

	private static final String TEXT_ALREADY_EDITING_CONFIG_REMOTE_SYSTEM = "You're already editing this remote system.  See below.";

	/**
	 * {0} is replaced by the HTML-encoded title of the system being edited.
	 */
	private static final String HTML_TITLE_EDITING_REMOTE_SYSTEM = "Edit {0} Remote System";

	private static final String TOKEN_REMOTE_SYSTEM_CONFIGURATION = "remoteSystemConfiguration";
	private static final String TOKEN_NEW_CONFIGURATION = "newConfiguration";
	private static final String TOKEN_INTEGRATION_STATUS = "integrationStatus";
	/**
	 * These titles serve both as button labels and as the values doAdminPageLoad compares against
	 * getSubmittedButton; changing one changes both.
	 */
	private static final String HTML_BUTTON_TEST_CONNECTION = "Test Connection";
	private static final String HTML_BUTTON_LOAD_PROJECTS = "Load Projects";

	private static final String TOKEN_REMOTE_SYSTEM = "remoteSystem";
	private static final String TITLE_REMOTE_SYSTEM = "Remote System";
	private static final String TEXT_INVALID_REMOTE_SYSTEM = "That is not a valid remote system token.  Please select from the drop-down list.";

	/**
	 * The edit form's title input uses this name, and
	 * copyRemoteSystemConfigurationFieldsIntoRemoteSystem looks it up by the same name.
	 */
	private static final String FORM_INPUT_TITLE = "remoteSystemTitle";

	private static final String HTML_TITLE_NEW_CONFIGURATION_FORM = "Configure a new remote system";
	private static final String HTML_TITLE_INTEGRATION_STATUS_FORM = "Integration Status";

	private static final String TITLE_DELETE_LINK = "Delete";
	private static final String TOOLTIP_DELETE_LINK = "Delete this configuration";

	private static final String TEXT_SURE_YOU_WANT_TO_DELETE_CONFIG = "Are you sure you want to delete this remote system configuration?\n\nThis action cannot be undone.";
	private static final String HTML_REMOTE_SYSTEM_WAS_DELETED = "Remote System configuration deleted.";
	private static final String HTML_REMOTE_SYSTEM_NOT_DELETED = "Remote System is used for remote user mapping and can't be deleted.";


}
