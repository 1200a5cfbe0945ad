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

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Methods for interacting with the licensing system.
 */
public final class LicenseManager {
	// Prevent this class from being instantiated
	private LicenseManager() {
	}

	private static LicenseCode cachedCurrentLicenseCode = null;
	private static long cachedCurrentLicenseTimestamp = 0;
	private static final long LICENSE_CACHE_TIMEOUT_MS = 3600000; // clear cache every hour
	private static final String COMPANY_KEY_TRIAL = "trial";
	public static final int SEATS_IN_TRIAL_PERIOD = 40;
	public static final int DAYS_IN_TRIAL_PERIOD = 30;

	private static final int[] LICENSING_PORTS = {
		80, 61238
		};

	 private static final String LICENSE_SERVER_HOST = "activation.example";
	 private static final String LICENSE_SERVER_PATH = "/contact-java.php";


	/**
	 * Checks to see if the specified user is allowed to log in according to the license limitations. Returns a non-null detailed error message if not
	 */
	public static String checkLicenseForUserLogin(User user)
	{
		LicenseCode currentLicenseCode = getStoredLicenseCode(user.getEngine());

		// If we have no current license configured in the system, do not allow login
		if (currentLicenseCode == null)
			return "This server has no currently valid license.";

		return checkLicenseForUserLogin(user, currentLicenseCode);
	}

	/**
	 * Requests a trial license code list from the public licensing server and stores it for the server
	 */
	public static String setNewTrialLicenseCode(Engine engine, LicenseProduct product)
	{
		return reloadLicenseCodeFromPublicServerNow(engine, COMPANY_KEY_TRIAL, true, product);
	}

	/**
	 * Changes the current license code list and company key for the server
	 */
	public static String setLicenseCodes(Engine engine, String companyKey, String licenseCodeList)
	{
		// Decode the license code list
		LicenseCode license;
		try {
			license = LicenseCode.loadFromRawLicenseData4(companyKey, licenseCodeList, engine.getSystemGlobals().getServerLicenseNodeID(),
					engine.getSystemGlobals().getLicenseHostname(), engine.getSystemGlobals().getLicenseSystem());
		} catch (LicenseDecodingException e) {
			// The signature check failed or the data was malformed.
			return e.getMessage();
		}

		// check for license validity (is the server keyed to match the code?)
		String result = license.checkValid();
		if (result != null)
			return "License Error: " +  result;		// return results from the sub test

		// check for license expiration (is the license still valid date-wise?)
		result = license.checkExpired();
		if (result != null)
			return "License Error: " +  result;		// return results from the sub test

		// Everything checks out; save the license
		storeLicenseCode(engine, license, licenseCodeList);

		// Success
		return null;
	}

	/**
	 * Sets the company key and reacquires the license for it: first from the local license file, then from the public
	 * licensing server, and finally from the local trial license file. The license found is validated and stored.
	 * Returns null if successful, or an error message if all of these fail.
	 */
	public static String setCompanyKeyAndReacquireLegacy(Engine engine, String companyKey)
	{
		invalidateCurrentLicenseCodeCache();

		LicenseCode license = null;

		// Step 1: Try to load a legacy file from local file system. If not, then exception out.
		try {
			license = loadLicenseCodeFromDisk(companyKey, false);
		} catch (Exception e) {
			return e.getMessage();
		}
		
		if (license == null)
		{
			// Step 2: Try to reacquire the license list from the company-key-based public licensing server, if it exists
			try {
				license = loadLicenseCodeFromPublicServerLegacy(engine, companyKey);
			} catch (Exception e) {

				// we failed to load a standard license from the remote server, and will now
				// do a trial license from a local file, to ensure a working server.
				// if there is no trial file either, report only the server error
				
				try {
					license = loadLicenseCodeFromDisk(companyKey, true);
				} catch (Exception e2) {
					return e.getMessage() + "\n\n" + e2.getMessage();
				}
				
				if (license == null) {
					return e.getMessage();
				}
			}
		}

		// Check the license's validity
		String result = license.checkValid();
		if (result != null)
			return "Error with license from: " + license.getOrigin() + ": " + result;		// return results from the sub test

		// check for license expiration (is the license still valid date-wise?)
		result = license.checkExpired();
		if (result != null)
			return "Error with license from: " + license.getOrigin() + ": " +  result;		// return results from the sub test

		storeLicenseCode(engine, license, "");

		// Success
		return null;
	}

