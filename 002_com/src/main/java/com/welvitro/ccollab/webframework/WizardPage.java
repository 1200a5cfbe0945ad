/*
 * Base for a single wizard step: subclasses render through print(Wizard, out), which the final
 * public print calls with the owning wizard. A non-null cannot-advance message marks the step as
 * unfinished in the wizard's problem list.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.Menubar;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

public abstract class WizardPage extends HtmlPageController
{

    protected abstract void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException;

    protected String getEncodedCannotAdvanceMessage()
    {
        return null;
    } // null means the user fulfilled all requirements.

    public final Menubar getSubMenubar()
    {
        return null;
    }

    public final void print(HtmlWriter out) throws IOException, CollabException
    {
        print(wizard, out);
    }

    protected final void setWizard(Wizard wizard)
    {
        this.wizard = wizard;
        // The wizard's state variables are copied first, then "step" is set to this page's name,
        // so this page's state points back to itself when the wizard reads "step" in doInit.
        getPageState().getStateVariables().putAll(wizard.getPageState().getStateVariables());

        getPageState().overridePageState("step", getName());
    }

    public final Wizard getWizard()
    {
        return wizard;
    }

    public final boolean isCurrentPage()
    {
        return getWizard().isCurrentPage(this);
    }

    private Wizard wizard = null;
}
