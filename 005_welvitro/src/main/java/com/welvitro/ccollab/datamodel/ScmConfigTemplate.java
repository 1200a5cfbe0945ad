/*
 * Keeps one template SCM configuration for each SCM system in metadata rather than in its own data
 * row. createSystemMetaData describes two keys, a configuration string and an enforce-access
 * character, under a category derived from each system's token. loadInstance then wraps the
 * MetaDataObject for that category. The configuration is encoded and decoded with ScmConfig's own
 * Properties routines, so templates and real configs share one text format. Setters only change
 * the wrapped object; nothing is stored until save is called.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.beans.ScmOptions;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;

public final class ScmConfigTemplate implements IScmConfigInfo, Comparable<ScmConfigTemplate> {

	public static final ScmConfigTemplate[] EMPTY_ARRAY = new ScmConfigTemplate[0];

	private static final String METADATA_CATEGORY_PREFIX = "ScmConfigTemplate";

	/**
	 * A system whose token is T gets the category "ScmConfigTemplate_T", so each system's template
	 * keys stay apart.
	 */
	private static String getMetaDataCategory(final IScmSystem scmSystem) {
		return METADATA_CATEGORY_PREFIX + "_" + scmSystem.getToken();
	}

	private static final String METADATA_KEY_ENFORCE_ACCESS_PERMISSION = "enforceAccessPermission";
	private static final String METADATA_KEY_CONFIGURATION = "configuration";

	/**
	 * Describes both keys for every system in ScmUtils.SCMS, so the getters and setters below have
	 * a description under any system's category.
	 */
	static void createSystemMetaData(Engine engine) {
		for (IScmSystem scmSystem : ScmUtils.SCMS) {
			String category = getMetaDataCategory(scmSystem);
			engine.metaDataDescriptionCreate(category, METADATA_KEY_CONFIGURATION, MetaDataDescription.Type.STRING, null);
			engine.metaDataDescriptionCreate(category, METADATA_KEY_ENFORCE_ACCESS_PERMISSION, MetaDataDescription.Type.CHARACTER, null);
		}
	}

	private final MetaDataObject data;
	private final IScmSystem scmSystem;

	public static ScmConfigTemplate loadInstance(final IScmSystem scmSystem, final Engine engine) {
		return new ScmConfigTemplate(
			MetaDataObject.createFromCategory(engine, getMetaDataCategory(scmSystem), null),
			scmSystem
		);
	}

	private ScmConfigTemplate(MetaDataObject data, final IScmSystem scmSystem) {
		this.data = data;
		this.scmSystem = scmSystem;
	}


	/* *************************** SCMConfigInfo implementation ************************************/

	@Override
	public int compareTo(ScmConfigTemplate x) { return ScmUtils.COMPARATOR_BY_NAME.compare(getScmSystem(), x.getScmSystem()); }

	@Override
	public boolean isTemplate() {
		return true;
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
		return Engine.CHAR_Y.equals(data.getChar(METADATA_KEY_ENFORCE_ACCESS_PERMISSION));
	}

	@Override
	public ScmOptions getConfiguration() {
		// A missing configuration reads as "". That loads as empty properties and gives default
		// ScmOptions with only the scm token set.
		String encodedConfig = data.getString(METADATA_KEY_CONFIGURATION, "");
		return ScmConfig.parseConfiguration(encodedConfig, getScmSystem());
	}

	@Override
	public void setConfiguration(final ScmOptions options) {
		// encodeConfiguration returns null when encoding fails, and then the previously stored
		// value is kept.
		String encodedConfig = ScmConfig.encodeConfiguration(options);
		if(encodedConfig != null)
			data.setString(METADATA_KEY_CONFIGURATION, encodedConfig);
	}

	/**
	 * Passes immediate straight through to the metadata object's save; the setters above persist
	 * nothing on their own.
	 */
	public void save(final boolean immediate) {
		data.save(immediate);
	}
}
