package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.DataModelStringReplacements;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.triggers.CollabTrigger;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputServerPath;
import com.welvitro.html.form.InputText;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class AdminTriggers extends AbstractAdminWizardPage
{
	private static final String TUTORIAL_HEADER = "This wizard allows you to configure a trigger to be executed for each of the system trigger events.";
	private static final String TUTORIAL_OVERVIEW =
		"The \"Executable\" field takes the name of a file to be executed when the event is triggered. The specified file must exist." +
		"<br>The \"Parameters\" field is used to specify arguments passed to the executable." +
		"<br><br>See " + CommonHtml.getLinkToHelpPage( "admin-var-subst", "this page of the manual" ) + " for variable substitutions that work " +
		"in these parameters.  For example, <tt>${review.creator.name}</tt> is the full name of the user who created the current review." +
		"<br><br>The trigger execution happens after the database transaction that causes it has been committed." +
		"<br><br>If the executable outputs anything on stdout that will be logged as INFO.  If the executable outputs anything on stderr that " +
		"will be logged as WARNING.  If the executable returns a non-zero exit code that will be logged as ERROR.";

	/**
	 * Each trigger gets its own form and inputs, told apart by the trigger's sequence number.
	 * createForm and unpackFormToMetaData must build these names the same way, or the lookups by
	 * name will not find the inputs.
	 */
	private static final String FORM_TRIGGER = "triggerForm";  // +sequence number, one form per trigger
	private static final String INPUT_TRIGGER_FILE = "triggerFile"; // +sequence number, one input per form
	private static final String INPUT_TRIGGER_PARAMETERS = "triggerArgs"; // +sequence number, one input per form

	private CollabTrigger[] triggers;
	private Form[] forms;


	/**
	 * Draws one title box per trigger, in the order loadSystemTriggers returned them. forms and
	 * triggers are parallel arrays filled by doInit, so index i refers to the same trigger in
	 * both.
	 */
	protected void print( Wizard wizard, HtmlWriter out ) throws IOException, CollabException
	{
		// Sanity check that we're not supposed to be displayed and we're not.
		if( !Product.getFeatures().supportsServerSideTriggers() )
		{
			CommonHtml.printNoteBarStart( out, CommonHtml.NotebarVariant.ERROR );
			out.println( "Server-side triggers are not available in this edition of " + Product.current.getProductName() );
			CommonHtml.printNoteBarEnd( out );
			return;
		}

		// Declare the JavaScript function that shows only the form group matching
		// the selected option and hides the others.
		out.printJavaScriptStart();
		// The function is assigned without var, so it becomes a page-wide global. For each option
		// in the select, it shows the form group named by the option's value if that option is
		// selected, and hides it otherwise.
		out.println( "updateFormVisibility = function( selection ) {" );
		out.println( "  var formId = selection.form.id" );
		out.println( "  for( var i = 0; i<selection.length; i++ ) {" );
		out.println( "    if ( i == selection.selectedIndex )" );
		out.println( "      showFormGroup( selection.form.name, selection.options[i].value )" );
		out.println( "    else" );
		out.println( "      hideFormGroup( selection.form.name, selection.options[i].value )" );
		out.println( "}}" );
		out.printJavaScriptEnd();

		out.println( "<h2>" + getPageTitle() + "</h2>" );

		CommonHtml.printTutorialBoxStart( out, false );
		out.println( "<p>" + TUTORIAL_HEADER + "</p>" );
		out.println( "<p>" + TUTORIAL_OVERVIEW + "</p>" );
		CommonHtml.printTutorialBoxEnd( out );

		// Generate the HTML for each of the forms.
		for( int i = 0; i < forms.length; i++ )
		{
			CommonHtml.printTitleBoxStart( out, triggers[i].getTitle() );
			CommonHtml.printTitleBoxStartContent( out );
			out.println( "<p>" + triggers[i].getDescription() + "</p>" );
			forms[i].printAsLongForm( this, out );
			CommonHtml.printTitleBoxEnd( out );
		}
	}

	public IconImage getIcon()
	{
		return IconImage.TRIGGERS;
	}


	protected boolean isFeatureSupported()
	{
		return Product.getFeatures().supportsServerSideTriggers();
	}


	public String getPageTitle()
	{
		return "Triggers";
	}


	public String getHelpContextToken()
	{
		return "admin-triggers";
	}


	/**
	 * Initializes the contents of the page.
	 */
	public void doInit()
	{
		super.doInit();

		// Create an array of triggers...one for each supported trigger
		// and in the defined order.
		triggers = CollabTrigger.loadSystemTriggers( getEngine() );

		// Generate a form for each of the triggers.
		forms = new Form[ triggers.length ];
		for( int i = 0; i < forms.length; i++ )
		{
			forms[i] = createForm( triggers[i] );
			addForm( forms[i] );
		}
	}


	/**
	 * Only the first form that reports wasSubmitted is unpacked. If validation fails or nothing
	 * changed, no caches are purged and the triggers are not recreated.
	 */
	protected Controller doAdminPageLoad( boolean fillFormSuccessful ) throws CollabAdminChangeException
	{
		// If the input was valid then the user selected to submit one of the forms.
		if( fillFormSuccessful )
		{
			boolean needsUpdate = false;

			// Find the triggered form and unpack its contents into the trigger.
			for( int i = 0; i < forms.length; i++ )
			{
				if( forms[i].wasSubmitted() )
				{
					needsUpdate = unpackFormToMetaData( forms[i], triggers[i] );
					break;
				}
			}

			// If we updated anything then we have to tell the system.
			if( needsUpdate )
			{
				Engine engine = getEngine();
				// After the trigger is saved, the caches are purged before createTriggers rebuilds
				// the system trigger set. The forms are then regenerated so they show the stored
				// values.
				engine.purgeCaches( true );
				SystemGlobals.createTriggers( engine );
				formsRegenerate();
			}
		}

		return null;
	}


	public String getStyle()
	{
		// Widens the header column of the prompt tables on this page to 10em.
		return super.getStyle() + "\nTABLE.PromptTable TH { width: 10em; }";
	}


	private Form createForm( CollabTrigger trigger )
	{
		// Create the form.
		Form form = new Form();
		form.setName( FORM_TRIGGER + trigger.getSequenceNumber() );

		// Create the trigger file and add it to the input.
		InputServerPath triggerFile = new InputServerPath();
		triggerFile.setName( INPUT_TRIGGER_FILE + trigger.getSequenceNumber() );
		triggerFile.setTitle( "Executable" );
		triggerFile.setDefaultValue( trigger.getExecutable() );
		// The executable is optional, so an empty path is accepted and saved, provided the
		// parameters are blank.
		triggerFile.setRequireInput( false );
		form.addInput( triggerFile );

		// Create the trigger arguments field and add it to the input.
		InputText triggerArgs = new InputText();
		triggerArgs.setName( INPUT_TRIGGER_PARAMETERS + trigger.getSequenceNumber() );
		triggerArgs.setTitle( "Parameters" );
		// A minimum of 0 allows empty parameters. Anything longer than 255 characters is rejected
		// by the input.
		triggerArgs.setMinLength( 0 );
		triggerArgs.setMaxLength( 255 );
		triggerArgs.setWidth( 60 );
		triggerArgs.setDefaultValue( trigger.getArguments() );
		form.addInput( triggerArgs );

		return form;
	}


	/**
	 * Copies one submitted form into its trigger and saves the trigger only if a value differs.
	 * Returns true only when a save happened. A validation error registers on the form and returns
	 * false without saving.
	 */
	private boolean unpackFormToMetaData( Form form, CollabTrigger trigger )
	{
		// Get the trigger file and trigger arguments.
		InputServerPath inputFile =
			(InputServerPath)form.getInputByName( INPUT_TRIGGER_FILE + trigger.getSequenceNumber() );
		String newTriggerFile = inputFile.getValue();
		InputText inputArgs =
			(InputText)form.getInputByName( INPUT_TRIGGER_PARAMETERS + trigger.getSequenceNumber() );
		String newTriggerArgs = inputArgs.getValue();

		// Validate the new arguments.  If the arguments are not empty then
		// they have to work with replacement strings.
		if( StringUtils.isNotBlank( newTriggerArgs ) )
		{
			// There also has to be a trigger file if there are arguments.
			if( newTriggerFile == null || newTriggerFile.length() == 0 )
			{
				form.registerValidationError( this, inputFile, "No trigger file was specified" );
				return false;
			}

			// The arguments have to pass string replacements.
			String error = DataModelStringReplacements.whyReplacementFails( newTriggerArgs );
			// whyReplacementFails returns null when every substitution in the parameters can be
			// resolved; otherwise it returns the message shown on the field.
			if( error != null )
			{
				form.registerValidationError( this, inputArgs, error );
				return false;
			}
		}

		// Check whether anything changed in the trigger, and save
		// the updates to the trigger.
		boolean needsUpdate = false;
		String currentValue = trigger.getExecutable();
		// A stored null always counts as a change, even if the submitted value is also null, so
		// the trigger is saved in that case.
		if( currentValue == null || !currentValue.equals( newTriggerFile ) )
		{
			trigger.setExecutable( newTriggerFile );
			needsUpdate = true;
		}
		currentValue = trigger.getArguments();
		if( currentValue == null || !currentValue.equals( newTriggerArgs ) )
		{
			trigger.setArguments( newTriggerArgs );
			needsUpdate = true;
		}
		if( needsUpdate )
			trigger.save( getEngine() );

		return needsUpdate;
	}


}