	/**
	 * Loads the stored license code directly from the system globals in the database, bypassing the usual caches.
	 * The engine caches are purged afterwards.
	 *
	 * Returns the license code, or null if it could not be loaded.
	 */
	public static LicenseCode getStoredLicenseCodeBootstrapped(Engine engine)
	{
		try
		{
			ICollaboratorStoredProcedures procs = engine.getImplData().getStoredProcedures();

			// Get the system globals needed for decoding the license code (including license node ID from the previous system setup)
			String licenseCompanyKey = StringUtils.defaultString(procs.querySystemGlobalString("license-company-key"));

			String licenseList = StringUtils.defaultString(procs.querySystemGlobalStringBig("license-list"));
			String serverGuid = StringUtils.defaultString(procs.querySystemGlobalString("server-guid"));

			String licenseHostname = StringUtils.defaultString(procs.querySystemGlobalString("license-hostname"));
			String licenseSystem = StringUtils.defaultString(procs.querySystemGlobalString("license-system"));

			return LicenseCode.loadFromRawLicenseData4(licenseCompanyKey, licenseList, LicenseCode40.getNodeIdFromBytes(Hashing
					.getBytesFromHex(serverGuid)), licenseHostname, licenseSystem);
		}
		catch (Throwable e)
		{
			log.warn("Unable to get stored license code through bootstrapped technique", e);
			return null;
		} finally {
			engine.purgeCaches(true);
		}
	}

	/**
	 * Gets the current stored license code for the system (whole list). Returns null if there is no license set, or it can't be loaded.
	 */
	public static synchronized LicenseCode getStoredLicenseCode(Engine engine)
	{
		final TimingLogger timing = new TimingLogger(log, "LicenseCode.getStoredLicenseCode took {0}.", 1000);
		timing.start();

		// Run through the cache -- reload it if nothing is cached or an hour has elapsed
		if (cachedCurrentLicenseCode == null
			|| System.currentTimeMillis() - cachedCurrentLicenseTimestamp > LICENSE_CACHE_TIMEOUT_MS)
		{
			LicenseCode license = null;

			// Try to load v4.0 style license
			try {
				license = LicenseCode.loadFromEngineDataStore4(engine);
			}
			catch (LicenseDecodingException e) {
				log.debug("Error loading v4.0-style license; falling back to original license: ", e);
			}

			// didn't load anything v4.0 style, so load original license:
			if (license == null)
				license = LicenseCode.loadFromEngineDataStore(engine);

			// If the license is not valid, then fall back on returning a null.
			if (license.checkValid() != null)
				return null;

			// Save it to the cache
			cachedCurrentLicenseCode = license;
			cachedCurrentLicenseTimestamp = System.currentTimeMillis();
		}

		timing.stop();
		return cachedCurrentLicenseCode;
	}

	/**
	 * Clears the cached license code so it is reloaded on next access
	 */
	private static synchronized void invalidateCurrentLicenseCodeCache()
	{
		cachedCurrentLicenseCode = null;
	}


