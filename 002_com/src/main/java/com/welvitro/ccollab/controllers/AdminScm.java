/*
 * Runs the admin page for version-control servers: a table of per-system server templates, a table
 * of saved server configurations with edit and delete links, edit forms for whichever template or
 * configuration is selected, and a form that creates a new configuration. doInit reads the request
 * parameters, decides what is being edited, and builds the matching forms. doAdminPageLoad then
 * acts on the first submitted form it finds, or on a delete request. print renders from the state
 * those two calls leave in editConfigTemplate, editConfig and the form fields. A template
 * selection is resolved first, and a configuration id is only read when no template was chosen.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.beans.NullAskUser;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.ScmConfigTemplate;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.scm.ServerScmRegistry;
import com.welvitro.ccollab.scm.ServerSideScmImplementation;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.JavascriptAction;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputRegex;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnAction;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnHtml;
import com.welvitro.html.table.DataTable;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmMatchingPatterns;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.owasp.esapi.ESAPI;

/**
 * Wizard page; the per-request fields below are filled by doInit before doAdminPageLoad or print
 * read them.
 */
public class AdminScm extends AbstractAdminWizardPage
{
	@Override
	protected void print( Wizard wizard, HtmlWriter out ) throws IOException, CollabException
	{
		// Fetched once and passed to every table print below, so all three tables share one
		// decorator.
		final AbstractTextDecorator DECORATOR = CollabReusable.getDefaultTextDecorator();

		out.println( "<h2>" + HTML_TITLE_TEMPLATES + "</h2>" );
		// The template table is always printed, whether or not anything is being edited.
		getTemplateTable().print( out, getEngine(), DECORATOR );

		// Non-null only when doInit loaded a template, and in that case doInit also built
		// formEditConfigTemplate.
		if( editConfigTemplate != null )
		{
			// The system name is HTML-encoded before it is put into the {0} slot of the heading
			// template.
			out.println( "<h2>" + Strings.substitute( HTML_TITLE_EDITING_TEMPLATE,
					new String[] { ESAPI.encoder().encodeForHTML( editConfigTemplate.getScmSystem().getName() ) } ) + "</h2>" );
			formEditConfigTemplate.printAsLongForm( this, out );
		}

		out.println( "<h2>" + HTML_TITLE_EXISTING_CONFIGURATIONS + "</h2>" );
		DataTable configs = getExistingConfigTable();
		// With no saved configurations, a tutorial box with help text takes the place of an empty
		// table.
		if( configs.getRows().isEmpty() )
		{
			CommonHtml.printTutorialBoxStart( out, false );
			out.println( HTML_NO_CONFIGURATIONS_MESSAGE );
			CommonHtml.printTutorialBoxEnd( out );
		}
		else
		{
			configs.print( out, getEngine(), DECORATOR );
		}

		if( editConfig != null )
		{
			// The heading template puts {1} (system name) before {0} (title); with title "Main"
			// and system name "S" the heading reads "Edit S Configuration: Main".
			out.println( "<h2>" + Strings.substitute( HTML_TITLE_EDITING,
					new String[] { ESAPI.encoder().encodeForHTML( editConfig.getTitle() ),
							ESAPI.encoder().encodeForHTML( editConfig.getScmSystem().getName() ) } ) + "</h2>" );
			formEditConfig.printAsLongForm( this, out );

			// Built only here because it needs editConfig's system and its matching state.
			DataTable scmMapping = getScmMappingTable();
			out.println( "<h2>" + HTML_TITLE_SCM_MAPPING + "</h2>" );
			// MessageFormat fills each {0} in the help text with the system name.
			out.println( MessageFormat.format( HTML_HELP_SCM_MAPPING_PATTERNS, editConfig.getScmSystem().getName() ) );
			configMappingForm.printAsLongForm( this, out );
			out.println( MessageFormat.format( HTML_HELP_SCM_MAPPING_LIST, editConfig.getScmSystem().getName() ) );
			// No stored client-side configurations for this system gives a tutorial box instead of
			// the mapping table.
			if( scmMapping.getRows().isEmpty() )
			{
				CommonHtml.printTutorialBoxStart( out, false );
				out.println( MessageFormat.format( HTML_NO_SCM_MAPPINGS, editConfig.getScmSystem().getName() ) );
				CommonHtml.printTutorialBoxEnd( out );
			}
			else
			{
				scmMapping.print( out, getEngine(), DECORATOR );
			}
		}

		// The new-configuration form is printed on every request, below whatever is being edited.
		out.println( "<h2>" + HTML_TITLE_NEW_CONFIGURATION_FORM + "</h2>" );
		out.println( "<p>" + HTML_HELP_TEXT_NEW_CONFIGURATION_FORM + "</p>" );
		formNewConfig.printAsLongForm( this, out );
	}

