package com.welvitro.beans;

import com.welvitro.beans.ValidateBeanUtils.ValidateBeanProperty;
import com.welvitro.collections.Pair;
import com.welvitro.scm.IScmSystem;
import com.welvitro.util.Hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The client's saved settings: the global and SCM options set with "ccollab set", and the values
 * the client keeps between runs (login ticket, host GUID, last review and defect, product). They
 * are kept as properties in one file in the preference directory.
 */
public final class ConfigUtils {
	private static final Log LOG = LogFactory.getLog(ConfigUtils.class);

	/** The preference directory of the current user. */
	public static final File PREFERENCE_DIRECTORY = com.welvitro.util.ConfigUtils.getPreferenceDirectory();

	static final String CONFIG_FILE_NAME = "ccollab-config.properties";

	private static final String KEY_LOGIN_TICKET = "login-ticket-id";
	private static final String KEY_CLIENT_GUID = "client-guid";
	private static final String KEY_LAST_REVIEW = "last-review";
	private static final String KEY_LAST_DEFECT = "last-defect";
	private static final String KEY_PRODUCT_TOKEN = "product-token";
	private static final String KEY_GUI_SHUTDOWN_PORT = "gui-shutdown-port";
	private static final String KEY_TRAY_SHUTDOWN_PORT = "tray-notifier-shutdown-port";

	/** Used when no port has been saved. */
	private static final int DEFAULT_GUI_SHUTDOWN_PORT = 8092;
	private static final int DEFAULT_TRAY_SHUTDOWN_PORT = 8093;

	private ConfigUtils() {
	}

	public static File getPreferenceDirectory() {
		return com.welvitro.util.ConfigUtils.getPreferenceDirectory();
	}

	private static File getConfigFile() {
		return new File(getPreferenceDirectory(), CONFIG_FILE_NAME);
	}

	private static synchronized Properties load() {
		try {
			return read();
		} catch (IOException e) {
			LOG.warn("Could not read " + getConfigFile() + ": " + e.getMessage());
			return new Properties();
		}
	}

