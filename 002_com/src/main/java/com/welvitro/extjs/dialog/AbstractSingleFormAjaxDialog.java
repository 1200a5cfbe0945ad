/*
 * Renders an Ext JS window holding the single form exposed by an Ajax controller class, and
 * submits that form through Ajax while a progress dialog polls for updates. emit writes the
 * progress dialog, then the window body: subclass HTML, the form, two hidden error boxes, and more
 * subclass HTML. It follows with the Ext.Window script and a script that turns visible, editable
 * text inputs into Ext fields bound to the form. The dialog and the form are each created once per
 * instance and cached, so repeated emits and the show/close scripts all use the same JS variable
 * and form. Subclasses supply the title, window settings, callback class and surrounding HTML.
 */
package com.welvitro.extjs.dialog;

import com.welvitro.annotations.NotThreadSafe;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.JsonSingleFormControllerBase;
import com.welvitro.extjs.progress.ProgressDialog;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputText;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.Validate;

@NotThreadSafe
public abstract class AbstractSingleFormAjaxDialog
{

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, passed as the Ajax submit timeout.
     */
    private static final long AJAX_COMMAND_TIMEOUT_MILLIS = 30L * 60L * 1000L; // 30 minutes

    /**
     * Polling interval in milliseconds for the progress updater task.
     */
    private static final long AJAX_PROGRESS_UPDATE_FREQUENCY_MILLIS = 100;

    private final String containerId;

    protected abstract void configureDialog(Dialog dialog);

    protected abstract Class<? extends JsonSingleFormControllerBase> getAjaxCallbackClass();

    protected abstract String getDialogTitleHtml();

    protected abstract void emitHtmlBeforeForm(Controller controller, HtmlWriter out) throws IOException;

    protected abstract void emitHtmlAfterForm(Controller controller, HtmlWriter out) throws IOException;


    public AbstractSingleFormAjaxDialog(String containerId)
    {
        this.containerId = containerId;
    }

    public String getShowDialogJavascript()
    {
        return getDialog().getShowDialogJavascript();
    }

    public String getCloseDialogJavascript()
    {
        return getDialog().getCloseDialogJavascript();
    }


