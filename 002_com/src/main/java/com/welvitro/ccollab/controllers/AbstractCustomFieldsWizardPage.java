/*
 * Builds and handles an admin wizard page that lists, edits, creates, reorders and deactivates the
 * custom fields of one category. doInit loads the category's field descriptions and builds, for
 * each one, an edit form and a small action form, plus one empty form for a new field. print
 * renders these in collapsible boxes. doAdminPageLoad then acts on whichever form was submitted,
 * or on the linkedform and cmd query parameters, and when something changed it purges engine
 * caches, refreshes views and regenerates the forms. Everything that depends on a field's type
 * (its inputs, unpacking, creation and default value) is delegated to the configuration objects in
 * customFieldConfigurations, chosen by MetaDataDescription.Type.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.base.Splitter;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.CustomFieldBuilder;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.SelectCustomFieldProperties;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.IInputValidator;
import com.welvitro.html.form.InputGroup;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.form.InputImage;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputRegex;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import org.apache.commons.lang3.ObjectUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

/**
 * Subclasses supply the category, the builder for new fields and the header text. They can also
 * add their own inputs to every form through populateExtraFieldMetaData and read those inputs back
 * through unpackExtraFieldMetaData.
 */
public abstract class AbstractCustomFieldsWizardPage extends AbstractAdminWizardPage {
	/**
	 * Descriptions loaded for the category in doInit. Entry i matches forms[i] and actionForms[i].
	 * moveUp and moveDown reorder this list in place and then renumber it.
	 */
	private List< MetaDataDescription > descriptions;
	/**
	 * One edit form per description, in the same order as descriptions, named category + "custom"
	 * + index.
	 */
	private Form[] forms;
	
	/**
	 * One move/delete form per description, in the same order as forms. Its name is what the
	 * linkedform request parameter is matched against.
	 */
	private Form[] actionForms;
	/**
	 * Form for a new field, built by createForm(null), so it has no ID text input and posts the
	 * hidden field id -1.
	 */
	private Form addForm;
	
	/**
	 * Builder for a new field with the given title and kind. Each configuration's creation path
	 * chains description, sequence and type-specific limits onto it and then builds against the
	 * engine.
	 */
	protected abstract CustomFieldBuilder getBuilder(String title, CustomFieldBuilder.Type type);
	/**
	 * Category whose descriptions are loaded; it also prefixes every form name built in doInit.
	 */
	protected abstract String getCategory();
	/**
	 * HTML printed inside the tutorial box paragraph by print without encoding.
	 */
	protected abstract String getHeaderExplanation();
	/**
	 * If {@code true}, drop-down custom fields will allow users to type a value to add
	 */
	protected abstract boolean supportsTypeinDropdowns();
	
	@Override
	public IconImage getIcon() {
		return IconImage.CUSTOM_FIELDS;
	}

	@Override
	public String getHelpContextToken() {
		return "admin-customfields";
	}

	/**
	 * Hook called by createForm after the common inputs and before the per-type groups.
	 * description is null when the new-field form is being built.
	 */
	protected void populateExtraFieldMetaData( Form form, MetaDataDescription fieldDescription ) {
		// To be overridden
	}
	
	/**
	 * Hook called after a field's common and type-specific values have been unpacked on edit, and
	 * after a new field has been built. Its changes do not affect the needsUpdate result.
	 */
	protected void unpackExtraFieldMetaData( Form form, MetaDataDescription fieldDescription ) {
		// To be overridden
	}

	public AbstractCustomFieldsWizardPage() {
		super();
	}
	
	/**
	 * Rebuilds all forms from the engine's current descriptions. Form names encode the list
	 * position, so a name maps to a field only while descriptions keeps the order it had when the
	 * forms were built.
	 */
	@Override public void doInit() {
		super.doInit();

		// The second argument true is passed here, whereas the select creation path loads the same
		// category with false and then checks isActive.
		descriptions = getEngine().metaDataDescriptionsForCategory( getCategory(), true );
		forms = new Form[ descriptions.size() ];
		actionForms = new Form[ descriptions.size() ];
		for( int i=0; i<descriptions.size(); i++ ) {
			forms[i] = createForm( descriptions.get(i) );
			forms[i].setName( getCategory() + "custom" + i );
			addForm( forms[i] );
			
			// first disables move-up on the top entry and last disables move-down on the bottom
			// entry. With a single field, both are true.
			actionForms[i] = createActionForm( descriptions.get(i), i==0, i==descriptions.size()-1 );
			actionForms[i].setName( getCategory() + "action" + i );
			addForm( actionForms[i] );
		}
		
		// Built last, after every field form, from a null description.
		addForm = createForm( null );
		addForm.setName( getCategory() + "newField" );
		addForm( addForm );
	}

	/**
	 * Handles one request in a fixed order: at most one edit form (the loop breaks at the first
	 * submitted one), then a new-field submission, then a linkedform command. Each step assigns
	 * needsUpdate, replacing the earlier value, and only the final value decides whether caches
	 * and forms are refreshed.
	 */
	@Override protected Controller doAdminPageLoad( boolean fillFormSuccessful ) throws CollabAdminChangeException {
		// Form filling failed validation, so nothing is saved. Only the new-field form's type
		// groups are re-shown, so the group for the chosen type stays visible next to its errors.
		if( !fillFormSuccessful ) {
			if( addForm.wasSubmitted() ) {
				// Example: a submitted type "STRING" makes createInputGroup show the STRING group
				// and hide the STRINGBIG, SELECTION, TREE_SELECTION and MULTI_SELECTION groups.
				String fieldType = addForm.getInputByName(INPUT_NAME_TYPE).getValue();
				for (AbstractCustomFieldConfiguration<?> config : customFieldConfigurations) {
					config.createInputGroup(addForm, fieldType);
				}
			}
			return null;
		}

		boolean needsUpdate = false;

		// See if a meta-data description was modified on the form.
		for( Form form : forms ) {
			if( !form.wasSubmitted() )
				continue;

			IFormInput idInput = form.getInputByName(INPUT_NAME_FIELD_ID);
			// The id comes from the hidden field-id input, not from the read-only ID text. A null
			// result means the id is not among the descriptions loaded in doInit.
			MetaDataDescription description = getMetaData( idInput.getValue() );
			if( description == null ) {
				appendError("The custom field you are editing no longer exists.  It may have been deleted by another user." );
				// Setting the flag makes the forms regenerate from current engine data.
				needsUpdate = true;
			}
			else {
				// Limits are checked before anything is written, so a rejected edit leaves the
				// description untouched.
				if( hasMaxBelowMin( form, description ) )
						form.registerValidationError(this, null, "Field '" + ESAPI.encoder().encodeForHTML( description.getTitle() ) + "' has a maximum that is lower than its minimum." );
				else
					needsUpdate = getCustomFieldConfiguration(description).unpackFormToMetaData(form, description);
			}
			// Only the first submitted edit form in list order is processed per request.
			break;
		}

		// See if a new meta-data description was added.
		if( addForm.wasSubmitted() ) {
			// Duplicate titles are compared case-insensitively against the loaded descriptions
			// only; for example "Bug ID" clashes with an existing "bug id".
			IFormInput titleInput = addForm.getInputByName(INPUT_NAME_TITLE);
			String title = titleInput.getValue();
			
			for (MetaDataDescription description : descriptions) {
				if( description.getTitle().equalsIgnoreCase(title) ) {
					addForm.registerValidationError(this, titleInput, "Field '" + ESAPI.encoder().encodeForHTML( title ) + "' already exists." );
					return null;
				}
			}

			// For now, we only validate string fields.
			String rawType = addForm.getInputByName(INPUT_NAME_TYPE).getValue();			
			// valueOf needs an exact enum constant name. The type select's item values are built
			// from config.getType().name(), so the option values match the constant names.
			MetaDataDescription.Type addFormType = MetaDataDescription.Type.valueOf(rawType);
			if( addFormType == MetaDataDescription.Type.STRING  ) {
				IFormInput min = addForm.getInputByName(INPUT_NAME_STRING_MIN_LENGTH);
				IFormInput max = addForm.getInputByName(INPUT_NAME_STRING_MAX_LENGTH);
				// Compares the parsed text of the two inputs. For example, min 10 and max 5 is
				// rejected here, before anything is created.
				if( Integer.parseInt( max.getValue() ) < Integer.parseInt( min.getValue() ) ) {
					addForm.registerValidationError(this, max, "Field '" + ESAPI.encoder().encodeForHTML( addForm.getInputByName(INPUT_NAME_TITLE).getValue() ) + "' has a maximum that is lower than its minimum." );
					return null;
				}
			}
			else if( addFormType == MetaDataDescription.Type.STRINGBIG  ) {
				IFormInput min = addForm.getInputByName(INPUT_NAME_BIGSTRING_MIN_LENGTH);
				IFormInput max = addForm.getInputByName(INPUT_NAME_BIGSTRING_MAX_LENGTH);
				// Same check as for STRING, but against the multi-line inputs, which have their
				// own names.
				if( Integer.parseInt( max.getValue() ) < Integer.parseInt( min.getValue() ) ) {
					addForm.registerValidationError(this, max, "Field '" + ESAPI.encoder().encodeForHTML( addForm.getInputByName(INPUT_NAME_TITLE).getValue() ) + "' has a maximum that is lower than its minimum." );
					return null;
				}
			}
			// Only reached when the title is unique and, for string types, the limits are ordered.
			needsUpdate = createMetaDataFromForm( addForm );
		}
		
		// See if a action was taken on one of the fields.
		{
			// Action links carry linkedform, cmd and the field id as query parameters (see
			// emitFormSection). Only a name matching one of this page's action forms is acted on.
			String linkedFormName = getRequest().getParameter( "linkedform" );
			if(!StringUtils.isEmpty( linkedFormName ) ) {
				for (Form actionForm : actionForms) {
					if( linkedFormName.equals(actionForm.getName() ) ) {
						// Called only once a matching action form is found, and before any change
						// is made.
						assertCanChange();

						String command = getRequest().getParameter( "cmd" );
						String fieldId = getRequest().getParameter( INPUT_NAME_FIELD_ID );
						
						// An unrecognised cmd leaves needsUpdate as it was.
						if( COMMAND_BUTTON_DELETE.equals( command ) )
							needsUpdate = deleteField( fieldId );
						else if( COMMAND_BUTTON_MOVE_UP.equals( command ) )
							needsUpdate = moveUp( fieldId );
						else if( COMMAND_BUTTON_MOVE_DOWN.equals( command ) )
							needsUpdate = moveDown( fieldId );
					}
				}
			}
		}


		// Runs only when something changed. Forms are rebuilt last, after engine caches are purged
		// and views refreshed.
		if( needsUpdate ) {
			getEngine().purgeCaches( true );
			getEngine().refreshViews();
			formsRegenerate();
		}

		// Returns null on every path.
		return null;
	}

