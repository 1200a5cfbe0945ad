package com.welvitro.ccollab.datamodel.themes.dbo;

import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

/**
 * Raw field storage for one value of a theme: which part info it sets, in which theme, and the
 * CSS value. A linkedInfoId of -1 means the value is not linked to another part.
 */
public class WebUIThemePartData extends DataObjectBase<WebUIThemePart, WebUIThemePartData> {
    public Integer infoId = -1;
    public Integer themeId = -1;
    public Integer linkedInfoId = -1;
    public String value = "";

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        super.getValidators(validators);
        validators.put("value", new DataValidator(0, 255));
    }
}
