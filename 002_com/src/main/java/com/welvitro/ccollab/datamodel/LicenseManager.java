package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.license.LicenseCode40;
import com.welvitro.license.LicenseDecodingException;
import com.welvitro.license.LicenseProduct;
import com.welvitro.util.Hashing;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.TimingLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Programmatic fetch, maintenance, and reference of valid or invalid license codes and validate
 * licenses against engine state.
 */
public final class LicenseManager
{
	private static final String COMPANY_KEY_TRIAL = "trial";
	public static final String COMPANY_KEY_FREE = "reviewer-free";

	public static final int DAYS_IN_TRIAL_PERIOD = 30;
	public static final int SEATS_IN_TRIAL_PERIOD = 40;

	// Try licensing on the ports until one returns a response.
	private static final int[] LICENSING_PORTS = {80, 61238};
    private static final String LICENSE_SERVER_HOST = "updates.vendor.example";
	private static final String LICENSE_SERVER_PATH = "/contact-java.php";

	private LicenseManager()
	{
	}

	/**
	 * Check the license for a user login and, if it is valid, record the user's activity. Returns
	 * null if successful, otherwise an error message.
	 */
	public synchronized static String checkLicenseForUserLogin(User user, String loginAttemptSource)
	{
		String diagnostic = checkLicenseForUserLogin(user);
		if (diagnostic == null) {
			user.updateLastActivity(true, loginAttemptSource);
		}
		return diagnostic;
	}

	/**
	 * Check the stored license against the given user. System administrators are always allowed.
	 * Returns null if the user may log in, otherwise an error message.
	 */
	public static String checkLicenseForUserLogin(User user)
	{
		if (user.isSystemAdministrator()) {
			return null;
		}
		LicenseCode currentLicenseCode = LicenseManager.getStoredLicenseCode(user.getEngine());
		if (currentLicenseCode == null) {
			logLicenseEvent("No valid license.", user.getLogin(), "This server has no currently valid license.");
			return "This server has no currently valid license.";
		}

		String error = currentLicenseCode.checkValid();
		if (error == null) error = currentLicenseCode.checkExpired();
		if (error == null) error = currentLicenseCode.checkIllegalUpgrade();
		if (error == null) error = currentLicenseCode.checkExceededForUser(user);
		if (error != null) {
			processLicenseExceededAdminNotification(user);
			logLicenseEvent("Invalid License Status:", user.getLogin(), error);
		}
		
		return error;
	}

	/**
	 * Contact the license server and attempt to get a trial license code.
	 */
	public static String setNewTrialLicenseCode(Engine engine, LicenseProduct product)
	{
        return reloadLicenseCodeFromPublicServerNow(engine, COMPANY_KEY_TRIAL, true, product);
	}

	/**
	 * Contact the license server and attempt to get a free license code.
	 */
	public static String setNewFreeLicenseCode(Engine engine, LicenseProduct productToLicense)
	{
	    String diagnostic = LicenseManager.reloadLicenseCodeFromPublicServerNow(engine, COMPANY_KEY_FREE, true, productToLicense);

        // If we're unable to get the free reviewer license from the central license server,
        // generate a free license internally.
        if (StringUtils.isNotEmpty(diagnostic)) {
            licenseLog.warn("Couldn't get a free license from the central license server, so generating one internally.  Error string from license fetch request: " + diagnostic);
            invalidateCurrentLicenseCodeCache();

            if (productToLicense != LicenseProduct.FREE_FIXED)
            {
                return "Attempted to use a free license for a non-free product.";
            }
            LicenseCode license = LicenseCode.generateFreeLicense();

            LicenseManager.storeLicenseCode(engine, license, "");
        }

		return null;
	}

	/**
	 * Attempt to set and store a new list of license codes for the specified company. Intended for
	 * any use in the system.
	 */
	public static String setLicenseCodes(Engine engine, String companyKey, String licenseCodeList)
	{
		LicenseCode license;
		try {
			license =
				LicenseCode.loadFromRawLicenseData4(companyKey, licenseCodeList, engine
					.getSystemGlobals().getServerLicenseNodeID(), engine.getSystemGlobals()
					.getLicenseHostname(), engine.getSystemGlobals().getLicenseSystem());
		}
		catch (com.welvitro.license.LicenseDecodingException ex) {
			return ex.getMessage();
		}

		String result = license.checkValid();
		if (result != null) {
			return "License Error: " + result;
		}

		result = license.checkExpired();
		if (result != null) {
			return "License Error: " + result;
		}

		storeLicenseCode(engine, license, licenseCodeList);
		return null;
	}