	/**
	 * Returns the license warning string to use in the header, or null if no warnings apply
	 */
	public static String getLicenseWarning(Engine engine)
	{
		LicenseCode code = getStoredLicenseCode(engine);
		if (code == null)
			return "&nbsp;&nbsp;<b>&mdash;&mdash; THIS IS AN UNLICENSED SERVER &mdash;&mdash;</b>";

		long daysUntilExpired = 1 + ((code.getExpirationDate().getTime() - System.currentTimeMillis()) / 86400000);
		String daysUntilExpiredString = daysUntilExpired > 1 ? ("in " + daysUntilExpired + " days") : "TODAY";

		if (daysUntilExpired <= 0)
			return "&nbsp;&nbsp;<b>&mdash;&mdash; <span style=\"color: #900;\">LICENSE HAS EXPIRED</span> &mdash;&mdash;</b>";
		else if (code.isTrial())
			return "&nbsp;&nbsp;<b>&mdash;&mdash; EVALUATION COPY &mdash; <span style=\"color: #900;\">Expires "
				+ daysUntilExpiredString + "</span> &mdash;&mdash;</b>";
		else if (daysUntilExpired < 60)
			return "&nbsp;&nbsp;<b>&mdash;&mdash; License expires " + daysUntilExpiredString + " &mdash;&mdash;</b>";
		else if (!code.isTrial() && engine.isDatabaseTrialOnly())
			return "&nbsp;&nbsp;<b>&mdash;&mdash; <span style=\"color: #900;\">This licensed server is "
				+ "running with a trial-only database</span> &mdash;&mdash;</b>";
		else
			return null;
	}

	/**
	 * Attempts to load a license code from the public licensing server for the company key specified as parameter 1.
	 * If successful, saves it to the database. Returns null if sucessful, an error message if failure
	 */
	public static String reloadLicenseCodeFromPublicServer(Engine engine, String companyKey)
	{
		// honour the policy setting that disables contacting the licensing server
		if (!canPhoneHome())
			return "Automatic license reloading has been disabled";

		String result = reloadLicenseCodeFromPublicServerNow(engine, companyKey, false, LicenseProduct.COLLAB_FIXED);
		return result;
	}

	/**
	 * Returns false if contacting the licensing server has been disabled through a system property.
	 * This is a policy function that allows administrators to make this front server "dark" to the outside world.
	 */
	public static boolean canPhoneHome()
	{
		return StringUtils.isBlank(System.getProperty("com.welvitro.ccollab.license.noperiodicupdate", ""));
	}


	// -----------------  Internals ----------------

	// Returns method applies only for ordinary users. Never returns an error for a system administrator
	private static String checkLicenseForUserLogin(User user, LicenseCode license)
	{
		// If this user is an administrator, then give them passage
		if (user.isSystemAdministrator())
			return null;

		// do various checks
		String error = license.checkValid();
		if (error == null)
			error = license.checkExpired();
		if (error == null)
			error = license.checkIllegalUpgrade();
		if (error == null)
			error = license.checkExceededForUser(user);

		return error;
	}


	/**
	 * Sets the license code in the engines-wide information store, and purges the cache
	 * @param engine
	 * @param license
	 * @param licenseCodeList
	 */
	private static void storeLicenseCode(Engine engine, LicenseCode license, String licenseCodeList) {
		license.storeToEngineDataStore(engine);
		engine.getSystemGlobals().setLicenseList(licenseCodeList);
		invalidateCurrentLicenseCodeCache();
		Product.setFeatures(getStoredLicenseCode(engine).getProductFeatures());
		engine.getSystemGlobals().onFeatureChanged();
	}


	// Load the license code from a classpath resource; the trial file if checkTrial is set, else the license file.
	// Returns null if the resource does not exist.
	private static LicenseCode loadLicenseCodeFromDisk(String companyKey, boolean checkTrial) throws IOException, SAXException, DataModelException
	{
		ClassLoader loader = LicenseCode.class.getClassLoader();
		String filename = checkTrial ? "ccollab-trial.txt" : "ccollab-license.txt";
		URL resourceUrl = loader.getResource(filename);
		if (resourceUrl == null)
			return null;

		InputStream inputStream = resourceUrl.openStream();

		try {
			return LicenseCode.loadFromXmlInputStream(inputStream, companyKey, resourceUrl.toExternalForm());
		}
		finally {
			inputStream.close();
		}
	}

