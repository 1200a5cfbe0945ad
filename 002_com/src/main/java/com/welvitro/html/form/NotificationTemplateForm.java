/*
 * Builds a form with three inputs: a title text field, a message text area and a suppress
 * checkbox. Their names come from the form name, which includes the template type's value. The
 * constructor fills the inputs from the given template. reloadTemplateText refills them from the
 * engine's current template of the same type.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.NotificationTemplate;

/**
 * The form that edits one notification template: its title, its message and whether the
 * notification is suppressed.
 */
public class NotificationTemplateForm extends Form
{
    public final NotificationTemplate.TemplateType templateType;
    public final InputText titleTemplate;
    public final InputTextArea messageTemplate;
    public final InputCheckbox suppress;

    public NotificationTemplateForm( NotificationTemplate template )
    {
        templateType = template.getTemplateType();
        // The name must be set first, because each input's name is built from getName() and gets a
        // suffix: _title, _message or _suppress.
        setName( "NotificationTemplateForm_" + templateType.getValue() );
        setSubmitTitle( "Save" );

        titleTemplate = new InputText();
        titleTemplate.setName( getName() + "_title" );
        titleTemplate.setTitle( "Title" );
        titleTemplate.setMaxLength( 255 );
        titleTemplate.setWidth( 80 );
        addInput( titleTemplate );

        messageTemplate = new InputTextArea();
        messageTemplate.setName( getName() + "_message" );
        messageTemplate.setTitle( "Message" );
        messageTemplate.setMaxLength( 64000 );
        addInput( messageTemplate );

        suppress = InputCheckbox.create( getName() + "_suppress" );
        suppress.setTitle( "Suppress" );
        suppress.setEncodedHelpDoc( "If checked, this notification is not sent." );
        addInput( suppress );

        // This must come last, because setTemplateText uses the inputs created above.
        setTemplateText( template );
    }

    /**
     * Shows the template as the engine now holds it, whatever was submitted.
     */
    public void reloadTemplateText( Engine engine )
    {
        // This overwrites any submitted text with the engine's template for the same type.
        setTemplateText( engine.notificationTemplateByTemplateType( templateType ) );
    }

    private void setTemplateText( NotificationTemplate template )
    {
        titleTemplate.setDefaultValue( template.getTitleTemplate() );
        // Both the default and the value are set, so the input holds the template text whether a
        // reader uses the value or falls back to the default.
        titleTemplate.setValue( template.getTitleTemplate() );
        messageTemplate.setDefaultValue( template.getMessageTemplate() );
        messageTemplate.setValue( template.getMessageTemplate() );
        suppress.setChecked( template.isSuppressed() );
    }
}
