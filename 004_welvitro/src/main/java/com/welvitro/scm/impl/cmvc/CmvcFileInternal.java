/*
 * Read-only view of a parsed CMVC file record: keyword/value properties from CmvcOutput plus the
 * optional "versions" section. The rows of that section are turned into VersionInfo objects on
 * first request.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.util.ColumnedFields;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

class CmvcFileInternal {
    protected CmvcFileInternal(CmvcOutput output) {
        fileInfo = output.keywordValues;
        versionInfo = output.getNamedSection("versions");
    }

    /**
     * Returns null for a missing key, and the date and type getters below pass that null on.
     */
    protected String getProperty(String key) {
        return fileInfo.get(key);
    }

    protected String getName() {
        return getProperty("nuPathName");
    }

    protected String getReleaseName() {
        return getProperty("releaseName");
    }

    protected String getOwner() {
        return getProperty("ownerLogin");
    }

    protected Date getModifiedDate() {
        return CmvcOutput.parseDateTime(getProperty("lastUpdate"));
    }

    protected boolean isText() {
        // A case-sensitive comparison; a missing "file type" property gives false.
        return "text".equals(getProperty("file type"));
    }

    /**
     * Built once and cached, so later calls return the same array, for example three records give
     * an array of three in record order. Without a versions section, a new empty array is returned
     * each time and nothing is cached.
     */
    protected CmvcOutput.VersionInfo[] getVersionInfo() {
        if (versions == null) {
            if (versionInfo == null)
                return new CmvcOutput.VersionInfo[0];
            List<HashMap<String, String>> records = versionInfo.getRecords();
            versions = new CmvcOutput.VersionInfo[records.size()];
            int i = 0;
            for (HashMap<String, String> map : records)
                versions[i++] = new CmvcOutput.VersionInfo(map);
        }
        return versions;
    }

    private HashMap<String, String> fileInfo;
    private ColumnedFields versionInfo;
    private CmvcOutput.VersionInfo[] versions;
}
