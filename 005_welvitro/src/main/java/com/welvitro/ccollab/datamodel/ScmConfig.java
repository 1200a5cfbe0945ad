package com.welvitro.ccollab.datamodel;

import com.welvitro.beans.ScmOptions;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ObjectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An SCM configuration stored in ScmConfigData. It is matched to Scm connections by up to five
 * case-insensitive patterns, one per connection field.
 */
public final class ScmConfig extends EngineObjectBase<ScmConfig, ScmConfigData> implements IScmConfigInfo, IScmServer {
	public static final ScmConfig[] EMPTY_ARRAY = new ScmConfig[0];

	private static final Log log = LogFactory.getLog(ScmConfig.class);

	/**
	 * ISO-8859-1 maps each byte 0-255 to one char, the same encoding Properties.load/store use on
	 * streams. The String round trip therefore loses nothing.
	 */
	private static final String CONFIG_STORAGE_CHARSET = "8859_1";

	/**
	 * Forces a recalculation of the SCM config mappings for all SCMs.<br>
	 * Could take a while to run.
	 * @param engine The engine to use for reading / writing from / to.
	 */
	public static void recalculateScmConfigMappings(Engine engine) {
		// Purge first so the configs and Scms below are read from storage, not from stale cached
		// objects.
		engine.purgeCaches(true);
		List<ScmConfig> configs = engine.scmConfigsFind(null, null);
		HashMap<IScmSystem, List<Scm>> scms = new HashMap<IScmSystem, List<Scm>>(30);
		for (String provider : engine.scmGetProviders()) {
			IScmSystem scmSystem = ScmUtils.getScmSystemFromToken(provider);
			scms.put(scmSystem, engine.scmFind(scmSystem));
		}
		// Clear every mapping first. The loop below only assigns Scms that are still unmapped, so
		// the first matching config in find order wins.
		for (List<Scm> scmList : scms.values())
			for (Scm scm : scmList)
				scm.setScmConfig(null);
		for (ScmConfig config : configs) {
			// A config whose system is not among the engine's providers has no Scms here and is
			// skipped.
			List<Scm> scmsOfSystem = scms.get(config.getScmSystem());
			if (scmsOfSystem != null)
				for (Scm scm : scmsOfSystem)
					if (scm.getScmConfig() == null)
						if (config.matches(scm))
							scm.setScmConfig(config);
		}
		// Purge again so later reads see the new mappings.
		engine.purgeCaches(true);
	}

	/**
	 * Will calculate and set the correct SCM Config for the given Scm.
	 * @param scm The Scm to map to an SCM config.
	 * @return true if a ScmConfig could be matched, false otherwise.
	 */
	public static boolean recalculateScmConfigMapping(Scm scm) {
		Validate.notNull(scm);
		// The first matching config in find order wins. With none, the mapping is cleared and
		// false is returned.
		for (ScmConfig config : scm.getEngine().scmConfigsFind(scm.getScmSystem(), null)) {
			if (config.matches(scm)) {
				scm.setScmConfig(config);
				return true;
			}
		}
		scm.setScmConfig(null);
		return false;
	}


	@Override
	public void deleteParts() {
		getEngine().purgeScmCache();
	}

	public ScmConfig(Engine engine, ScmConfigData data) {
		super(engine, data);
	}

	/**
	 * Orders by system name (either may be null), then title, then the base comparison as the
	 * final tie-break.
	 */
	public int compareTo(ScmConfig x) {
		String mySystemName = getScmSystem() == null ? null : getScmSystem().getName();
		String yourSystemName = x.getScmSystem() == null ? null : x.getScmSystem().getName();
		int cmp = CompareUtils.compareObjects(mySystemName, yourSystemName);
		if (cmp == 0)
			cmp = getTitle().compareTo(x.getTitle());
		if (cmp == 0)
			cmp = super.compareTo(x);
		return cmp;
	}

	/* *************************** IScmServer/SCMConfigInfo implementation ************************************/

	/**
	 * @see com.welvitro.ccollab.datamodel.IScmConfigInfo#getTitle()
	 * @return The title for this SCM config.
	 */
	@Override
	public String getTitle() {
		return data.title;
	}

	@Override
	public boolean isTemplate() { return false; }

	/**
	 * Sets the title for this SCM config.
	 * @see com.welvitro.ccollab.datamodel.IScmConfigInfo#setTitle(java.lang.String)
	 * @param title non-blank title describing this SCM config.
	 */
	@Override
	public void setTitle(String title) {
		// A blank title is ignored and the previous title kept, so the stored title is never blank
		// through this setter.
		if (StringUtils.isNotBlank(title))
			data.title = title;
	}

	/**
	 * @see com.welvitro.ccollab.datamodel.IScmConfigInfo#getScmSystem()
	 * @return Get the SCM connector type
	 */
	@Override
	public IScmSystem getScmSystem() {
		return ScmUtils.getScmSystemFromToken(data.provider);
	}

	/**
	 * @see com.welvitro.ccollab.datamodel.IScmServer#getScmMatchingPatterns()
	 */
	@Override
	public IScmServer.IScmMatchingPatterns getScmMatchingPatterns() {
		return new ScmMatchingPatterns(
			patternFromString(data.scmPatternA),
			patternFromString(data.scmPatternB),
			patternFromString(data.scmPatternC),
			patternFromString(data.scmPatternD),
			patternFromString(data.scmPatternE)
		);
	}

