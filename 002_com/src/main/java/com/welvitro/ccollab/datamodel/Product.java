package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise;
import com.welvitro.ccollab.datamodel.manager.FeatureSetFree;
import com.welvitro.ccollab.datamodel.manager.FeatureSetProfessional;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Product build, branding and compatibility information, loaded from the product.build.properties,
 * product.branding.properties and product.compatibility.properties resources.
 */
public class Product
{
	/** log */
	private static final Log log = LogFactory.getLog(Product.class);

	/** url to repository of earlier product installers */
	private static final String DEFAULT_PRODUCT_INSTALLER_ARCHIVE_URL = "http://vendor.example/installer-archive";

	// ---------------------------------------------------------------------
	// config file locations

	private static final String DEFAULT_PRODUCT_BUILD_PROPERTIES = "com/welvitro/product.build.properties";
	private static final String DEFAULT_PRODUCT_BRANDING_PROPERTIES = "com/welvitro/product.branding.properties";
	private static final String DEFAULT_PRODUCT_COMPATIBILITY_PROPERTIES = "com/welvitro/product.compatibility.properties";

	// ---------------------------------------------------------------------
	// keys for product.build.properties

	private static final String KEY_BUILD_PRODUCT_ALLOWED_TOKEN = "product.allowed.token";

	/** key = product.stage */
	private static final String KEY_BUILD_PRODUCT_STAGE = "product.stage";

	/** key = product.version.major */
	private static final String KEY_BUILD_PRODUCT_VERSION_MAJOR = "product.version.major";

	/** key = product.version.minor */
	private static final String KEY_BUILD_PRODUCT_VERSION_MINOR = "product.version.minor";

	/** key = product.version.service */
	private static final String KEY_BUILD_PRODUCT_VERSION_SERVICE = "product.version.service";

	/** key = product.version.qualifier */
	private static final String KEY_BUILD_PRODUCT_VERSION_QUALIFIER = "product.version.qualifier";

	/** key = product.version.date */
	private static final String KEY_BUILD_PRODUCT_VERSION_DATE = "product.version.date";

	/** key = product.internal.build.label */
	private static final String KEY_BUILD_PRODUCT_INTERNAL_BUILD_LABEL = "product.internal.build.label";

	/** key = product.version.scm */
	private static final String KEY_BUILD_PRODUCT_VERSION_SCM = "product.version.scm";

	// ---------------------------------------------------------------------
	// keys for product.branding.properties

	/** key = product.url */
	private static final String KEY_BRANDING_PRODUCT_URL = "product.url";

	/** key = product.name */
	private static final String KEY_BRANDING_PRODUCT_NAME = "product.name";

	/** key = product.support.email */
	private static final String KEY_BRANDING_PRODUCT_SUPPORT_EMAIL = "product.support.email";

	/** key = product.support.phone */
	private static final String KEY_BRANDING_PRODUCT_SUPPORT_PHONE = "product.support.phone";

	/** key = product.sales.email */
	private static final String KEY_BRANDING_PRODUCT_SALES_EMAIL = "product.sales.email";

	/** key = product.sales.phone */
	private static final String KEY_BRANDING_PRODUCT_SALES_PHONE = "product.sales.phone";

	/** key = product.company.name.legal */
	private static final String KEY_BRANDING_PRODUCT_COMPANY_NAME_LEGAL = "product.company.name.legal";

	/** key = product.company.name */
	private static final String KEY_BRANDING_PRODUCT_COMPANY_NAME = "product.company.name";

	/** key = product.company.url */
	private static final String KEY_BRANDING_PRODUCT_COMPANY_URL = "product.company.url";

	// ---------------------------------------------------------------------
	// keys for product.compatibility.properties

	/** key = javaclient.build.minimum */
	private static final String KEY_COMPATIBILITY_JAVACLIENT_BUILD_MINIMUM = "javaclient.build.minimum";

	/** key = gordo.build.current */
	private static final String KEY_COMPATIBILITY_GORDO_BUILD_CURRENT = "gordo.build.current";

	/** key = gordo.build.minimum */
	private static final String KEY_COMPATIBILITY_GORDO_BUILD_MINIMUM = "gordo.build.minimum";

	/** key = javaserver.build.minimum */
	private static final String KEY_COMPATIBILITY_JAVASERVER_BUILD_MINIMUM = "javaserver.build.minimum";

	/**
	 * Compared with equals against the stage value, so a missing product.stage counts as neither
	 * production nor development.
	 */
	private static final Object BUILD_STAGE_PRODUCTION = "final";