	@Override public String getStyle() {
	    StringBuilder result = new StringBuilder();
	    result.append( super.getStyle() );
		// Adds a fixed width for header cells of prompt tables to the inherited styles.
		result.append( "\nTABLE.PromptTable TH { width: 10em; }" );
	    return result.toString();
	}

	@Override protected void print( Wizard wizard, HtmlWriter out ) throws IOException, CollabException {
		out.printJavaScriptStart();
		// Called by each type select's onchange. It shows the group whose name equals the selected
		// option value and hides the others. This works because option values and InputGroup names
		// are both config.getType().name().
		out.println( "updateFormVisibility = function( selection ) {" );
		out.println( "  var formId = selection.form.id" );
		out.println( "  for( var i = 0; i<selection.length; i++ ) {" );
		out.println( "    if ( i == selection.selectedIndex )" );
		out.println( "      showFormGroup( selection.form.name, selection.options[i].value )" );
		out.println( "    else" );
		out.println( "      hideFormGroup( selection.form.name, selection.options[i].value )" );
		out.println( "}}" );
		out.printJavaScriptEnd();
		
		out.println( "<h2>" + getPageTitleHtml() + "</h2>" );

		CommonHtml.printTutorialBoxStart( out, false );
		out.println( "<p>" + getHeaderExplanation() + "</p>" );
		out.println( "<p>" + COMMON_TUTORIAL_FOOTER_TEXT + "</p>" );
		CommonHtml.printTutorialBoxEnd( out );

		// Relies on forms and actionForms having the same length, both sized from descriptions in
		// doInit.
		for( int i=0; i<forms.length; i++ ) {
			emitFormSection(out, actionForms[i], forms[i]);
		}

		// The new-field box always comes after all existing fields.
		emitNewMetaDataDescriptionForm( out );
	}

	/**
	 * Builds an edit form for description, or the new-field form when it is null. Inputs are added
	 * in this order: read-only ID (edit only), type select, title, description, subclass extras,
	 * then for each configuration its group marker followed by its own inputs, and finally the
	 * hidden sequence number and field id.
	 */
	private Form createForm( MetaDataDescription description ) {
		Form form = new Form();

		if( description != null ) {
			InputText idField = new InputText();
			idField.setName( INPUT_NAME_ID );
			idField.setTitle( INPUT_LABEL_ID );
			idField.setDefaultValue( description.getId().toString() );
			idField.setReadOnly( true );
			form.addInput( idField );
		}


		InputSelect<DropDownItem> typeSelect = new InputSelect<DropDownItem>();
		typeSelect.setName( INPUT_NAME_TYPE );
		typeSelect.setTitle( INPUT_LABEL_TYPE );
		// The null item lets the new-field form start with no type chosen, matching the groups
		// below, which all start hidden.
		typeSelect.setIncludeNullItem( true );
		for (final AbstractCustomFieldConfiguration<?> config : customFieldConfigurations) {
			typeSelect.addItem( new DropDownItem( config.getType().name(), config.getLabel()) );
		}
		typeSelect.setOnChange( "updateFormVisibility( this ); " );
		if( description != null ) {
			// A field's type cannot change once created, so the select is locked to the stored
			// type.
			typeSelect.setReadOnly( true );
			typeSelect.setDefaultValue( description.getType().name() );
		}
		form.addInput( typeSelect );

		InputText titleInput = new InputText();
		titleInput.setName( INPUT_NAME_TITLE );
		titleInput.setTitle( INPUT_LABEL_TITLE );
		// Title must be 1 to 255 characters.
		titleInput.setMaxLength( 255 );
		titleInput.setMinLength( 1 );
		if( description != null )
			titleInput.setDefaultValue( description.getTitle() );
		form.addInput( titleInput );

		InputTextArea descriptionInput = new InputTextArea();
		descriptionInput.setName( INPUT_NAME_DESCRIPTION );
		descriptionInput.setTitle( INPUT_LABEL_DESCRIPTION );
		descriptionInput.setMaxLength( 255 );
		if( description != null )
			descriptionInput.setDefaultValue( description.getDescription() );
		form.addInput( descriptionInput );

		populateExtraFieldMetaData( form, description );

		for (AbstractCustomFieldConfiguration<?> config : customFieldConfigurations) {
			boolean shown;
			if (description != null) {
				// Only the group matching the existing field's type is shown. On the new-field
				// form every group starts hidden until the type select reveals one.
				shown = description.getType() == config.getType();
			} else {
				shown = false;
			}
			InputGroup inputGroup = new InputGroup(config.getType().name(), shown);
			form.addInput(inputGroup);
			// Every form gets every type's group and inputs, so each configuration's createForm
			// must cope with a description of another type.
			config.createForm(form, description, shown);
		}
		
		if( description != null ) {
			// Edit forms post the stored sequence number and id.
			form.addInput( new InputHidden( INPUT_NAME_SEQUENCE_NUMBER, Integer.toString(description.getSequenceNumber() ) ) );
			form.addInput( new InputHidden( INPUT_NAME_FIELD_ID, description.getId().toString() ) );
		}
		else {
			// By that we specify that such MetaDataDescription should be created
			form.addInput( new InputHidden( INPUT_NAME_SEQUENCE_NUMBER, "new" ) );
			// The id -1 matches no loaded description.
			form.addInput( new InputHidden( INPUT_NAME_FIELD_ID, "-1" ) );
		}

		return form;
	}