	/**
	 * A blank stored pattern means the field is unconstrained. The case-insensitive flag is added
	 * here on every read because only the pattern text is stored.
	 */
	private static Pattern patternFromString(String regex) {
		if (StringUtils.isBlank(regex)) {
			return null;
		}
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Sets whether or not access permission will be enforced for this SCM server.
	 * @see IScmServer#setEnforceAccessPermission(boolean)
	 */
	@Override
	public void setEnforceAccessPermission(boolean check) {
		// Stored as a single Y/N character.
		data.enforceAccessPerm = check ? Engine.CHAR_Y : Engine.CHAR_N;
	}

	/**
	 * Gets whether or not access permission will be enforced for this SCM server.
	 * @see IScmServer#isEnforceAccessPermission()
	 */
	@Override
	public boolean isEnforceAccessPermission() {
		return Engine.CHAR_Y.equals(data.enforceAccessPerm);
	}

	/**
	 * Sets whether or not attaching files from the server is allowed for this SCM server.
	 * @see IScmServer#setAllowAttachFromServer(boolean)
	 */
	@Override
	public void setAllowAttachFromServer(boolean allow) {
		data.attachFromServer = allow ? Engine.CHAR_Y : Engine.CHAR_N;
	}

	/**
	 * Gets whether or not attaching files from the server is allowed for this SCM server.
	 * @see IScmServer#isAllowAttachFromServer()
	 */
	@Override
	public boolean isAllowAttachFromServer() {
		return Engine.CHAR_Y.equals(data.attachFromServer);
	}

	/**
	 * Sets the regular expressions used to validate the entered connection parameter
	 * data against possible valid values for this SCM configuration entry
	 * @see IScmServer#IScmMatchingPatterns
	 */
	@Override
	public void setScmMatchingPatterns(final IScmServer.IScmMatchingPatterns patterns) {
		// Only each pattern's string form is stored, so its flags are lost. getScmMatchingPatterns
		// recompiles it case-insensitive.
		data.scmPatternA = ObjectUtils.toString(patterns.getPatternA());
		data.scmPatternB = ObjectUtils.toString(patterns.getPatternB());
		data.scmPatternC = ObjectUtils.toString(patterns.getPatternC());
		data.scmPatternD = ObjectUtils.toString(patterns.getPatternD());
		data.scmPatternE = ObjectUtils.toString(patterns.getPatternE());
	}

	/**
	 * Gets the SCM configuration options.
	 * @return The config options.
	 */
	@Override
	public ScmOptions getConfiguration() {
		return parseConfiguration(data.config, getScmSystem());
	}

	/**
	 * Shared with ScmConfigTemplate so both keep the same properties text format. If loading
	 * fails, whatever was read so far is still used.
	 */
	static ScmOptions parseConfiguration(final String config, final IScmSystem scmSystem) {
		Properties props = new Properties();
		try {
			props.load(new ByteArrayInputStream(config.getBytes(CONFIG_STORAGE_CHARSET)));
		}
		catch(IOException e) {
			log.error("Error converting SCM configuration from string: " + e.getMessage(), e);
		}
		HashMap<String, Object> map = new HashMap<String, Object>(props.size() * 2);
		for(Map.Entry<Object, Object> el : props.entrySet())
			map.put(el.getKey().toString(), el.getValue());
		ScmOptions options = new ScmOptions();
		// Keys with no matching ScmOptions property are logged and dropped, not kept.
		Set<String> unmatchedProperties = ValidateBeanUtils.loadFromMapBestEffort(map, options).keySet();
		if (!unmatchedProperties.isEmpty())
			log.error("SCM configuration properties not mapped to a global option: " + Strings.getDebugString(unmatchedProperties));
		// The system's token always overrides any stored scm value.
		if (scmSystem != null) {
			options.setScm(scmSystem.getToken());
		}
		return options;
	}


	/**
	 * Sets the SCM configuration options.
	 * @see IScmServer#setConfiguration
	 */
	@Override
	public void setConfiguration(final ScmOptions options) {
		// A null result means encoding failed, and the previous stored config is kept.
		String encodedConfiguration = encodeConfiguration(options);
		if(encodedConfiguration != null)
			data.config = encodedConfiguration;
	}

	static String encodeConfiguration(final ScmOptions options) {
		Properties props = new Properties();
		ValidateBeanUtils.saveToMapBestEffort(props, options, new ScmOptions());
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			// A null comment writes no comment text, but Properties.store still writes its date
			// header line.
			props.store(output, null);
		}
		catch(IOException e) {
			log.error("Error converting SCM configuration to string: " + e.getMessage(), e);
			return null;
		}
		try {
			// Returns null on any failure so callers can keep their old value.
			String encodedConfiguration = new String(output.toByteArray(), CONFIG_STORAGE_CHARSET);
			return encodedConfiguration;
		}
		catch(UnsupportedEncodingException e) {
			log.error("Error converting SCM configuration bytes to string: " + e.getMessage(), e);
		}
		return null;
	}

	public boolean matches(final Scm scm) {
		IScmServer.IScmMatchingPatterns patterns = getScmMatchingPatterns();
		if (ScmMatchingPatterns.isAllNull(patterns)) {
			return false;
		}
		IScmConnectionParameters params = scm.getConnectionParams();
		if (patterns.getPatternA() != null && !patterns.getPatternA().matcher(StringUtils.defaultString(params.getConfigA())).matches()) {
			return false;
		}
		if (patterns.getPatternB() != null && !patterns.getPatternB().matcher(StringUtils.defaultString(params.getConfigB())).matches()) {
			return false;
		}
		if (patterns.getPatternC() != null && !patterns.getPatternC().matcher(StringUtils.defaultString(params.getConfigC())).matches()) {
			return false;
		}
		if (patterns.getPatternD() != null && !patterns.getPatternD().matcher(StringUtils.defaultString(params.getConfigD())).matches()) {
			return false;
		}
		if (patterns.getPatternE() != null && !patterns.getPatternE().matcher(StringUtils.defaultString(params.getConfigE())).matches()) {
			return false;
		}
		return true;
	}
}