	private static final Object BUILD_STAGE_DEVELOPMENT = "development";

	/** Edition used when no product token matches */
	private static final IFeatures DEFAULT_EDITION = FeatureSetEnterprise.SINGLETON;

	/** first server build that supports login tickets */
	private static final int SERVER_BUILD_TICKETS_ENABLED = 6014;
	
	/**
	 * Starts high so tickets read as enabled until setCachedServerVersion stores the real server
	 * build. Volatile because it is set and read without locking.
	 */
	private volatile int cachedServerVersion = 99999;

	/**
	 * Null until setCachedLoginTicketId is called.
	 */
	private volatile String cachedLoginTicketId = null;
	
	// ---------------------------------------------------------------------

	/** configuration data */
	private final Properties configuration;

	// ---------------------------------------------------------------------

	static Date parseAntDateTimeStamp(String yyyymmddhhmm)
	{
		// Accepts only a 12-character yyyyMMddHHmm stamp; any other input gives null.
		if ((yyyymmddhhmm == null) || (yyyymmddhhmm.length() != 12))
			return null;

		// The pattern only checks that all 12 characters are digits; field ranges are left to
		// SimpleDateFormat.
		if (!PATTERN_PACKED_DATE_YYYYMMDD.matcher(yyyymmddhhmm).matches())
			return null;

		try
		{
			// A new formatter per call, since SimpleDateFormat is not thread-safe and this is
			// reached through the shared instance.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			return sdf.parse(yyyymmddhhmm);
		}
		catch (final ParseException ex)
		{
			// Callers treat null as "no usable date".
			return null;
		}
	}

	/**
	 * Declared before the static block below, so it is initialized before current is built.
	 */
	private static final Pattern PATTERN_PACKED_DATE_YYYYMMDD = Pattern
			.compile("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)");

	public static final Product current;

	/**
	 * Runs before featuresCache and FEATURES_LIST further down are assigned, so the constructor
	 * must not depend on them, for example through getFeatures().
	 */
	static
	{
		current = new Product();
	}

	/**
	 * Loads the three default class-path resources.
	 */
	Product()
	{
		this(DEFAULT_PRODUCT_BUILD_PROPERTIES, DEFAULT_PRODUCT_BRANDING_PROPERTIES,
		    DEFAULT_PRODUCT_COMPATIBILITY_PROPERTIES);
	}

	public Product(String build, String branding, String compatibility)
	{
		// Chained defaults: a lookup in the build set falls back to branding, then to
		// compatibility, so a key in an earlier file wins.
		final Properties p_compatibility = new Properties();
		final Properties p_branding = new Properties(p_compatibility);
		final Properties p_build = new Properties(p_branding);

		try
		{
			// Each resource must exist; getResourceAsStream returns null for a missing one.
			loadAndClose(p_build, getClass().getClassLoader().getResourceAsStream(build));
			loadAndClose(p_branding, getClass().getClassLoader().getResourceAsStream(branding));
			loadAndClose(p_compatibility, getClass().getClassLoader().getResourceAsStream(compatibility));
		}
		catch (final IOException ex)
		{
			// Only logs; loads after the failing one are skipped and getters fall back to their
			// defaults.
			log.fatal("Could not initialize product configuration data.", ex);
		}
		this.configuration = p_build;
	}

	private static void loadAndClose(Properties props, InputStream in) throws IOException
	{
		try
		{
			props.load(in);
		}
		finally
		{
			if (in != null)
				in.close();
		}
	}

	/**
	 * Missing keys (parseInt(null)) and non-numeric values both yield defaultValue.
	 */
	private int getInt(String key, int defaultValue)
	{
		try
		{
			return Integer.parseInt(this.configuration.getProperty(key));
		}
		catch (final Exception e)
		{
			return defaultValue;
		}
	}

	public int getProductBuild()
	{
		// The build number is the service version; 8500 when unset or unparsable.
		return getInt(KEY_BUILD_PRODUCT_VERSION_SERVICE, 8500);
	}

	public void setCachedServerVersion(int serverBuild)
	{
		cachedServerVersion = serverBuild;
	}

	/**
	 * Determines whether tickets are enabled on the server; assumes cachedServerVersion has been properly initialized
	 *
	 * @return true if the cached server build supports tickets
	 */
	public boolean areTicketsEnabledOnServer()
	{
		// Internal dev mode always reports tickets as disabled.
		if (SmartBearUtils.INTERNAL_DEV_MODE)
			return false;

		// For example, server build 6014 enables tickets and 6013 does not.
		return cachedServerVersion >= Product.SERVER_BUILD_TICKETS_ENABLED;
	}
	