	/**
	 * Attempt to set and store a new list of license codes for the specified company. Intended only
	 * for use when upgrading from an older version.
	 */
	public static String setLicenseCodesWhenUpgrade(Engine engine, String companyKey, String licenseCodeList)
	{
		LicenseCode license;
		try {
			ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
			String serverGuid = StringUtils.defaultString(storedProcedures.querySystemGlobalString("server-guid"));
			String licenseHostname = StringUtils.defaultString(storedProcedures.querySystemGlobalString("license-hostname"));
			String licenseSystem = StringUtils.defaultString(storedProcedures.querySystemGlobalString("license-system"));
			license =
				LicenseCode.loadFromRawLicenseData4(companyKey, licenseCodeList, LicenseCode40
					.getNodeIdFromBytes(Hashing.getBytesFromHex(serverGuid)), licenseHostname, licenseSystem);
		}
		catch (com.welvitro.license.LicenseDecodingException ex) {
			return ex.getMessage();
		}

		String result = license.checkValid();
		if (result != null) {
			return "License Error: " + result;
		}

		result = license.checkExpired();
		if (result != null) {
			return "License Error: " + result;
		}

		engine.getImplData().getStoredProcedures().setStoredLicenseCodeBootstrapped(
			companyKey, licenseCodeList);
		
		// Drop the cached license so the newly stored one is loaded.
		invalidateCurrentLicenseCodeCache();
		
		// Update the Product object with the new licensed features.
		Product.setFeatures(getStoredLicenseCodeBootstrapped(engine).getProductFeatures());
		engine.getSystemGlobals().onFeatureChanged();

		return null;
	}

	/**
	 * Get the "node id" and "license company key" information from the stored system globals
	 * and return it.
	 * 
	 * @param engine Used to extract the necessary server information from the system globals.
	 * @return Node ID and License Company Key, respectively, as an ArrayList of two strings
	 */
	public static ArrayList<String> getStoredServerLicenseInfosBootstrapped(Engine engine)
	{
		ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
		ArrayList<String> licenseInfos = new ArrayList<String>();

		String serverGuid = StringUtils.defaultString(storedProcedures.querySystemGlobalString("server-guid"));
		int nodeId = LicenseCode40.getNodeIdFromBytes(Hashing.getBytesFromHex(serverGuid));
		
		String nodeIdString = Integer.toHexString(nodeId).toUpperCase();
		String licenseCompanyKey = StringUtils.defaultString(storedProcedures.querySystemGlobalString("license-company-key"));
		
		licenseInfos.add(nodeIdString);
		licenseInfos.add(licenseCompanyKey);
		
		return licenseInfos;
	}

	/**
	 * Attempt to get and return a valid license code from globals for the specified company without
	 * "booting" the system. Intended only for use when "booting" the system.
	 */
	public static LicenseCode getStoredLicenseCodeBootstrapped(Engine engine)
	{
		try {
			ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
			String licenseCompanyKey = StringUtils.defaultString(storedProcedures.querySystemGlobalString("license-company-key"));
			String licenseList = StringUtils.defaultString(storedProcedures.querySystemGlobalStringBig("license-list"));
			String serverGuid = StringUtils.defaultString(storedProcedures.querySystemGlobalString("server-guid"));
			String licenseHostname = StringUtils.defaultString(storedProcedures.querySystemGlobalString("license-hostname"));
			String licenseSystem = StringUtils.defaultString(storedProcedures.querySystemGlobalString("license-system"));

			return LicenseCode.loadFromRawLicenseData4(licenseCompanyKey, licenseList,
				LicenseCode40.getNodeIdFromBytes(Hashing.getBytesFromHex(serverGuid)), licenseHostname, licenseSystem);
		}
		catch (Throwable e) {
			log.warn("Unable to get stored license code through bootstrapped technique", e);
			return null;
		}
		finally {
			// Always purge all engine caches afterwards
			engine.purgeCaches(true);
		}
	}

	private static LicenseCode cachedCurrentLicenseCode = null;
	private static long cachedCurrentLicenseTimestamp = 0;
	private static final long LICENSE_CACHE_TIMEOUT_MS = DateUtils.MILLIS_PER_HOUR;

