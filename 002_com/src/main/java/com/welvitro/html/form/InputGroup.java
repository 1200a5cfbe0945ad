package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

/**
 * Starts a group of the inputs that follow it in a form; the form shows or hides the group as a
 * whole.
 */
public class InputGroup extends InputBase
{
    private boolean shown;

    public InputGroup(String name, boolean shown)
    {
        setName(name);
        this.shown = shown;
    }

    public boolean isShown()
    {
        return shown;
    }

    public void setShown(boolean shown)
    {
        this.shown = shown;
    }

    @Override
    public boolean isLabeled()
    {
        return false;
    }

    /**
     * Prints nothing: the form starts the group itself.
     */
    @Override
    public void printFormElement(FormContainer container, HtmlWriter out)
    {
    }
}