	public void setCachedLoginTicketId(String cachedLoginTicket) {
		this.cachedLoginTicketId = cachedLoginTicket;
	}
	
	public String getCachedLoginTicketId() {
		return this.cachedLoginTicketId;
	}
	

	public String getProductInternalBuildLabel()
	{
		return configuration.getProperty(KEY_BUILD_PRODUCT_INTERNAL_BUILD_LABEL);
	}

	/**
	 * @return Date that product was built.
	 */
	public Date getProductBuildDate()
	{
		final String dateString = configuration.getProperty(KEY_BUILD_PRODUCT_VERSION_DATE);
		final Date result = parseAntDateTimeStamp(dateString);
		if (result == null)
		{
			log.fatal("Cannot load product build date.  key=" + KEY_BUILD_PRODUCT_VERSION_DATE + "; value="
			    + dateString);
			return Engine.MAX_DATABASE_DATE; // let system continue running
		}
		return result;
	}

	/**
	 * @return the product's build stage, e.g. "final" or "development"
	 */
	public String getProductStage()
	{
		return configuration.getProperty(KEY_BUILD_PRODUCT_STAGE);
	}

	/**
	 * @return List of comma-separated strings that identify which Collaborator Edition strings are supported by this
	 *         server.
	 */
	public String getProductAllowedToken()
	{
		// a system property of the same name overrides the configured value
		return System.getProperty("product.allowed.token", configuration.getProperty(KEY_BUILD_PRODUCT_ALLOWED_TOKEN));
	}

	/**
	 * Binary decision about the intended use of the product.
	 *
	 * @return true if this product is intended for deployment as a final, shipped binary
	 */
	public boolean isProduction()
	{
		// Internal dev mode always reports non-production, so version strings carry the stage.
		if (SmartBearUtils.INTERNAL_DEV_MODE)
			return false;

		return BUILD_STAGE_PRODUCTION.equals(getProductStage());
	}

	/**
	 * @return true if this product is still under development. Use this instead of isProduction() for runtime tests about whether to perform extra
	 *         debug work
	 */
	public boolean isDevelopment()
	{
		return BUILD_STAGE_DEVELOPMENT.equals(getProductStage());
	}

	/**
	 * @return a url that returns a list of installers for all released versions of the product.
	 */
	public String getProductInstallerArchiveUrl()
	{
		return DEFAULT_PRODUCT_INSTALLER_ARCHIVE_URL;
	}

	public int getMinimumJavaServerBuild()
	{
		// 99999 when the key is missing or unparsable.
		return getInt(KEY_COMPATIBILITY_JAVASERVER_BUILD_MINIMUM, 99999);
	}

	public int getGordoBuild()
	{
		return getInt(KEY_COMPATIBILITY_GORDO_BUILD_CURRENT, 99999);
	}

	public int getMinimumGordoBuild()
	{
		return getInt(KEY_COMPATIBILITY_GORDO_BUILD_MINIMUM, 99999);
	}

	public int getMinimumJavaClientBuild()
	{
		return getInt(KEY_COMPATIBILITY_JAVACLIENT_BUILD_MINIMUM, 99999);
	}

	/**
	 * @return version info as major.minor.service
	 */
	private String getVersionInfo()
	{
		// For example, major 10, minor 1 and service 8500 give "10.1.8500"; any missing part shows
		// as 99999.
		final int majorVersion = getInt(KEY_BUILD_PRODUCT_VERSION_MAJOR, 99999);
		final int minorVersion = getInt(KEY_BUILD_PRODUCT_VERSION_MINOR, 99999);
		final int serviceVersion = getInt(KEY_BUILD_PRODUCT_VERSION_SERVICE, 99999);
		final StringBuilder result = new StringBuilder();
		result.append(majorVersion);
		result.append('.');
		result.append(minorVersion);
		result.append('.');
		result.append(serviceVersion);
		return result.toString();
	}

	public String getCommunityPageUrl()
	{
		final int majorVersion = getInt(KEY_BUILD_PRODUCT_VERSION_MAJOR, 99999);
		final int minorVersion = getInt(KEY_BUILD_PRODUCT_VERSION_MINOR, 99999);
		return getFeatures().getCommunityPageURL(majorVersion, minorVersion);

	}