	/**
	 * Connects via HTTP to the public license server to get the license code for the specified company key, trying each licensing port in turn.
	 * Throws an exception with an error message listing each port that was tried and what type of error occurred with each one
	 */
	private static LicenseCode loadLicenseCodeFromPublicServerLegacy(Engine engine, String companyKey)
		throws IOException, SAXException, DataModelException
	{
		System.setProperty("http.agent", Product.current.getUserAgent());

		String useProxyAuthentication = System.getProperty("proxyUseAuthentication");
		String proxyUser = System.getProperty("proxyUsername");
		String proxyPassword = System.getProperty("proxyPassword");

		boolean useProxy = false;
		if (BooleanUtils.toBoolean(useProxyAuthentication)) {
			log.debug("Proxy authentication requested: " + proxyUser);
			if (proxyUser == null)
				log.warn("Proxy authentication requested without username.  Ignoring proxy authentication.");
			else if (proxyPassword == null) {
				log.warn("Proxy authentication requested without password.  Using empty password.");
				useProxy = true;
				proxyPassword = "";
			}
			else
				useProxy = true;
		}

		StringBuffer accumulatedErrors = new StringBuffer(100);
		InputStream licenseDataStream = null;
		for (int i = 0; i < LICENSING_PORTS.length; i++) {
			URL licenseServerUrl = getPublicServer(engine, LICENSING_PORTS[i], companyKey, false, "collab");
			String origin = licenseServerUrl.getProtocol() + "://" + licenseServerUrl.getHost() + ":" +
				licenseServerUrl.getPort() + licenseServerUrl.getPath();

			try {
				URLConnection urlConnection = licenseServerUrl.openConnection();

				if (useProxy) {
					log.debug("Using proxy authorization.");
					String login = proxyUser + ":" + proxyPassword;
					String encodedLogin = new String(Base64.encodeBase64(login.getBytes()));
					urlConnection.addRequestProperty("Proxy-Authorization", "Basic " + encodedLogin);
					log.debug("Including proxy authorization header.");
				}

				try {
					licenseDataStream = urlConnection.getInputStream();
					return LicenseCode.loadFromXmlInputStream(licenseDataStream, companyKey, origin);
				}
				catch (SAXException e) {
					accumulatedErrors.append(licenseServerUrl.getHost()).append(':').append(licenseServerUrl.getPort());
					accumulatedErrors.append(":  Invalid XML.<br>").append(e.getMessage()).append("<br>");
					log.debug("Connection to licensing server on port " + LICENSING_PORTS[i] + " returned invalid XML", e);
				}
				catch (IOException e) {
					accumulatedErrors.append(licenseServerUrl.getHost()).append(':').append(licenseServerUrl.getPort());
					accumulatedErrors.append(":  Network IO Error.<br>").append(e.getMessage()).append("<br>");
					log.debug("Exception reading from license server on port " + LICENSING_PORTS[i] + '.', e);
				}
				finally {
					if (licenseDataStream != null) {
						licenseDataStream.close();
					}
				}
			}
			catch (IOException ioe) {
				accumulatedErrors.append(licenseServerUrl.getHost()).append(':').append(licenseServerUrl.getPort());
				accumulatedErrors.append(":  Network IO Error.<br>").append(ioe.getMessage()).append("<br>");
				log.debug("Could not connect to licensing server on port " + LICENSING_PORTS[i] + ".", ioe);
			}
		}

		log.error("Licensing server could not be reached to validate license code.");
		throw new DataModelException("Could not contact license server to validate license code:<br>" + accumulatedErrors.toString());
	}


