/*
 * Database row for a notification template: type code, title and message text with placeholders,
 * and a Y/N suppressed flag; initialize sets the first three and leaves suppressed at N.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

class NotificationTemplateData extends DataObjectBase<NotificationTemplate,NotificationTemplateData>
{

	public NotificationTemplateData()
	{
	}

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        // The minimum of 1 rejects the default 0, so a row must carry a real TemplateType code.
        validators.put("templateCode", new DataValidator( 1, Integer.MAX_VALUE ).setSince(521) );
        validators.put("titleTemplate", new DataValidator( 2, 255 ).setSince(521) );
        validators.put("messageTemplate", new DataValidator( 2, 32768 ).setSince(521) );
        // Uses the validator shared with NotificationTemplate, whose since value differs from the
        // other fields.
        validators.put("suppressed", NotificationTemplate.SUPPRESSED_VALIDATOR );
    }

	public Integer templateCode = 0;
	public String titleTemplate = "";
	public String messageTemplate = "";
	public Character suppressed = Engine.CHAR_N;


	public void initialize( NotificationTemplate.TemplateType templateType, String titleTemplate, String messageTemplate )
	{
		this.templateCode = templateType.getTypeCode();
		this.titleTemplate = titleTemplate;
		this.messageTemplate = messageTemplate;
	}
}