	/**
	 * Build versions have a set of attributes:
	 * <ul>
	 * <li>major-version
	 * <li>minor-version
	 * <li>service-version
	 * </ul>
	 *
	 * @return version, followed by the build qualifier if set and the build stage if not a production build
	 */
	public String getRawVersion()
	{
		// Builds the same string as getProductVersion; keep the two in step.
		final StringBuilder result = new StringBuilder();
		result.append(getVersionInfo());
		final String buildVersionQualifier = configuration.getProperty(KEY_BUILD_PRODUCT_VERSION_QUALIFIER, "");
		// A qualifier still starting with "${" is treated as unset; qualifier 3 turns "10.1.8500"
		// into "10.1.8500.3".
		if (StringUtils.isNotEmpty(buildVersionQualifier) && (false == buildVersionQualifier.startsWith("${")))
		{
			result.append('.');
			result.append(buildVersionQualifier);
		}
		// Non-production builds append the stage, e.g. " (development)"; a missing stage appends "
		// (null)".
		if (false == isProduction())
		{
			result.append(" (");
			result.append(getProductStage());
			result.append(')');
		}
		return result.toString();
	}

	/**
	 * Returns product version without build-qualifier and development-stage.
	 */
	public String getProductVersionNumber()
	{
		return getVersionInfo();
	}

	/** @return true if the product version's major version is greater-than or equal to the parameter */
	public boolean isMajorVersionOrGreater(final int testMajorVersion)
	{
		final int majorVersion = getInt(KEY_BUILD_PRODUCT_VERSION_MAJOR, 99999);
		return (majorVersion >= testMajorVersion);
	}

	/**
	 * @return build information for products that support SCM continuous integration efforts
	 */
	public String getProductVersionScm()
	{
		return configuration.getProperty(KEY_BUILD_PRODUCT_VERSION_SCM);
	}

	/**
	 * @return the product version number, followed by the build qualifier if set and the build stage if not a
	 *         production build
	 */
	public String getProductVersion()
	{
		final StringBuilder result = new StringBuilder(getProductVersionNumber());
		final String buildVersionQualifier = configuration.getProperty(KEY_BUILD_PRODUCT_VERSION_QUALIFIER, "");
		if (StringUtils.isNotEmpty(buildVersionQualifier) && (false == buildVersionQualifier.startsWith("${")))
		{
			result.append('.');
			result.append(buildVersionQualifier);
		}
		if (false == isProduction())
		{
			result.append(" (");
			result.append(getProductStage());
			result.append(')');
		}
		return result.toString();
	}

	public String getDisplayProductVersion()
	{
		return "v" + getProductVersion();
	}

	/**
	 * @return product name. The Product Name is the Edition's name, if we have one, or falls back to the branding
	 *         property.
	 */
	public String getProductName()
	{
		// The edition's name wins; the branding property, then "Collaborator", are used only when
		// getName returns null.
		String name = getFeatures().getName();
		if (name == null)
		{
			name = configuration.getProperty(KEY_BRANDING_PRODUCT_NAME, "Collaborator");
		}
		return name;
	}

	/**
	 * @return the product name followed by the product version
	 */
	public String getUserAgent()
	{
		return getProductName() + " " + getProductVersion();
	}

	/**
	 * @return product Internet url
	 */
	public String getProductUrl()
	{
		return configuration.getProperty(KEY_BRANDING_PRODUCT_URL, "http://www.vendor.example");
	}

	/**
	 * @return Support e-mail for this product
	 */
	public String getProductSupportEmail()
	{
		return configuration.getProperty(KEY_BRANDING_PRODUCT_SUPPORT_EMAIL, "support@vendor.example");
	}

	/**
	 * @return Support phone number for this product
	 */
	public String getProductSupportPhone()
	{
		return configuration.getProperty(KEY_BRANDING_PRODUCT_SUPPORT_PHONE, "555.555.0100");
	}

	/**
	 * @return Sales e-mail for this product
	 */
	public String getProductSalesEmail()
	{
		return configuration.getProperty(KEY_BRANDING_PRODUCT_SALES_EMAIL, "sales@vendor.example");
	}

	/**
	 * @return Sales phone number for this product
	 */
	public String getProductSalesPhone()
	{
		return configuration.getProperty(KEY_BRANDING_PRODUCT_SALES_PHONE, "555.555.0101");
	}

