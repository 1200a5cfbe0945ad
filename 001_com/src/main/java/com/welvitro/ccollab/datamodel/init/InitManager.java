/*
 * Runs first-run setup for a server that has no stored license code. It decides whether to show
 * the admin starter, offers the products that suit both the allowed product tokens and the
 * engine's database, and installs a free, trial or supplied license for the product the user
 * picks. Each method declines or throws once a license code is stored, so this flow can only
 * happen before the first activation. Each ProductInfo carries the enum name of a LicenseProduct,
 * and activateProductFirstRun turns that name back into the constant.
 */
package com.welvitro.ccollab.datamodel.init;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ProductInfo;
import com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise;
import com.welvitro.ccollab.datamodel.manager.FeatureSetFree;
import com.welvitro.ccollab.datamodel.manager.FeatureSetProfessional;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;
import com.welvitro.license.LicenseProduct;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitManager implements IInitManager
{
	/**
	 * Read through Boolean.getBoolean, so it takes effect only when the system property is set to
	 * "true" (any case).
	 */
	private static final String PROPERTY_SMARTBEAR_SKIP_FIRST_RUN_INIT = "smartbear.skip.first.run.init";
	/**
	 * Passed as the key to LicenseManager.setLicenseCodes when the user supplies a license code.
	 */
	private static final String TRIAL_KEY = "trial";
	private static final Log LOG = LogFactory.getLog( InitManager.class );
	/**
	 * Used by getProductItems and activateProductFirstRun; showAdminStarter uses the user's own
	 * engine instead.
	 */
	private Engine engine;

	public InitManager( Engine engine )
	{
		this.engine = engine;
	}

	@Override
	public ArrayList<ProductInfo> getProductItems() throws ServiceRuntimeException
	{

		ArrayList<ProductInfo> items = new ArrayList<ProductInfo>();
		// Once a license code is stored, asking for the product list is an error rather than an
		// empty list.
		if( LicenseManager.getStoredLicenseCode( engine ) != null )
		{
			throw new ServiceRuntimeException( "Collaborator has already been initialized" );
		}

		// Items are added in the order enterprise, professional, free. Each needs its token
		// allowed; professional also needs isDatabaseHypersonic or isDatabaseMySQL, and free needs
		// isDatabaseHypersonic. For example, a MySQL engine with every token allowed gets two
		// items, and the list is empty if no token is allowed.
		if( Product.isProductTokenAllowed( FeatureSetEnterprise.SINGLETON.getToken() ) )
		{
			items.add( new ProductInfo( FeatureSetEnterprise.SINGLETON.getPrimaryName(),
					FeatureSetEnterprise.SINGLETON.getSecondaryName(), LicenseProduct.COLLAB_FIXED.name(),
					"All supported authentication and databases; " + "Supports teams throughout the enterprise; "
							+ "Full support. " + "Trial license" ) );
		}

		if( Product.isProductTokenAllowed( FeatureSetProfessional.SINGLETON.getToken() )
				&& ( engine.isDatabaseHypersonic() || engine.isDatabaseMySQL() ) )
		{
			items.add( new ProductInfo( FeatureSetProfessional.SINGLETON.getPrimaryName(),
					FeatureSetProfessional.SINGLETON.getSecondaryName(), LicenseProduct.REVIEWER_FIXED.name(),
					"Integrated or LDAP/AD authentication with " + "integrated database or MySQL; "
							+ "Supports teams of 25 or fewer; " + "Full support. " + "Trial license" ) );
		}

		if( Product.isProductTokenAllowed( FeatureSetFree.SINGLETON.getToken() ) && engine.isDatabaseHypersonic() )
		{
			items.add( new ProductInfo( FeatureSetFree.SINGLETON.getPrimaryName(),
					FeatureSetFree.SINGLETON.getSecondaryName(), LicenseProduct.FREE_FIXED.name(),
					"Integrated authentication and database; " + "Supports teams of 10 or fewer; "
							+ "Community support; " + "Free license" ) );
		}

		return items;
	}

	@Override
	public boolean showAdminStarter( User user )
	{
		Engine engine = user.getEngine();
		if( LicenseManager.getStoredLicenseCode( engine ) == null )
		{
			// With the skip property set, a floating trial license is requested in place of the
			// starter. Any error text is only logged, and false is returned whether or not the
			// request worked.
			if( Boolean.getBoolean( PROPERTY_SMARTBEAR_SKIP_FIRST_RUN_INIT ) )
			{
				String error = LicenseManager.setNewTrialLicenseCode( engine, LicenseProduct.COLLAB_FLOATING );
				if( StringUtils.isNotBlank( error ) )
				{
					LOG.error( error );
				}

				return false;
			}

			// With no stored license and no skip property, only administrators see the starter.
			return user.isAdministrator();
		}

		return false;
	}

	@Override
	public void activateProductFirstRun( String productToken, String licenseCodeStr ) throws ServiceRuntimeException
	{
		LicenseProduct licenseProduct;

		try
		{
			// The token must match a LicenseProduct constant name exactly, such as the name()
			// values that getProductItems puts into each ProductInfo. An unknown name becomes a
			// ServiceRuntimeException.
			licenseProduct = LicenseProduct.valueOf( productToken );
		}
		catch( IllegalArgumentException ex )
		{
			throw new ServiceRuntimeException( "Incorrect product token" );
		}

		// The token is checked first, so a bad token is reported even on an initialized server.
		if( LicenseManager.getStoredLicenseCode( engine ) != null )
		{
			throw new ServiceRuntimeException( "Collaborator has already been initialized" );
		}

		// The free product installs its license directly and needs no code from the user.
		if( licenseProduct.equals( LicenseProduct.FREE_FIXED ) )
		{
			LicenseManager.setNewFreeLicenseCode( engine, LicenseProduct.FREE_FIXED );
		}
		else
		{
			String error;
			String initialSentence;

			// A null, empty or whitespace-only code requests an automatic trial for the chosen
			// product; otherwise the supplied code is stored. Each path picks its own opening
			// sentence for the error message.
			if( StringUtils.isNotBlank( licenseCodeStr ) )
			{
				error = LicenseManager.setLicenseCodes( engine, InitManager.TRIAL_KEY, licenseCodeStr );
				initialSentence = "Unfortunately, that does not appear to be a valid license code.<br>";

			}
			else
			{
				error = LicenseManager.setNewTrialLicenseCode( engine, licenseProduct );
				initialSentence = "Unfortunately, we were unable to automatically acquire a trial license.<br>";
			}

			// A non-blank return string means the license step failed. The thrown message is HTML
			// that adds the sales email, the sales phone and this server's node ID to the opening
			// sentence.
			if( StringUtils.isNotBlank( error ) )
			{
				// Trial request failed.
				initialSentence += String
						.format( "Please contact sales support for a trial license code at %s or %s.<br>"
								+ "They will need your Node ID: <strong>%s</strong><br><br>", Product.current
								.getProductSalesEmail(), Product.current.getProductSalesPhone(), engine
								.getSystemGlobals().getServerLicenseNodeIDString() );

				throw new ServiceRuntimeException( initialSentence );
			}
		}
	}
}