	@Override
	public IconImage getIcon()
	{
		return IconImage.SCMCONFIG;
	}

	@Override
	public String getPageTitle()
	{
		return "Version Control";
	}

	@Override
	public String getHelpContextToken()
	{
		return "admin-triggers";
	}

	/**
	 * Rebuilds every form from current state; doAdminPageLoad calls it again after creating a
	 * configuration.
	 */
	@Override
	public void doInit()
	{
		super.doInit();
		// Clearing first means a second call starts from an empty form list instead of adding to
		// the forms of the first call.
		getForms().clear();

		formNewConfig = new NewConfigurationForm();
		addForm( formNewConfig );

		// On the second call after a create, editConfig is already set, so the request parameters
		// are not consulted again.
		if( editConfigTemplate == null && editConfig == null )
		{
			// A missing or unknown token yields no system, and then no template is loaded.
			IScmSystem scmSystem = ScmUtils.getScmSystemFromToken(
					getRequest().getParameter( PARAM_EDIT_TEMPLATE_TOKEN ) );
			if( scmSystem != null )
				editConfigTemplate = ScmConfigTemplate.loadInstance( scmSystem, getEngine() );
		}

		if( editConfigTemplate == null && editConfig == null )
		{
			// Reached only when no template was selected; a missing or unparsable id falls back to
			// 0 through parseInteger's second argument.
			editConfig = engine.loadEngineObjectById(
					ScmConfig.class,
					NumberUtils.parseInteger( getRequest().getParameter( PARAM_EDIT_CONFIG_ID ), 0 ) );
		}

		if( editConfigTemplate != null )
		{
			// editImpl is shared with doAdminPageLoad. When both the template and a configuration
			// are set, the configuration block below runs second, and its implementation is the
			// one kept.
			editImpl = ServerScmRegistry.getServerScmImplementation( editConfigTemplate.getScmSystem() );
			formEditConfigTemplate = editImpl.createClientConfigurationForm( TOKEN_EDIT_SCM_TEMPLATE_FORM,
					editConfigTemplate );
			// Posting the token back lets doInit reload the same template on submit, so the
			// submitted values land on the right object.
			formEditConfigTemplate.addInput( new InputHidden( PARAM_EDIT_TEMPLATE_TOKEN,
					editConfigTemplate.getScmSystem().getToken() ) );
			addForm( formEditConfigTemplate );
		}

		if( editConfig != null )
		{
			editImpl = ServerScmRegistry.getServerScmImplementation( editConfig.getScmSystem() );
			formEditConfig = editImpl.createClientConfigurationForm( TOKEN_EDIT_SCM_FORM, editConfig );
			// The hidden id makes the submit reload this configuration, through the
			// PARAM_EDIT_CONFIG_ID branch of doInit.
			addHiddenFieldForEditingObject( formEditConfig );
			addForm( formEditConfig );

			// ConfigMappingForm's constructor reads editConfig, so it can only be built after
			// editConfig is set.
			configMappingForm = new ConfigMappingForm();
			addHiddenFieldForEditingObject( configMappingForm );
			addForm( configMappingForm );
		}
	}

