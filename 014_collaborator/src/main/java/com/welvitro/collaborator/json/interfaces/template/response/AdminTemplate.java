/*
 * Response view of a template that joins the base template accessors with an id from HasId.
 */
package com.welvitro.collaborator.json.interfaces.template.response;

import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.template.AdminTemplateBase;

public interface AdminTemplate extends AdminTemplateBase, HasId {

}
