/*
 * Request type that adds nothing to AdminTemplateBase and reuses its accessors unchanged.
 */
package com.welvitro.collaborator.json.interfaces.template.request;

import com.welvitro.collaborator.json.interfaces.template.AdminTemplateBase;

public interface CreateAdminTemplateRequest extends AdminTemplateBase {

}