	/**
	 * Builds the move/delete controls for one field. There are no submit or revert buttons; the
	 * image inputs are named after the command constants.
	 */
	private Form createActionForm( MetaDataDescription description, boolean first, boolean last ) {
		Form result = new Form();
		result.setHasRevert( false );
		result.setHasSubmit( false );
		
		InputHidden idInput = new InputHidden( INPUT_NAME_FIELD_ID, description.getId().toString() );
		result.addInput(idInput);

		String applicationBase = CollabReusable.getContextPath();
		
		InputImage upInput =  new InputImage( applicationBase + "/i/nav_up_green.png", "i/nav_up_grey.png" );
		upInput.setName( COMMAND_BUTTON_MOVE_UP );
		if( first )
			upInput.setReadOnly( true );
		result.addInput(upInput);

		InputImage downInput = new InputImage( applicationBase + "/i/nav_down_green.png", "i/nav_down_grey.png" );
		downInput.setName( COMMAND_BUTTON_MOVE_DOWN );
		if( last )
			downInput.setReadOnly( true );
		result.addInput(downInput);
		
		InputImage deleteInput = new InputImage( applicationBase + "/i/delete.png" );
		deleteInput.setName( COMMAND_BUTTON_DELETE );
		// The browser asks for confirmation before the delete image submits.
		deleteInput.setOnClick("return confirm( 'Are you sure you want to delete this field?' );");
		result.addInput(deleteInput);

		return result;
	}

	private void emitFormSection( HtmlWriter out, Form actionForm, Form editForm ) throws IOException {
		// The links carry linkedform, the field id and cmd, exactly the parameters doAdminPageLoad
		// reads. The id is the action form's hidden value.
		String hrefCurr = getUrlToSelf() + "&linkedform=" + actionForm.getName() + "&" + INPUT_NAME_FIELD_ID + "=" + actionForm.getInputByName(INPUT_NAME_FIELD_ID).getValue(); 
		String hrefMoveUp = hrefCurr + "&cmd=" + COMMAND_BUTTON_MOVE_UP;
		String hrefMoveDown = hrefCurr + "&cmd=" + COMMAND_BUTTON_MOVE_DOWN;
		String hrefDelete = hrefCurr + "&cmd=" + COMMAND_BUTTON_DELETE;

		// Icons follow the read-only flags set in createActionForm, so the end fields show
		// disabled move icons. The link is still emitted, and moveUp or moveDown then leaves the
		// order unchanged.
		IconImage iconMoveUp = actionForm.getInputByName(COMMAND_BUTTON_MOVE_UP).isReadOnly() ? IconImage.MOVE_UP_DISABLED : IconImage.MOVE_UP;
		IconImage iconMoveDown = actionForm.getInputByName(COMMAND_BUTTON_MOVE_DOWN).isReadOnly() ? IconImage.MOVE_DOWN_DISABLED : IconImage.MOVE_DOWN;
		IconImage iconDelete = IconImage.DELETE;

		{
			TitleBox titleBox = new TitleBox();
			// Uses the edit form's default title, which is the stored title, HTML-encoded.
			titleBox.setTitleHtml( "CUSTOM FIELD:&nbsp;&nbsp;" + ESAPI.encoder().encodeForHTML( editForm.getInputByName(INPUT_NAME_TITLE).getDefaultValue() ) );
			titleBox.setExpandable( true );
			// Every field box starts collapsed; the tutorial footer tells users to click the title
			// bar.
			titleBox.setStartsContracted( true );
			titleBox.addMenuItem( new TitleBox.MenuItem( "Move Up", iconMoveUp, "Move this field up one position", hrefMoveUp ) );
			titleBox.addMenuItem( new TitleBox.MenuItem( "Move Down", iconMoveDown, "Move this field down one position", hrefMoveDown ) );
			// The doubled backslashes put \n escapes into the JavaScript string, giving line
			// breaks in the confirm dialog.
			titleBox.addMenuItem( new TitleBox.MenuItem( "Delete", iconDelete, "Delete this meta-data field", hrefDelete).setOnClickJavascript( "return confirm('Are you sure you want to delete this meta-data field?\\n\\nThis action cannot be undone.');" ) );
			titleBox.printTitleBoxStart( out );
			editForm.printAsLongForm( this, out );
			titleBox.printTitleBoxEnd( out );
		}
	}

	private void emitNewMetaDataDescriptionForm( HtmlWriter out ) throws IOException {
		// Titled box holding the new-field form, printed after all field sections.
		TitleBox titleBox = new TitleBox("Create New Custom Field");
		titleBox.printTitleBoxStart( out );
		addForm.printAsLongForm( this, out );
		titleBox.printTitleBoxEnd( out );	
	}
	

	/**
	 * Deactivates rather than removes: makeInactive is called on the description. An unknown id
	 * still returns true so the forms are regenerated from current data.
	 */
	private boolean deleteField( String id ) {
		MetaDataDescription metaData = getMetaData( id );
		if( metaData == null )
			return true;
		metaData.makeInactive();
		
		return true;
	}
	
	/**
	 * Swaps with the previous entry, then renumbers every description. Example: ids [7,3,9] and id
	 * 9 give [7,9,3] with sequence numbers 0, 1, 2. Index 0 or an unknown id (-1) changes nothing
	 * but still returns true.
	 */
	private boolean moveUp( String id ) {
		int index = indexOfDescription( id );
		if( index > 0 ) {
			swap( descriptions, index, index-1 );
			resequenceDescriptions();
		}
		
		return true;
	}

	/**
	 * Mirror of moveUp. index >= 0 rejects an unknown id, and the upper bound stops the last entry
	 * from moving.
	 */
	private boolean moveDown( String id ) {
		int index = indexOfDescription( id );
		if( index >= 0 && index < descriptions.size()-1 ) {
			swap( descriptions, index, index+1 );
			resequenceDescriptions();
		}
		
		return true;
	}

	/**
	 * Exchanges two positions in place; both indexes must be valid.
	 */
	private void swap( List< MetaDataDescription > list, int firstIndex, int secondIndex ) {
		MetaDataDescription description = list.get( firstIndex );
		list.set( firstIndex, list.get( secondIndex ) );
		list.set( secondIndex, description );
	}
	
	/**
	 * Rewrites sequence numbers from list position, so after any move they run 0 to n-1 with no
	 * gaps, whatever they were before.
	 */
	private void resequenceDescriptions() {
		for( int i=0; i<descriptions.size(); i++ )
			descriptions.get(i).setSequenceNumber( i );
	}
	
	/**
	 * Compares each id's toString with the request's string id and returns -1 when it is absent.
	 */
	private int indexOfDescription( String id ) {
		for( int i=0; i<descriptions.size(); i++ )
			if( descriptions.get(i).getId().toString().equals( id ) )
				return i;
		return -1;
	}

	
	/**
	 * Same lookup as indexOfDescription, but returns the description, or null when absent.
	 */
	private MetaDataDescription getMetaData( String id ) {
		for (MetaDataDescription description : descriptions) {
			if( description.getId().toString().equals( id ) )
				return description;
		}

		return null;
	}
	
	/**
	 * Dispatches on the submitted type value. Always returns true so the page refreshes after a
	 * creation.
	 */
	private boolean createMetaDataFromForm( Form form ) {
		InputSelect< ? > typeInput = (InputSelect< ? >) form.getInputByName(INPUT_NAME_TYPE);
		getCustomFieldConfiguration(typeInput).createMetaDataFromForm(form);
		return true;
	}