	/**
	 * Requires editConfig to be non-null; both callers sit inside the editConfig != null block of
	 * doInit.
	 */
	private void addHiddenFieldForEditingObject( Form form )
	{
		form.addInput( new InputHidden( PARAM_EDIT_CONFIG_ID, editConfig.getId().toString() ) );
	}

	/**
	 * Only the first matching branch runs. The four form branches need fillFormSuccessful, but the
	 * delete branch does not. The method always returns null.
	 */
	@Override
	public Controller doAdminPageLoad( boolean fillFormSuccessful ) throws CollabException
	{
		if( fillFormSuccessful && formNewConfig != null && formNewConfig.wasSubmitted() )
		{
			// The new configuration is saved and becomes editConfig; rerunning doInit builds its
			// edit and mapping forms so they show in this same response.
			ScmConfig config = formNewConfig.createScmConfig();
			editConfig = config;
			doInit();
		}
		else if( fillFormSuccessful && formEditConfigTemplate != null && formEditConfigTemplate.wasSubmitted() )
		{
			editImpl.copyClientConfigurationFieldsIntoScmConfig( formEditConfigTemplate, editConfigTemplate );
			editConfigTemplate.save( true );
		}
		else if( fillFormSuccessful && formEditConfig != null && formEditConfig.wasSubmitted() )
		{
			// The test runs against a detached copy. The fields below are copied and saved whether
			// the test passed or failed; a failure only adds a validation error.
			if( formEditConfig.isTestConnection() )
			{
				String whyFailed = getWhyScmConfigurationFailed( getCurrentUser(), editImpl,
						editConfig, formEditConfig );
				if( whyFailed != null )
					formEditConfig.registerValidationError( this, null, whyFailed );
				else
					appendMessage( "Connected Successfully" );
			}

			editImpl.copyClientConfigurationFieldsIntoScmConfig( formEditConfig, editConfig );
			saveAndRecalculate();
		}
		else if( fillFormSuccessful && configMappingForm != null && configMappingForm.wasSubmitted() )
		{
			// Replaces all five patterns at once; a pattern whose input is absent is stored as
			// null.
			editConfig.setScmMatchingPatterns( configMappingForm.getMappingPatterns() );
			saveAndRecalculate();
		}
		else if( getScmConfigToDelete() != null )
		{
			getScmConfigToDelete().delete();
			appendMessage( HTML_CONFIG_WAS_DELETED );
		}

		return null;
	}

	/**
	 * Saves, recomputes the configuration mappings across the engine, then reloads editConfig by
	 * id so print shows the recomputed state.
	 */
	private void saveAndRecalculate()
	{
		editConfig.save( true );
		ScmConfig.recalculateScmConfigMappings( getEngine() );
		editConfig = engine.loadEngineObjectById( ScmConfig.class, editConfig.getId() );
	}

	/**
	 * Returns null when a connection works, or a user-facing message naming the failure kind. Both
	 * handled exception types are logged.
	 */
	private static String getWhyScmConfigurationFailed( User user,
														ServerSideScmImplementation impl,
														ScmConfig defaultValues,
														ServerSideScmImplementation.ClientConfigurationForm newValues )
	{
		// Working on a disconnected copy keeps the edited values off the stored configuration
		// until doAdminPageLoad copies them in itself.
		ScmConfig copy = DataModelUtils.createDisconnectedCopy( defaultValues );
		impl.copyClientConfigurationFieldsIntoScmConfig( newValues, copy );

		try
		{
			IScmClientConfiguration scmClient = ScmUtils.requireScm( copy.getScmSystem(),
					impl.createScmOptions( copy ),
					NullAskUser.INSTANCE, new NullProgressMonitor() );
			// A status call is the actual connection test; it runs with no user prompts and no
			// progress reporting.
			scmClient.logStatus( new NullProgressMonitor() );
			return null;
		}
		catch( ScmConfigurationException e )
		{
			log.error( "Error trying to validate version control server configuration", e );
			return "Version control server configuration error: " + e.getMessage();
		}
		catch( ScmCommunicationException e )
		{
			log.error( "Error trying to validate version control server configuration", e );
			return "Version control server communication error: " + e.getMessage();
		}
	}

