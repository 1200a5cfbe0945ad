/*
 * Lazily created singleton that registers the built-in theme initializers by theme key.
 * Registration rejects a blank key or title, an exact duplicate key and a title that matches an
 * existing one ignoring case. The constructor adds Classic and then VsDark, so an exception from
 * addTheme propagates out of the first getInstance call.
 */
package com.welvitro.ccollab.datamodel.themes.dbo.init;

import com.welvitro.ccollab.datamodel.themes.IWebUIThemeDataAccess;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemeInitializer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Repository of all built-in theme initializers.
 */
public class BuiltInWebUIThemesRepository {
    /**
     * Assigned on the first getInstance call, which takes no lock.
     */
    private static BuiltInWebUIThemesRepository instance = null;
    /**
     * Keyed by theme key, starting with room for 10 entries.
     */
    private Map<String, IWebUIThemeInitializer> builtInThemes = new HashMap<>(10);

    /**
     * Constructor
     */
    private BuiltInWebUIThemesRepository() {
        // Order matters for the title check, since each theme is compared only with those added
        // before it.
        addTheme(new ClassicThemeInitializer());
        addTheme(new VsDarkThemeInitializer());
    }

    /**
     * Returns an instance of the repository
     */
    public static BuiltInWebUIThemesRepository getInstance() {
        if (instance == null) {
            instance = new BuiltInWebUIThemesRepository();
        }
        return instance;
    }

    /**
     * Registers new theme in the repository
     * @param initializer instance of theme object
     */
    private void addTheme(IWebUIThemeInitializer initializer) {
        // Fetches the theme data once here, and again for each existing initializer in the title
        // loop below.
        IWebUIThemeDataAccess themeData = initializer.getThemeData();

        String themeGuid = themeData.getThemeKeyRawData();
        if (StringUtils.isBlank(themeGuid)) {
            throw new IllegalArgumentException("Theme key cannot be empty.");
        }
        // Keys are compared exactly, so they are case-sensitive, unlike titles.
        if (builtInThemes.containsKey(themeGuid)) {
            throw new IllegalArgumentException(String.format("Theme with the '%s' key already exists.", themeGuid));
        }

        String themeTitle = themeData.getTitleRawData();
        if (StringUtils.isBlank(themeTitle)) {
            throw new IllegalArgumentException("Theme title cannot be empty.");
        }
        // Titles are compared ignoring case, so "Classic" and "classic" would clash.
        for (IWebUIThemeInitializer existingInitializer : builtInThemes.values()) {
            IWebUIThemeDataAccess existingInitializerThemeData = existingInitializer.getThemeData();
            String titleRawData = existingInitializerThemeData.getTitleRawData();
            if (titleRawData.equalsIgnoreCase(themeTitle)) {
                throw new IllegalArgumentException(String.format("Theme with the '%s' title already exists.", themeTitle));
            }
        }

        builtInThemes.put(themeGuid, initializer);
    }

    /**
     * Returns a collection with all theme initializer
     */
    public Collection<IWebUIThemeInitializer> enumThemeInitializers() {
        // Returns the live value view of a HashMap, so the order need not match the order of
        // registration.
        return builtInThemes.values();
    }

}