	/** Reads the saved settings; unlike load(), a read failure is thrown. */
	private static Properties read() throws IOException {
		Properties props = new Properties();
		File file = getConfigFile();
		if (file.isFile()) {
			InputStream in = new FileInputStream(file);
			try {
				props.load(in);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		return props;
	}

	private static synchronized void store(Properties props) throws IOException {
		File file = getConfigFile();
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			props.store(out, null);
		} finally {
			out.close();
		}
	}

	private static String get(String key) {
		return StringUtils.defaultIfEmpty(load().getProperty(key), null);
	}

	/** Saves the value under the key; a null or empty value removes it. */
	private static synchronized void put(String key, String value) throws IOException {
		Properties props = read();
		if (StringUtils.isEmpty(value)) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
		store(props);
	}

	private static void putQuietly(String key, String value) {
		try {
			put(key, value);
		} catch (IOException e) {
			LOG.warn("Could not save " + key + ": " + e.getMessage());
		}
	}

	private static int getInt(String key, int defaultValue) {
		String value = get(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The saved global and SCM options.
	 */
	public static Pair<IGlobalOptions, IScmOptions> loadConfigFiles() throws IOException {
		Map<String, Object> values = new HashMap<String, Object>();
		for (Map.Entry<Object, Object> entry : load().entrySet()) {
			values.put(entry.getKey().toString(), entry.getValue());
		}
		GlobalOptions globalOptions = new GlobalOptions();
		ScmOptions scmOptions = new ScmOptions();
		Map<String, ?> rest = ValidateBeanUtils.loadFromMapBestEffort(values, globalOptions);
		ValidateBeanUtils.loadFromMapBestEffort(rest, scmOptions);
		return Pair.<IGlobalOptions, IScmOptions>of(globalOptions, scmOptions);
	}

	/**
	 * Checks that the key names a global or SCM option and that the value suits it; a null value
	 * clears the option and is always valid.
	 *
	 * @throws IllegalArgumentException if the key is not an option
	 */
	public static void validateConfig(String key, String value) throws ValidateBean.ValidationException {
		ValidateBeanProperty<?> property = ValidateBeanUtils.getValidateBeanProperty(key, GlobalOptions.class);
		Object bean = new GlobalOptions();
		if (property == null) {
			property = ValidateBeanUtils.getValidateBeanProperty(key, ScmOptions.class);
			bean = new ScmOptions();
		}
		if (property == null) {
			throw new IllegalArgumentException("Unknown option: " + key);
		}
		if (value == null) {
			return;
		}
		try {
			ValidateBeanUtils.set(property, value, bean);
		} catch (ValidateBeanConversionException e) {
			throw new ValidateBean.ValidationException(e.getMessage(), e);
		}
	}

	/**
	 * Saves an option; a null or empty value clears it.
	 */
	public static void saveConfig(String key, String value) throws IOException, GeneralSecurityException {
		ValidateBeanProperty<?> property = ValidateBeanUtils.getValidateBeanProperty(key, GlobalOptions.class);
		if (property == null) {
			property = ValidateBeanUtils.getValidateBeanProperty(key, ScmOptions.class);
		}
		put(property == null ? key : property.token, value);
	}

	/** Removes the saved server password. */
	public static void clearPassword() throws IOException {
		put("password", null);
	}

	/**
	 * The global and SCM options, grouped by the SCM system they belong to; those for every system
	 * are under the null key.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static SortedMap<IScmSystem, SortedSet<ValidateBeanProperty<? extends ConfigOptions>>> getConfigProperties() {
		SortedMap<IScmSystem, SortedSet<ValidateBeanProperty<? extends ConfigOptions>>> result = null;
		for (Class<? extends ConfigOptions> type : new Class[] {GlobalOptions.class, ScmOptions.class}) {
			SortedMap byScm = ValidateBeanUtils.getValidateBeanPropertiesByScm(type);
			if (result == null) {
				result = new TreeMap<IScmSystem, SortedSet<ValidateBeanProperty<? extends ConfigOptions>>>(byScm.comparator());
			}
			for (Map.Entry<IScmSystem, SortedSet> entry : ((Map<IScmSystem, SortedSet>) byScm).entrySet()) {
				SortedSet group = result.get(entry.getKey());
				if (group == null) {
					group = new TreeSet();
					result.put(entry.getKey(), group);
				}
				group.addAll(entry.getValue());
			}
		}
		return result;
	}

	public static String getLoginTicketId() {
		return get(KEY_LOGIN_TICKET);
	}

	public static void saveLoginTicketId(String loginTicketId) {
		putQuietly(KEY_LOGIN_TICKET, loginTicketId);
	}

	/**
	 * Identifies this client installation; made on first use and kept. 32 characters, the width of
	 * the changelist's host id column, so a stored id equals the client's.
	 */
	public static synchronized String getClientGuid() {
		String guid = get(KEY_CLIENT_GUID);
		if (guid == null) {
			guid = Hashing.getGuid();
			putQuietly(KEY_CLIENT_GUID, guid);
		}
		return guid;
	}

	/** The id of the last review the client worked on, or -1. */
	public static int getLastReview() {
		return getInt(KEY_LAST_REVIEW, -1);
	}

	public static void saveLastReview(int reviewId) {
		putQuietly(KEY_LAST_REVIEW, Integer.toString(reviewId));
	}

	/** The id of the last defect the client worked on, or -1. */
	public static int getLastDefect() {
		return getInt(KEY_LAST_DEFECT, -1);
	}

	public static void saveLastDefect(int defectId) {
		putQuietly(KEY_LAST_DEFECT, Integer.toString(defectId));
	}

	public static String getProductToken() {
		return get(KEY_PRODUCT_TOKEN);
	}

	public static void saveProductToken(String token) {
		putQuietly(KEY_PRODUCT_TOKEN, token);
	}

	public static int getGuiShutdownPort() {
		return getInt(KEY_GUI_SHUTDOWN_PORT, DEFAULT_GUI_SHUTDOWN_PORT);
	}

	public static int getTrayNotifierShutdownPort() {
		return getInt(KEY_TRAY_SHUTDOWN_PORT, DEFAULT_TRAY_SHUTDOWN_PORT);
	}
}
