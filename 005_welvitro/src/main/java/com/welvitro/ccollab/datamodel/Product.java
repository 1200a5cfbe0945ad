/*
 * Reads product build, branding and compatibility settings from three classpath properties
 * resources into one Commons Configuration object and exposes them through getters with fallback
 * values. All resources are loaded in the constructor, and the shared instance `current` uses the
 * default paths. Numeric getters turn unparsable values into 99999, and the version string is
 * built from major, minor and service numbers plus an optional qualifier and, outside production,
 * the stage. Separately, a static feature set that starts as the enterprise edition can be looked
 * up by token and replaced, and it also supplies the product name.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise;
import com.welvitro.ccollab.datamodel.manager.FeatureSetProfessional;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConversionException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Product
{
    // Instantiate Logger instance
    private static final Log log = LogFactory.getLog(Product.class);

    /**
     * These paths are resolved through the class loader, so they are relative to the classpath
     * root and have no leading slash.
     */
    private static final String DEFAULT_PRODUCT_BUILD_PROPERTIES = "com/welvitro/product.build.properties";
    private static final String DEFAULT_PRODUCT_BRANDING_PROPERTIES = "com/welvitro/product.branding.properties";
    private static final String DEFAULT_PRODUCT_COMPATIBILITY_PROPERTIES = "com/welvitro/product.compatibility.properties";
    private static final String KEY_BUILD_PRODUCT_STAGE = "product.stage";
    private static final String KEY_BUILD_PRODUCT_VERSION_MAJOR = "product.version.major";
    private static final String KEY_BUILD_PRODUCT_VERSION_MINOR = "product.version.minor";
    private static final String KEY_BUILD_PRODUCT_VERSION_SERVICE = "product.version.service";
    private static final String KEY_BUILD_PRODUCT_VERSION_QUALIFIER = "product.version.qualifier";
    private static final String KEY_BRANDING_PRODUCT_URL = "product.url";
    private static final String KEY_BRANDING_PRODUCT_NAME = "product.name";
    private static final String KEY_BRANDING_PRODUCT_SUPPORT_EMAIL = "product.support.email";
    private static final String KEY_BRANDING_PRODUCT_SUPPORT_PHONE = "product.support.phone";
    private static final String KEY_BRANDING_PRODUCT_SALES_EMAIL = "product.sales.email";
    private static final String KEY_BRANDING_PRODUCT_SALES_PHONE = "product.sales.phone";
    private static final String KEY_BRANDING_PRODUCT_COMPANY_NAME_LEGAL = "product.company.name.legal";
    private static final String KEY_BRANDING_PRODUCT_COMPANY_NAME = "product.company.name";
    private static final String KEY_BRANDING_PRODUCT_COMPANY_URL = "product.company.url";
    private static final String KEY_COMPATIBILITY_GORDO_BUILD_CURRENT = "gordo.build.current";
    private static final String KEY_COMPATIBILITY_GORDO_BUILD_MINIMUM = "gordo.build.minimum";
    private static final String KEY_COMPATIBILITY_JAVACLIENT_BUILD_MINIMUM = "javaclient.build.minimum";
    private static final String KEY_COMPATIBILITY_JAVASERVER_BUILD_MINIMUM = "javaserver.build.minimum";
    /**
     * Compared with product.stage by equals, so a stage that is missing or matches neither value
     * counts as neither production nor development.
     */
    private static final Object BUILD_STAGE_PRODUCTION = "final";
    private static final Object BUILD_STAGE_DEVELOPMENT = "development";
    private static final IFeatures DEFAULT_EDITION = FeatureSetEnterprise.SINGLETON;
    /**
     * Holds the merged keys of all three resources and is only read after construction.
     */
    private final Configuration configuration;

    /**
     * Built when the class is initialized, so the default resources are read once, on first use of
     * Product.
     */
    public static final Product current = new Product();
    
    /**
     * Shared by the whole JVM, so setFeatures changes what getProductName returns on every
     * instance.
     */
    private static IFeatures featuresCache = FeatureSetEnterprise.SINGLETON;
    private static final IFeatures[] FEATURES_LIST = new IFeatures[] { FeatureSetEnterprise.SINGLETON, FeatureSetProfessional.SINGLETON, FeatureSetDemoServer.SINGLETON };
    
    // Default constructor
    Product()
    {
        this(DEFAULT_PRODUCT_BUILD_PROPERTIES, DEFAULT_PRODUCT_BRANDING_PROPERTIES, DEFAULT_PRODUCT_COMPATIBILITY_PROPERTIES);
    }

    /**
     * Loads the three resources in order. If one throws a ConfigurationException, the rest are
     * skipped and the error is logged as fatal, but the object is still built, so later getters
     * see only the keys read before the failure.
     */
    public Product(final String buildPropertiesFile, final String brandingPropertiesFile, final String compatibilityPropertiesFile)
    {
        // Prepare the configuration object
        final PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration();
    
        try
        {
            loadResource(propertiesConfiguration, buildPropertiesFile);
            loadResource(propertiesConfiguration, brandingPropertiesFile);
            loadResource(propertiesConfiguration, compatibilityPropertiesFile);
        }
        catch (final ConfigurationException ce)
        {
            log.fatal("Could not initialize product configuration data.");
        }
        // Store configuration
        configuration = propertiesConfiguration;
    }

    /**
     * The stream is closed in the finally block whether the load succeeds or throws, and an
     * IOException on close is ignored because loading has already ended.
     */
    private void loadResource(final PropertiesConfiguration propertiesConfiguration, final String resource) throws ConfigurationException
    {
        final InputStream in = getClass().getClassLoader().getResourceAsStream(resource);
        try
        {
            propertiesConfiguration.load(in);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (final IOException ioe)
                {
                    // nothing more to do
                }
            }
        }
    }

    /**
     * Reads the service version, the same value that getProductVersionNumber uses as its third
     * part; a missing key and a non-integer value both give 99999.
     */
    public int getProductBuild()
    {
        try
        {
            return configuration.getInt(KEY_BUILD_PRODUCT_VERSION_SERVICE, 99999);
        }
        catch (final ConversionException ce)
        {
            return 99999;
        }
    }

    /**
     * No default is passed here, so only a value that is present but not an integer maps to 99999;
     * the two minimum-build getters below follow the same pattern.
     */
    public int getGordoBuild()
    {
        try
        {
            return configuration.getInt(KEY_COMPATIBILITY_GORDO_BUILD_CURRENT);
        }
        catch (final ConversionException ce)
        {
            return 99999;
        }
    }

    public String getProductStage()
    {
        return configuration.getString(KEY_BUILD_PRODUCT_STAGE);
    }

    public boolean isProduction()
    {
        return BUILD_STAGE_PRODUCTION.equals(getProductStage());
    }

    public boolean isDevelopment()
    {
        return BUILD_STAGE_DEVELOPMENT.equals(getProductStage());
    }

    public int getMinimumJavaServerBuild()
    {
        try
        {
            return configuration.getInt(KEY_COMPATIBILITY_JAVASERVER_BUILD_MINIMUM);
        }
        catch (final ConversionException ce)
        {
            return 99999;
        }
    }

    public int getMinimumJavaClientBuild()
    {
        try
        {
            return configuration.getInt(KEY_COMPATIBILITY_JAVACLIENT_BUILD_MINIMUM);
        }
        catch (final ConversionException ce)
        {
            return 99999;
        }
    }

    public int getMinimumGordoBuild()
    {
        try
        {
            return configuration.getInt(KEY_COMPATIBILITY_GORDO_BUILD_MINIMUM);
        }
        catch (final ConversionException ce)
        {
            return 99999;
        }
    }

    /**
     * A missing component defaults to 99999; for example, major 7, minor 2 and service 150 give
     * "7.2.150". If any value is not an integer, the whole result becomes the fixed all-99999
     * string rather than a partial one.
     */
    public String getProductVersionNumber()
    {
        try
        {
            final int major = configuration.getInt(KEY_BUILD_PRODUCT_VERSION_MAJOR, 99999);
            final int minor = configuration.getInt(KEY_BUILD_PRODUCT_VERSION_MINOR, 99999);
            final int service = configuration.getInt(KEY_BUILD_PRODUCT_VERSION_SERVICE, 99999);

            // The leading empty string makes this string concatenation, so the char '.' is not
            // added to the ints as a number.
            return "" + major + '.' + minor + '.' + service;
        }
        catch (final ConversionException ce)
        {
            return "99999.99999.99999";
        }
    }

    /**
     * Appends the qualifier and then the stage to the numeric version: "7.2.150" with qualifier
     * "b3" and stage "beta" gives "7.2.150.b3 (beta)", and a production build with no qualifier
     * stays "7.2.150".
     */
    public String getProductVersion()
    {
        final StringBuilder result = new StringBuilder(getProductVersionNumber());

        // Handle qualifier
        final String buildVersionQualifier = configuration.getString(KEY_BUILD_PRODUCT_VERSION_QUALIFIER, "");
        if (StringUtils.isNotEmpty(buildVersionQualifier))
        {
            // skip an unexpanded placeholder
            if (!buildVersionQualifier.startsWith("${"))
            {
                result.append('.').append(buildVersionQualifier);
            }
        }

        // In non production we also put stage qualifier
        if (!isProduction())
        {
            // A missing stage is not production, so in that case the result ends in " (null)".
            result.append(" (").append(getProductStage()).append(')');
        }

        return result.toString();
    }

    /**
     * The current feature set's name takes priority; the product.name branding key is read only
     * when that name is null, and its fallback is that same null name.
     */
    public String getProductName()
    {
        String name = getFeatures().getName();
        if (name == null) {
            name = configuration.getString(KEY_BRANDING_PRODUCT_NAME, getFeatures().getName());
        }        
        return name;
    }

    public String getUserAgent()
    {
        return getProductName() + " " + getProductVersion();
    }

    public String getProductUrl()
    {
        return configuration.getString(KEY_BRANDING_PRODUCT_URL, "http://www.product.example");
    }

    public String getProductSupportEmail()
    {
        return configuration.getString(KEY_BRANDING_PRODUCT_SUPPORT_EMAIL, "support@product.example");
    }

    public String getProductSupportPhone()
    {
        return configuration.getString(KEY_BRANDING_PRODUCT_SUPPORT_PHONE, "555.010.0100");
    }

    public String getProductSalesEmail()
    {
        return configuration.getString(KEY_BRANDING_PRODUCT_SALES_EMAIL, "sales@vendor.example");
    }

    public String getProductSalesPhone()
    {
        return configuration.getString(KEY_BRANDING_PRODUCT_SALES_PHONE, "555.010.0100");
    }

    public String getCompanyLegalName()
    {
        return configuration.getString(KEY_BRANDING_PRODUCT_COMPANY_NAME_LEGAL, "Example Vendor Inc");
    }

    public String getCompanyNormalName()
    {
        return configuration.getString(KEY_BRANDING_PRODUCT_COMPANY_NAME, "Example Vendor");
    }

    public String getCompanyUrl()
    {
        return configuration.getString(KEY_BRANDING_PRODUCT_COMPANY_URL, "http://www.vendor.example");
    }
    
    /**
     * Gets feature instance corresponding to provided product token.
     * @param productToken
     * @return instance of features corresponding token; if there is no mapping it returns
     * default edition feature implementation
     */
    public static IFeatures getFeaturesByProductToken(final String productToken) {
        // Scans FEATURES_LIST in order and returns the first match, so a null or unknown token
        // returns DEFAULT_EDITION; equals is called on each element's token, so that token must
        // not be null.
        for (final IFeatures feature : FEATURES_LIST) {
            if (feature.getToken().equals(productToken)) {
                return feature;
            }
        }
        return DEFAULT_EDITION;
    }

    /**
     * Gets the currently set product features.
     * @return product features instance
     */
    public static IFeatures getFeatures() {
        return featuresCache;
    }
    
    /**
     * Sets cache instance of product features.
     * @param instance
     */
    public static void setFeatures(final IFeatures instance) {
        // Affects getFeatures, getProductName and getUserAgent for every Product instance.
        featuresCache = instance;
    }
    
}
