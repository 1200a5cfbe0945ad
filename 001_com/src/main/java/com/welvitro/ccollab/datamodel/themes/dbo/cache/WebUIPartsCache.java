/*
 * Process-wide singleton holding two Guava caches keyed by theme GUID. One maps element type to a
 * list of parts, the other maps each part to its info. Getters return null when the theme or the
 * inner key is missing. Putters create a synchronized inner map on first use and then change it in
 * place, so expiry and clearing drop a theme's whole map at once.
 */
package com.welvitro.ccollab.datamodel.themes.dbo.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfo;
import com.welvitro.ccollab.datamodel.themes.WebUIThemeElementType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class WebUIPartsCache {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final WebUIPartsCache INSTANCE = new WebUIPartsCache();

    /**
     * Expiry is per theme: each read or write of a theme's map restarts its 4-hour timer for all
     * element types at once.
     */
    private Cache<String, Map<WebUIThemeElementType, List<IWebUIThemePart>>> partsCache = CacheBuilder.newBuilder()
            .expireAfterAccess(4, TimeUnit.HOURS).build();

    private Cache<String, Map<IWebUIThemePart, IWebUIThemePartInfo>> partInfoCache = CacheBuilder.newBuilder()
            .expireAfterAccess(4, TimeUnit.HOURS).build();

    private WebUIPartsCache() {
    }

    public static WebUIPartsCache getInstance() {
        return INSTANCE;
    }

    /**
     * Both caches are emptied together, so parts and part infos cannot fall out of step through
     * this call.
     */
    public void clearCache() {
        partsCache.invalidateAll();
        partInfoCache.invalidateAll();
    }

    /**
     * Null covers two cases, an uncached theme and an element type missing from its map; callers
     * cannot tell which.
     */
    public List<IWebUIThemePart> getParts(String themeGuid, WebUIThemeElementType elementType) {
        var present = partsCache.getIfPresent(themeGuid);
        if (Objects.nonNull(present)) {
            return present.get(elementType);
        }
        return null;
    }

    /**
     * A second put for the same theme and element type replaces the earlier list.
     */
    public void putParts(String themeGuid, WebUIThemeElementType elementType, List<IWebUIThemePart> parts) {
        var partsFromCache = partsCache.getIfPresent(themeGuid);
        if (partsFromCache != null) {
            partsFromCache.put(elementType, parts);
        } else {
            // computeIfAbsent on the cache's map view means two threads adding the same theme end
            // up sharing one inner map, whose puts are serialized by synchronizedMap.
            partsCache.asMap().computeIfAbsent(themeGuid, k -> Collections.synchronizedMap(new HashMap<>()))
                    .put(elementType, parts);
        }
    }

    /**
     * The part acts as a map key, so lookup depends on its equals and hashCode.
     */
    public IWebUIThemePartInfo getPartInfo(String themeGuid, IWebUIThemePart part) {
        var present = partInfoCache.getIfPresent(themeGuid);
        if (Objects.nonNull(present)) {
            return present.get(part);
        }
        return null;
    }

    /**
     * Follows the same in-place update or create-on-first-use pattern as putParts.
     */
    public void putPartInfo(String themeGuid, IWebUIThemePart part, IWebUIThemePartInfo partInfo) {
        var partInfoFromCache = partInfoCache.getIfPresent(themeGuid);
        if (partInfoFromCache != null) {
            partInfoFromCache.put(part, partInfo);
        } else {
            partInfoCache.asMap().computeIfAbsent(themeGuid, k -> Collections.synchronizedMap(new HashMap<>()))
                    .put(part, partInfo);
        }
    }
}
