/*
 * Describes a preconfigured SCM stored in ScmConfigData: a provider token, a title, five
 * case-insensitive regexes, an encoded options string and two Y/N flags. An Scm matches a config
 * when every non-blank pattern fully matches the Scm's connection parameter in the same slot. The
 * static recalculation methods use this to link each Scm to the first config that matches it.
 * Options are saved as java.util.Properties text, turned into a String byte-for-byte through
 * ISO-8859-1. The package-level parseConfiguration and encodeConfiguration are shared with
 * ScmConfigTemplate.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.beans.ScmOptions;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmMatchingPatterns;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ObjectUtils;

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
 * Stores information about a custom preconfigured SCM.
 */
public final class ScmConfig extends EngineObjectBase<ScmConfig, ScmConfigData> implements IScmConfigInfo, IScmServer {

    private static final Log log = LogFactory.getLog(ScmConfig.class);

    public static final ScmConfig[] EMPTY_ARRAY = {};
    
    /**
     * An ugly (but effective) way to convert arbitrary binary data into a String 
     * (and back) using a one-to-one character set mapping.
     */
    private static final String CONFIG_STORAGE_CHARSET = "8859_1";

    /**
     * Purges the engine caches, loads all configs, and groups the SCMs by system using the
     * provider list. It clears every link, reassigns links by matching, then purges the caches
     * again.
     */
    public static void recalculateScmConfigMappings(Engine engine) {
        engine.purgeCaches(true);
        List<ScmConfig> scmConfigs = engine.scmConfigsFind(null, null);
        // A config whose system is not among the providers finds no list here and is skipped at
        // the null check below.
        Map<IScmSystem,List<Scm>> scmsBySystem = new HashMap<IScmSystem, List<Scm>>(30);
        for (String token : engine.scmGetProviders()) {
            IScmSystem scmSystem = ScmUtils.getScmSystemFromToken(token);
            scmsBySystem.put(scmSystem, engine.scmFind(scmSystem));
        }
        // Every SCM is unlinked first, so an SCM that no longer matches any config ends up with a
        // null config.
        for (List<Scm> scms : scmsBySystem.values()) {
            for (Scm scm : scms) {
                scm.setScmConfig(null);
            }
        }
        for (ScmConfig scmConfig : scmConfigs) {
            List<Scm> scms = scmsBySystem.get(scmConfig.getScmSystem());
            if (scms != null) {
                for (Scm scm : scms) {
                    // The null check makes the first matching config, in scmConfigsFind order,
                    // win; a later config that also matches never replaces it.
                    if (scm.getScmConfig() == null && scmConfig.matches(scm)) {
                        scm.setScmConfig(scmConfig);
                    }
                }
            }
        }
        engine.purgeCaches(true);
    }

    /**
     * Recalculates the {@link Scm#getScmConfig() scm config} relationship for the
     * provided SCM
     * @param scm the SCM to re-calculate
     * @return true if the SCM was associated with a SCM config
     */
    public static boolean recalculateScmConfigMapping(Scm scm) {
        Validate.notNull(scm);
        // Only configs for the SCM's own system are tried. The first match is linked and returns
        // true; if none match, the link is cleared and the method returns false.
        for (ScmConfig scmConfig : scm.getEngine().scmConfigsFind(scm.getScmSystem(), null)) {
            if (scmConfig.matches(scm)) {
                scm.setScmConfig(scmConfig);
                return true;
            }
        }
        scm.setScmConfig(null);
        return false;
    }

    public ScmConfig(Engine engine, ScmConfigData data) {
        super(engine, data);
    }

    @Override
    public void deleteParts() {
        getEngine().purgeScmCache();
    }

    @Override
    public int compareTo(ScmConfig x) {
        // A null system gives a null name, which is compared through CompareUtils. Ties then fall
        // to the title and finally to the base class ordering.
        String mySystemName = getScmSystem() == null ? null : getScmSystem().getName();
        String yourSystemName = x.getScmSystem() == null ? null : x.getScmSystem().getName();
        int cmp = CompareUtils.compareObjects(mySystemName, yourSystemName);
        if (cmp == 0) {
            cmp = getTitle().compareTo(x.getTitle());
        }
        if (cmp == 0) {
            cmp = super.compareTo(x);
        }
        return cmp;
    }

    public String getTitle() {
        return data.title;
    }

    /**
     * Sets the title of this SCM. Blank titles will be ignored.
     * @param title the SCM title
     */
    public void setTitle(String title) {
        // For example, "  " or null leaves the existing title in place.
        if (StringUtils.isNotBlank(title)) {
            data.title = title;
        }
    }

    @Override
    public IScmSystem getScmSystem() {
        return ScmUtils.getScmSystemFromToken(data.provider);
    }

    /**
     * Builds a new object and recompiles every regex on each call; a blank stored string becomes a
     * null pattern, which means no constraint.
     */
    public IScmMatchingPatterns getScmMatchingPatterns() {
        return new ScmMatchingPatterns(
                patternFromString(data.scmPatternA),
                patternFromString(data.scmPatternB),
                patternFromString(data.scmPatternC),
                patternFromString(data.scmPatternD),
                patternFromString(data.scmPatternE));
    }

    private static Pattern patternFromString(String regex) {
        if (StringUtils.isBlank(regex)) {
            return null;
        } else {
            // CASE_INSENSITIVE lets a pattern written in lower case match a parameter value in
            // upper case.
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        }
    }

