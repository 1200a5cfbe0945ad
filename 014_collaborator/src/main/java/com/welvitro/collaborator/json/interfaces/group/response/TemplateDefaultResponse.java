/*
 * Returns the template-default request fields together with a success flag.
 */
package com.welvitro.collaborator.json.interfaces.group.response;

import com.welvitro.collaborator.json.interfaces.group.request.TemplateDefaultRequest;

public interface TemplateDefaultResponse extends TemplateDefaultRequest, SuccessResponse
{
}