	/**
	 * Requests the license code list from the public licensing server and stores it.
	 * @param engine
	 * @param companyKey
	 * @param requestTrial
	 * @param product
	 * @return null if successful, an error message otherwise
	 */
	private static String reloadLicenseCodeFromPublicServerNow(Engine engine, String companyKey, boolean requestTrial, LicenseProduct product)
	{
		try {
			System.setProperty("http.agent", Product.current.getUserAgent());
			String useProxyAuthentication = System.getProperty("proxyUseAuthentication");
			String proxyUser = System.getProperty("proxyUsername");
			String proxyPassword = System.getProperty("proxyPassword");

			boolean useProxy = false;
			if (BooleanUtils.toBoolean(useProxyAuthentication)) {
				log.debug("Proxy authentication requested: " + proxyUser);
				if (proxyUser == null)
					log.warn("Proxy authentication requested without username.  Ignoring proxy authentication.");
				else if (proxyPassword == null) {
					log.warn("Proxy authentication requested without password.  Using empty password.");
					useProxy = true;
					proxyPassword = "";
				}
				else
					useProxy = true;
			}

			StringBuffer accumulatedErrors = new StringBuffer(100);
			InputStream licenseDataStream = null;
			if (companyKey == null)
				companyKey = requestTrial ? COMPANY_KEY_TRIAL : engine.getSystemGlobals().getLicenseCompanyKey();


			for (int i = 0; i < LICENSING_PORTS.length; i++) {
				URL licenseServerUrl = getPublicServer(engine, LICENSING_PORTS[i], companyKey, requestTrial, product.getProductToken());

				try {
					URLConnection urlConnection = licenseServerUrl.openConnection();

					if (useProxy) {
						log.debug("Using proxy authorization.");
						String login = proxyUser + ":" + proxyPassword;
						String encodedLogin = new String(Base64.encodeBase64(login.getBytes()));
						urlConnection.addRequestProperty("Proxy-Authorization", "Basic " + encodedLogin);
						log.debug("Including proxy authorization header.");
					}

					try {
						licenseDataStream = urlConnection.getInputStream();

						// Use an XML handler to load the license list from licensing server
						SmartBearUtils.setupXmlParser();
						XMLReader xmlReader = XMLReaderFactory.createXMLReader();
						xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						LicenseResponseHandler xmlHandler = new LicenseResponseHandler();
						xmlReader.setContentHandler(xmlHandler);
						xmlReader.parse(new InputSource(licenseDataStream));

						// Check error code - had a valid XML, but the server reported an error
						if (xmlHandler.errorMessage != null)
						{
							log.debug("License server reported an error: " + xmlHandler.errorMessage);
							throw new DataModelException("License server reported an error: " + xmlHandler.errorMessage);
						}

						// Recover the hopefully valid license list
						String licenseList = xmlHandler.licenseList.toString();
						if (StringUtils.isNotEmpty(licenseList)) {
							String error = LicenseManager.setLicenseCodes(engine, companyKey, licenseList);
							if (error != null)
								throw new DataModelException("Error setting license code list: " + error);
						}
						else {
							if (requestTrial)
								return "License server denied our attempt to get a trial license code automatically.";
						}
						
						// success
						return null;
					}
					catch (SAXException e) {
						accumulatedErrors.append(licenseServerUrl.getHost()).append(':').append(licenseServerUrl.getPort());
						accumulatedErrors.append(":  Invalid XML.<br>").append(e.getMessage()).append("<br>");
						log.debug("Connection to licensing server on port " + LICENSING_PORTS[i] + " returned invalid XML", e);
					}
					catch (IOException e) {
						accumulatedErrors.append(licenseServerUrl.getHost()).append(':').append(licenseServerUrl.getPort());
						accumulatedErrors.append(":  Network IO Error.<br>").append(e.getMessage()).append("<br>");
						log.debug("Exception reading from license server on port " + LICENSING_PORTS[i] + '.', e);
					}
					finally {
						if (licenseDataStream != null) {
							licenseDataStream.close();
						}
					}
				}
				catch (IOException ioe) {
					accumulatedErrors.append(licenseServerUrl.getHost()).append(':').append(licenseServerUrl.getPort());
					accumulatedErrors.append(":  Network IO Error.<br>").append(ioe.getMessage()).append("<br>");
					log.debug("Could not connect to licensing server on port " + LICENSING_PORTS[i] + ".", ioe);
				}
			}

			log.debug("Licensing server could not be reached to validate license code.");
			throw new DataModelException("Could not contact license server to validate license code:<br>" + accumulatedErrors.toString());
		}
		catch (Throwable e) {
			log.debug("Unable to load license codes from public web server.", e);
			return e.getMessage();
		}
	}