	/**
	 * Per-type strategy. T is the Java value type of a field's default: String for text, Integer
	 * for single selects, Set<Integer> for multi-selects. Each subclass supplies its inputs, its
	 * creation path and its type-specific unpacking; shared title, description and default-value
	 * handling lives here.
	 */
	private abstract class AbstractCustomFieldConfiguration<T> {
		abstract MetaDataDescription.Type getType();
		abstract String getLabel();

		abstract MetaDataDescription createMetaDataFromForm(Form form);

		abstract void createForm(Form form, MetaDataDescription description, boolean shown);

		protected abstract boolean unpackFormToMetaDataSpecial(Form form, MetaDataDescription description);

		/**
		 * Converts default text typed in the form into the stored value type.
		 */
		protected abstract T getValueFromString(String str, MetaDataDescription description);

		protected abstract String getValueAsString(MetaDataObject obj, String key);


		/**
		 * Finds this type's group in form by its type name and shows it only when fieldType equals
		 * that name. Used to restore group visibility after a failed submission.
		 */
		public final InputGroup createInputGroup(Form form, String fieldType) {
			String field = getType().name();
			InputGroup group = (InputGroup)form.getInputByName(field);
			group.setShown(field.equals(fieldType));
			return group;
		}

		/**
		 * Writes title and description when they differ, then the type-specific values, then the
		 * subclass extras. Returns true if any of the first three changed.
		 */
		final boolean unpackFormToMetaData( Form form, MetaDataDescription description ) {
			boolean needsUpdate = false;
			if( !description.getTitle().equals( form.getInputByName(INPUT_NAME_TITLE).getValue() ) ) {
				description.setTitle( form.getInputByName(INPUT_NAME_TITLE).getValue() );
				needsUpdate = true;
			}
			if( !description.getDescription().equals( form.getInputByName(INPUT_NAME_DESCRIPTION).getValue() ) ) {
				description.setDescription( form.getInputByName(INPUT_NAME_DESCRIPTION).getValue() );
				needsUpdate = true;
			}

			if(unpackFormToMetaDataSpecial(form, description)) {
				needsUpdate = true;
			}

			unpackExtraFieldMetaData( form, description );
			
			return needsUpdate;
		}

		/**
		 * This function will test default value
		 */
		protected boolean isValidDefault( Form form, MetaDataDescription description, String defaultValue ) {
			// Base rule: only STRING and STRINGBIG defaults are checked, against the description's
			// limits. Example: min 2 and max 5 reject "abcdef" (6 characters). On edit the new
			// limits are already written before this runs, so the submitted limits apply.
			if( ( description.getType() == MetaDataDescription.Type.STRING ) || ( description.getType() == MetaDataDescription.Type.STRINGBIG ) ) {
				if( !StringUtils.isEmpty( defaultValue ) ) {
					int length = defaultValue.length();
					if( (length < description.getMinimum()) || (length > description.getMaximum()) )
						return false;
				}
			}
			// Other types, and empty defaults, pass here.
			return true;
		}