    public final void emit(final Controller controller, HtmlWriter out) throws IOException
    {
        final Dialog dialog = getDialog();
        final Form form = getForm(controller);

        final String PARAM_MONITOR_GUID = "monitorGuid";
        // Sent as the "page" parameter so the ajax endpoint can route to the callback controller.
        final String AJAX_SERVICE_NAME = SmartBearUtils.getLastJavaClassComponent(getAjaxCallbackClass().getName());
        final String FORM_NAME = form.getName();
        final String DIALOG_NAME = dialog.getUniqueName();
        // IDs are derived from the dialog's unique variable; for example dlg3 gives
        // dlg3FieldErrorsMsg, dlg3GeneralErrorsMsg and dlg3MonitorDialog, so several dialogs on
        // one page do not collide.
        final String FIELD_ERRORS_DIV_ID = DIALOG_NAME + "FieldErrorsMsg";
        final String GENERAL_ERRORS_DIV_ID = DIALOG_NAME + "GeneralErrorsMsg";
        final String PROGRESS_DIALOG_ID = DIALOG_NAME + "MonitorDialog";

        ProgressDialog progress = new ProgressDialog(PROGRESS_DIALOG_ID);

        progress.emit(out);

        // Runs before emitDialog and emit so subclass settings such as size or modality reach the
        // generated script.
        configureDialog(dialog);

        dialog.emitDialog(out, new Dialog.DialogContent()
        {
            public void emitContent(HtmlWriter out) throws IOException
            {
                emitHtmlBeforeForm(controller, out);

                // The generated guid is shared by the submit parameters and the progress poller,
                // so server progress can be matched to this submission. applyIf keeps page and
                // monitorGuid over the form's baseParams. Success stops polling, closes the window
                // and calls updateMaterials. Failure stops polling and shows the server's
                // errorMessages joined by <br>. The final return false cancels the browser's own
                // submit.
                form.setOnSubmit(
                        "var guid = SmartBear.util.generateGuid();\n" +
                                FORM_NAME + ".submit({\n" +
                                " url: 'ajax', \n" +
                                "params: Ext.applyIf( {\n" +
                                "page : '" + AJAX_SERVICE_NAME + "',\n" +
                                PARAM_MONITOR_GUID + " : guid\n" +
                                "   }," + FORM_NAME + ".baseParams ), \n" +
                                " reset: true, \n" +
                                " timeout: " + AJAX_COMMAND_TIMEOUT_MILLIS + ",\n" +
                                " success: function(form,action){ \n" +
                                progress.getJsCancelUpdateFromServer() + dialog.getCloseDialogJavascript() + ";\n" +
                                "updateMaterials();\n" +
                                "}," +
                                " failure: function(form,action){ \n" +
                                progress.getJsCancelUpdateFromServer() +
                                "if ( action.result.errorMessages ) { \n" +
                                "var errBox = Ext.fly('" + GENERAL_ERRORS_DIV_ID + "');\n" +
                                "errBox.show();\n" +
                                "errBox.update( action.result.errorMessages.join('<br>') );\n" +
                                "}\n" +
                                "}\n" +
                                "});" +
                                progress.getJsCreateUpdaterTask("guid", AJAX_PROGRESS_UPDATE_FREQUENCY_MILLIS) +
                                "return false;\n"
                );

                // The field error box below is where the Ext text fields created later display
                // their validation messages.
                form.printAsLongForm(controller, out);
                out.println("<div id=\"" + FIELD_ERRORS_DIV_ID + "\" class=\"NoteBar NoteBarVariantRed\" style=\"display:none; margin-top: 1ex;\"></div>");
                out.println("<div id=\"" + GENERAL_ERRORS_DIV_ID + "\" class=\"NoteBar NoteBarVariantRed\" style=\"display:none; margin-top: 1ex;\"></div>");

                emitHtmlAfterForm(controller, out);
            }
        });
        // Set before dialog.emit, which writes it as the hide listener; it resets the form and
        // hides old errors, so the next opening starts clean.
        dialog.setOnClose("function() { " + FORM_NAME + ".reset(); Ext.fly('" + GENERAL_ERRORS_DIV_ID + "').hide();}");
        dialog.emit(out);

        out.printJavaScriptStart();
        out.println("var formInput;");
        // The JS variable is named after the form, matching the name the onSubmit script uses, so
        // the form name must be a valid JS identifier.
        out.println("var " + FORM_NAME + " = new Ext.form.BasicForm('" + FORM_NAME + "');");
        for (IFormInput input : form.getInputs(true))
        {
            // Only visible, editable InputText inputs are wrapped; other inputs are still
            // submitted but get no Ext field validation display.
            if (input.isVisible() && !input.isReadOnly())
            {
                if (input instanceof InputText)
                {
                    out.println("formInput = new Ext.form.TextField({msgTarget:'" + FIELD_ERRORS_DIV_ID + "', msgDisplay:'block'});");
                    out.println("formInput.applyToMarkup( '" + input.getName() + "' );");
                    out.println(FORM_NAME + ".add( formInput );");

                }
            }
        }
        out.printJavaScriptEnd();

    }


    private Dialog getDialog()
    {
        // Created once, so the title is fixed at that point and the variable name stays stable.
        if (dialogCache == null)
            dialogCache = new Dialog(containerId, getDialogTitleHtml());
        return dialogCache;
    }

    private Form getForm(Controller controller)
    {
        if (formCache == null)
        {
            try
            {
                // Requires an accessible no-argument constructor. The new controller receives the
                // page context before its forms are read, and Validate throws
                // IllegalArgumentException unless there is exactly one form. Reflection failures
                // are wrapped in CollabException. After the first call the cached form is returned
                // for any controller.
                JsonSingleFormControllerBase ajaxController = getAjaxCallbackClass().newInstance();
                controller.forwardPageContext(ajaxController);
                List<Form> forms = ajaxController.getForms();
                Validate.isTrue(forms.size() == 1);
                formCache = forms.get(0);
            }
            catch (IllegalAccessException ex)
            {
                throw new CollabException(ex);
            }
            catch (InstantiationException ex)
            {
                throw new CollabException(ex);
            }

        }
        return formCache;
    }

    private Dialog dialogCache = null;

    private Form formCache = null;


}
