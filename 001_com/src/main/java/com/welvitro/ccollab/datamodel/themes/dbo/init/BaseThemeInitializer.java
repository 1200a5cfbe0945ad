/*
 * Builds the theme record, the part catalog and one value per part for a built-in theme by
 * reflecting over the parts interfaces. declarations() turns each qualifying String constant of
 * those interfaces into a PartDeclaration. enumThemePartInfo and enumThemePartData each run that
 * scan afresh, and a value's infoId finds its part info only because both scans number the same
 * parts the same way. Subclasses supply the GUID, title and description, and may override
 * getPartValue to replace defaults by part name.
 */
package com.welvitro.ccollab.datamodel.themes.dbo.init;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.themes.IWebUIButtonParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIChatParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIControlParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIGridParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIHighlightingParts;
import com.welvitro.ccollab.datamodel.themes.IWebUILinkParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIPhaseDiagramParts;
import com.welvitro.ccollab.datamodel.themes.IWebUISectionParts;
import com.welvitro.ccollab.datamodel.themes.IWebUISystemParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemeDataAccess;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemeInitializer;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePartDataAccess;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfoDataAccess;
import com.welvitro.ccollab.datamodel.themes.IWebUIToolbarParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIWindowParts;
import com.welvitro.ccollab.datamodel.themes.WebUIThemeElementType;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemeData;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemeDataAccess;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePartData;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePartDataAccess;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePartInfoData;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePartInfoDataAccess;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the built-in themes. The part catalog is read from the parts interfaces: a constant X
 * holding the part name, with X_TITLE, X_DESCRIPTION and DEFAULT_X beside it. Part info ids are
 * numbered in catalog order from 1; they only pair each theme value with its part info until the
 * database assigns the real ids.
 */
public abstract class BaseThemeInitializer implements IWebUIThemeInitializer {

    /**
     * LinkedHashMap keeps insertion order, so window parts come first and highlighting parts last,
     * and the ids follow that order.
     */
    private static final Map<WebUIThemeElementType, Class<?>> PARTS_INTERFACES = new LinkedHashMap<>();

    static {
        PARTS_INTERFACES.put(WebUIThemeElementType.WINDOW, IWebUIWindowParts.class);
        PARTS_INTERFACES.put(WebUIThemeElementType.SECTION, IWebUISectionParts.class);
        PARTS_INTERFACES.put(WebUIThemeElementType.CONTROL, IWebUIControlParts.class);
        PARTS_INTERFACES.put(WebUIThemeElementType.CHAT, IWebUIChatParts.class);
        PARTS_INTERFACES.put(WebUIThemeElementType.BUTTON, IWebUIButtonParts.class);
        PARTS_INTERFACES.put(WebUIThemeElementType.HYPERLINK, IWebUILinkParts.class);
        PARTS_INTERFACES.put(WebUIThemeElementType.GRID, IWebUIGridParts.class);
        PARTS_INTERFACES.put(WebUIThemeElementType.SYSTEM, IWebUISystemParts.class);
        PARTS_INTERFACES.put(WebUIThemeElementType.PHASE_DIAGRAM, IWebUIPhaseDiagramParts.class);
        PARTS_INTERFACES.put(WebUIThemeElementType.TOOLBAR, IWebUIToolbarParts.class);
        PARTS_INTERFACES.put(WebUIThemeElementType.HIGHLIGHTING, IWebUIHighlightingParts.class);
    }

    protected BaseThemeInitializer() {
    }

    protected abstract String getThemeGuid();

    protected abstract String getThemeTitle();

    protected abstract String getThemeDescription();

    /**
     * The value this theme gives a part; the part's default unless a theme overrides it.
     */
    protected String getPartValue(String partName, String defaultValue) {
        return defaultValue;
    }

    /**
     * The part info of every part, in catalog order.
     */
    public static Collection<IWebUIThemePartInfoDataAccess> enumThemePartInfo() {
        // The info records carry no theme; the element type is stored by its code.
        List<IWebUIThemePartInfoDataAccess> result = new ArrayList<>();
        for (PartDeclaration declaration : declarations()) {
            WebUIThemePartInfoData data = new WebUIThemePartInfoData();
            data.id = declaration.id;
            data.elementType = declaration.elementType.getCode();
            data.name = declaration.name;
            data.title = declaration.title;
            data.description = declaration.description;
            result.add(new WebUIThemePartInfoDataAccess(data));
        }
        return result;
    }