    @Override
    public void setEnforceAccessPermission(boolean check) {
        data.enforceAccessPerm = check ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    @Override
    public boolean isEnforceAccessPermission() {
        return Engine.CHAR_Y.equals(data.enforceAccessPerm);
    }

    public void setAllowAttachFromServer(boolean allow) {
        data.attachFromServer = allow ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    public boolean isAllowAttachFromServer() {
        return Engine.CHAR_Y.equals(data.attachFromServer);
    }

    /**
     * Sets the matching patterns for this SCM configuration.
     * @param patterns the new matching patterns
     */
    public void setScmMatchingPatterns(IScmMatchingPatterns patterns) {
        // ObjectUtils.toString turns a null pattern into "" and a Pattern into its source text. On
        // the next read, "" becomes null again through patternFromString, so the round trip keeps
        // unset slots unset.
        data.scmPatternA = ObjectUtils.toString(patterns.getPatternA());
        data.scmPatternB = ObjectUtils.toString(patterns.getPatternB());
        data.scmPatternC = ObjectUtils.toString(patterns.getPatternC());
        data.scmPatternD = ObjectUtils.toString(patterns.getPatternD());
        data.scmPatternE = ObjectUtils.toString(patterns.getPatternE());
    }

    /**
     * Returns the SCM configuration options.
     * @return a {@link ScmOptions} object
     */
    @Override
    public ScmOptions getConfiguration() {
        // Parses the stored text on every call, so edits to the returned options persist only
        // after setConfiguration.
        return parseConfiguration(data.config, getScmSystem());
    }

    /**
     * If loading fails, the error is logged and parsing goes on with whatever entries were read,
     * so the result may hold default options.
     */
    static ScmOptions parseConfiguration(String config, IScmSystem scmSystem) {
        Properties props = new Properties();
        try {
            props.load(new ByteArrayInputStream(config.getBytes(CONFIG_STORAGE_CHARSET)));
        } catch (IOException e) {
            log.error("Error converting SCM configuration from string: " + e.getMessage(), e);
        }
        Map<String,Object> beanProps = new HashMap<String, Object>(props.size() * 2);
        for (Map.Entry<Object,Object> el : props.entrySet()) {
            // Keys are turned into Strings because the bean loader expects a String-keyed map.
            beanProps.put(el.getKey().toString(), el.getValue());
        }
        ScmOptions options = new ScmOptions();
        // Unknown property names do not stop loading; they are returned and logged as one error.
        Set<String> unmatchedProperties = ValidateBeanUtils.loadFromMapBestEffort(beanProps, options).keySet();
        if (!unmatchedProperties.isEmpty()) {
            log.error("SCM configuration properties not mapped to a global option: " + Strings.getDebugString(unmatchedProperties));
        }
        // the SCM token always follows the given system
        if (scmSystem != null) {
            options.setScm(scmSystem.getToken());
        }
        return options;
    }

    /**
     * Teaches this SCM config to store the supplied SCM options.
     * @param options a not-null instance of {@link ScmOptions}
     */
    @Override
    public void setConfiguration(ScmOptions options) {
        // A null result means encoding failed, and the previously stored configuration is kept.
        String encodedConfiguration = encodeConfiguration(options);
        if (encodedConfiguration != null) {
            data.config = encodedConfiguration;
        }
    }

    static String encodeConfiguration(ScmOptions options) {
        Properties props = new Properties();
        ValidateBeanUtils.saveToMapBestEffort(props, options, new ScmOptions());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // Properties.store escapes characters outside ISO-8859-1 and adds a timestamp comment
            // line. Decoding its bytes as ISO-8859-1 then gives one char per byte, which
            // parseConfiguration reverses exactly.
            props.store(output, null);
        } catch (IOException e) {
            log.error("Error converting SCM configuration to string: " + e.getMessage(), e);
            return null;
        }
        try {
            return new String(output.toByteArray(), CONFIG_STORAGE_CHARSET);
        } catch (UnsupportedEncodingException e) {
            log.error("Error converting SCM configuration bytes to string: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Checks whether the provided <code>Scm</code> matches this SCM
     * @param scm the provided SCM
     * @return true if the SCM is a match; false otherwise
     */
    public boolean matches(Scm scm) {
        IScmMatchingPatterns patterns = getScmMatchingPatterns();
        // A config with all five patterns unset matches nothing, rather than matching every SCM.
        if (ScmMatchingPatterns.isAllNull(patterns)) {
            return false;
        }
        IScmConnectionParameters params = scm.getConnectionParams();
        if (patterns.getPatternA() != null) {
            if (!patterns.getPatternA().matcher(StringUtils.defaultString(params.getConfigA())).matches()) {
                return false;
            }
        }
        if (patterns.getPatternB() != null) {
            if (!patterns.getPatternB().matcher(StringUtils.defaultString(params.getConfigB())).matches()) {
                return false;
            }
        }
        if (patterns.getPatternC() != null) {
            if (!patterns.getPatternC().matcher(StringUtils.defaultString(params.getConfigC())).matches()) {
                return false;
            }
        }
        if (patterns.getPatternD() != null) {
            if (!patterns.getPatternD().matcher(StringUtils.defaultString(params.getConfigD())).matches()) {
                return false;
            }
        }
        if (patterns.getPatternE() != null) {
            if (!patterns.getPatternE().matcher(StringUtils.defaultString(params.getConfigE())).matches()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isTemplate() {
        // Returns false where ScmConfigTemplate returns true, which tells stored configs apart
        // from per-system templates behind IScmConfigInfo.
        return false;
    }

}
