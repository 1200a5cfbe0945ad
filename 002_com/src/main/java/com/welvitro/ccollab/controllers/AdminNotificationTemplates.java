/*
 * Admin wizard page for editing notification templates, shown only when the product supports
 * customizable notifications. doInit builds a restore-defaults form plus one editable form for
 * each template type the engine returns a template for, and doAdminPageLoad then handles whichever
 * of those forms was submitted. print renders a select box and wraps every template form in a div
 * whose show or hide class is swapped by inline JavaScript, so one form is visible at a time.
 * selectedTemplateType is shared between the load and print steps to decide which form starts
 * visible.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.ccollab.datamodel.NotificationTemplate.TemplateType;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.NotificationTemplateForm;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AdminNotificationTemplates extends AbstractAdminWizardPage
{
	/**
	 * Keyed by template type in enum declaration order; holds only types that had a template when
	 * doInit ran, so the loops below never see a type without one.
	 */
	private Map<TemplateType, NotificationTemplateForm> templateForms;
	private Form loadDefaultTemplatesForm;
	/**
	 * Set in doInit and overwritten after a template save, so the page reopens on the template
	 * just edited.
	 */
	private TemplateType selectedTemplateType = null;

	@Override
	protected boolean isFeatureSupported()
	{
		return Product.getFeatures().supportsCustomizableNotifications();
	}

	@Override
	public void doInit()
	{
		super.doInit();

		loadDefaultTemplatesForm = new Form( "loadDefaultTemplates" );
		loadDefaultTemplatesForm.setSubmitTitle( "Restore Default Templates" );
		loadDefaultTemplatesForm.setEncodedSubTitle( "Restore the default Notification Templates" );
		// The handler returns the confirm result, so declining the dialog cancels the submit.
		loadDefaultTemplatesForm.setOnSubmit( "return confirm('Are you sure you want to overwrite changes to the "
				+ "Notification Templates? This operation cannot be undone.');" );
		addForm( loadDefaultTemplatesForm );

		templateForms = new EnumMap<TemplateType, NotificationTemplateForm>( TemplateType.class );
		for( TemplateType tt : TemplateType.values() )
		{
			NotificationTemplate notifTempl = engine.notificationTemplateByTemplateType( tt );
			// Types without a stored template get no form and therefore no entry in the select
			// box.
			if( notifTempl != null )
			{
				NotificationTemplateForm notifTemplForm = new NotificationTemplateForm( notifTempl );
				addForm( notifTemplForm );
				templateForms.put( tt, notifTemplForm );
			}
		}

		// If this type has no form, no div below is printed with the show class until the select
		// box changes.
		selectedTemplateType = SmartBearUtils.getFirstObject( NotificationTemplate.TemplateType.values() );
	}

	@Override
	protected Controller doAdminPageLoad( boolean fillFormSuccessful )
			throws CollabAdminChangeException
	{
		// Only the first submitted template form is handled; the return inside the loop also skips
		// the restore-defaults check for that request.
		for( NotificationTemplateForm notifTemplForm : templateForms.values() )
		{
			if( notifTemplForm.wasSubmitted() )
			{
				// Called before any field is written, so a refused change leaves the template as
				// it was.
				assertCanChange();
				// The template is fetched again from the engine by the form's type rather than
				// reused from doInit.
				NotificationTemplate notifTempl = engine.notificationTemplateByTemplateType( notifTemplForm.templateType );
				// Prior values are kept so the confirmation message appears only when the save
				// changed something; resubmitting identical values saves without a message.
				String priorTitleTemplate = notifTempl.getTitleTemplate();
				String priorMessageTemplate = notifTempl.getMessageTemplate();
				boolean priorSuppressed = notifTempl.isSuppressed();

				notifTempl.setTitleTemplate( notifTemplForm.titleTemplate.getValue() );
				notifTempl.setMessageTemplate( notifTemplForm.messageTemplate.getValue() );
				notifTempl.setSuppressed( notifTemplForm.suppress.isChecked() );
				notifTempl.save( true );

				// StringUtils.equals is null-safe, so a null prior template compares without
				// throwing.
				boolean titleChanged = !StringUtils.equals( priorTitleTemplate, notifTempl.getTitleTemplate() );
				boolean messageChanged = !StringUtils.equals( priorMessageTemplate, notifTempl.getMessageTemplate() );
				boolean suppressedChanged = priorSuppressed != notifTempl.isSuppressed();

				if( titleChanged || messageChanged || suppressedChanged )
				{
					appendMessage( Strings.substitute( "Saved changes to ''{0}'' template.", new String[] { notifTemplForm.templateType.getDisplayName() } ) );
				}

				selectedTemplateType = notifTemplForm.templateType;
				return null;
			}
		}

		// Check if the "Restore Default Templates" button was pressed.
		if( loadDefaultTemplatesForm.wasSubmitted() )
		{
			assertCanChange();
			NotificationTemplate.recreateDefaultNotificationTemplates( getEngine() );
			appendMessage( "The default Notification Templates have been restored." );
			for( NotificationTemplateForm notifTemplForm : templateForms.values() )
			{
				// Reloads each form from the engine so the page shows the restored text instead of
				// the values loaded in doInit.
				notifTemplForm.reloadTemplateText( getEngine() );
			}
		}

		return null;
	}

	@Override
	protected void print( Wizard wizard, HtmlWriter out )
		throws IOException , CollabException
	{
		out.printJavaScriptStart();
		
		// Shows only the form of the template picked in the select box.
		out.println( "function hideAllExcept(options, selected)" );
		out.println( "{" );
		out.println( "    for(var i = 0; i < options.length; ++i)" );
		out.println( "    {" );
		// This id must equal a form's getName() plus "_toggler" as printed in the div loop below,
		// so it relies on each form's name being "NotificationTemplateForm_" followed by the
		// option value.
		out.println( "        var id = 'NotificationTemplateForm_' + options[i].value + '_toggler';" );
		out.println( "        var a = i == selected ? 'show' : 'hide';" );
		out.println( "        var b = i == selected ? 'hide' : 'show';" );
		// Ext.fly looks up the element by id and replaceClass swaps its class: the selected
		// option's div goes from hide to show, every other from show to hide.
		out.println( "        Ext.fly(id).replaceClass(b, a);" );
		out.println( "    }" );
		out.println( "}" );
		
		out.printJavaScriptEnd();
		
		InputSelect<NotificationTemplate.TemplateType> selectTemplate = new InputSelect<NotificationTemplate.TemplateType>();
		ArrayList<TemplateType> templateTypes = Lists.newArrayList( templateForms.keySet() );
		// Options are sorted by display name while the divs follow enum order; the script finds
		// each div by id, not by position, so the two orders need not match.
		Collections.sort( templateTypes, new Comparator<NotificationTemplate.TemplateType>()
		{
			@Override
			public int compare( NotificationTemplate.TemplateType t1, NotificationTemplate.TemplateType t2 )
			{
				return t1.getDisplayName().compareTo( t2.getDisplayName() );
			}
		} );
		
		selectTemplate.addItems( templateTypes );
		// Preselects the same type whose div is printed with the show class, keeping the select
		// box and the visible form in step.
		selectTemplate.setDefaultValue( selectedTemplateType );
		selectTemplate.setOnChange( "hideAllExcept(this.options, this.selectedIndex)" );
		selectTemplate.setTitle( "Select Notification Template" );
		selectTemplate.setName( "NotificationTemplateSelect" );

		out.printXml( "h2", Collections.<String, String> emptyMap(), "Select Notification Template to Edit" );
		selectTemplate.printFormElement( this, out );

		for( NotificationTemplateForm notifTemplForm : templateForms.values() )
		{
			final String visibilityClass = notifTemplForm.templateType == selectedTemplateType ? "show" : "hide";
			out.println( Strings.substitute( "<div id=\"{0}\" class=\"{1}\" >", new String[] { notifTemplForm.getName()+ "_toggler", visibilityClass } ) );
			notifTemplForm.printAsLongForm( this, out );
			out.println( "</div>" );
		}

		// The restore button is printed last, below all template divs.
		loadDefaultTemplatesForm.printAsMiniForm( this, out );
	}

	@Override
	public String getHelpContextToken()
	{
		return "admin_notification_templates";
	}

	@Override
	public String getPageTitle()
	{
		return "Notification Templates";
	}

	@Override
	public IconImage getIcon()
	{
		return IconImage.CHAT;
	}
}
