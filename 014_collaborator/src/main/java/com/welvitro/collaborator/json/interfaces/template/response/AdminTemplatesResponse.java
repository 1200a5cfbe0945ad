/*
 * Wraps a list of AdminTemplate values as a single response body.
 */
package com.welvitro.collaborator.json.interfaces.template.response;

import java.util.List;

public interface AdminTemplatesResponse {

	List<AdminTemplate> getTemplates();

	void setTemplates(List<AdminTemplate> templates);

}