	/**
	 * Get a valid license code from globals for the specified company. Intended for any use in the
	 * system.
	 */
	public synchronized static LicenseCode getStoredLicenseCode(Engine engine)
	{	
		TimingLogger timing = new TimingLogger(log, "LicenseCode.getStoredLicenseCode took {0}.", 1000);
		timing.start();
		
		if ((cachedCurrentLicenseCode == null) ||
			((System.currentTimeMillis() - cachedCurrentLicenseTimestamp) > LICENSE_CACHE_TIMEOUT_MS))
		{
			LicenseCode license = null;
			
			// First try to get a v4.0 license.
			try {
				license = LicenseCode.loadFromEngineDataStore4(engine);
			}
			catch (LicenseDecodingException ex) {
				log.debug("Error loading v4.0-style license; falling back to original license: ", ex);
				license = null;
			}

			// Now we need to check for an original license as an immediate fall-back plan.
			if (license == null) {
				license = LicenseCode.loadFromEngineDataStore(engine);
			}
	
			if (license.checkValid() != null) {
				return null;
			}
			else {
				cachedCurrentLicenseCode = license;
				cachedCurrentLicenseTimestamp = System.currentTimeMillis();
			}
		}
		timing.stop();
		return cachedCurrentLicenseCode;
	}

	private synchronized static void invalidateCurrentLicenseCodeCache()
	{
		cachedCurrentLicenseCode = null;
	}
	
	public static String getLicenseWarning(Engine engine)
	{
		LicenseCode license = getStoredLicenseCode(engine);
		if (license == null) {
			return "THIS IS AN UNLICENSED SERVER";
		}
		long daysUntilExpired =
			1L + (license.getExpirationDate().getTime() - System.currentTimeMillis())
				/ DateUtils.MILLIS_PER_DAY;

		final String daysUntilExpiredString = daysUntilExpired > 1L ? "in " + daysUntilExpired + " days" : "TODAY";
		if (daysUntilExpired <= 0L) {
			return "LICENSE HAS EXPIRED";
		}
		else if (license.isTrial()) {
			return "EVALUATION COPY - Expires " + daysUntilExpiredString;
		}
		else if (daysUntilExpired < 60L) {
			return "License expires " + daysUntilExpiredString;
		}
		else if (!license.isTrial() && engine.isDatabaseTrialOnly()) {
			return "This licensed server is running with a trial-only database";
		}
		else
			return null;
	}

	/**
	 * Contact the license server and attempt to reload the license code for the specified
	 * company. Returns null if succeeded, otherwise a diagnostic message.
	 */
	public static String reloadLicenseCodeFromPublicServer(Engine engine, String companyKey)
	{
		if (!canPhoneHome())	{
			return "Automatic license reloading has been disabled";
		}

		return reloadLicenseCodeFromPublicServerNow(engine, companyKey, false, LicenseProduct.COLLAB_FIXED);
	}

	/**
	 * Check to see whether "periodic updates" has been disabled by the system.
	 * 
	 * @return true if allowed to "phone home" for licenses, false otherwise.
	 */
	public static boolean canPhoneHome()
	{
		return StringUtils.isBlank(System.getProperty("com.welvitro.ccollab.license.noperiodicupdate", ""));
	}

	private static void storeLicenseCode(Engine engine, LicenseCode license, String licenseCodeList)
	{
		license.storeToEngineDataStore(engine);
		engine.getSystemGlobals().setLicenseList(licenseCodeList);
		
		// Drop the cached license so the newly stored one is loaded.
		invalidateCurrentLicenseCodeCache();

		// Update the Product object with the new licensed features.
		Product.setFeatures(getStoredLicenseCode(engine).getProductFeatures());
		engine.getSystemGlobals().onFeatureChanged();
	}

	private static LicenseCode loadLicenseCodeFromDisk(String companyKey, boolean checkTrial)
		throws IOException, SAXException, DataModelException
	{
		ClassLoader loader = LicenseCode.class.getClassLoader();
		String filename = checkTrial ? "ccollab-trial.txt" : "ccollab-license.txt";
		URL publicLicenseUrl = loader.getResource(filename);
		if (publicLicenseUrl == null) {
			return null;
		}
		InputStream source = publicLicenseUrl.openStream();
		try {
			return LicenseCode.loadFromXmlInputStream(source, companyKey,
				publicLicenseUrl.toExternalForm());
		}
		finally {
			source.close();
		}
	}
	
