/*
 * Shared base for the group template-subscription commands. It holds the template argument,
 * resolves it into a template name on request, and formats that name for user messages. Subclasses
 * must call initializeTemplateName before they read getTemplateName, getTemplateNameOrIdName or
 * isNotEmptyMainData. Until that call templateName stays empty, so the main-data check fails.
 */
package com.welvitro.ccollab.client.commands.admin.group.templatesubscription;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.group.AbstractSubscriptionGroupCommand;
import com.welvitro.ccollab.client.commands.argrefs.IReviewTemplateRef;
import com.welvitro.util.Strings;

import org.apache.commons.lang.StringUtils;

abstract class AbstractTemplateSubscriptionGroupCommand extends AbstractSubscriptionGroupCommand {
    /**
     * Ordering position of the template argument; the create command places its count at position
     * 4, after it.
     */
    private static final int TEMPLATE_ORDER = 2;
    static final String TEMPLATE_TOKEN = "template";
    private static final String TEMPLATE_DESCRIPTION = "Review template";
    private static final String MESSAGE_EXECUTING_GROUP_TEMPLATE_SUBSCRIPTION = "Subscribing a group to reviews having a particular template";
    private static final String ID_FORMAT = "id %s";
    private static final String NAME_FORMAT = "name '%s'";

    /**
     * Starts empty and changes only in initializeTemplateName, so reads made earlier see an empty
     * name.
     */
    private String templateName = StringUtils.EMPTY;
    private IReviewTemplateRef templateRef;

    public IReviewTemplateRef getTemplateRef() {
        return templateRef;
    }

    @Command.Argument
    @ValidateBean.Ordering(TEMPLATE_ORDER)
    @ValidateBean.Token(TEMPLATE_TOKEN)
    @ValidateBean.Description(TEMPLATE_DESCRIPTION)
    public void setTemplateRef(IReviewTemplateRef templateRef) {
        this.templateRef = templateRef;
    }

    @Override
    protected boolean isNotEmptyMainData() {
        // True only when the superclass check passes and the resolved template name has content.
        return super.isNotEmptyMainData() && Strings.containsData(templateName);
    }

    @Override
    protected String getExecutingTaskName() {
        return MESSAGE_EXECUTING_GROUP_TEMPLATE_SUBSCRIPTION;
    }

    String getTemplateNameOrIdName() {
        String templateName = getTemplateName();
        // A ref made only of digits is shown as an id and anything else as a quoted name: "42"
        // gives "id 42", while "Code Review" gives "name 'Code Review'".
        String templateNameOrIdFormat = StringUtils.isNumeric(templateName) ? ID_FORMAT : NAME_FORMAT;
        return String.format(templateNameOrIdFormat, templateName);
    }

    void initializeTemplateName() {
        // A template argument that was never set leaves the name empty rather than asking a ref
        // for it.
        templateName = templateRef == null ? StringUtils.EMPTY : templateRef.getRef();
    }

    String getTemplateName() {
        return templateName;
    }
}
