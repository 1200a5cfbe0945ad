/*
 * Holds per-SCM-system default settings in a MetaDataObject under a category built from the system
 * token, with one key for the encoded options and one for the access flag. Options go through the
 * same Properties encoding as ScmConfig. createSystemMetaData registers both keys for every system
 * in ScmUtils.SCMS, and save writes the metadata object.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.beans.ScmOptions;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;

/**
 * Contains information about a template for a custom preconfigured SCM.
 */
public final class ScmConfigTemplate implements IScmConfigInfo, Comparable<ScmConfigTemplate> {

    public static final ScmConfigTemplate[] EMPTY_ARRAY = {};

    private static final String METADATA_CATEGORY_PREFIX = "ScmConfigTemplate";
    private static final String METADATA_KEY_ENFORCE_ACCESS_PERMISSION = "enforceAccessPermission";
    private static final String METADATA_KEY_CONFIGURATION = "configuration";

    private static String getMetaDataCategory(IScmSystem scmSystem) {
        // A system whose token is X maps to the category "ScmConfigTemplate_X".
        return METADATA_CATEGORY_PREFIX + '_' + scmSystem.getToken();
    }

    public static ScmConfigTemplate loadInstance(IScmSystem scmSystem, Engine engine) {
        return new ScmConfigTemplate(MetaDataObject.createFromCategory(engine, getMetaDataCategory(scmSystem), null), scmSystem);
    }

    static void createSystemMetaData(Engine engine) {
        for (IScmSystem scmSystem : ScmUtils.SCMS) {
            String category = getMetaDataCategory(scmSystem);
            engine.metaDataDescriptionCreate(category, METADATA_KEY_CONFIGURATION, MetaDataDescription.Type.STRING, null);
            engine.metaDataDescriptionCreate(category, METADATA_KEY_ENFORCE_ACCESS_PERMISSION, MetaDataDescription.Type.CHARACTER, null);
        }
    }

    private ScmConfigTemplate(MetaDataObject data, IScmSystem scmSystem) {
        this.data = data;
        this.scmSystem = scmSystem;
    }

    private final MetaDataObject data;
    private final IScmSystem scmSystem;

    @Override
    public int compareTo(ScmConfigTemplate x) {
        // Templates sort by the name of their SCM system.
        return ScmUtils.COMPARATOR_BY_NAME.compare(getScmSystem(), x.getScmSystem());
    }

    @Override
    public IScmSystem getScmSystem() {
        return scmSystem;
    }

    @Override
    public void setEnforceAccessPermission(boolean check) {
        data.setChar(METADATA_KEY_ENFORCE_ACCESS_PERMISSION, (check ? Engine.CHAR_Y : Engine.CHAR_N).charValue());
    }

    @Override
    public boolean isEnforceAccessPermission() {
        // Any stored value other than Y reads as false.
        return Engine.CHAR_Y.equals(data.getChar(METADATA_KEY_ENFORCE_ACCESS_PERMISSION));
    }

    @Override
    public ScmOptions getConfiguration() {
        // A missing value defaults to "", which parses to default options with the SCM token set
        // to this template's system.
        String encodedConfig = data.getString(METADATA_KEY_CONFIGURATION, "");
        return ScmConfig.parseConfiguration(encodedConfig, getScmSystem());
    }

    @Override
    public void setConfiguration(ScmOptions options) {
        String encodedConfig = ScmConfig.encodeConfiguration(options);
        // A failed encoding leaves the stored configuration unchanged.
        if (encodedConfig != null) {
            data.setString(METADATA_KEY_CONFIGURATION, encodedConfig);
        }
    }

    @Override
    public boolean isTemplate() {
        return true;
    }

    public void save(boolean flushCache) {
        // Passes flushCache straight through to the metadata object's own save.
        data.save(flushCache);
    }

}
