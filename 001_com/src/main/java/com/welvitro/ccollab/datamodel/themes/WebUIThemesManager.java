/*
 * Stores and edits web UI themes through the Engine, and keeps the part-info rows in line with the
 * list from BaseThemeInitializer. A theme is looked up by its key, which is a GUID. Each part row
 * points to its theme by themeId and to its part info by infoId. refreshPartInfo deletes stored
 * part infos that are obsolete or that no part uses, then creates the ones that are missing.
 * restoreBuiltInThemes deletes the built-in themes first, so their parts are already gone when
 * that cleanup runs, and then initializes them again. The default theme's key is kept in
 * SystemGlobals.
 */
package com.welvitro.ccollab.datamodel.themes;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineImplementation;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.client.IStorable;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUITheme;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemeData;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePart;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePartData;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePartInfo;
import com.welvitro.ccollab.datamodel.themes.dbo.WebUIThemePartInfoData;
import com.welvitro.ccollab.datamodel.themes.dbo.init.BaseThemeInitializer;
import com.welvitro.ccollab.datamodel.themes.dbo.init.BuiltInWebUIThemesRepository;
import com.welvitro.ccollab.datamodel.themes.dbo.init.WebUIThemesDatabaseInitializer;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Hashing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class WebUIThemesManager implements IWebUIThemesManager {

    private Engine engine;
    /**
     * May be null, in which case initBuiltInThemes and restoreBuiltInThemes skip the database
     * initializer step.
     */
    private DatabaseConnection databaseConnection;

    public WebUIThemesManager(Engine engine, DatabaseConnection databaseConnection) {
        this.engine = engine;
        this.databaseConnection = databaseConnection;
    }

    /**
     * Queries by id with a limit of one, so the result is whatever SmartBearUtils.getFirstObject
     * returns for a list of at most one entry.
     */
    private IWebUIThemePartInfo getPartInfo(Integer partInfoId) {
        Map<String, Integer> criteria = Collections.singletonMap("id", partInfoId);
        List<WebUIThemePartInfo> results = engine.queryObjectsSimple(WebUIThemePartInfoData.class, criteria, 1);
        return SmartBearUtils.getFirstObject(results);
    }

    /**
     * Yields every stored part row whose infoId matches, across all themes; refreshPartInfo uses
     * it both to test whether any part uses an info and to delete those parts.
     */
    private Iterable<WebUIThemePart> enumPartValues(Integer partInfoId) {
        Map<String, Serializable> criteria = new HashMap<>();
        criteria.put("infoId", partInfoId);
        return Engine.getObjectIterable(engine, WebUIThemePartData.class, criteria);
    }

    /**
     * Group and element type keep only the first character of their raw strings, so both raw
     * values must be non-empty or charAt(0) throws. The new row is read back by its generated id
     * so that callers get a loaded object.
     */
    private WebUIThemePartInfo createPartInfo(IWebUIThemePartInfoDataAccess partInfoDataAccess) {
        WebUIThemePartInfoData partInfoData = new WebUIThemePartInfoData();
        partInfoData.group = partInfoDataAccess.getGroupRawData().charAt(0);
        partInfoData.elementType = partInfoDataAccess.getElementTypeRawData().charAt(0);
        partInfoData.cssPropertyType = partInfoDataAccess.getCssPropertyTypeRawData();
        partInfoData.description = partInfoDataAccess.getDescriptionRawData();
        partInfoData.title = partInfoDataAccess.getTitleRawData();
        partInfoData.name = partInfoDataAccess.getNameRawData();
        Integer partInfoId = engine.createHelper(partInfoData);

        Map<String, Integer> criteria = Collections.singletonMap("id", partInfoId);
        List<WebUIThemePartInfo> results = engine.queryObjectsSimple(WebUIThemePartInfoData.class, criteria, 1);
        return SmartBearUtils.getFirstObject(results);
    }

    /**
     * Parts are deleted before the theme itself, so no part row is left pointing at a themeId that
     * no longer exists; a null theme does nothing.
     */
    private void deleteTheme(IWebUITheme theme) {
        if (theme != null) {
            Collection<IWebUIThemePart> parts = theme.getParts();
            for (IWebUIThemePart part : parts) {
                assert part instanceof IStorable;
                ((IStorable) part).delete();
            }
            assert theme instanceof IStorable;
            ((IStorable) theme).delete();
        }
    }

    private void refreshPartInfo() {
        // Example: the DB holds infos A, B and C and the initializer lists A, B and D. C is
        // deleted as obsolete, B is deleted if no part uses it, and then D, plus B if it was
        // deleted, is created again with a new id.
        Collection<IWebUIThemePartInfoDataAccess> partInfoMap = BaseThemeInitializer.enumThemePartInfo();
        Map<String, IWebUIThemePartInfoDataAccess> actualPartInfoMap = new HashMap<>(partInfoMap.size());

        // Fill map with the actual part info, keyed by name
        for (IWebUIThemePartInfoDataAccess partInfo : partInfoMap) {
            actualPartInfoMap.put(partInfo.getNameRawData(), partInfo);
        }

        // Delete part info in DB that is obsolete or has no values
        List<Integer> partInfoIdToDeleteList = new ArrayList<>();
        Map<Integer, IWebUIThemePartInfo> dbPartInfoMap = enumPartInfo();
        for (IWebUIThemePartInfo currentPartInfo : dbPartInfoMap.values()) {
            String partInfoName = currentPartInfo.getName();
            Integer partInfoId = currentPartInfo.getId();
            // An info name missing from the initializer list is obsolete, so it is marked for
            // deletion without checking its parts.
            if (!actualPartInfoMap.containsKey(partInfoName)) {
                partInfoIdToDeleteList.add(partInfoId);
                continue;
            }

            // Some part infos do not have associating values; thus they can be deleted
            Iterable<WebUIThemePart> partsToDelete = enumPartValues(partInfoId);
            if (!partsToDelete.iterator().hasNext()) {
                partInfoIdToDeleteList.add(partInfoId);
            }
        }
        // Deletion is collected first and done afterwards, so rows are not removed while the DB
        // map is still being walked. Obsolete infos may still have parts, so those parts are
        // deleted before the info.
        for (Integer partInfoId : partInfoIdToDeleteList) {
            IWebUIThemePartInfo partInfoToDelete = getPartInfo(partInfoId);
            Iterable<WebUIThemePart> partsToDelete = enumPartValues(partInfoId);
            for (WebUIThemePart partToDelete : partsToDelete) {
                partToDelete.delete();
            }

            assert partInfoToDelete instanceof IStorable;
            ((IStorable) partInfoToDelete).delete();
        }

        // Refreshing map with part info in the DB
        dbPartInfoMap = enumPartInfo();
        Map<String, IWebUIThemePartInfo> currentPartInfoMap = new HashMap<>(dbPartInfoMap.size());
        for (IWebUIThemePartInfo partInfo : dbPartInfoMap.values()) {
            currentPartInfoMap.put(partInfo.getName(), partInfo);
        }

        // Adding new part info
        for (IWebUIThemePartInfoDataAccess actualPartInfo : actualPartInfoMap.values()) {
            String partInfoName = actualPartInfo.getNameRawData();
            if (!currentPartInfoMap.containsKey(partInfoName)) {
                createPartInfo(actualPartInfo);
            }
        }
    }

    @Override
    public void checkIntegrity() {
        refreshPartInfo();
    }

    @Override
    public void initBuiltInThemes() {
        // Passes true here, while restoreBuiltInThemes passes false after it has cleared the
        // built-in themes.
        if (databaseConnection != null) {
            WebUIThemesDatabaseInitializer.initBuiltInWebUIThemes(engine, databaseConnection, true, engine.getLog());
        }
    }

    @Override
    public void restoreBuiltInThemes() {
        // Clearing themes
        Collection<IWebUIThemeInitializer> themesInitializers = BuiltInWebUIThemesRepository.getInstance().enumThemeInitializers();
        for (IWebUIThemeInitializer themeInitializer: themesInitializers) {
            IWebUIThemeDataAccess themeData = themeInitializer.getThemeData();
            String themeKey = themeData.getThemeKeyRawData();
            IWebUITheme theme = getTheme(themeKey);
            deleteTheme(theme);
        }

        // Clearing parts
        refreshPartInfo();

        if (databaseConnection != null) {
            WebUIThemesDatabaseInitializer.initBuiltInWebUIThemes(engine, databaseConnection, false, engine.getLog());
        }
    }

    @Override
    public boolean isThemeTitleExists(String themeTitle) {
        // A blank title returns false without querying; any non-blank title matches by exact
        // value.
        if (StringUtils.isBlank(themeTitle)) {
            return false;
        }

        Map criteria = Collections.singletonMap("title", themeTitle);
        int count = engine.getObjectDataCount(WebUIThemeData.class, criteria);
        return count > 0;
    }

    @Override
    public boolean isThemeExists(String themeKey) {
        // A blank key returns false here, whereas getTheme throws for the same input.
        if (StringUtils.isBlank(themeKey)) {
            return false;
        }

        Map criteria = Collections.singletonMap("key", themeKey);
        int count = engine.getObjectDataCount(WebUIThemeData.class, criteria);
        return count > 0;
    }

    @Override
    public IWebUITheme createTheme(String title, String description, IWebUITheme copyFrom) {
        WebUIThemeData themeData = new WebUIThemeData();
        themeData.key = Hashing.getGuid();
        themeData.title = title;
        themeData.description = description;
        Integer themeId = engine.createHelper(themeData);

        createThemeParts(themeId, copyFrom.getWindowParts());
        createThemeParts(themeId, copyFrom.getSectionParts());
        createThemeParts(themeId, copyFrom.getControlParts());
        createThemeParts(themeId, copyFrom.getChatParts());
        createThemeParts(themeId, copyFrom.getLinkParts());
        createThemeParts(themeId, copyFrom.getButtonParts());
        createThemeParts(themeId, copyFrom.getGridParts());
        createThemeParts(themeId, copyFrom.getSystemParts());

        return engine.loadEngineObjectById(WebUITheme.class, themeId);
    }

    /**
     * Each copy keeps the source part's infoId, linkedInfoId and value; only themeId changes to
     * the new theme.
     */
    private void createThemeParts(Integer themeId, IWebUIBaseParts copyFrom) {
        for (IWebUIThemePart copyFromPart : copyFrom.enumParts()) {
            WebUIThemePartData themePartData = new WebUIThemePartData();
            themePartData.infoId = copyFromPart.getInfoId();
            themePartData.linkedInfoId = copyFromPart.getLinkedInfoId();
            themePartData.themeId = themeId;
            themePartData.value = copyFromPart.getValue();
            engine.createHelper(themePartData);
        }
    }

    @Override
    public boolean deleteTheme(String themeGuid) {
        IWebUITheme theme = getTheme(themeGuid);
        deleteTheme(theme);
        return true;
    }

    @Override
    public void saveTheme(IWebUITheme theme) {
        // The stored copy is found by the incoming theme's key; the exception message quotes its
        // title, not the key.
        String themeGuid = theme.getKey();
        IWebUITheme dboTheme = getTheme(themeGuid);

        if (Objects.isNull(dboTheme)) {
            throw new IllegalArgumentException(String.format("Theme with the '%s' title does not exist.", theme.getTitle()));
        }

        // Built-in themes keep their stored title and description; only their part values can
        // change.
        if (!theme.isBuiltIn()) {
            dboTheme.setTitle(theme.getTitle());
            dboTheme.setDescription(theme.getDescription());
        }

        Collection<IWebUIThemePart> themeParts = theme.getParts();
        Collection<IWebUIThemePart> dboThemeParts = dboTheme.getParts();

        // Parts are matched by infoId, and the inner loop stops at the first match. Example:
        // stored parts {1, 2} and incoming parts {2, 3} update only part 2. Part 1 keeps its value
        // and part 3 is ignored, because no new part rows are created here.
        for (IWebUIThemePart dboThemePart : dboThemeParts) {
            for (IWebUIThemePart themePart : themeParts) {
                Integer dboPartId = dboThemePart.getInfoId();
                Integer themePartId = themePart.getInfoId();
                // dboPartId must be non-null, since equals is called on it.
                if (dboPartId.equals(themePartId)) {
                    dboThemePart.setValue(themePart.getValue());
                    assert dboThemePart instanceof IStorable;
                    ((IStorable) dboThemePart).save();
                    break;
                }
            }
        }
        // The theme row is saved after its parts, and this also stores any title or description
        // change made above.
        assert dboTheme instanceof IStorable;
        ((IStorable) dboTheme).save();
    }

    @Override
    public List<IWebUITheme> enumThemes() {
        // An empty criteria map from the engine implementation selects every theme; the rows are
        // copied into a new list.
        IEngineImplementation engineImpl = engine.getImpl();
        Iterable<WebUITheme> themes = Engine.getObjectIterable(engine, WebUIThemeData.class, engineImpl.createMap());

        List<IWebUITheme> result = new ArrayList<>();
        for (WebUITheme theme : themes) {
            result.add(theme);
        }
        return result;
    }

    @Override
    public Map<Integer, IWebUIThemePartInfo> enumPartInfo() {
        IEngineImplementation engineImpl = engine.getImpl();
        Iterable<WebUIThemePartInfo> partInfoIterator = Engine.getObjectIterable(engine, WebUIThemePartInfoData.class, engineImpl.createMap());

        Map<Integer, IWebUIThemePartInfo> result = new HashMap<>();
        for (WebUIThemePartInfo partInfo : partInfoIterator) {
            result.put(partInfo.getId(), partInfo);
        }
        return result;
    }

    @Override
    public IWebUIThemePartInfo getPartInfo(IWebUIThemePart themePart) {
        Integer partInfoId = themePart.getInfoId();
        return getPartInfo(partInfoId);
    }

    @Override
    public IWebUITheme getTheme(String themeGuid) {
        // A blank key throws rather than returning no theme.
        if (StringUtils.isBlank(themeGuid)) {
            throw new IllegalArgumentException("Theme key cannot be empty.");
        }

        Map<String, String> criteria = Collections.singletonMap("key", themeGuid);
        List<WebUITheme> results = engine.queryObjectsSimple(WebUIThemeData.class, criteria, 1);
        WebUITheme uiTheme = SmartBearUtils.getFirstObject(results);
        return uiTheme;
    }

    @Override
    public IWebUITheme getDefaultTheme() {
        // If the stored default key is blank, getTheme throws.
        SystemGlobals systemGlobals = engine.getSystemGlobals();
        String defaultThemeGuid = systemGlobals.getDefaultWebUIThemeKey();
        return getTheme(defaultThemeGuid);
    }

    @Override
    public void setDefaultThemeKey(String themeKey) {
        SystemGlobals systemGlobals = engine.getSystemGlobals();
        systemGlobals.setDefaultWebUIThemeKey(themeKey);
    }
}