	// Builds the licensing server URL for the given port, carrying basic data about this server
	private static URL getPublicServer(Engine engine, int port, String companyKey, boolean requestTrial, String productToken)
	{
		// Send basic data about the server, such as number of users and so on, to the licensing server
		User admin = engine.userGetSystem();
		String safeServerGuid = StringUtils.defaultString(engine.getSystemGlobals().getServerGuid());
		int numFixedUsers = LicenseCode.getFixedSeatsInUse(engine).length;
		int numFloating = LicenseCode.getFloatingSeatsInUse(engine).length;
		int numFixedGrace = LicenseCode.getNumGraceFromNumFixed(numFixedUsers);
		String url = "http://" + LICENSE_SERVER_HOST + ":" + port + LICENSE_SERVER_PATH
			+ "?key=" + Strings.urlEncode(companyKey)
			+ "&name=" + Strings.urlEncode(SmartBearUtils.getLocalHostName())
			+ "&system=" + Strings.urlEncode(SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION + " " + SystemUtils.OS_ARCH)
			+ "&sysguid=" + Strings.urlEncode(safeServerGuid)
			+ "&nodeid=" + engine.getSystemGlobals().getServerLicenseNodeID()
			+ "&build=" + Product.current.getProductBuild()
			+ "&users=" + LicenseCode.getNumUsers(engine)
			+ "&usersNamed=" + numFixedUsers
			+ "&usersActive=" + numFloating
			+ "&usersNamedGrace=" + numFixedGrace
			+ "&usersActiveGrace=-1"
			+ "&adminCompany=" + Strings.urlEncode(companyKey.trim())
			+ "&adminName=" + Strings.urlEncode(admin.getDisplayName())
			+ "&adminEmail=" + Strings.urlEncode(admin.getEmail())
			+ "&adminPhone=" + Strings.urlEncode(admin.getPhone());

		if (requestTrial)
			url += "&first-contact=1&product=" + productToken;

		// Return the URL object
		try {
			return new URL(url);
		}
		catch (MalformedURLException e) {
			log.error("getting public server: " + url, e);
			return null;
		}
	}


	// ----------------  XML event handler class  --------------------

	/**
	 * Collects the license-list text and any error message from the licensing server's response.
	 */
	private static final class LicenseResponseHandler extends DefaultHandler {
		String errorMessage;
		StringBuilder licenseList;

		public LicenseResponseHandler()
		{
			errorMessage = null;
			licenseList = new StringBuilder();
		}

		@Override
		public void startElement(String uri, String name, String qName, Attributes attrs) throws SAXException {
			if (name.equals("license")) {
				// individual license elements are not needed here
			}
			else if (name.equals("error"))
				errorMessage = attrs.getValue("message");
			else if(name.equals("license-list")) {
				inLicenseCode = true;
			}
		}


		@Override
		public void endElement(String uri, String name, String qName) throws SAXException {
			if(name.equals("license-list")) {
				inLicenseCode = false;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if(inLicenseCode) {
				licenseList.append(ch, start, length);
			}
		}

		private boolean inLicenseCode;

        {
            inLicenseCode = false;
        }

	}

	private static final Log log = LogFactory.getLog(LicenseManager.class);
}