	/**
	 * One row per system that has a server implementation, sorted by name, with NoneSystem left
	 * out.
	 */
	@SuppressWarnings( { "deprecation" } )
	private DataTable getTemplateTable()
	{
		List<IScmSystem> scmSystems = new ArrayList<IScmSystem>( ServerScmRegistry.getScmSystemsWithServerScmImplementations() );
		Collections.sort( scmSystems, ScmUtils.COMPARATOR_BY_NAME );

		DataTable result = new DataTable();
		result.addColumn( new DataColumnAction() );
		result.addColumn( new DataColumn( "SCM System" ) );

		for( IScmSystem scmSystem : scmSystems )
		{
			if( NoneSystem.INSTANCE.equals( scmSystem ) )
				continue;

			IAction editMeAction;
			// The template already being edited gets a script alert instead of a link, so it is
			// not reopened.
			if( editConfigTemplate != null && scmSystem.equals( editConfigTemplate.getScmSystem() ) )
			{
				// The message is JavaScript-encoded because it is placed inside a single-quoted
				// literal.
				String js = "alert( '" + ESAPI.encoder().encodeForJavaScript( TEXT_ALREADY_EDITING_CONFIG_TEMPLATE ) + "' );return false;";
				editMeAction = new JavascriptAction( TITLE_EDIT_LINK, TOOLTIP_EDIT_TEMPLATE_LINK, js );
			}
			else
			{
				HashMap<String, String> params = new HashMap<String, String>();
				params.put( PARAM_EDIT_TEMPLATE_TOKEN, scmSystem.getToken() );
				String url = getUrlToSelf( params );
				editMeAction = new ActionBase( TITLE_EDIT_LINK, url, TOOLTIP_EDIT_TEMPLATE_LINK );
			}

			result.addRow(
					new IAction[] { editMeAction },
					scmSystem.getName() );
		}
		return result;
	}

