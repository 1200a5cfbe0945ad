/*
 * Adds a second, template argument for commands that act on one template, and formats result
 * messages naming both the template and the group GUID. initializeTemplateName must run before
 * getTemplateName, or the name stays empty.
 */
package com.welvitro.ccollab.client.commands.admin.group.template;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.argrefs.IReviewTemplateRef;
import com.welvitro.collaborator.json.interfaces.group.response.SuccessResponse;

/**
 * Abstract class for all "single" commands
 */
abstract class AbstractSingleCommand extends AbstractCommand {

  private static final int TEMPLATE_ORDER = 2;

  private static final String TEMPLATE_TOKEN = "template";
  private static final String TEMPLATE_DESCRIPTION = "Review template of a group.";

  private IReviewTemplateRef templateRef;
  /**
   * Empty until initializeTemplateName runs, and stays empty when no template reference was given.
   */
  private String templateName = "";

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

  protected String getTemplateName() {
    return templateName;
  }

  void initializeTemplateName() {
    templateName = (templateRef == null) ? "" : templateRef.getRef();
  }

  String getMessageOperationResult(SuccessResponse successResponse, String messageFormatSuccess, String messageFormatFail) {
    String guid = getGuid();
    String templateName = getTemplateName();
    final boolean isSuccess = isSuccess(successResponse);
    final String resultMessage;
    if (isSuccess) {
      // The template name fills the first %s and the GUID the second, e.g. "Template 'T' was added
      // to group with GUID 'g1'."
      resultMessage = String.format(messageFormatSuccess, templateName, guid);
    } else {
      resultMessage = String.format(messageFormatFail, templateName, guid);
    }

    return resultMessage;
  }
}
