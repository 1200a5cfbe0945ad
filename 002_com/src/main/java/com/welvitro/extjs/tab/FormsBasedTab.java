package com.welvitro.extjs.tab;

import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.form.Form;

/**
 * A tab whose content is a set of forms of one controller.
 */
public abstract class FormsBasedTab extends AbstractTab {

    private final Form[] forms;
    private final Controller controller;

    protected FormsBasedTab(String token, String title, String tooltip, Form[] forms, Controller controller) {
        super(token, title, tooltip);
        this.forms = forms;
        this.controller = controller;
    }

    public Form[] getForms() {
        return forms;
    }

    public Controller getController() {
        return controller;
    }

    /**
     * @return whether one of the forms of this tab was submitted in the current request
     */
    public boolean wasSubmitted() {
        for (Form form : forms) {
            if (form.wasSubmitted()) {
                return true;
            }
        }
        return false;
    }
}