	/**
	 * @return the full corporate name
	 */
	public String getCompanyLegalName()
	{
		return configuration.getProperty(KEY_BRANDING_PRODUCT_COMPANY_NAME_LEGAL, "Example Vendor, Inc.");
	}

	/**
	 * @return the short name used to describe the company
	 */
	public String getCompanyNormalName()
	{
		return configuration.getProperty(KEY_BRANDING_PRODUCT_COMPANY_NAME, "Example Vendor");
	}

	/**
	 * @return the url of the company
	 */
	public String getCompanyUrl()
	{
		return configuration.getProperty(KEY_BRANDING_PRODUCT_COMPANY_URL, "http://www.vendor.example");
	}

	public String getCopyrightDetail()
	{
		return getProductName() + " " + getRawVersion() + " \u00a9" + "\u00a0" + getCopyrightYears() + " "
			+ getCompanyLegalName();
	}

	public String getCopyrightYears()
	{
		return "2005-2015";
	}

	public static String getDefaultBinaryFilePatterns()
	{
		StringBuilder sb = new StringBuilder("*.ppt,*.pptx");
		// Word files count as binary unless the edition supports document diff, spreadsheets
		// unless it supports document review.
		if (!(Product.getFeatures().supportsDocumentDiff()))
		{
			sb.append(",*.doc,*.docx");
		}
		if (!(Product.getFeatures().supportsDocumentReview()))
		{
			sb.append(",*.xls,*.xlsx");
		}
		return sb.toString();
	}

	public static Set<ReviewAccess> getSupportedReviewAccessSet()
	{
		// A fresh mutable set on each call, so callers may change it.
		final Set<ReviewAccess> options = EnumSet.allOf(ReviewAccess.class);
		// start with all values of ReviewAccess;
		// as features are disabled, the matching values are removed from the set
		if (!(Product.getFeatures().supportsGroups()))
		{
			// if Groups feature is not supported, remove any GROUP related values
			options.remove(ReviewAccess.GROUP_OR_PARTICIPANTS);
			options.remove(ReviewAccess.GROUP);
			options.remove(ReviewAccess.GROUP_PARTICIPANTS);
		}
		// GROUP_OR_PARTICIPANTS and GROUP are removed in both branches; removing an absent value
		// does nothing.
		if (!(Product.getFeatures().canRestrictAccessToReviewContent()))
		{
			// if access to review content cannot be restricted, remove all restricting Access values
			options.remove(ReviewAccess.GROUP_OR_PARTICIPANTS);
			options.remove(ReviewAccess.GROUP);
			options.remove(ReviewAccess.PARTICIPANTS);
			options.remove(ReviewAccess.GROUP_PARTICIPANTS);
		}

		return options;
	}

	/**
	 * Null, empty and unknown tokens all give DEFAULT_EDITION; matching is exact and
	 * case-sensitive, first hit in FEATURES_LIST order.
	 */
	public static IFeatures getFeaturesByProductToken(String productToken) {
		if (StringUtils.isNotEmpty(productToken)) {
			for (IFeatures feature : Product.FEATURES_LIST) {
				if (feature.getToken().equals(productToken)) {
					return feature;
				}
			}
		}
		return DEFAULT_EDITION;
	}
	/**
	 * Edition seen by all static feature queries until setFeatures replaces it.
	 */
	private static IFeatures featuresCache = DEFAULT_EDITION;

	static final IFeatures FEATURES_LIST[] = new IFeatures[]
		{
			FeatureSetEnterprise.SINGLETON,
			FeatureSetProfessional.SINGLETON,
			FeatureSetFree.SINGLETON,
			FeatureSetDemoServer.SINGLETON
		};

	public static boolean isProductTokenAllowed(String productToken)
	{
		final Product currentBuild = Product.current;
		final String allowedTokens = currentBuild.getProductAllowedToken();
		
		log.debug("Build allows the following products: " + allowedTokens);
		log.debug("Checking for: '" + productToken + "'");
		
		if ((null == allowedTokens) || (0 == allowedTokens.length()))
		{
			// A missing property defaults to "allow all".
			return true;
		}

		// A substring test on the whole comma-separated value, not a comparison with each entry.
		if (allowedTokens.contains(productToken))
		{
			return true;
		}
		return false;
	}

	public static IFeatures getFeatures()
	{
		return featuresCache;
	}

	/**
	 * Replaces the edition for getFeatures, getProductName and the static helpers for every
	 * caller.
	 */
	public static void setFeatures(IFeatures features)
	{
		featuresCache = features;
	}
}