	/**
	 * Contact the main license server in order to obtain a new license code for the specified
	 * company. Each licensing port is tried in turn until one provides a valid response.
	 * <p>
	 * If the specified company key is null, the "trial" or "reviewer-free" key is used for a
	 * trial/free request; otherwise the server's own company key from the system globals is used.
	 * 
	 * @param engine required for default system license functions
	 * @param companyKey the company name to use in the request
	 * @param requestTrialOrFree the flag to request a trial or free graded license if one does not exist,
	 *                           "false" for requesting a new license code
	 * @param productToLicense the type of product to get a license for
	 * @return diagnostic text message describing error, or null if success
	 */
	private static String
		reloadLicenseCodeFromPublicServerNow(Engine engine, String companyKey,
			boolean requestTrialOrFree, LicenseProduct productToLicense)
	{
		try {
			// Defer to getting the license company key from system globals if a key has not been explicitly set.
			if (companyKey == null) {
				if (requestTrialOrFree) {
				    // If we're not doing a free reviewer request, then use the "trial" key.
				    if (productToLicense != LicenseProduct.FREE_FIXED) {
				        companyKey = COMPANY_KEY_TRIAL;
				    }
				    // Otherwise use the reviewer-free key in the request.
				    else {
				        companyKey = COMPANY_KEY_FREE;
				    }
				}
				else {
					companyKey = engine.getSystemGlobals().getLicenseCompanyKey();
				}
			}

			// Identify the product in the HTTP User-Agent header
			System.setProperty("http.agent", Product.current.getUserAgent());
			String useProxyAuthentication = System.getProperty("proxyUseAuthentication");
			String proxyUser = System.getProperty("proxyUsername");
			String proxyPassword = System.getProperty("proxyPassword");
			boolean useProxy = false;
			if (BooleanUtils.toBoolean(useProxyAuthentication))
			{
				log.debug("Proxy authentication requested: " + proxyUser);
				if (proxyUser == null)
				{
					log.warn("Proxy authentication requested without username.  Ignoring proxy authentication.");
				}
				else if (proxyPassword == null)
				{
					log.warn("Proxy authentication requested without password.  Using empty password.");
					useProxy = true;
					proxyPassword = "";
				}
				else
				{
					useProxy = true;
				}
			}
			
			// Try to contact the license server on each port until we get one that works.
			StringBuffer accumulatedErrors = new StringBuffer(100);
			InputStream licenseDataStream = null;
			for (int i = 0; i < LICENSING_PORTS.length; i++) {
				URL licenseServerUrl =
					getPublicServer(engine, LICENSING_PORTS[i], companyKey, requestTrialOrFree, productToLicense.getProductToken());
				try {
					URLConnection urlConnection = licenseServerUrl.openConnection();
					
					if (useProxy)
					{
						log.debug("Using proxy authorization.");
						String login = proxyUser + ":" + proxyPassword;
						String encodedLogin = new String(Base64.encodeBase64(login.getBytes()));
						urlConnection.addRequestProperty("Proxy-Authorization", "Basic " + encodedLogin);
						log.debug("Including proxy authorization header.");
					}
					
					try {
						licenseDataStream = urlConnection.getInputStream();
						
						SmartBearUtils.setupXmlParser();
						XMLReader xmlReader = XMLReaderFactory.createXMLReader();
						xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						LicenseResponseHandler xmlHandler = new LicenseResponseHandler();
						xmlReader.setContentHandler(xmlHandler);
						xmlReader.parse(new InputSource(licenseDataStream));

						if (xmlHandler.errorMessage != null)
						{
							log.debug("License server reported an error: " + xmlHandler.errorMessage);
							throw new DataModelException("License server reported an error: " + xmlHandler.errorMessage);
						}

						String licenseList = xmlHandler.licenseList.toString();
						if (StringUtils.isNotEmpty(licenseList)) {
							String error = setLicenseCodes(engine, companyKey, licenseList);
							if (error != null) {
								throw new DataModelException("Error setting license code list: " + error);
							}
						}
						else {
							// No license list and it was requested?
							if (requestTrialOrFree) {
								return "License server denied our attempt to get a trial license code automatically.";
							}
						}

						return null; // success!
					}
					catch (SAXException ex) {
						accumulatedErrors.append(licenseServerUrl.getHost()).append(':').append(
							licenseServerUrl.getPort());
						accumulatedErrors.append(":  Invalid XML.<br>").append(ex.getMessage()).append(
							"<br>");
						log.debug("Connection to licensing server on port " + LICENSING_PORTS[i]
							+ " returned invalid XML", ex);
					} catch (IOException ex) {
						accumulatedErrors.append(licenseServerUrl.getHost()).append(':').append(
							licenseServerUrl.getPort());
						accumulatedErrors.append(":  Network IO Error.<br>").append(ex.getMessage()).append(
							"<br>");
						log.debug("Exception reading from license server on port " + LICENSING_PORTS[i]
							+ '.', ex);
					}
					finally {
						if (licenseDataStream != null) {
							licenseDataStream.close();
						}
					}
				}
				catch (IOException ex) {
					accumulatedErrors.append(licenseServerUrl.getHost()).append(':').append(
						licenseServerUrl.getPort());
					accumulatedErrors.append(":  Network IO Error.<br>").append(ex.getMessage()).append(
						"<br>");
					log.debug("Could not connect to licensing server on port " + LICENSING_PORTS[i] + ".", ex);
				}
			}

			log.debug("Licensing server could not be reached to validate license code.");
			throw new DataModelException(
				"Could not contact license server to validate license code:<br>"
					+ accumulatedErrors.toString());
		}
		catch (Throwable ex) {
			log.debug("Unable to load license codes from public web server.", ex);
			return ex.getMessage();
		}
	}

