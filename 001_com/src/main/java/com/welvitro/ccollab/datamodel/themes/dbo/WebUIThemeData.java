package com.welvitro.ccollab.datamodel.themes.dbo;

import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

/**
 * Raw field storage for a theme. The key is the theme GUID; builtin is a Y/N character.
 */
public class WebUIThemeData extends DataObjectBase<WebUITheme, WebUIThemeData> {
    public String key = "";
    public String title = "";
    public String description = "";
    public Character builtin = Engine.CHAR_N;

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        super.getValidators(validators);
        validators.put("key", new DataValidator(1, 32));
        validators.put("title", new DataValidator(1, 127));
        validators.put("description", new DataValidator(0, 255));
    }
}