    @Override
    public IWebUIThemeDataAccess getThemeData() {
        // A new data object is made on each call, and builtin is set to Y here whatever the
        // subclass does.
        WebUIThemeData data = new WebUIThemeData();
        data.key = getThemeGuid();
        data.title = getThemeTitle();
        data.description = getThemeDescription();
        data.builtin = Engine.CHAR_Y;
        return new WebUIThemeDataAccess(data);
    }

    @Override
    public Collection<IWebUIThemePartDataAccess> enumThemePartData() {
        List<IWebUIThemePartDataAccess> result = new ArrayList<>();
        for (PartDeclaration declaration : declarations()) {
            WebUIThemePartData data = new WebUIThemePartData();
            // The id here is the same number enumThemePartInfo gives this part. themeId and
            // linkedInfoId keep their -1 defaults.
            data.infoId = declaration.id;
            // The subclass is given the part name, which is the constant's value rather than its
            // field name. VsDarkThemeInitializer, for example, looks that name up in its own map.
            data.value = getPartValue(declaration.name, declaration.defaultValue);
            result.add(new WebUIThemePartDataAccess(data));
        }
        return result;
    }

    /**
     * Returns one declaration per part constant, numbered 1, 2, 3 and onward across all
     * interfaces, not restarting for each interface.
     */
    private static List<PartDeclaration> declarations() {
        List<PartDeclaration> result = new ArrayList<>();
        for (Map.Entry<WebUIThemeElementType, Class<?>> entry : PARTS_INTERFACES.entrySet()) {
            Class<?> partsInterface = entry.getValue();
            // getDeclaredFields lists only the interface's own fields, so constants inherited from
            // another interface are not scanned as parts. The order reflection returns them in
            // sets the ids.
            for (Field field : partsInterface.getDeclaredFields()) {
                String constant = field.getName();
                // A field counts as a part only if it is a static String with both X_TITLE and
                // DEFAULT_X beside it. The suffix constants themselves are skipped: for example,
                // FOO_TITLE has no FOO_TITLE_TITLE.
                if (field.getType() != String.class || !Modifier.isStatic(field.getModifiers())
                        || !hasConstant(partsInterface, constant + "_TITLE") || !hasConstant(partsInterface, "DEFAULT_" + constant)) {
                    continue;
                }
                PartDeclaration declaration = new PartDeclaration();
                // Taken before the add, so the first part gets 1. For example, three window parts
                // and two section parts get ids 1 to 3 and 4 to 5.
                declaration.id = result.size() + 1;
                declaration.elementType = entry.getKey();
                declaration.name = constant(partsInterface, constant);
                declaration.title = constant(partsInterface, constant + "_TITLE");
                // The description is optional and falls back to an empty string. The title and
                // default are guaranteed by the check above.
                declaration.description = hasConstant(partsInterface, constant + "_DESCRIPTION")
                        ? constant(partsInterface, constant + "_DESCRIPTION") : "";
                declaration.defaultValue = constant(partsInterface, "DEFAULT_" + constant);
                result.add(declaration);
            }
        }
        return result;
    }

    /**
     * getField also finds public fields inherited from superinterfaces, so a suffix constant
     * declared there still counts.
     */
    private static boolean hasConstant(Class<?> partsInterface, String name) {
        try {
            partsInterface.getField(name);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    /**
     * Reads the static field (hence the null receiver). A failed lookup or read becomes an
     * IllegalStateException, and a non-String value raises ClassCastException.
     */
    private static String constant(Class<?> partsInterface, String name) {
        try {
            return (String) partsInterface.getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read theme part constant " + name, e);
        }
    }

    private static class PartDeclaration {
        private Integer id;
        private WebUIThemeElementType elementType;
        private String name;
        private String title;
        private String description;
        private String defaultValue;
    }
}