	private static URL getPublicServer(Engine engine, int port, String companyKey,
		boolean requestTrialOrFree, String productToken)
	{
		// TODO: This does not use SSL and we need it to since it gets sensitive data sometimes
		
		User admin = engine.userGetSystem();

		String adminName;
		if (admin.isRealNameConfigured()) {
			adminName = admin.getRealName();
		}
		else {
			adminName = "Administrator";
		}
		
		String safeServerGuid = StringUtils.defaultString(engine.getSystemGlobals().getServerGuid());
		int numFixedUsers = LicenseCode.getFixedSeatsInUse(engine).length;
		int numFloating = LicenseCode.getFloatingSeatsInUse(engine).length;
		int numFixedGrace = LicenseCode.getNumGraceFromNumFixed(numFixedUsers);

		// There is no floating grace license.
		StringBuilder url = new StringBuilder().append("http://").append(LICENSE_SERVER_HOST).append(
			':').append(port).append(LICENSE_SERVER_PATH).append("?key=").append(
			Strings.urlEncode(companyKey)).append("&name=").append(
			Strings.urlEncode(SmartBearUtils.getLocalHostName())).append("&system=").append(
			Strings.urlEncode(SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION + " "
				+ SystemUtils.OS_ARCH)).append("&sysguid=").append(
			Strings.urlEncode(safeServerGuid)).append("&nodeid=").append(
			engine.getSystemGlobals().getServerLicenseNodeID()).append("&build=").append(
			Product.current.getProductBuild()).append("&users=").append(
			LicenseCode.getNumUsers(engine)).append("&usersNamed=").append(numFixedUsers).append(
			"&usersActive=").append(numFloating).append("&usersNamedGrace=").append(numFixedGrace).append(
			"&usersActiveGrace=-1"); // Used to be a floating grace limit here,
		// now -1 means no floating grace.

		url.append("&adminCompany=").append(Strings.urlEncode(companyKey.trim())).append(
			"&adminName=").append(Strings.urlEncode(adminName)).append("&adminEmail=").append(
			Strings.urlEncode(admin.getEmail())).append("&adminPhone=").append(
			Strings.urlEncode(admin.getPhone()));

		if (requestTrialOrFree) {
			// When grabbing a trial or free license code, we also tell the server the identity of the product we're "first-contacting" for.
			url.append("&first-contact=1&product=" + productToken);
		}

		try {
			return new URL(url.toString());
		}
		catch (MalformedURLException ex) {
			log.error("getting public server: " + url, ex);
			return null;
		}
	}

	private final static class LicenseResponseHandler extends DefaultHandler
	{
		LicenseResponseHandler()
		{
			errorMessage = null;
			licenseList = new StringBuilder();
		}
		
		@Override
        public void startElement(String uri, String name, String qName, Attributes attrs)
		{
			if (!name.equals("license")) {
	            if (name.equals("error")) {
	            	errorMessage = attrs.getValue("message");
	            }
	            else if (name.equals("license-list")) {
					inLicenseCode = true;
				}
			}
		}

        @Override
		public void endElement(String uri, String name, String qName)
        {
			if (name.equals("license-list")) {
				inLicenseCode = false;
			}
		}

        @Override
        public void characters(char[] ch, int start, int length)
		{
			if (inLicenseCode) {
				licenseList.append(ch, start, length);
			}
		}

		String errorMessage;
		StringBuilder licenseList;
		private boolean inLicenseCode = false;
	}
	
	private static final Log licenseLog = LogFactory.getLog("com.welvitro.ccollab.license");
	private static void logLicenseEvent(String title, String login, String msg) {
		if (licenseLog.isInfoEnabled()) {
			licenseLog.info(title + " " + login + " " + msg);
		}
	}
	
	private static void processLicenseExceededAdminNotification(User user) {
		NotificationMessageFactory.sendNotifications(user.getEngine(), user, user.getEngine().userGetSystem(), null, null, 
				NotificationTemplate.TemplateType.LICENSE_USERS_EXCEEDING);
		LicenseCountReached license = user.getEngine().licenseCountReachedCreate(user.getId());
		license.save();
	}

	private static final Log log = LogFactory.getLog(LicenseManager.class);
}