		/**
		 * This function would unpack the default value from the form to
		 * the given meta-data.
		 *
		 * @param form form that would be used for input
		 * @param description meta-data that would be used for output
		 * @param inputNameTypeDefault name of the form input that would contain default for given type
		 */
		protected final boolean unpackFormDefaultValue(
				Form form,
				MetaDataDescription description,
				String inputNameTypeDefault) {
			// A form without this input, or with a null lookup, reports no change.
			InputText defaultInput = (InputText) form.getInputByName(inputNameTypeDefault);
			if (defaultInput == null) {
				return false;
			}

			String defaultValue = defaultInput.getValue();
			T proposedDefault = getValueFromString(defaultValue, description);
			// The object built over just this field is read for the current default and written
			// with the new one.
			MetaDataObject defaultMetaData = MetaDataObject.createFromFields(getEngine(), Collections.singletonList(description), null);
			T currentDefault = (T)defaultMetaData.getObject(description.getTitle());

			// Blank text skips validation. An invalid non-blank value records a form error, unsets
			// the stored default and returns true.
			if (StringUtils.isNotBlank(defaultValue)) {
				if (!isValidDefault(form, description, defaultValue)) {
					form.registerValidationError(getWizard(), defaultInput, "Default value '" + ESAPI.encoder().encodeForHTML(defaultValue) + "' is not a valid entry for "
							+ ESAPI.encoder().encodeForHTML(description.getTitle()));
					defaultMetaData.unset(description.getTitle());
					return true;
				}
			}
			// ObjectUtils.equals treats two nulls as equal, so clearing an already empty default
			// is no change. A null proposal unsets the value. Otherwise per-user fields are
			// written through setPerUserObject with a null third argument, and others through
			// setObject.
			if (!ObjectUtils.equals(currentDefault, proposedDefault)) {
				if (proposedDefault == null) {
					defaultMetaData.unset(description.getTitle());
				} else {
					if (description.isPerUser()) {
						defaultMetaData.setPerUserObject(description.getTitle(), proposedDefault, null);
					} else {
						defaultMetaData.setObject(description.getTitle(), proposedDefault);
					}
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Single-line text fields. The default is the string itself, and the limits are minimum
	 * length, maximum length and a regex validator.
	 */
	private class CustomFieldConfigurationString extends AbstractCustomFieldConfiguration<String> {
		@Override
		MetaDataDescription.Type getType() {
			return MetaDataDescription.Type.STRING;
		}

		@Override
		String getLabel() {
			return LABEL_TYPE_STRING;
		}

		@Override
		protected String getValueFromString(String str, MetaDataDescription description) {
			return str;
		}

		@Override
		protected String getValueAsString(MetaDataObject obj, String key) {
			return obj.getObjectAsString(key);
		}

		@Override
		protected boolean unpackFormToMetaDataSpecial(Form form, MetaDataDescription description) {
			boolean needsUpdate = false;

			// The stored minimum is passed as the fallback value, as in hasMaxBelowMin, so the
			// comparison only sees a change when the form yields a different number.
			InputInteger minLengthInput = ( InputInteger ) form.getInputByName(INPUT_NAME_STRING_MIN_LENGTH);
			if( description.getMinimum() != minLengthInput.getIntValue( description.getMinimum() ) ) {
				description.setMinimum( minLengthInput.getIntValue( description.getMinimum() ) );
				needsUpdate = true;
			}

			InputInteger maxLengthInput = ( InputInteger ) form.getInputByName(INPUT_NAME_STRING_MAX_LENGTH);
			if( description.getMaximum() != maxLengthInput.getIntValue( description.getMaximum() ) ) {
				description.setMaximum( maxLengthInput.getIntValue( description.getMaximum() ) );
				needsUpdate = true;
			}

			InputRegex validatorInput = (InputRegex) form.getInputByName(INPUT_NAME_VALIDATOR);
			// A null validator value leaves the stored regex alone. Any other differing text,
			// including empty text, replaces it.
			if( ( validatorInput.getValue() != null ) && ( !description.getValidatorText().equals( validatorInput.getValue() ) ) ) {
				description.setValidatorText( validatorInput.getValue() );
				needsUpdate = true;
			}

			// The default is unpacked after the limits so isValidDefault checks against the new
			// limits.
			if(unpackFormDefaultValue(form, description, INPUT_NAME_STRING_DEFAULT)) {
				needsUpdate = true;
			}

			return needsUpdate;
		}

		@Override
		MetaDataDescription createMetaDataFromForm( Form form ) {
			String title = form.getInputByName(INPUT_NAME_TITLE).getValue();
			String description = form.getInputByName(INPUT_NAME_DESCRIPTION).getValue();
			// 0 is the fallback passed for both limits when building a new field.
			int minLength = ((InputInteger)form.getInputByName(INPUT_NAME_STRING_MIN_LENGTH)).getIntValue(0);
			int maxLength = ((InputInteger)form.getInputByName(INPUT_NAME_STRING_MAX_LENGTH)).getIntValue(0);
			String validatorRegex = ((InputRegex) form.getInputByName(INPUT_NAME_VALIDATOR)).getValue();

			// The sequence is one past the largest among loaded descriptions; for example, with 0,
			// 1 and 2 the new field gets 3.
			MetaDataDescription metaData = getBuilder(title, CustomFieldBuilder.Type.STRING)
					.setDescription(description)
					.setSequence(getMaxSequenceNumber() + 1)
					.setMin(minLength)
					.setMax(maxLength)
					.setValidator(validatorRegex)
					.build(getEngine());
			
			// Extras and default are applied after build because both need the created
			// description.
			unpackExtraFieldMetaData( form, metaData );

			unpackFormDefaultValue(form, metaData, INPUT_NAME_STRING_DEFAULT);

			return metaData;
		}

		/**
		 * Adds the default, minimum length, maximum length and validator inputs. On the new-field
		 * form, the limits start at the type's smallest minimum and largest maximum.
		 */
		@Override
		void createForm(Form form, MetaDataDescription description, boolean shown) {
			{
				InputText defaultText = new InputText();
				defaultText.setName( INPUT_NAME_STRING_DEFAULT );
				defaultText.setTitle( INPUT_LABEL_DEFAULT );
				defaultText.setMinLength( 0 );
				defaultText.setMaxLength(MetaDataDescription.Type.STRING.getLargestMaximum());

				if (description != null) {
					// Reads the current default for this single field. Per-user fields are read
					// through the two-argument getter with a null first argument.
					MetaDataObject metaData = MetaDataObject.createFromFields(getEngine(), Collections.singletonList(description), null);
					String fieldName = description.getTitle();
					String currentDefault;
					if (description.isPerUser()) {
						currentDefault = metaData.getObjectAsString(null, fieldName);
					} else {
						currentDefault = metaData.getObjectAsString(fieldName);
					}
					if (currentDefault != null) {
						// Cut to the input's maximum length so the shown default fits the field.
						defaultText.setDefaultValue(StringUtils.substring(currentDefault, 0, defaultText.getMaxLength()));
					}
				}
				form.addInput( defaultText );
			}

			{
				InputInteger minLength = new InputInteger();
				minLength.setName( INPUT_NAME_STRING_MIN_LENGTH );
				minLength.setTitle( INPUT_LABEL_MINIMUM_LENGTH );
				minLength.setMinValue(MetaDataDescription.Type.STRING.getSmallestMinimum());
				minLength.setMaxValue(MetaDataDescription.Type.STRING.getLargestMaximum());
				// Stored limits are used only when the field really is STRING. Edit forms of other
				// types also get this group, and there the type's bounds are shown instead.
				if (description != null && MetaDataDescription.Type.STRING == description.getType()) {
					minLength.setDefaultValue(description.getMinimum());
				} else {
					minLength.setDefaultValue(MetaDataDescription.Type.STRING.getSmallestMinimum());
				}
				form.addInput( minLength );
			}

			{
				InputInteger maxLength = new InputInteger();
				maxLength.setName( INPUT_NAME_STRING_MAX_LENGTH );
				maxLength.setTitle( INPUT_LABEL_MAXIMUM_LENGTH );
				maxLength.setMinValue(MetaDataDescription.Type.STRING.getSmallestMinimum());
				maxLength.setMaxValue(MetaDataDescription.Type.STRING.getLargestMaximum());
				maxLength.setEncodedSubtext( "Max: " + MetaDataDescription.Type.STRING.getLargestMaximum() );
				if (description != null && MetaDataDescription.Type.STRING == description.getType()) {
					maxLength.setDefaultValue(description.getMaximum());
				} else {
					maxLength.setDefaultValue(MetaDataDescription.Type.STRING.getLargestMaximum());
				}
				form.addInput( maxLength );
			}

			{
				// Declared as InputText but created as InputRegex, which the unpack and creation
				// paths cast back to.
				InputText validatorInput = new InputRegex();
				validatorInput.setName( INPUT_NAME_VALIDATOR );
				validatorInput.setTitle( INPUT_LABEL_VALIDATOR );
				validatorInput.setEncodedSubtext(INPUT_LABEL_VALIDATOR_SUBTEXT);
				validatorInput.setMaxLength( 255 );
				validatorInput.setMinLength( 0 );
				if( description != null )
					validatorInput.setDefaultValue( description.getValidatorText() );
				form.addInput( validatorInput );
			}
		}
	}

	/**
	 * Multi-line text fields. They reuse the string value conversion and the base length check,
	 * but use their own input names, a text area for the default, no validator input, and no cut
	 * of the shown default.
	 */
	private class CustomFieldConfigurationStringBig extends CustomFieldConfigurationString {
		@Override
		MetaDataDescription.Type getType() {
			return MetaDataDescription.Type.STRINGBIG;
		}

		@Override
		String getLabel() {
			return LABEL_TYPE_LONG_STRING;
		}

		/**
		 * Same steps as the single-line version, minus the validator, using the multi-line input
		 * names.
		 */
		@Override
		protected boolean unpackFormToMetaDataSpecial(Form form, MetaDataDescription description) {
			boolean needsUpdate = false;

			InputInteger minLengthInput = ( InputInteger ) form.getInputByName(INPUT_NAME_BIGSTRING_MIN_LENGTH);
			if( description.getMinimum() != minLengthInput.getIntValue( description.getMinimum() ) ) {
				description.setMinimum( minLengthInput.getIntValue( description.getMinimum() ) );
				needsUpdate = true;
			}

			InputInteger maxLengthInput = ( InputInteger ) form.getInputByName(INPUT_NAME_BIGSTRING_MAX_LENGTH);
			if( description.getMaximum() != maxLengthInput.getIntValue( description.getMaximum() ) ) {
				description.setMaximum( maxLengthInput.getIntValue( description.getMaximum() ) );
				needsUpdate = true;
			}

			if(unpackFormDefaultValue(form, description, INPUT_NAME_BIGSTRING_DEFAULT)) {
				needsUpdate = true;
			}

			return needsUpdate;
		}

		@Override
		MetaDataDescription createMetaDataFromForm( Form form ) {
			String title = form.getInputByName(INPUT_NAME_TITLE).getValue();
			String description = form.getInputByName(INPUT_NAME_DESCRIPTION).getValue();
			int minLength = ( ( InputInteger ) form.getInputByName(INPUT_NAME_BIGSTRING_MIN_LENGTH) ).getIntValue(0);
			int maxLength = ( ( InputInteger ) form.getInputByName(INPUT_NAME_BIGSTRING_MAX_LENGTH) ).getIntValue(0);

			// Built the same way as a single-line field but with the big-string kind and no
			// validator.
			MetaDataDescription metaData = getBuilder(title, CustomFieldBuilder.Type.BIG_STRING)
					.setDescription(description)
					.setSequence(getMaxSequenceNumber()+1)
					.setMin(minLength)
					.setMax(maxLength)
					.build(getEngine());
			
			unpackExtraFieldMetaData( form, metaData );

			unpackFormDefaultValue(form, metaData, INPUT_NAME_BIGSTRING_DEFAULT);

			return metaData;
		}

		@Override
		void createForm(Form form, MetaDataDescription description, boolean shown) {
			{
				InputTextArea defaultText = new InputTextArea();
				defaultText.setName( INPUT_NAME_BIGSTRING_DEFAULT );
				defaultText.setTitle( INPUT_LABEL_DEFAULT );
				defaultText.setMinLength( 0 );
				defaultText.setMaxLength(MetaDataDescription.Type.STRINGBIG.getLargestMaximum());

				if (description != null) {
					MetaDataObject metaData = MetaDataObject.createFromFields(getEngine(), Collections.singletonList(description), null);
					String currentDefault;
					if (description.isPerUser()) {
						currentDefault = metaData.getObjectAsString(null, description.getTitle());
					} else {
						currentDefault = metaData.getObjectAsString(description.getTitle());
					}
					if (currentDefault != null) {
						// Shown in full; unlike the single-line form, no cut to the maximum length
						// is applied.
						defaultText.setDefaultValue(currentDefault);
					}
				}

				form.addInput( defaultText );
			}

			{
				InputInteger minLength = new InputInteger();
				minLength.setName( INPUT_NAME_BIGSTRING_MIN_LENGTH );
				minLength.setTitle( INPUT_LABEL_MINIMUM_LENGTH );
				// The bounds come from STRINGBIG, not STRING, so the multi-line limits can differ
				// from the single-line ones.
				minLength.setMinValue(MetaDataDescription.Type.STRINGBIG.getSmallestMinimum());
				minLength.setMaxValue(MetaDataDescription.Type.STRINGBIG.getLargestMaximum());
				if (description != null && MetaDataDescription.Type.STRINGBIG == description.getType()) {
					minLength.setDefaultValue(description.getMinimum());
				} else {
					minLength.setDefaultValue(MetaDataDescription.Type.STRINGBIG.getSmallestMinimum());
				}
				form.addInput( minLength );
			}

			{
				InputInteger maxLength = new InputInteger();
				maxLength.setName( INPUT_NAME_BIGSTRING_MAX_LENGTH );
				maxLength.setTitle( INPUT_LABEL_MAXIMUM_LENGTH );
				maxLength.setMinValue(MetaDataDescription.Type.STRINGBIG.getSmallestMinimum());
				maxLength.setMaxValue(MetaDataDescription.Type.STRINGBIG.getLargestMaximum());
				maxLength.setEncodedSubtext( "Max: " + MetaDataDescription.Type.STRINGBIG.getLargestMaximum() );
				if (description != null && MetaDataDescription.Type.STRINGBIG == description.getType()) {
					maxLength.setDefaultValue(description.getMaximum());
				} else {
					maxLength.setDefaultValue(MetaDataDescription.Type.STRINGBIG.getLargestMaximum());
				}
				form.addInput( maxLength );
			}
		}
	}

	/**
	 * Shared logic for list-style fields. Selectable items are typed one per line in a text area,
	 * and an ordering option is stored through SelectCustomFieldProperties.
	 */
	private abstract class AbstractCustomFieldConfigurationSelect<T> extends AbstractCustomFieldConfiguration<T> {
		protected abstract String getSelectItemsInputName();
		protected abstract String getOrderingInputName();
		protected abstract MetaDataDescription createSelectValue(Engine engine, String title, String description, int sequenceNumber);
		@Override
		protected boolean unpackFormToMetaDataSpecial(Form form, MetaDataDescription description) {
			boolean needsUpdate = false;

			{
				InputTextArea selectionInput = (InputTextArea)form.getInputByName(getSelectItemsInputName());
				String selectionText = selectionInput.getValue();
				// splitPreserveAllTokens keeps empty lines, so "a\n\nb" gives ["a","","b"]. Lines
				// are not trimmed on this path, unlike getSelectionLines.
				String[] dropDownTitles = StringUtils.splitPreserveAllTokens(selectionText, '\n');
				// The item recompute result sets the flag first; the ordering check below can only
				// turn it on.
				needsUpdate = MetaDataUtilities.recomputeDropDownItems( dropDownTitles, description );
			}

			InputSelect<IDropDownItem> orderingInput = (InputSelect< IDropDownItem >) form.getInputByName(getOrderingInputName());
			SelectCustomFieldProperties selectProperties = new SelectCustomFieldProperties( description );
			// The ordering is compared by its item value and written only when it differs.
			if( !selectProperties.getOrderingOption().getValue().equals( orderingInput.getValue() ) ) {
				selectProperties.setOrdering( orderingInput.getValue() );
				needsUpdate = true;
			}

			return needsUpdate;
		}

		@Override
		MetaDataDescription createMetaDataFromForm( Form form ) {
			String title = form.getInputByName(INPUT_NAME_TITLE).getValue();
			String description = form.getInputByName(INPUT_NAME_DESCRIPTION).getValue();
			String orderingType = form.getInputByName(getOrderingInputName()).getValue();

			// Loads the category with false as the second argument and looks for an inactive field
			// with the same title (case-sensitive) and type. If one exists, the form is unpacked
			// into it, it gets the next sequence number and it is returned instead of a new field
			// being built.
			List< MetaDataDescription > allCustomFieldsInCategory = getEngine().metaDataDescriptionsForCategory(getCategory(), false);
			for (MetaDataDescription customField : allCustomFieldsInCategory) {
				if (customField.getTitle().equals(title) && customField.getType().equals(getType())) {
					if (!customField.isActive()) {
						AbstractCustomFieldConfiguration<?> config = getCustomFieldConfiguration(customField);
						config.unpackFormToMetaData(form, customField);
						customField.setSequenceNumber(getMaxSequenceNumber() + 1);
						return customField;
					}
				}
			}

			// No inactive match was found, so a new field of this subclass's kind is built at the
			// next sequence number.
			MetaDataDescription field = createSelectValue(getEngine(), title, description, getMaxSequenceNumber() + 1);

			String[] selections = getSelectionLines( form );
			for( int i=0; i<selections.length; i++ ) {
				String selection = selections[i];
				// Item sequence numbers are 1-based line positions, and blank lines are skipped
				// but still counted. Example: lines "a", "" and "b" give a=1 and b=3.
				int sequenceNumber = i+1;

				if( selection.length() > 0 )
					getEngine().metaDataSelectItemCreate( field, selection, "", sequenceNumber );
			}

			// Ordering is stored after the items exist.
			SelectCustomFieldProperties selectProperties = new SelectCustomFieldProperties( field );
			selectProperties.setOrdering( orderingType );

			unpackExtraFieldMetaData( form, field );

			return field;
		}

		/**
		 * Splits the items text on newlines, keeping empty lines, and trims each line. Used for
		 * creation and for matching a default against the submitted items.
		 */
		protected final String[] getSelectionLines( Form form ) {
			InputTextArea selectionInput = ( InputTextArea ) form.getInputByName(getSelectItemsInputName());
			String selectionText = selectionInput.getValue();
			String[] selections = StringUtils.splitPreserveAllTokens( selectionText, '\n' );
			for (int i = 0; i < selections.length; i++) {
				selections[i] = selections[i].trim();
			}
			return selections;
		}

		@Override
		void createForm(Form form, MetaDataDescription description, boolean shown) {
			IDropDownItem selectedOrdering = null;

			String defaultValue;
			// Existing items and ordering are loaded only for the shown group, which is the
			// field's own type. Hidden groups start empty.
			if (shown && description != null) {
				defaultValue = MetaDataUtilities.convertDropdownsToString(description);
				SelectCustomFieldProperties selectProperties = new SelectCustomFieldProperties( description );
				selectedOrdering = selectProperties.getOrderingOption();
			} else {
				defaultValue = "";
			}

			{
				InputTextArea possibleValues = new InputTextArea();
				possibleValues.setName( getSelectItemsInputName() );
				possibleValues.setTitle( INPUT_LABEL_SELECTABLE_VALUES );
				possibleValues.setNumRows( 10 );
				// Allows up to 51200 characters (50 * 1024).
				possibleValues.setMaxLength( 50 * 1024 );
				possibleValues.setDefaultValue( defaultValue );
				// Trimming is off for this input; lines are trimmed one by one in
				// getSelectionLines instead.
				possibleValues.setTrimInput( false );
				form.addInput( possibleValues );
			}

			{
				InputSelect<IDropDownItem> orderingOptions = new InputSelect<IDropDownItem>();
				orderingOptions.setName( getOrderingInputName() );
				orderingOptions.setTitle( INPUT_LABEL_ORDERING );
				orderingOptions.setEncodedSubtext(INPUT_LABEL_ORDERING_SUBTEXT);
				orderingOptions.addItems( SelectCustomFieldProperties.getOrderingOptions() );
				if (selectedOrdering != null)
				{
					// Without a stored ordering, the select keeps its own initial value.
					orderingOptions.setValue( selectedOrdering );
				}
				form.addInput( orderingOptions );
			}
		}
	}
	/**
	 * Single drop-down. The default is entered as an item's title text and stored as that item's
	 * id.
	 */
	private class CustomFieldConfigurationSelect extends AbstractCustomFieldConfigurationSelect<Integer> {
		@Override
		MetaDataDescription.Type getType() {
			return MetaDataDescription.Type.SELECTION;
		}

		@Override
		String getLabel() {
			return LABEL_TYPE_SELECTION;
		}

		@Override
		public boolean isValidDefault( Form form, MetaDataDescription description, String defaultValue ) {
			for( String selection: getSelectionLines(form) )
				if( selection.equalsIgnoreCase( defaultValue ) )
					return true;

			return false;
		}

		@Override
		protected Integer getValueFromString(String str, MetaDataDescription description) {
			// Looks up the title among the description's drop-down items and turns the matching
			// item into its id.
			IDropDownItem item = MetaDataUtilities.convertTitleToDropDownItem( str, description.getDropDownItems( true ) );
			return MetaDataObject.getDropDownValueAsId( item );
		}

		@Override
		protected String getValueAsString(MetaDataObject obj, String key) {
			// Returns the selected item's display name, or an empty string rather than null when
			// nothing is selected.
			MetaDataDescription field = obj.getField(key);
			if(field.getType() == MetaDataDescription.Type.SELECTION) {
				IDropDownItem item;
				if (field.isPerUser()) {
					item = obj.getSelectItem(null, key);
				} else {
					item = obj.getSelectItem(key);
				}
				if (item == null) {
					return "";
				}
				return item.getDisplayName();
			} else {
				return obj.getObjectAsString(key);
			}
		}

		@Override
		protected boolean unpackFormToMetaDataSpecial(Form form, MetaDataDescription description) {
			// The base step runs first, so the recomputed items are in place before the default is
			// looked up by title.
			boolean needsUpdate = super.unpackFormToMetaDataSpecial(form, description);

			//Remember defaults to the field
			if(unpackFormDefaultValue(form, description, INPUT_NAME_SELECT_DEFAULT)) {
				needsUpdate = true;
			}
			return needsUpdate;
		}

		@Override
		MetaDataDescription createMetaDataFromForm(Form form) {
			// The default is set only after the base path has created or reused the field and its
			// items, because the title lookup needs them.
			MetaDataDescription field = super.createMetaDataFromForm(form);
			unpackFormDefaultValue(form, field, INPUT_NAME_SELECT_DEFAULT);
			return field;
		}


		@Override
		void createForm(Form form, MetaDataDescription description, boolean shown) {
			// The list inputs come first; the default input is added after them in the same group.
			super.createForm(form, description, shown);

			//Default value in case of drop-downs
			InputText defaultText = new InputText();
			defaultText.setName( INPUT_NAME_SELECT_DEFAULT );
			defaultText.setTitle( INPUT_LABEL_DEFAULT );
			defaultText.setMinLength( 0 );
			defaultText.setMaxLength(255);

			if (description != null) {
				MetaDataObject defaultValues = MetaDataObject.createFromFields(
					getEngine(), Collections.singletonList(description), null
				);
				// The stored default is shown as its item's display name, cut to 255 characters.
				String currentDefault = getValueAsString(defaultValues, description.getTitle());
				if (currentDefault != null) {
					defaultText.setDefaultValue(StringUtils.substring(currentDefault, 0, defaultText.getMaxLength()));
				}
			}

			form.addInput( defaultText );
		}

		@Override
		protected String getSelectItemsInputName() {
			return INPUT_NAME_SELECT_ITEMS;
		}

		@Override
		protected String getOrderingInputName() {
			return INPUT_NAME_SELECT_ORDERING;
		}

		@Override
		protected MetaDataDescription createSelectValue(Engine engine, String title, String description, int seq) {
			return getBuilder(title, CustomFieldBuilder.Type.SELECTION).setDescription(description).setSequence(seq).build(engine);
		}
	}

	/**
	 * Drop-down series. The title and each item line are split into parts by "|". The validators
	 * require every non-empty item line, and an edited title, to have as many "|" separators as
	 * the title.
	 */
	private class CustomFieldConfigurationTreeSelect extends AbstractCustomFieldConfigurationSelect<Integer> {
		@Override
		protected String getSelectItemsInputName() {
			return INPUT_NAME_TREE_SELECT_ITEMS;
		}

		@Override
		protected String getOrderingInputName() {
			return INPUT_NAME_TREE_SELECT_ORDERING;
		}

		@Override
		String getLabel() {
			return LABEL_TYPE_TREE_SELECTION;
		}

		@Override
		protected MetaDataDescription createSelectValue(Engine engine, String title, String description, int seq) {
			return getBuilder(title, CustomFieldBuilder.Type.TREE_SELECTION).setDescription(description).setSequence(seq).build(engine);
		}

		@Override
		void createForm(Form form, MetaDataDescription description, boolean shown) {
			super.createForm(form, description, shown);

			// validator for names
			final InputTextArea selectables = (InputTextArea) form.getInputByName(getSelectItemsInputName());
			// Counts separators in the submitted title on the new-field form and in the stored
			// title on edit. Example: title "Country|City" has 1, so "USA|Boston" passes and "USA"
			// fails with "should be 2 parts".
			selectables.setValidator(new IInputValidator() {
				public String validate(String input) {
					IFormInput titleInput = form.getInputByName(INPUT_NAME_TITLE);
					int numParts = StringUtils.countMatches(description == null ? titleInput.getValue() : description.getTitle(), "|");
					for (String value : Splitter.on('\n').split(input)) {
						if (!StringUtils.isEmpty(value)) {
							if (numParts != StringUtils.countMatches(value, "|")) {
								return value + " has wrong number of parts in value, should be " + (numParts + 1) + " parts";
							}
						}
					}
					return null;
				}
			});

			InputText title = (InputText) form.getInputByName(INPUT_NAME_TITLE);
			if (description != null) {
				// Only on edit: the title must keep the number of parts of the stored title.
				title.setValidator(new IInputValidator() {
					public String validate(String input) {
						int numParts = StringUtils.countMatches(description.getTitle(), "|");
						if (numParts != StringUtils.countMatches(input, "|")) {
							return input + " has wrong number of parts in value, should be " + (numParts + 1) + " parts";
						}
						return null;
					}
				});
			}
		}

		MetaDataDescription.Type getType() {
			return MetaDataDescription.Type.TREE_SELECTION;
		}

		@Override
		protected Integer getValueFromString(String str, MetaDataDescription description) {
			// Same title-to-id conversion as the single drop-down.
			IDropDownItem item = MetaDataUtilities.convertTitleToDropDownItem(str, description.getDropDownItems(true));
			return MetaDataObject.getDropDownValueAsId(item);
		}

		@Override
		protected String getValueAsString(MetaDataObject obj, String key) {
			MetaDataDescription field = obj.getField(key);
			if(field.getType() == MetaDataDescription.Type.SELECTION) {
				IDropDownItem item;
				if (field.isPerUser()) {
					item = obj.getSelectItem(null, key);
				} else {
					item = obj.getSelectItem(key);
				}
				if (item == null) {
					return "";
				}
				return item.getDisplayName();
			} else {
				return obj.getObjectAsString(key);
			}
		}
	}

	/**
	 * Multi-select list with no default-value input. Its two conversion methods throw
	 * UnsupportedOperationException. The shared select paths it uses, unpackFormToMetaDataSpecial
	 * and createMetaDataFromForm, never call them.
	 */
	private class CustomFieldConfigurationMultiSelect extends AbstractCustomFieldConfigurationSelect<Set<Integer>> {
		@Override
		MetaDataDescription.Type getType() {
			return MetaDataDescription.Type.MULTI_SELECTION;
		}

		@Override
		String getLabel() {
			return LABEL_TYPE_MULTI_SELECTION;
		}

		@Override
		protected Set<Integer> getValueFromString(String str, MetaDataDescription description) {
			throw new UnsupportedOperationException(getClass().getName() + ".getValueFromString()");
		}

		@Override
		protected String getValueAsString(MetaDataObject obj, String key) {
			throw new UnsupportedOperationException(getClass().getName() + ".getValueAsString()");
		}

		@Override
		protected String getSelectItemsInputName() {
			return INPUT_NAME_MULTISELECT_ITEMS;
		}

		@Override
		protected String getOrderingInputName() {
			return INPUT_NAME_MULTISELECT_ORDERING;
		}

		@Override
		protected MetaDataDescription createSelectValue(Engine engine, String title, String description, int seq) {
			return getBuilder(title, CustomFieldBuilder.Type.MULTI_SELECTION).setDescription(description).setSequence(seq).build(engine);
		}
	}

	/**
	 * One configuration per type. This order sets the order of the type options and of the type
	 * groups in every form, and the type lookup returns the first match.
	 */
	private final AbstractCustomFieldConfiguration<?>[] customFieldConfigurations = {
			new CustomFieldConfigurationString(),
			new CustomFieldConfigurationStringBig(),
			new CustomFieldConfigurationSelect(),
			new CustomFieldConfigurationTreeSelect(),
			new CustomFieldConfigurationMultiSelect(),
	};

	/**
	 * Each command name is the name of an image input in the action form and also the cmd value in
	 * the action links.
	 */
	private static final String COMMAND_BUTTON_MOVE_UP = "moveUp";
	private static final String COMMAND_BUTTON_MOVE_DOWN = "moveDown";
	private static final String COMMAND_BUTTON_DELETE = "delete";

	/**
	 * Labels shown as the type options in the type select.
	 */
	private static final String LABEL_TYPE_SELECTION = "Drop-down List";
	private static final String LABEL_TYPE_TREE_SELECTION = "Drop-down series";
	private static final String LABEL_TYPE_MULTI_SELECTION = "Multi-Select List";
	private static final String LABEL_TYPE_LONG_STRING = "String (Multi-line)";
	private static final String LABEL_TYPE_STRING = "String (Single-line)";
	private static final String INPUT_LABEL_SELECTABLE_VALUES = "Selectable Items";
	private static final String INPUT_LABEL_DEFAULT = "Default Value";
	private static final String INPUT_LABEL_DESCRIPTION = "Description";
	private static final String INPUT_LABEL_MAXIMUM_LENGTH = "Maximum Length";
	private static final String INPUT_LABEL_MINIMUM_LENGTH = "Minimum Length";
	private static final String INPUT_LABEL_ID = "ID";
	private static final String INPUT_LABEL_TYPE = "Type";
	private static final String INPUT_LABEL_TITLE = "Title";
	private static final String INPUT_LABEL_VALIDATOR = "Validator";
	private static final String INPUT_LABEL_VALIDATOR_SUBTEXT = "A <a href=\"http://java.sun.com/j2se/1.4.2/docs/api/java/util/regex/Pattern.html#sum\" target=_blank>Java-style</a> regular expression that validates the content of the field." +
			"<br>Examples:" +
			"<br>- Positive integers: <b>\\d+</b>" +
			"<br>- Any integer: <b>-?\\d+</b>" +
			"<br>- American phone number: <b>\\d\\d\\d-\\d\\d\\d-\\d\\d\\d\\d</b>" +
			"<br>- Bug Number of two letters followed by at least five digits: <b>[a-zA-Z]{2}\\d{5,}</b>" +
			"<br>";
	private static final String INPUT_LABEL_ORDERING = "Display Ordering";
	private static final String INPUT_LABEL_ORDERING_SUBTEXT = "Indicates how values will be sorted when the custom field is displayed. 'None' means the items " +
			"will be displayed in the same order as they are defined in the field.";

	/**
	 * Each type has its own input names so its inputs can share one form without clashing.
	 */
	private static final String INPUT_NAME_BIGSTRING_DEFAULT = "bigstring_default";
	private static final String INPUT_NAME_BIGSTRING_MAX_LENGTH = "bigstring_max_length";
	private static final String INPUT_NAME_BIGSTRING_MIN_LENGTH = "bigstring_min_length";
	private static final String INPUT_NAME_DESCRIPTION = "description";
	/**
	 * Name of the hidden field-id input, also used as the query parameter name in action links.
	 */
	private static final String INPUT_NAME_FIELD_ID = "desciption_id";
	private static final String INPUT_NAME_SELECT_ITEMS = "select_possible_values";
	private static final String INPUT_NAME_TREE_SELECT_ITEMS = "treeselect_possible_values";
	private static final String INPUT_NAME_MULTISELECT_ITEMS = "multiselect_possible_values";
	/**
	 * Carries the stored sequence number on edit forms and "new" on the new-field form.
	 */
	private static final String INPUT_NAME_SEQUENCE_NUMBER = "sequence_number";
	private static final String INPUT_NAME_STRING_DEFAULT = "string_default";
	private static final String INPUT_NAME_STRING_MAX_LENGTH = "string_max_length";
	private static final String INPUT_NAME_STRING_MIN_LENGTH = "string_min_length";
	private static final String INPUT_NAME_SELECT_DEFAULT = "select_default";

	private static final String INPUT_NAME_ID = "id";
	private static final String INPUT_NAME_TITLE = "title";
	private static final String INPUT_NAME_TYPE = "type";
	private static final String INPUT_NAME_VALIDATOR = "validator";
	private static final String INPUT_NAME_SELECT_ORDERING = "select_ordering";
	private static final String INPUT_NAME_TREE_SELECT_ORDERING = "treeselect_ordering";
	private static final String INPUT_NAME_MULTISELECT_ORDERING = "multiselect_ordering";

	/**
	 * HTML printed after the header explanation in the tutorial box.
	 */
	private static final String COMMON_TUTORIAL_FOOTER_TEXT = "<b>Click on the title-bar for any field to edit</b>, or create a new field using the form at the bottom of the page.";


	private int getMaxSequenceNumber() {
		// Computed over the loaded descriptions only; the creation paths add one to it.
		return MetaDataUtilities.getMaxSequenceNumber(descriptions);
	}

	/**
	 * Compares the submitted length limits of a string field, falling back to the stored ones.
	 */
	private boolean hasMaxBelowMin( Form form, MetaDataDescription description ) {
		String minName;
		String maxName;
		if( description.getType() == MetaDataDescription.Type.STRING ) {
			minName = INPUT_NAME_STRING_MIN_LENGTH;
			maxName = INPUT_NAME_STRING_MAX_LENGTH;
		}
		else if( description.getType() == MetaDataDescription.Type.STRINGBIG ) {
			minName = INPUT_NAME_BIGSTRING_MIN_LENGTH;
			maxName = INPUT_NAME_BIGSTRING_MAX_LENGTH;
		}
		else
			return description.getMaximum() < description.getMinimum();
		InputInteger minInput = ( InputInteger ) form.getInputByName( minName );
		InputInteger maxInput = ( InputInteger ) form.getInputByName( maxName );
		// Example: stored max 100 with submitted min 50 and max 20 gives 20 < 50, so the edit is
		// rejected.
		return maxInput.getIntValue( description.getMaximum() ) < minInput.getIntValue( description.getMinimum() );
	}

	/**
	 * A null description gives a null configuration.
	 */
	private AbstractCustomFieldConfiguration<?> getCustomFieldConfiguration(MetaDataDescription desc) {
		if (desc == null) return null;
		return getCustomFieldConfiguration(desc.getType());
	}

	private AbstractCustomFieldConfiguration<?> getCustomFieldConfiguration(InputSelect< ? > typeSelector) {
		if (typeSelector == null) return null;

		// The select's value must be an exact type constant name; valueOf throws otherwise.
		return getCustomFieldConfiguration(MetaDataDescription.Type.valueOf(typeSelector.getValue()));
	}

	/**
	 * Linear search over customFieldConfigurations; returns null for a null type or a type with no
	 * configuration.
	 */
	private AbstractCustomFieldConfiguration<?> getCustomFieldConfiguration(MetaDataDescription.Type type) {
		if (type == null) return null;

		for (AbstractCustomFieldConfiguration<?> config : customFieldConfigurations) {
			if (config.getType() == type) {
				return config;
			}
		}
		return null;
	}
}
