/*
 * Holds a page's forms and the errors, warnings and messages it shows. formsRegenerate empties the
 * form list and calls the subclass's doInit, which re-registers forms through addForm; when asked,
 * it then fills each form from the current request. The three message sets keep insertion order
 * and drop duplicates, and their entries are expected to be HTML-encoded already; the
 * CollabException and IFormResult helpers encode text before adding it. forwardErrorsAndMessages
 * copies all three sets into another container.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormResult;
import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.owasp.esapi.ESAPI;

public abstract class FormContainer extends HasPageState
{
    //---------------------------------------------------------------------------

    // Initialization

    /**
     * Set up state for this object, including its forms.
     * @throws CollabException
     */
    public void doInit()
        throws CollabException
    {
    }

    /**
     * Do any pre-generation work with form entries.
     * @param formFillSuccessful whether filling the forms succeeded
     * @return null to continue the generation of the source page, or a Controller to forward to
     */
    public Controller doPageLoad(boolean formFillSuccessful)
    {
        // Returning null by default lets page generation continue without forwarding.
        return null;
    }


    //---------------------------------------------------------------------------

    // Processing

    public final void appendError(String encodedMessage)
    {
        // The prefix is added before the set check, so appending "x" twice leaves a single "Error:
        // x".
        errors.add("Error: " + encodedMessage);
    }

    public final void appendError(CollabException e)
    {
        // Exception text is raw, so it is HTML-encoded before joining the already-encoded entries.
        appendError(ESAPI.encoder().encodeForHTML(e.getMessage()));
    }

    public final void appendWarning(String encodedMessage)
    {
        warnings.add("Warning: " + encodedMessage);
    }

    public final void appendMessage(String encodedMessage)
    {
        messages.add(encodedMessage);
    }

    public final boolean haveErrors()
    {
        // Goes through the getter, so a subclass that overrides getEncodedErrors also changes this
        // answer.
        return !getEncodedErrors().isEmpty();
    }

    public final boolean haveWarnings()
    {
        return !getEncodedWarnings().isEmpty();
    }

    public final boolean haveMessages()
    {
        return !getEncodedMessages().isEmpty();
    }

    public Set<String> getEncodedErrors()
    {
        return errors;
    }

    public Set<String> getEncodedWarnings()
    {
        return warnings;
    }

    public Set<String> getEncodedMessages()
    {
        return messages;
    }

    protected void forwardErrorsAndMessages(FormContainer formContainer)
    {
        // Adds to the target's own entries rather than replacing them; entries already present are
        // not duplicated.
        formContainer.errors.addAll(this.errors);
        formContainer.warnings.addAll(this.warnings);
        formContainer.messages.addAll(this.messages);
    }

    /**
     * @return the forms of this page
     */
    public List<Form> getForms()
    {
        return forms;
    }


    public boolean wasFormSubmitted()
    {
        // Returns false when no forms are registered.
        for (Form form : getForms())
        {
            if (form.wasSubmitted())
            {
                return true;
            }
        }
        return false;
    }

    protected final void addForm(Form form)
    {
        forms.add(form);
    }

    protected final boolean formsRegenerate(boolean applyUserInput)
    {
        // Clearing first keeps forms from being listed twice when doInit registers them again.
        forms.clear();

        try
        {
            doInit();
        }
        catch (CollabException e)
        {
            // A failed doInit is recorded as an error and no form is filled.
            appendError(e);
            return false;
        }

        boolean fillFormSuccessful = true;
        for (Form form : getForms())
        {
            // fillForm is evaluated before the running result, so every form is filled even after
            // one fails; with applyUserInput false nothing is filled and the result is true.
            if (applyUserInput)
                fillFormSuccessful = fillForm(form) && fillFormSuccessful;
        }

        return fillFormSuccessful;
    }

    protected final boolean formsRegenerate()
    {
        return formsRegenerate(false);
    }

    protected final boolean fillForm(Form form)
    {
        // The form receives this container and the current request to read its input from.
        return form.loadInputData(this, getRequest());
    }

    //---------------------------------------------------------------------------

    // Form helpers

    protected void encodeFormErrors(IFormResult result)
    {
        // Each error from the result is encoded and added; a null or empty array adds nothing.
        String[] messages = result.getErrors();
        if (!ArrayUtils.isEmpty(messages))
        {
            for (int i = 0; i < messages.length; i++)
            {
                String message = messages[i];
                appendError(ESAPI.encoder().encodeForHTML(message));
            }
        }
    }

    protected void encodeFormWarnings(IFormResult result)
    {
        String[] messages = result.getWarnings();
        if (!ArrayUtils.isEmpty(messages))
        {
            for (int i = 0; i < messages.length; i++)
            {
                String message = messages[i];
                appendWarning(ESAPI.encoder().encodeForHTML(message));
            }
        }
    }

    protected void encodeFormMessages(IFormResult result)
    {
        String[] messages = result.getMessages();
        if (!ArrayUtils.isEmpty(messages))
        {
            for (int i = 0; i < messages.length; i++)
            {
                String message = messages[i];
                appendMessage(ESAPI.encoder().encodeForHTML(message));
            }
        }
    }

    //---------------------------------------------------------------------------

    /**
     * Sets the Engine object used by this object.
     */
    public void setEngine(Engine engine)
    {
        // The engine field is protected, so subclasses may also read it directly.
        this.engine = engine;
    }

    /**
     *
     * @return The Engine object associated with this object.
     */
    public Engine getEngine()
    {
        return engine;
    }

    //---------------------------------------------------------------------------

    // Helpers

    public Review getReview()
    {
        // Pages not tied to a review return null.
        return null;
    }

    //---------------------------------------------------------------------------

    // State

    private Set<String> errors = new LinkedHashSet<String>();
    /**
     * All three message sets are LinkedHashSets: insertion order is kept for display and duplicate
     * entries are dropped.
     */
    private Set<String> warnings = new LinkedHashSet<String>();
    private Set<String> messages = new LinkedHashSet<String>();
    /**
     * Filled by addForm during doInit and emptied at the start of each formsRegenerate.
     */
    private ArrayList<Form> forms = new ArrayList<Form>();

    protected Engine engine = null;

    //---------------------------------------------------------------------------
}
