/*
 * Base for the template-subscription commands. It holds the review template argument, bound from
 * the "template" token at argument position 2. After the parent's own checks pass, it rejects a
 * missing or blank template. Subclasses call getTemplateRef().getRef() in executeJson without a
 * null check, so they depend on this validation having passed.
 */
package com.welvitro.ccollab.client.commands.admin.user.templatesubscription;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.user.AbstractSubscriptionUserCommand;
import com.welvitro.ccollab.client.commands.argrefs.IReviewTemplateRef;

import org.apache.commons.lang.StringUtils;

abstract class AbstractTemplateSubscriptionCommand extends AbstractSubscriptionUserCommand
{
    static final String TEMPLATE_TOKEN = "template";

    private final static String TEMPLATE_DESCRIPTION = "Review template";
    private final static int TEMPLATE_ORDER = 2;

    private final static String ERROR_TEMPLATE_MUST_NOT_BE_BLANK = "Review template must not be blank.";

    private IReviewTemplateRef reviewTemplateRef;

    AbstractTemplateSubscriptionCommand()
    {
        super(false);
    }

    public IReviewTemplateRef getTemplateRef()
    {
        return reviewTemplateRef;
    }

    @Command.Argument
    @ValidateBean.Ordering(TEMPLATE_ORDER)
    @ValidateBean.Token(value = TEMPLATE_TOKEN)
    @ValidateBean.Description(value = TEMPLATE_DESCRIPTION)
    public void setTemplateRef(IReviewTemplateRef reviewTemplateRef)
    {
        this.reviewTemplateRef = reviewTemplateRef;
    }

    @Override
    public void validate() throws ValidateBean.ValidationException
    {
        super.validate();

        // Both a null ref and a ref whose text is empty or only whitespace fail here, for example
        // a template given as "  ".
        if (reviewTemplateRef == null || StringUtils.isBlank(reviewTemplateRef.getRef()))
        {
            throw new ValidateBean.ValidationException(ERROR_TEMPLATE_MUST_NOT_BE_BLANK);
        }
    }
}