	/**
	 * One row per saved configuration, with an edit action and a delete action.
	 */
	@SuppressWarnings( { "deprecation" } )
	private DataTable getExistingConfigTable()
	{
		List<ScmConfig> configs = getEngine().scmConfigsFind( null, null );

		DataTable result = new DataTable();
		result.addColumn( new DataColumnAction() );
		result.addColumn( new DataColumn( "Title" ) );
		result.addColumn( new DataColumn( "Type" ) );

		for( ScmConfig config : configs )
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put( PARAM_DELETE_CONFIG_ID, config.getId().toString() );
			String url = getUrlToSelf( params );
			// The result of the confirm dialog is returned from the script, so answering Cancel on
			// the prompt gives false.
			String js = "return confirm( '" + ESAPI.encoder().encodeForJavaScript( TEXT_SURE_YOU_WANT_TO_DELETE_CONFIG ) + "');";
			IAction deleteMeAction = new ActionBase( TITLE_DELETE_LINK, url, TOOLTIP_DELETE_LINK, js );

			IAction editMeAction;
			// The configuration currently open gets an alert instead of an edit link, as in the
			// template table.
			if( config.equals( editConfig ) )
			{
				String js1 = "alert( '" + ESAPI.encoder().encodeForJavaScript( TEXT_ALREADY_EDITING_CONFIG ) + "' );return false;";
				editMeAction = new JavascriptAction( TITLE_EDIT_LINK, TOOLTIP_EDIT_LINK, js1 );
			}
			else
			{
				HashMap<String, String> params1 = new HashMap<String, String>();
				params1.put( PARAM_EDIT_CONFIG_ID, config.getId().toString() );
				String url1 = getUrlToSelf( params1 );
				editMeAction = new ActionBase( TITLE_EDIT_LINK, url1, TOOLTIP_EDIT_LINK );
			}

			result.addRow( new IAction[] { editMeAction, deleteMeAction },
					config.getTitle(),
					config.getScmSystem().getName() );
		}
		return result;
	}

	/**
	 * Lists the stored client-side configurations of editConfig's system, showing whether each one
	 * matches editConfig and its connection values.
	 */
	@SuppressWarnings( { "deprecation" } )
	private DataTable getScmMappingTable()
	{
		List<Scm> scms = getEngine().scmFind( editConfig.getScmSystem() );
		// COMPARATOR_SCM_BY_MATCH_STATUS puts matching entries first.
		Collections.sort( scms, COMPARATOR_SCM_BY_MATCH_STATUS );
		IScmConnectionParameterLabels configLabels = editConfig.getScmSystem().getClientConfigurationLabels();

		DataTable result = new DataTable();
		result.addColumn( new DataColumnHtml( "Match" ) );
		// A column is added only for a non-null label, and the row loop below uses the same five
		// checks, so cells line up with headers.
		if( configLabels.getLabelA() != null )
			result.addColumn( new DataColumnFormatted( configLabels.getLabelA() ) );
		if( configLabels.getLabelB() != null )
			result.addColumn( new DataColumnFormatted( configLabels.getLabelB() ) );
		if( configLabels.getLabelC() != null )
			result.addColumn( new DataColumnFormatted( configLabels.getLabelC() ) );
		if( configLabels.getLabelD() != null )
			result.addColumn( new DataColumnFormatted( configLabels.getLabelD() ) );
		if( configLabels.getLabelE() != null )
			result.addColumn( new DataColumnFormatted( configLabels.getLabelE() ) );

		for( Scm scm : scms )
		{
			// match column plus up to five configuration values
			List<Object> rowData = new ArrayList<Object>( 6 );
			// The match cell is raw HTML, which is why the first column is a DataColumnHtml.
			rowData.add( scm.isAssociatedWith( editConfig ) ? HTML_IS_MATCH : HTML_IS_NOT_MATCH );
			IScmConnectionParameters configData = scm.getConnectionParams();
			if( configLabels.getLabelA() != null )
				rowData.add( configData.getConfigA() );
			if( configLabels.getLabelB() != null )
				rowData.add( configData.getConfigB() );
			if( configLabels.getLabelC() != null )
				rowData.add( configData.getConfigC() );
			if( configLabels.getLabelD() != null )
				rowData.add( configData.getConfigD() );
			if( configLabels.getLabelE() != null )
				rowData.add( configData.getConfigE() );
			result.addRow( rowData.toArray() );
		}

		return result;
	}

	/**
	 * Loads the configuration named by PARAM_DELETE_CONFIG_ID, with an unparsable or missing value
	 * falling back to id 0.
	 */
	private ScmConfig getScmConfigToDelete()
	{
		return engine.loadEngineObjectById(
				ScmConfig.class,
				NumberUtils.parseInteger( getRequest().getParameter( PARAM_DELETE_CONFIG_ID ), 0 ) );
	}

	// //////////////////////////////////////////////////////////
	// NEW CONFIGURATION FORM

	@SuppressWarnings( { "deprecation" } )
	private class NewConfigurationForm extends Form
	{
		// Lists one item per system that has a server implementation, again with NoneSystem left
		// out.
		InputSelect<ScmSystemDropDownItem> inputScmSystem;

		public NewConfigurationForm()
		{
			setName( "createScmConfig" );
			setHasRevert( false );
			setSubmitTitle( "Create" );

			inputScmSystem = new InputSelect<ScmSystemDropDownItem>();
			inputScmSystem.setName( TOKEN_SCM_SYSTEM );
			inputScmSystem.setTitle( TITLE_SCM_SYSTEM );

			ArrayList<IScmSystem> scmSystems = new ArrayList<IScmSystem>(
					ServerScmRegistry.getScmSystemsWithServerScmImplementations() );
			Collections.sort( scmSystems, ScmUtils.COMPARATOR_BY_NAME );

			// The empty item can be submitted, and validate turns it into an error.
			inputScmSystem.setIncludeNullItem( true );
			for( IScmSystem scmSystem : scmSystems )
			{
				if( NoneSystem.INSTANCE.equals( scmSystem ) )
					continue;
				inputScmSystem.addItem( new ScmSystemDropDownItem( scmSystem ) );
			}
			addInput( inputScmSystem );
		}

		@Override
		public void validate( FormContainer container )
		{
			super.validate( container );

			// Catches the empty selection and any token that matches no listed item.
			if( inputScmSystem.getValueItem() == null )
			{
				registerValidationError( container, inputScmSystem, TEXT_INVALID_SCM_SYSTEM );
			}
		}

		public ScmConfig createScmConfig()
		{
			// Relies on validate having passed, since getValueItem is non-null only then. The
			// config is saved before it is returned, so its id exists for the hidden fields doInit
			// adds.
			IScmSystem scmSystem = inputScmSystem.getValueItem().getScmSystem();
			ScmConfig config = AdminScm.this.getEngine().scmConfigCreate( scmSystem );
			// For a system named "S" the title becomes "Untitled S Configuration".
			config.setTitle( "Untitled " + scmSystem.getName() + " Configuration" );
			config.save( true );
			return config;
		}
	}

	/**
	 * Uses the system token as the submitted value and the system name as the visible label, and
	 * keeps the system object for createScmConfig.
	 */
	private static class ScmSystemDropDownItem extends DropDownItem implements IDropDownItem
	{
		final IScmSystem scmSystem;

		public ScmSystemDropDownItem( IScmSystem scmSystem )
		{
			super( scmSystem.getToken(), scmSystem.getName() );
			this.scmSystem = scmSystem;
		}

		public IScmSystem getScmSystem()
		{
			return scmSystem;
		}
	}

	// //////////////////////////////////////////////////////////
	// SCM MAPPING-- determines how to match changelist->server scm maps

	@SuppressWarnings( { "deprecation" } )
	private class ConfigMappingForm extends Form
	{
		// Each field stays null when its label is blank, and getMappingPatterns uses that null to
		// store a null pattern.
		private InputRegex inputRegexA;
		private InputRegex inputRegexB;
		private InputRegex inputRegexC;
		private InputRegex inputRegexD;
		private InputRegex inputRegexE;

		public ConfigMappingForm()
		{
			setName( "scmMapping" );

			IScmConnectionParameterLabels configLabels = editConfig.getScmSystem().getClientConfigurationLabels();
			IScmMatchingPatterns defaultPatterns = editConfig.getScmMatchingPatterns();
			// isNotBlank here means a label that is empty but non-null gets no pattern input,
			// although it still gets a column in getScmMappingTable.
			if( StringUtils.isNotBlank( configLabels.getLabelA() ) )
				inputRegexA = createInput( "A", configLabels.getLabelA(), defaultPatterns.getPatternA() );
			if( StringUtils.isNotBlank( configLabels.getLabelB() ) )
				inputRegexB = createInput( "B", configLabels.getLabelB(), defaultPatterns.getPatternB() );
			if( StringUtils.isNotBlank( configLabels.getLabelC() ) )
				inputRegexC = createInput( "C", configLabels.getLabelC(), defaultPatterns.getPatternC() );
			if( StringUtils.isNotBlank( configLabels.getLabelD() ) )
				inputRegexD = createInput( "D", configLabels.getLabelD(), defaultPatterns.getPatternD() );
			if( StringUtils.isNotBlank( configLabels.getLabelE() ) )
				inputRegexE = createInput( "E", configLabels.getLabelE(), defaultPatterns.getPatternE() );
		}

		private InputRegex createInput( String nameSuffix, String configLabel, Pattern defaultPattern )
		{
			InputRegex input = new InputRegex();
			// The suffix gives the names scmMatcherRegexA through scmMatcherRegexE.
			input.setName( "scmMatcherRegex" + nameSuffix );
			input.setTitle( configLabel + " Pattern" );
			// A stored null pattern shows as an empty field.
			input.setDefaultValue( defaultPattern == null ? "" : defaultPattern.toString() );
			addInput( input );
			return input;
		}

		// Each present input is compiled from its submitted text; each absent input stays null.
		public IScmMatchingPatterns getMappingPatterns()
		{
			return new ScmMatchingPatterns(
					inputRegexA == null ? null : Pattern.compile( inputRegexA.getValue() ),
					inputRegexB == null ? null : Pattern.compile( inputRegexB.getValue() ),
					inputRegexC == null ? null : Pattern.compile( inputRegexC.getValue() ),
					inputRegexD == null ? null : Pattern.compile( inputRegexD.getValue() ),
					inputRegexE == null ? null : Pattern.compile( inputRegexE.getValue() ) );
		}
	}

	/**
	 * Instance field rather than static because it reads editConfig from the enclosing page.
	 */
	private final Comparator<Scm> COMPARATOR_SCM_BY_MATCH_STATUS = new Comparator<Scm>()
	{
		@Override
		public int compare( Scm a, Scm b )
		{
			// b is appended before a, so the Boolean order is reversed: associated (true) entries
			// sort before unassociated ones. Ties are broken by provider, then by connection
			// parameters.
			return new CompareToBuilder()
					.append( b.isAssociatedWith( editConfig ),
							a.isAssociatedWith( editConfig ) )
					.append(
							a.getProvider(),
							b.getProvider() )
					.append(
							a.getConnectionParams(),
							b.getConnectionParams() )
					.toComparison();
		}
	};

	// //////////////////////////////////////////////////////////
	// PRIVATE MEMBERS

	private NewConfigurationForm formNewConfig;
	/**
	 * Built only when a template is being edited; null otherwise.
	 */
	private ServerSideScmImplementation.ClientConfigurationForm formEditConfigTemplate;
	/**
	 * Built, together with configMappingForm, only when a configuration is being edited.
	 */
	private ServerSideScmImplementation.ClientConfigurationForm formEditConfig;
	private ConfigMappingForm configMappingForm;
	/**
	 * Selected by the template token in the request; it takes precedence over editConfig in
	 * doInit.
	 */
	private ScmConfigTemplate editConfigTemplate;
	/**
	 * Set from the request id, from a new configuration, or by the reload in saveAndRecalculate.
	 */
	private ScmConfig editConfig;
	/**
	 * Server-side implementation for the object last set up by doInit; it copies form fields into
	 * that object.
	 */
	private ServerSideScmImplementation editImpl;

	private static final Log log = LogFactory.getLog( AdminScm.class );

	private static final String PARAM_EDIT_TEMPLATE_TOKEN = "editConfigTemplateToken";
	/**
	 * Request parameter carrying the configuration id, used by the edit links and by the hidden
	 * fields on the edit and mapping forms.
	 */
	public static final String PARAM_EDIT_CONFIG_ID = "editConfigId";
	private static final String PARAM_DELETE_CONFIG_ID = "deleteConfigId";

	private static final String HTML_TITLE_TEMPLATES = "Version Control Server Templates";
	private static final String HTML_TITLE_EXISTING_CONFIGURATIONS = "Version Control Servers";

	private static final String HTML_NO_CONFIGURATIONS_MESSAGE =
			"<b>No configurations</b>.  You haven't configured any version control servers yet." +
					"<br><br>You don't have to manually configure version control servers if you're using the " +
					Product.current.getProductName() + " client tools - they will be configured " +
					"automatically when you upload files.";

	private static final String TITLE_EDIT_LINK = "Edit";
	private static final String TOOLTIP_EDIT_TEMPLATE_LINK = "Edit this version control server template";
	private static final String TOOLTIP_EDIT_LINK = "Edit this configuration";
	private static final String TEXT_ALREADY_EDITING_CONFIG_TEMPLATE = "You're already editing this version control server template.  See below.";
	private static final String TEXT_ALREADY_EDITING_CONFIG = "You're already editing this version control configuration.  See below.";
	private static final String HTML_TITLE_EDITING_TEMPLATE = "Edit {0} Server Template";
	/**
	 * Placeholder {0} is the title and {1} the system name; print passes them in that order.
	 */
	private static final String HTML_TITLE_EDITING = "Edit {1} Configuration: {0}";

	private static final String TITLE_DELETE_LINK = "Delete";
	private static final String TOOLTIP_DELETE_LINK = "Delete this configuration";
	/**
	 * The \n\n produces a blank line inside the confirm dialog.
	 */
	private static final String TEXT_SURE_YOU_WANT_TO_DELETE_CONFIG = "Are you sure you want to delete this version control configuration?\n\nThis action cannot be undone.";
	private static final String HTML_CONFIG_WAS_DELETED = "Version control server configuration deleted.";

	private static final String HTML_TITLE_SCM_MAPPING = "Client Configuration Mapping";
	private static final String HTML_HELP_SCM_MAPPING_PATTERNS =
			"<p>These <a href=\"http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html#sum\" " +
					"target=_blank>Java-style</a> regular expressions map client-side {0} configurations (below) " +
					"into this server-side {0} configuration.  It is important to set up these regular expressions " +
					"so that files uploaded by the various " + Product.current.getProductName() + " client tools " +
					"are correctly associated with this server-side {0} configuration.</p>";
	private static final String HTML_HELP_SCM_MAPPING_LIST =
			"<p><br>List of {0} configurations referenced by " + Product.current.getProductName() +
					" client tools, to be matched by the regular expressions above:</p>";
	/**
	 * The doubled quote is needed because this text goes through MessageFormat, where a single
	 * quote starts quoted text.
	 */
	private static final String HTML_NO_SCM_MAPPINGS =
			"You have not yet used a client tool to upload files from {0}.  That''s OK!  Once you do, " +
					"those configurations will appear here.";
	private static final String HTML_IS_MATCH = "<b>Matches</b>";
	private static final String HTML_IS_NOT_MATCH = "<i>Does not match</i>";

	/**
	 * Form name given to the implementation's configuration form for a saved configuration.
	 */
	private static final String TOKEN_EDIT_SCM_FORM = "editScmSystem";
	/**
	 * Form name for the template form, kept apart from the configuration form's name.
	 */
	private static final String TOKEN_EDIT_SCM_TEMPLATE_FORM = "editScmSystemTemplate";

	private static final String HTML_TITLE_NEW_CONFIGURATION_FORM = "Configure a new version control server";
	private static final String HTML_HELP_TEXT_NEW_CONFIGURATION_FORM =
			"Configuring a version control server here allows " + Product.current.getProductName() +
					" to integrate directly " +
					"with the version control system, allowing changelists to be uploaded through the web UI.  " +
					"If your version control system is not in this list, that's OK!  You'll want to use " +
					"the typical approach of installing the " + Product.current.getProductName() +
					" client software to create your reviews instead.";
	/**
	 * Request parameter name of the system drop-down on the new-configuration form.
	 */
	private static final String TOKEN_SCM_SYSTEM = "scm-system";
	private static final String TITLE_SCM_SYSTEM = "SCM System";
	private static final String TEXT_INVALID_SCM_SYSTEM = "That is not a valid version control system token.  Please select from the drop-down list.";
}
