/*
 * Holds what 'accurev stat' reports about one element: the directory flag, depot path, id,
 * virtual, real and ancestor versions, status code and composition rule. The string setters take
 * raw XML attribute values. The version and status setters ignore empty input, so those fields
 * keep their defaults (null versions, UNKNOWN status) when an attribute is absent.
 * getEitherVersion prefers the virtual version over the real one, and getDefcompAncestor produces
 * a copy with the composition rule cleared.
 */
package com.welvitro.scm.impl.accurev;

import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Represents an AccuRev element information, as returned by {@code accurev stat} command
 */
public final class AccuRevElementInfo {

    /**
     * Copies every field except the composition rule, which is set to NONE. The version fields are
     * plain reference assignments, so the copy shares the same AccuRevVersionNumber instances.
     */
    public AccuRevElementInfo getDefcompAncestor() {
        AccuRevElementInfo anc = new AccuRevElementInfo();
        anc.id = this.id;
        anc.dir = this.dir;
        anc.ancestor = this.ancestor;
        anc.depotPath = this.depotPath;
        anc.status = this.status;
        anc.versionReal = this.versionReal;
        anc.versionVirtual = this.versionVirtual;
        anc.compRule = AccuRevCompRule.NONE;    // we don't care

        return anc;
    }

    @Override
    public String toString() {
        return "ID " + this.getElementId() + " at " + this.getDepotPath() +
                " v" + this.getVirtualVersion() + " (" + this.getRealVersion() + ")";
    }

    public boolean isDirectory() {
        return this.dir;
    }

    public void setDirectory(String data) {
        // Null or empty input becomes "no", so only a case-insensitive "yes" marks a directory:
        // "YES" gives true, while "true" gives false.
        this.dir = "yes".equalsIgnoreCase(StringUtils.defaultIfEmpty(data, "no"));
    }

    public void setDirectory(boolean dir) {
        this.dir = dir;
    }

    public String getDepotPath() {
        return this.depotPath;
    }

    public void setDepotPath(String path) {
        // The stored path is the normalized form from PathUtils.normalize, not the raw attribute
        // text.
        this.depotPath = PathUtils.normalize(path, false);
    }

    public int getElementId() {
        return this.id;
    }

    public void setElementId(String id) {
        // -1 is the fallback given to parseInteger for this id.
        this.id = NumberUtils.parseInteger(id, -1);
    }

    public void setElementId(int id) {
        this.id = id;
    }

    public AccuRevVersionNumber getVirtualVersion() {
        return this.versionVirtual;
    }

    public void setVirtualVersion(String ver) {
        if (!StringUtils.isEmpty(ver)) {
            this.versionVirtual = new AccuRevVersionNumber(ver);
        }
    }

    public AccuRevVersionNumber getRealVersion() {
        return this.versionReal;
    }

    public void setRealVersion(String ver) {
        if (!StringUtils.isEmpty(ver)) {
            this.versionReal = new AccuRevVersionNumber(ver);
        }
    }

    /**
     * The virtual version wins whenever it is set. The real version is returned only when no
     * virtual version was parsed, and the result is null when neither was.
     */
    public AccuRevVersionNumber getEitherVersion() {
        if (this.getVirtualVersion() != null) {
            return this.getVirtualVersion();
        } else {
            return this.getRealVersion();
        }
    }

    public AccuRevVersionNumber getAncestorVersion() {
        return this.ancestor;
    }

    public void setAncestorVersion(String ver) {
        if (!StringUtils.isEmpty(ver)) {
            this.ancestor = new AccuRevVersionNumber(ver);
        }
    }

    public int getStatus() {
        return status;
    }


    /**
     * Parses the human-readable description of virtual version status into an
     * AccuRevStatus value
     *
     * @param desc A single-line description of an element version in AccuRev
     */
    public void setStatus(String desc) {
        // Empty or null text leaves the current status unchanged, and that status starts as
        // UNKNOWN.
        if (StringUtils.isNotEmpty(desc)) {
            status = AccuRevStatus.getStatusFromString(desc);
        }
    }

    public AccuRevCompRule getCompRule() {
        return this.compRule;
    }

    public void setCompRule(AccuRevCompRule compRule) {
        this.compRule = compRule;
    }


    /**
     * NONE is both the default for a new element and the rule forced onto the copy made by
     * getDefcompAncestor.
     */
    enum AccuRevCompRule {
        INCL,   // inclusion
        INCLDO, // inclusion dominant
        EXCL,   // exclusion
        CLEAR,  // no rule
        NONE;   // initial state

        /**
         * Matching is case-insensitive on the whole word, and anything else, including null, gives
         * NONE. For example, "Incl" gives INCL and "include" gives NONE.
         */
        public static AccuRevCompRule fromRule(String rule) {
            AccuRevCompRule ret = AccuRevCompRule.NONE;

            if ("excl".equalsIgnoreCase(rule)) {
                ret = AccuRevCompRule.EXCL;
            } else if ("incl".equalsIgnoreCase(rule)) {
                ret = AccuRevCompRule.INCL;
            } else if ("incldo".equalsIgnoreCase(rule)) {
                ret = AccuRevCompRule.INCLDO;
            } else if ("clear".equalsIgnoreCase(rule)) {
                ret = AccuRevCompRule.CLEAR;
            }

            return ret;
        }
    }

    private boolean dir;
    private String depotPath;
    private int id;
    private AccuRevVersionNumber versionVirtual;
    private AccuRevVersionNumber versionReal;
    private AccuRevVersionNumber ancestor;
    private int status = AccuRevStatus.UNKNOWN;
    private AccuRevCompRule compRule = AccuRevCompRule.NONE;
}
