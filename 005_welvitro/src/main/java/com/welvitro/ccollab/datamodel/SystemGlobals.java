/*
 * Wraps the one System-category MetaDataObject that holds server-wide settings, with typed getters
 * and setters that each read or write one keyed value, supply a default, and in some cases defer
 * to the current product feature set. Most flags are stored as 'Y'/'N' characters, and each getter
 * picks whether an unset value means on (compared against 'N') or off (compared against 'Y'). The
 * static upgradeSystem moves the stored database version forward one number at a time to
 * MOST_RECENT_DATABASE_VERSION, saving after each step. On an empty or from-scratch store it
 * instead initializes everything and seeds default data. onServerStart registers a metadata
 * description for every settings key, installs the trigger list and applies the features of a
 * stored license. It shares UPGRADE_LOCK and a static cached data version with the upgrade, and
 * its non-forced form does nothing until the database is at the current version.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.triggers.CollabTrigger;
import com.welvitro.ccollab.datamodel.triggers.LoggingTrigger;
import com.welvitro.ccollab.datamodel.triggers.TriggerFactory;
import com.welvitro.ccollab.datamodel.triggers.TriggerList;
import com.welvitro.database.DatabaseDialectMySQL;
import com.welvitro.database.IHasDatabaseConnection;
import com.welvitro.license.LicenseCode40;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.Hashing;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.ArrayUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * All mutable state lives in the single globals field, so each accessor below is a thin read or
 * write of one key on that object plus defaulting or feature gating.
 */
public final class SystemGlobals implements IReviewSettings
{

  /**
   * The upgrade loop runs until the stored version equals this value, and a stored version above
   * it aborts startup. Adding an upgrade step means adding a case for the old number and raising
   * this constant by one.
   */
  public static final int MOST_RECENT_DATABASE_VERSION = 614;
  /**
   * After version 42 the loop jumps straight to 500, and from any of 540 through 560 it jumps to
   * 600. These three constants drive those jumps and also serve as the case labels that start each
   * numbering block.
   */
  private static final int LAST_COMBINED_V4V5_DATABASE_VERSION = 42;
  private static final int FIRST_BRANCHED_V5_DATABASE_VERSION = 500;
  private static final int FIRST_BRANCHED_V6_DATABASE_VERSION = 600;

  /**
   * Drop-down values for the subscriptions-access setting. getValue returns toString(), which for
   * these constants is the constant name, while getDisplayName returns the plural label.
   */
  public static enum SubscriptionsAccess implements IDropDownItem
  {
    ADMINISTRATOR( "Administrators" ), USER( "Users" );

    private String name;

    private SubscriptionsAccess( String name )
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }

    public String getValue()
    {
      return toString();
    }

    public String getDisplayName()
    {
      return getName();
    }

    public String getHelpText()
    {
      return null;
    }
  }

  /**
   * Drop-down values for the subscriptions-mode setting. It follows the same value and label split
   * as SubscriptionsAccess: the constant name is the value and the capitalized word is the label.
   */
  public static enum SubscriptionsMode implements IDropDownItem
  {
    MANDATORY( "Mandatory" ), REQUESTED( "Requested" ), DISABLED( "Disabled" );

    private String name;

    private SubscriptionsMode( String name )
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }

    public String getValue()
    {
      return toString();
    }

    public String getDisplayName()
    {
      return getName();
    }

    public String getHelpText()
    {
      return null;
    }
  }

  /**
   * Each constant supplies its own hasAccess rule. getValue returns name(), which is also the
   * string setShowReportsAccess stores, so a stored value maps back to its constant by name.
   */
  public static enum UserAccess implements IDropDownItem
  {
    ANYONE( "Enabled for everyone" )
    {
      @Override
      public boolean hasAccess( User user )
      {
        return true;
      }
    },
    ADMIN_ONLY( "Administrators only" )
    {
      // Only this rule dereferences user, so a null user throws here, while ANYONE and DISABLED
      // ignore the argument.
      @Override
      public boolean hasAccess( User user )
      {
        return user.isAdministrator();
      }
    },
    DISABLED( "Disabled" )
    {
      @Override
      public boolean hasAccess( User user )
      {
        return false;
      }
    };

    private String title;

    private UserAccess( String title )
    {
      this.title = title;
    }

    public String getValue()
    {
      return name();
    }

    public String getDisplayName()
    {
      return title;
    }

    public String getHelpText()
    {
      return null;
    }

    public abstract boolean hasAccess( User user );
  }

  /**
   * With useConnection the engine's external URL is tried first. A blank result from it, or
   * useConnection false, falls back to the stored base-url value, which defaults to "".
   */
  public String getUrlExternal( boolean useConnection )
  {
    String result = null;
    if( useConnection )
      result = globals.getEngine().getExternalUrl();
    if( StringUtils.isBlank( result ) )
      result = globals.getString( baseUrl, "" );
    return result;
  }

  public void setUrlExternal( String url )
  {
    // Values that are null or shorter than four characters are ignored without any log entry, so
    // the stored URL stays unchanged.
    if( url != null && url.length() >= 4 )
    {
      if( url.endsWith( "/" ) )
        url = url.substring( 0, url.length() - 1 );
      try
      {
        //noinspection ResultOfObjectAllocationIgnored
        new URL( url );
      }
      catch( MalformedURLException e )
      {
        getLog().error( "setUrlExternal: invalid URL: " + url + ": " + e.getMessage() );
        return;
      }
      globals.setString( baseUrl, url );
    }
  }

  /**
   * Returns null when the URL cannot be parsed, which includes the empty default when no base URL
   * has been configured.
   */
  public URL getUrlExternalObject( boolean useConnection )
  {
    try
    {
      return new URL( getUrlExternal( useConnection ) );
    }
    catch( MalformedURLException e )
    {
      return null;
    }
  }

  /**
   * An empty or null relative path gives the bare base URL. Otherwise a slash is added in front
   * when missing, so "review/5" becomes base + "/review/5". Any parse failure yields null.
   */
  public URL getUrlExternalObject( String relative, boolean useConnection )
  {
    try
    {
      if( StringUtils.isEmpty( relative ) )
        return getUrlExternalObject( useConnection );
      if( relative.charAt( 0 ) != '/' )
        relative = '/' + relative;
      return new URL( getUrlExternal( useConnection ) + relative );
    }
    catch( MalformedURLException e )
    {
      return null;
    }
  }

  /**
   * Unlike getUrlExternal, there is no fallback here: with useConnection the engine URL is used
   * even if it is blank.
   */
  public String getUrlRelative( String absolute, boolean useConnection )
  {
    String base;
    if( useConnection )
      base = globals.getEngine().getExternalUrl();
    else
      base = globals.getString( baseUrl, "" );
    String result = StringUtils.removeStart( absolute, base );
    result = StringUtils.stripStart( result, "/" );
    return result;
  }

  /**
   * Flags compared against 'N' count an unset value as true; flags compared against 'Y' count it
   * as false. Setters always write 'Y' or 'N'.
   */
  public boolean getAllowMarkAllRead()
  {
    return globals.getChar( allowMarkAllRead ) != 'N';
  }

  public void setAllowMarkAllRead( boolean x )
  {
    globals.setChar( allowMarkAllRead, x ? 'Y' : 'N' );
  }

  /**
   * Reads and writes the same allow-mark-all-read key as getAllowMarkAllRead and
   * setAllowMarkAllRead, so both pairs act on one stored value.
   */
  public boolean getAllowMarkEverythingRead()
  {
    return globals.getChar( allowMarkAllRead ) != 'N';
  }

  public void setAllowMarkEverythingRead( boolean x )
  {
    globals.setChar( allowMarkAllRead, x ? 'Y' : 'N' );
  }

  public boolean getAllowReopenReviews()
  {
    return globals.getChar( allowReopenReviews ) == 'Y';
  }

  public void setAllowReopenReviews( boolean x )
  {
    globals.setChar( allowReopenReviews, x ? 'Y' : 'N' );
  }

  public boolean getAllowDeleteReviews()
  {
    return globals.getChar( allowDeleteReviews ) != 'N';
  }

  public void setAllowDeleteReviews( boolean x )
  {
    globals.setChar( allowDeleteReviews, x ? 'Y' : 'N' );
  }

  public boolean getShowIssuesInReviews()
  {
    return globals.getChar( showIssuesInReviews ) == 'Y';
  }

  public void setShowIssuesInReviews( boolean allow )
  {
    globals.setChar( showIssuesInReviews, allow ? 'Y' : 'N' );
  }

  /**
   * This flag and several others below also accept '1' as true, so values stored as digits still
   * read correctly. Setters still write 'Y'.
   */
  public boolean getAllowSysadminReviews()
  {
    char result = globals.getChar( allowSysadminReviews );
    return result == 'Y' || result == '1';
  }

  public void setAllowSysadminReviews( boolean allow )
  {
    globals.setChar( allowSysadminReviews, allow ? 'Y' : 'N' );
  }

  /**
   * When the product features cannot restrict fixing defects, the result is false no matter what
   * is stored. The setter still stores the value, and it takes effect if the feature becomes
   * available.
   */
  public boolean getFixDefectRestricted()
  {
    if( !Product.getFeatures().canRestrictAccessToFixDefect() )
      return false;
    char result = globals.getChar( reviewFixDefectRestricted );
    return result == 'Y' || result == '1';
  }

  public void setFixDefectRestricted( boolean restricted )
  {
    globals.setChar( reviewFixDefectRestricted, restricted ? 'Y' : 'N' );
  }

  /**
   * If the feature is unavailable, the result is ANYONE. Otherwise the stored character is turned
   * into a ReviewAccess by fromCode, and the setter stores that enum's code field.
   */
  public ReviewAccess getReviewAccessRestricted()
  {
    if( !Product.getFeatures().canRestrictAccessToReviewContent() )
      return ReviewAccess.ANYONE;
    char result = globals.getChar( reviewAccessRestricted );
    return ReviewAccess.fromCode( result );
  }

  public void setReviewAccessRestricted( ReviewAccess restricted )
  {
    globals.setChar( reviewAccessRestricted, restricted.code );
  }

  /**
   * When uploads cannot be restricted in this product, the result is false regardless of the
   * stored character.
   */
  public boolean getReviewUploadRestricted()
  {
    if( !Product.getFeatures().canRestrictUploadToReviewContent() )
      return false;
    char result = globals.getChar( reviewUploadRestricted );
    return result == 'Y' || result == '1';
  }

  public void setReviewUploadRestricted( boolean restricted )
  {
    globals.setChar( reviewUploadRestricted, restricted ? 'Y' : 'N' );
  }

  public boolean getAllowEditReviewDetailsAfterComplete()
  {
    char result = globals.getChar( reviewEditDetailsAfterComplete );
    return result == 'Y' || result == '1';
  }

  /**
   * Defaults to true: only 'N' or '0' turn this off. This is the reverse of
   * getAllowEditReviewDetailsAfterComplete, which requires 'Y' or '1'.
   */
  public boolean getCreateReviewCommmitActionItem()
  {
    char result = globals.getChar( createReviewCommitActionItem );
    return result != 'N' && result != '0';
  }

  public void setCreateReviewCommitActionItem( boolean value )
  {
    globals.setChar( createReviewCommitActionItem, value ? 'Y' : 'N' );
  }

  public void setAllowEditReviewDetailsAfterComplete( boolean canEditAfterComplete )
  {
    globals.setChar( reviewEditDetailsAfterComplete, canEditAfterComplete ? 'Y' : 'N' );
  }

  /**
   * The result is forced to 0 when deadlines are unsupported, and negative stored values also read
   * as 0. For example, a stored -3 returns 0.
   */
  public int getReviewDeadlineDefault()
  {
    if( !Product.getFeatures().supportsReviewDeadlines() )
      return 0; // since we can't support deadlines, then this is automatically zero.
    int result = globals.getInt( reviewDeadlineDefault );
    return result > 0 ? result : 0; // default is 0 days
  }

  /**
   * True only when a positive default deadline is configured and the feature allows deadlines,
   * since getReviewDeadlineDefault already applies the feature gate.
   */
  public boolean getDeadlinesSupported()
  {
    return getReviewDeadlineDefault() > 0;
  }

  /**
   * Negative inputs are stored as 0, which keeps the stored value in line with the getter's floor.
   */
  public void setReviewDeadlineDefault( int n )
  {
    globals.setInt( reviewDeadlineDefault, n > 0 ? n : 0 );
  }

  /**
   * If the product cannot hide the public create-user form, the result is always true.
   */
  public boolean getShowCreateUserOnFrontPage()
  {
    if( !Product.getFeatures().canDisablePublicCreateUserForm() )
      return true;
    char result = globals.getChar( showCreateUserOnFrontPage );
    return result != 'N' && result != '0'; // default is true
  }

  public void setShowCreateUserOnFrontPage( boolean allow )
  {
    globals.setChar( showCreateUserOnFrontPage, allow ? 'Y' : 'N' );
  }

  public boolean getUseGlobalTabWidth()
  {
    char result = globals.getChar( useGlobalTabWidth );
    return result != 'N' && result != '0'; // default is true
  }

  public void setUseGlobalTabWidth( boolean allow )
  {
    globals.setChar( useGlobalTabWidth, allow ? 'Y' : 'N' );
  }

  /**
   * Defaults to false, and is always false when the product lacks the combined changelist view.
   */
  public boolean getShowConglomeratedReviewDisplayOption()
  {
    if(!Product.getFeatures().supportsCombinedChangelistView())
      return false;

    return globals.getChar( showConsolidatedReviewOption ) == 'Y'; // default is false
  }

  public void setShowConglomeratedReviewDisplayOption( boolean allow )
  {
    globals.setChar( showConsolidatedReviewOption, allow ? 'Y' : 'N' );
  }

  /**
   * When the product cannot restrict the system dump, the result is true. Otherwise it is true
   * only after an explicit 'Y'.
   */
  public boolean getShowSystemDumpToUsers()
  {
    if( !Product.getFeatures().canRestrictAccessToSystemDump() )
      return true;
    return globals.getChar( showSystemDumpToUsers ) == 'Y'; // default is false
  }

  public void setShowSystemDumpToUsers( boolean show )
  {
    globals.setChar( showSystemDumpToUsers, show ? 'Y' : 'N' );
  }

  /**
   * USER is passed to getEnum as the constant of the enum type being read. onServerStart registers
   * this setting under the enum's simple class name rather than under a key constant.
   */
  public SubscriptionsAccess getSubscriptionsAccess()
  {
    return globals.getEnum( SubscriptionsAccess.USER );
  }

  public void setSubscriptionsAccess( SubscriptionsAccess subscriptionsAccess )
  {
    globals.setEnum( subscriptionsAccess );
  }

  /**
   * MANDATORY is handed to getEnum here, in the same way USER is for the access setting.
   */
  public SubscriptionsMode getSubscriptionsMode()
  {
    return globals.getEnum( SubscriptionsMode.MANDATORY );
  }

  public void setSubscriptionsMode( SubscriptionsMode subscriptionsMode )
  {
    globals.setEnum( subscriptionsMode );
  }

  /**
   * Metrics collection is off whenever the product features exclude it. Otherwise it is on unless
   * 'N' is stored.
   */
  public boolean getCollectMetrics()
  {
    if( !Product.getFeatures().collectsMetrics() )
      return false;
    return globals.getChar( collectMetrics ) != 'N'; // default is true
  }

  public void setCollectMetrics( boolean collect )
  {
    globals.setChar( collectMetrics, collect ? 'Y' : 'N' );
  }

  /**
   * The stored string is mapped back to a UserAccess constant by the shared enum helper, with
   * ANYONE as the fallback value.
   */
  public UserAccess getShowReportsAccess()
  {
    return (UserAccess)SmartBearUtils.getEnumFromValue( UserAccess.class, globals.getString( showReportsAccess ), UserAccess.ANYONE );
  }

  /**
   * A null argument leaves the stored value untouched. Otherwise the constant's name() is stored,
   * which is what getShowReportsAccess reads back.
   */
  public void setShowReportsAccess( UserAccess access )
  {
    if( access != null )
      globals.setString( showReportsAccess, access.name() );
  }

  public boolean getFunFactsAutoEnabled()
  {
    return globals.getChar( funFactAutoEnabled ) != 'N';
  }

  public void setFunFactsAutoEnabled( boolean enableAuto )
  {
    globals.setChar( funFactAutoEnabled, enableAuto ? 'Y' : 'N' );
  }

  /**
   * The user is dereferenced only when the global tab width is switched off. Under the global
   * setting, a null user is never touched.
   */
  public int getTabWidth( User user )
  {
    return getUseGlobalTabWidth() ? getGlobalTabWidth() : user.getTabWidth();
  }

  /**
   * Zero or negative stored values read as 4. The setter stores its argument without this check.
   */
  public int getGlobalTabWidth()
  {
    int result = globals.getInt( globalTabWidth );
    return result <= 0 ? 4 : result; // default is 4
  }

  public void setGlobalTabWidth( int x )
  {
    globals.setInt( globalTabWidth, x );
  }

  public int getMinimumJavaClientBuild()
  {
    return globals.getInt( minJavaClientBuild, 0 );
  }

  public void setMinimumJavaClientBuild( int build )
  {
    globals.setInt( minJavaClientBuild, build );
  }

  public int getLoginTicketTtlSeconds()
  {
    return globals.getInt( loginTicketTtlSeconds, 0 );
  }

  public void setLoginTicketTtlSeconds( int seconds )
  {
    globals.setInt( loginTicketTtlSeconds, seconds );
  }

  public boolean getSendEmailFromUser()
  {
    return globals.getChar( sendEmailFromUser ) == 'Y';
  }

  public void setSendEmailFromUser( boolean x )
  {
    globals.setChar( sendEmailFromUser, x ? 'Y' : 'N' );
  }

  /**
   * getString without a default returns whatever the object holds for an unset key. When that is
   * null, the address comes from the engine's system user.
   */
  public String getDefaultFromAddress()
  {
    String email = globals.getString( mailFrom );
    if( email == null )
      email = getEngine().userGetSystem().getEmail();
    return email;
  }

  public void setDefaultFromAddress( String address )
  {
    globals.setString( mailFrom, address );
  }

  public String getMailSubjectPrefix()
  {
    // Only null triggers the default: the product name in square brackets. An empty stored prefix
    // is returned as it is.
    String prefix = globals.getString( mailPrefix );
    if( prefix == null )
      return "[" + Product.current.getProductName() + "]";
    return prefix;
  }

  public void setMailSubjectPrefix( String prefix )
  {
    globals.setString( mailPrefix, prefix );
  }

  /**
   * The three stall-inspection settings default to 72 hours, 24 hours and 10 minutes. Their
   * setters store any value without range checks.
   */
  public int getStalledInspectionHours()
  {
    return globals.getInt( stalledInspectionHours, DEFAULT_STALLED_INSPECTION_HOURS );
  }

  public void setStalledInspectionHours( int hours )
  {
    globals.setInt( stalledInspectionHours, hours );
  }

  public int getStalledInspectionRepeatHours()
  {
    return globals.getInt( stalledInspectionRepeatHours, DEFAULT_STALLED_INSPECTION_REPEAT_HOURS );
  }

  public void setStalledInspectionRepeatHours( int hours )
  {
    globals.setInt( stalledInspectionRepeatHours, hours );
  }

  public int getStalledInspectionCheckInterval()
  {
    return globals.getInt( stalledInspectionCheckInterval, DEFAULT_STALLED_INSPECTION_CHECK_INTERVAL );
  }

  public void setStalledInspectionCheckInterval( int minutes )
  {
    globals.setInt( stalledInspectionCheckInterval, minutes );
  }

  public String getCompanyName()
  {
    return globals.getString( companyName, "" );
  }

  public void setCompanyName( String company )
  {
    globals.setString( companyName, company );
  }

  public String getUserLoginPromptText()
  {
    return globals.getString( userLoginPromptText, DEFAULT_USERNAME_LOGIN_PROMPT_TEXT );
  }

  public void setUserLoginPromptText( String prompt )
  {
    globals.setString( userLoginPromptText, prompt );
  }

  /**
   * The product support address is the fallback for reads. The setter also stores it whenever the
   * input has no '@'.
   */
  public String getSupportEmailAddress()
  {
    return globals.getString( supportEmailAddress, Product.current.getProductSupportEmail() );
  }

  public void setSupportEmailAddress( String x )
  {
    // Null or '@'-less input is replaced, so an invalid address is never stored under this key.
    if( x == null || x.indexOf( '@' ) < 0 )
      x = Product.current.getProductSupportEmail();
    globals.setString( supportEmailAddress, x );
  }

  public String getNotificationEmailList()
  {
    return globals.getString( mailList, "" );
  }

  public void setNotificationEmailList( String list )
  {
    // Input without an '@' is stored as the empty string, which matches the getter's default.
    if( list == null || list.indexOf( '@' ) < 0 )
      list = "";
    globals.setString( mailList, list );
  }

  public boolean isEmailEnabled()
  {
    // Compares through Engine.CHAR_N, so email counts as enabled unless 'N' is stored.
    return !Engine.CHAR_N.equals( globals.getChar( emailEnabled ) );
  }

  public void setEmailEnabled( boolean enabled )
  {
    globals.setChar( emailEnabled, enabled ? Engine.CHAR_Y : Engine.CHAR_N );
  }

  /**
   * Defaults are localhost and port 25 when nothing is stored.
   */
  public String getSmtpHost()
  {
    return globals.getString( smtpHost, "localhost" );
  }

  public void setSmtpHost( String x )
  {
    globals.setString( smtpHost, x );
  }

  public int getSmtpPort()
  {
    return globals.getInt( smtpPort, 25 );
  }

  public void setSmtpPort( int p )
  {
    globals.setInt( smtpPort, p );
  }

  /**
   * The template defaults to null, meaning no bug-creation URL has been configured.
   */
  public String getBugCreateUrlTemplate()
  {
    return globals.getString( bugCreateUrl, null );
  }

  public String getBugCreateUrl( String bugSubject )
  {
    // Every occurrence of CREATE_DEFECT_BUG_SUBJECT_TOKEN in the template is replaced by the
    // subject. With a null template, the commons-lang replace returns null.
    return StringUtils.replace( getBugCreateUrlTemplate(), CREATE_DEFECT_BUG_SUBJECT_TOKEN, bugSubject );
  }

  public void setBugCreateUrl( String url )
  {
    globals.setString( bugCreateUrl, url );
  }

  public String getSystemWideMessage()
  {
    return globals.getString( systemWideMessage, "" );
  }

  public void setSystemWideMessage( String message )
  {
    globals.setString( systemWideMessage, message );
  }

  /**
   * Comma-separated glob list with an office-document default. updateBinaryFilePattern edits this
   * same stored value.
   */
  public String getBinaryFilePatterns()
  {
    return globals.getString( binaryFilePatternsBig, "*.doc,*.docx,*.xls,*.xlsx,*.ppt,*.pptx" );
  }

  public void setBinaryFilePatterns( String pattern )
  {
    globals.setString( binaryFilePatternsBig, pattern );
  }

  /**
   * Rewrites the stored pattern list to match the current features: "*.pdf" is dropped when
   * document review is supported and added when it is not. onFeatureChanged calls this after a
   * license change.
   */
  public void updateBinaryFilePattern()
  {
    // add or remove the PDF pattern depending on whether document review is supported
    String binaryFilePatterns = getBinaryFilePatterns();
    if( Product.getFeatures().supportsDocumentReview() )
      binaryFilePatterns = SmartBearUtils.removePattern( binaryFilePatterns, ',', "*.pdf" );
    else
      binaryFilePatterns = SmartBearUtils.addPattern( binaryFilePatterns, ',', "*.pdf" );
    setBinaryFilePatterns( binaryFilePatterns );
  }

  public String getImageFilePatterns()
  {
    return globals.getString( imageFilePatternsBig, "*.gif,*.jpg,*.jpeg,*.png" );
  }

  public void setImageFilePatterns( String pattern )
  {
    globals.setString( imageFilePatternsBig, pattern );
  }

  public String getClientInstallerLink()
  {
    return globals.getString( clientInstallerLink, DEFAULT_CLIENT_INSTALLER_LINK );
  }

  public void setClientInstallerLink( String url )
  {
    globals.setString( clientInstallerLink, url );
  }

  /**
   * An empty stored key reads as "trial", so callers never see an empty company key.
   */
  public String getLicenseCompanyKey()
  {
    String result = globals.getString( licenseCompanyKey, "" );
    if( result.length() == 0 )
      result = "trial";
    return result;
  }

  public void setLicenseCompanyKey( String key )
  {
    globals.setString( licenseCompanyKey, key );
  }

  public String getLicenseHostname()
  {
    return globals.getString( licenseHostname, "" );
  }

  public void setLicenseHostname( String key )
  {
    globals.setString( licenseHostname, key );
  }

  public String getLicenseSystem()
  {
    return globals.getString( licenseSystem, "" );
  }

  public void setLicenseSystem( String key )
  {
    globals.setString( licenseSystem, key );
  }

  public String getLicenseSignature()
  {
    return globals.getString( licenseSignature, "" );
  }

  public void setLicenseSignature( String key )
  {
    globals.setString( licenseSignature, key );
  }

  public String getLicenseIssueDate()
  {
    return globals.getString( licenseIssueDate, "" );
  }

  public void setLicenseIssueDate( String key )
  {
    globals.setString( licenseIssueDate, key );
  }

  /**
   * Unlike the other license strings, this defaults to "0" rather than "".
   */
  public String getLicenseExpirationDate()
  {
    return globals.getString( licenseExpirationDate, "0" );
  }

  public void setLicenseExpirationDate( String key )
  {
    globals.setString( licenseExpirationDate, key );
  }

  public String getLicenseList()
  {
    return globals.getString( licenseList, "" );
  }

  public void setLicenseList( String list )
  {
    globals.setString( licenseList, list );
  }

  public String getLicenseProductToken()
  {
    return globals.getString( licenseProduct, "" );
  }

  public void setLicenseProductToken( String productToken )
  {
    globals.setString( licenseProduct, productToken );
  }

  public String getLicenseOrigin()
  {
    return globals.getString( licenseOrigin, "Currently installed license code" );
  }

  public void setLicenseOrigin( String origin )
  {
    globals.setString( licenseOrigin, origin );
  }

  /**
   * The fixed and floating user counts default to -1 when unset, while their grace values default
   * to 0.
   */
  public int getLicenseFixedUsers()
  {
    return globals.getInt( licenseFixedUsers, -1 );
  }

  public void setLicenseFixedUsers( int x )
  {
    globals.setInt( licenseFixedUsers, x );
  }

  public int getLicenseFloatingUsers()
  {
    return globals.getInt( licenseFloatingUsers, -1 );
  }

  public void setLicenseFloatingUsers( int x )
  {
    globals.setInt( licenseFloatingUsers, x );
  }

  public int getLicenseFixedUsersGrace()
  {
    return globals.getInt( licenseFixedUsersGrace, 0 );
  }

  public void setLicenseFixedUsersGrace( int x )
  {
    globals.setInt( licenseFixedUsersGrace, x );
  }

  public int getLicenseFloatingUsersGrace()
  {
    return globals.getInt( licenseFloatingUsersGrace, 0 );
  }

  public void setLicenseFloatingUsersGrace( int x )
  {
    globals.setInt( licenseFloatingUsersGrace, x );
  }

  /**
   * A fixed literal is returned only while no GUID is stored. onServerStart writes a generated
   * GUID when the stored value is blank.
   */
  public String getServerGuid()
  {
    return globals.getString( serverGuid, "1234" );
  }

  /**
   * Replacing the GUID also changes the node ID derived from it by getServerLicenseNodeID.
   */
  public void regenerateServerGuid()
  {
    globals.setString( serverGuid, Hashing.getGuid() );
  }

  /**
   * The GUID is hex-decoded to bytes, and LicenseCode40 reduces those bytes to an int node ID. Any
   * change to the stored GUID changes this value.
   */
  public int getServerLicenseNodeID()
  {
    return LicenseCode40.getNodeIdFromBytes( Hashing.getBytesFromHex( getServerGuid() ) );
  }

  public String getServerLicenseNodeIDString()
  {
    // Integer.toHexString is applied and the result is upper-cased; for example, 255 gives "FF".
    // Negative IDs come out as eight-digit two's-complement hex.
    return Integer.toHexString( getServerLicenseNodeID() ).toUpperCase();
  }

  public int getMinimumRefreshInterval()
  {
    return globals.getInt( minimumRefreshInterval, 15 );
  }

  public void setMinimumRefreshInterval( int seconds )
  {
    globals.setInt( minimumRefreshInterval, seconds );
  }

  /**
   * The literal default 2 matches DEFAULT_MINIMUM_ABBREVIATION_LENGTH.
   */
  public int getMinimumAbbreviationLength()
  {
    return globals.getInt( minimumAbbreviationLength, 2 );
  }

  public void setMinimumAbbreviationLength( int n )
  {
    globals.setInt( minimumAbbreviationLength, n );
  }

  public String getDefectLabelSingular()
  {
    return globals.getString( defectLabelSingular, "defect" );
  }

  public void setDefectLabelSingular( String label )
  {
    globals.setString( defectLabelSingular, label );
  }

  public String getDefectsLabelPlural()
  {
    return globals.getString( defectsLabelPlural, "defects" );
  }

  public void setDefectsLabelPlural( String label )
  {
    globals.setString( defectsLabelPlural, label );
  }

  public String getSelectGroupPrompt()
  {
    return globals.getString( selectGroupPrompt, DEFAULT_SELECT_GROUP_PROMPT );
  }

  public void setSelectGroupPrompt( String prompt )
  {
    globals.setString( selectGroupPrompt, prompt );
  }

  public String getGroupLabelSingular()
  {
    return globals.getString( groupLabelSingular, "Group" );
  }

  public void setGroupLabelSingular( String label )
  {
    globals.setString( groupLabelSingular, label );
  }

  public String getGroupsLabelPlural()
  {
    return globals.getString( groupsLabelPlural, "Groups" );
  }

  public void setGroupsLabelPlural( String label )
  {
    globals.setString( groupsLabelPlural, label );
  }

  /**
   * Each call makes a new GUID and overwrites both the stored instance ID and its info string,
   * then returns the new ID.
   */
  public String generateInstanceId( String info )
  {
    String id = Hashing.getGuid();
    globals.setString( instanceId, id );
    globals.setString( instanceInfo, info );
    return id;
  }

  public String getInstanceId()
  {
    return globals.getString( instanceId );
  }

  public String getInstanceInfo()
  {
    return globals.getString( instanceInfo );
  }

  public String[] getDiffCharsets()
  {
    String allCharsets = globals.getString( diffCharsets, DEFAULT_DIFF_CHARSETS );
    // The stored list is split on CR and LF characters. Since commons-lang split merges adjacent
    // separators, "\r\n" line endings produce no empty entries.
    String[] charsets = StringUtils.split( allCharsets, "\r\n" );
    // must check to see if they are all supported by our version of Java
    // if they're not, then omit them
    for( int i = charsets.length; i-- > 0; )
    {
      // The scan runs from the end of the array, so removing index i shifts only entries that have
      // already been checked. Charsets the running Java platform does not support are left out of
      // the result but stay in storage.
      if( !SmartBearUtils.isCharsetSupported( charsets[ i ] ) )
        charsets = (String[])ArrayUtils.remove( charsets, i );
    }
    return charsets;
  }

  public void setDiffCharsets( String[] charsets )
  {
    // Joins with '\n', which the getter's split reverses, so a list round-trips apart from any
    // unsupported charsets that are filtered on read.
    globals.setString( diffCharsets, StringUtils.join( charsets, '\n' ) );
  }

  SystemGlobals( Engine engine )
  {
    // Binds to the System category. No descriptions are registered here, since that happens in
    // onServerStart.
    globals = MetaDataObject.createFromCategory( engine, systemSettings, null );
  }

  /**
   * Returns true when a fresh install or at least one upgrade step ran. Throws if the stored
   * version is newer than the code supports or no step exists for it.
   */
  static boolean upgradeSystem( Engine engine, boolean fromScratch ) throws Exception
  {
    // Holds the same lock as the public onServerStart, so a server-start registration cannot
    // interleave with an upgrade in progress.
    synchronized( UPGRADE_LOCK )
    {
      boolean neededUpgrade = false;
      // Uses the cached version when one has been loaded, which is why every step below goes
      // through setDataVersion to keep the cache in step with the database.
      int currDataVersion = getDataVersion( engine );
      engine.getLog().info( "Upgrading database from " + currDataVersion + " to " + MOST_RECENT_DATABASE_VERSION );
      // A version below 1 means an uninitialized store; fromScratch forces the same full-install
      // path even on an existing store.
      if( currDataVersion < 1 || fromScratch )
      {
        // before doing a full install / erase of database, make sure that
        // we're not trying to upgrade from 1.0 to 1.2 directly
        if( engine.getImplData() instanceof IHasDatabaseConnection )
        {
          IHasDatabaseConnection dbImpl = (IHasDatabaseConnection)engine.getImplData();
          if( dbImpl.getDatabaseConnection().getDialect() instanceof DatabaseDialectMySQL )
          {
            // On that dialect, a table named "site" is taken as the older schema the message
            // describes, and the install is refused before initializeDataStore can run.
            if( dbImpl.getDatabaseConnection().tableExists( "site" ) )
              throw new IllegalStateException( "Upgrading from Code Collaborator 1.0 to 1.2 directly is not supported.  " +
                "First upgrade to Code Collaborator 1.1." );
          }
        }


        // After initialization the version jumps straight to the newest number, because a fresh
        // store is built in the current format and needs none of the steps below.
        engine.getImplData().initializeDataStore();
        // jump to the current version
        currDataVersion = MOST_RECENT_DATABASE_VERSION;
        // Metadata descriptions are registered with force = true before the defaults are inserted,
        // since the stored data version is not yet current and the non-forced path would return
        // early.
        engine.getSystemGlobals().onServerStart( true );
        insertDefaultData( engine );
        // The version is saved only after the default data exists, so a failure while seeding
        // leaves the store below version 1 and the next start tries the install again.
        setDataVersion( engine, currDataVersion );
        neededUpgrade = true;
      }
      // Refuses to run against a database newer than this code, for example a stored 615 against a
      // target of 614. It throws before any step can alter the data.
      if( currDataVersion > MOST_RECENT_DATABASE_VERSION ) // protect against downgrades
        throw new IllegalStateException(
          MessageFormat.format(
            "Database Too Recent: This version of {0} ({1}) expects database format {2} or below, however the current " +
              "database format is {3}.\n\nPossible cause: You downgraded your {0} server or you are pointing to the " +
              "wrong database.\n\nPossible fix: Upgrade to a newer version of {0}.",
            Product.current.getProductName(),
            Product.current.getProductVersion(),
            MOST_RECENT_DATABASE_VERSION,
            currDataVersion
          )
        );
      // the code below does the upgrade
      ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
      // Each pass applies the single step that moves currDataVersion to currDataVersion + 1. The
      // increment, version save and saveAll after the switch make each completed step durable on
      // its own.
      while( currDataVersion < MOST_RECENT_DATABASE_VERSION )
      {
        engine.getLog().info( "Database version now " + currDataVersion + "; continuing towards " + MOST_RECENT_DATABASE_VERSION );
        switch( currDataVersion )
        {
        // Versions 1 and 5 need no changes; the loop still records the next version for them.
        case 1:
          break;
        case 5:
          break;
        case 2:
          storedProcedures.upgradeDatabaseVersion2ToVersion3();
          break;
        case 3:
          storedProcedures.upgradeDatabaseVersion3ToVersion4( engine );
          break;
        case 4:
          storedProcedures.upgradeDatabaseVersion4ToVersion5();
          break;
        case 6:
          storedProcedures.upgradeDatabaseVersion6ToVersion7();
          break;
        case 7:
          storedProcedures.upgradeDatabaseVersion7ToVersion8();
          break;
        case 8:
          storedProcedures.upgradeDatabaseVersion8ToVersion9();
          break;
        case 9:
          // New data classes are created with the version they belong to, which is the version
          // being moved to.
          engine.getImplData().createDataClass( DiffElData.class.getName(), currDataVersion + 1 );
          engine.getImplData().createDataClass( DiffPairData.class.getName(), currDataVersion + 1 );
          break;
        case 10:
          DataModelUtils.delete( engine.metaDataDescriptionsForCategory( "AdminTriggerFields" ) );
          break;
        case 11:
          engine.getImplData().createDataClass( ReviewTemplateData.class.getName(), currDataVersion + 1 );
          storedProcedures.upgradeDatabaseVersion11ToVersion12();
          break;
        case 12:
          // Creates the default review template and rewrites each "Fagan" role's description by
          // system name. Roles with any other system name get their display name as the
          // description. The template is then renamed, so later code finds it as "Formal
          // Inspection".
          engine.reviewTemplateCreate( "Default", "The default template." );
          List<Role> faganRoles = engine.rolesFind( "Fagan", false );
          for( Role role : faganRoles )
          {
            String systemName = role.getSystemName();
            if( "Author".equals( systemName ) )
              role.setDescription( FORMAL_INSPECTION_AUTHOR_DESCRIPTION );
            else if( "Moderator".equals( systemName ) )
              role.setDescription( FORMAL_INSPECTION_MODERATOR_DESCRIPTION );
            else if( "Reader".equals( systemName ) )
              role.setDescription( FORMAL_INSPECTION_READER_DESCRIPTION );
            else if( "Tester".equals( systemName ) )
              role.setDescription( FORMAL_INSPECTION_TESTER_DESCRIPTION );
            else
              role.setDescription( role.getDisplayName() );
          }
          engine.roleTemplateRename( "Fagan", "Formal Inspection" );
          break;
        case 13:
          storedProcedures.upgradeDatabaseVersion13ToVersion14();
          break;
        case 14:
          ReviewTemplate.purgeDefectFieldsFromReviewTemplates( engine );
          break;
        case 15:
          storedProcedures.upgradeDatabaseVersion15ToVersion16();
          break;
        case 16:
          storedProcedures.upgradeDatabaseVersion16ToVersion17();
          break;
        case 17:
          storedProcedures.upgradeDatabaseVersion17ToVersion18();
          break;
        case 18:
          storedProcedures.upgradeDatabaseVersion18ToVersion19();
          break;
        case 19:
          storedProcedures.upgradeDatabaseVersion19ToVersion20();
          break;
        case 20:
          storedProcedures.upgradeDatabaseVersion20ToVersion21();
          break;
        case 21:
          engine.getImplData().createDataClass( FunFactData.class.getName(), currDataVersion + 1 );
          break;
        case 22:
          engine.getImplData().createDataClass( SubscriptionData.class.getName(), currDataVersion + 1 );
          break;
        case 23:
          storedProcedures.upgradeDatabaseVersion23ToVersion24();
          break;
        case 24:
          storedProcedures.upgradeDatabaseVersion24ToVersion25();
          break;
        case 25:
          storedProcedures.upgradeDatabaseVersion25ToVersion26();
          break;
        case 26:
          // adding GUID to User objects
          storedProcedures.upgradeDatabaseVersion26ToVersion27();
          // fill in GUIDs for all users
          List<User> users = engine.usersFind( 10000 );
          // Runs after the schema step that adds the GUID column. Only users with a blank GUID get
          // a new one, so users that already have one keep it.
          for( User u : users )
          {
            if( StringUtils.isBlank( u.getGuid() ) )
              u.setGuid( Hashing.getGuid() );
          }
          break;
        case 27:
          storedProcedures.upgradeDatabaseVersion27ToVersion28();
          break;
        case 28:
          storedProcedures.upgradeDatabaseVersion28ToVersion29();
          break;
        case 29:
          storedProcedures.upgradeDatabaseVersion29ToVersion30();
          break;
        case 30:
          storedProcedures.upgradeDatabaseVersion30ToVersion31();
          break;
        case 31:
          storedProcedures.upgradeDatabaseVersion31ToVersion32();
          break;
        case 32:
          storedProcedures.upgradeDatabaseVersion32ToVersion33();
          break;
        case 33:
          storedProcedures.upgradeDatabaseVersion33ToVersion34();
          break;
        case 34:
          storedProcedures.upgradeDatabaseVersion34ToVersion35();
          break;
        case 35:
          storedProcedures.upgradeDatabaseVersion35ToVersion36();
          break;
        case 36:
          storedProcedures.upgradeDatabaseVersion36ToVersion37();
          break;
        case 37:
          storedProcedures.upgradeDatabaseVersion37ToVersion38();
          break;
        case 38:
          storedProcedures.upgradeDatabaseVersion38ToVersion39();
          break;
        case 39:
          storedProcedures.upgradeDatabaseVersion39ToVersion40();
          break;
        case 40:
          storedProcedures.upgradeDatabaseVersion40ToVersion41();
          break;
        case 41:
          storedProcedures.upgradeDatabaseVersion41ToVersion42();
          break;
        // Setting the version to 499 lets the shared increment below land on 500, the first 5.x
        // step. For example, 42 becomes 499, then 500, and the next pass runs the 500-to-501
        // upgrade.
        case LAST_COMBINED_V4V5_DATABASE_VERSION:
          // skip from 42 to 500
          engine.getLog().info( "Skipping database numbers to 5.0 database versions" );
          currDataVersion = FIRST_BRANCHED_V5_DATABASE_VERSION - 1;
          break;
        case FIRST_BRANCHED_V5_DATABASE_VERSION:
          storedProcedures.upgradeDatabaseVersion500ToVersion501();
          break;
        case 501:
          storedProcedures.upgradeDatabaseVersion501ToVersion502();
          break;
        case 502:
          storedProcedures.upgradeDatabaseVersion502ToVersion503();
          break;
        case 503:
          storedProcedures.upgradeDatabaseVersion503ToVersion504();
          break;
        case 504:
          storedProcedures.upgradeDatabaseVersion504ToVersion505();
          break;
        case 505:
          storedProcedures.upgradeDatabaseVersion505ToVersion506();
          break;
        case 506:
          storedProcedures.upgradeDatabaseVersion506ToVersion507();
          break;
        case 507:
          storedProcedures.upgradeDatabaseVersion507ToVersion508();
          break;
        case 508:
          storedProcedures.upgradeDatabaseVersion508ToVersion509();
          break;
        case 509:
          storedProcedures.upgradeDatabaseVersion509ToVersion510();
          break;
        case 510:
          storedProcedures.upgradeDatabaseVersion510ToVersion511();
          break;
        case 511:
          storedProcedures.upgradeDatabaseVersion511ToVersion512();
          break;
        case 512:
          storedProcedures.upgradeDatabaseVersion512ToVersion513();
          break;
        case 513:
          storedProcedures.upgradeDatabaseVersion513ToVersion514();
          break;
        case 514:
          storedProcedures.upgradeDatabaseVersion514ToVersion515();
          break;
        case 515:
          storedProcedures.upgradeDatabaseVersion515ToVersion516();
          break;
        case 516:
          storedProcedures.upgradeDatabaseVersion516ToVersion517();
          break;
        case 517:
          storedProcedures.upgradeDatabaseVersion517ToVersion518();
          break;
        case 518:
          storedProcedures.upgradeDatabaseVersion518ToVersion519();
          break;
        case 519:
          storedProcedures.upgradeDatabaseVersion519ToVersion520();
          break;
        case 520:
          storedProcedures.upgradeDatabaseVersion520ToVersion521();
          break;
        case 521:
          storedProcedures.upgradeDatabaseVersion521ToVersion522();
          break;
        case 522:
          storedProcedures.upgradeDatabaseVersion522ToVersion523();
          break;
        case 523:
          storedProcedures.upgradeDatabaseVersion523ToVersion524();
          break;
        case 524:
          storedProcedures.upgradeDatabaseVersion524ToVersion525();
          break;
        case 525:
          storedProcedures.upgradeDatabaseVersion525ToVersion526();
          break;
        case 526:
          storedProcedures.upgradeDatabaseVersion526ToVersion527();
          break;
        case 527:
          storedProcedures.upgradeDatabaseVersion527ToVersion528();
          break;
        case 528:
          storedProcedures.upgradeDatabaseVersion528ToVersion529();
          break;
        case 529:
          storedProcedures.upgradeDatabaseVersion529ToVersion530();
          break;
        case 530:
          storedProcedures.upgradeDatabaseVersion530ToVersion531();
          break;
        case 531:
          storedProcedures.upgradeDatabaseVersion531ToVersion532();
          break;
        case 532:
          storedProcedures.upgradeDatabaseVersion532ToVersion533();
          break;
        case 533:
          storedProcedures.upgradeDatabaseVersion533ToVersion534();
          break;
        case 534:
          storedProcedures.upgradeDatabaseVersion534ToVersion535();
          break;
        case 535:
          storedProcedures.upgradeDatabaseVersion535ToVersion536();
          break;
        case 536:
          storedProcedures.upgradeDatabaseVersion536ToVersion537();
          break;
        case 537:
          storedProcedures.upgradeDatabaseVersion537ToVersion538();
          break;
        case 538:
          storedProcedures.upgradeDatabaseVersion538ToVersion539();
          break;
        case 539:
          storedProcedures.upgradeDatabaseVersion539ToVersion540();
          break;
        // Any version from 540 to 560 is set to 599, so the increment lands on 600. This skips the
        // rest of the 5.x numbering without running any schema change for those numbers.
        case 540:
        case 541:
        case 542:
        case 543:
        case 544:
        case 545:
        case 546:
        case 547:
        case 548:
        case 549:
        case 550:
        case 551:
        case 552:
        case 553:
        case 554:
        case 555:
        case 556:
        case 557:
        case 558:
        case 559:
        case 560:
          // skip to 600
          engine.getLog().info( "Skipping database numbers to 6.0 database versions" );
          currDataVersion = FIRST_BRANCHED_V6_DATABASE_VERSION - 1;
          break;
        case FIRST_BRANCHED_V6_DATABASE_VERSION:
          storedProcedures.upgradeDatabaseVersion600ToVersion601();
          break;
        case 601:
          storedProcedures.upgradeDatabaseVersion601ToVersion602();
          break;
        case 602:
          storedProcedures.upgradeDatabaseVersion602ToVersion603();
          break;
        case 603:
          storedProcedures.upgradeDatabaseVersion603ToVersion604();
          break;
        case 604:
          storedProcedures.upgradeDatabaseVersion604ToVersion605();
          break;
        case 605:
          storedProcedures.upgradeDatabaseVersion605ToVersion606();
          break;
        case 606:
          storedProcedures.upgradeDatabaseVersion606ToVersion607();
          break;
        case 607:
          storedProcedures.upgradeDatabaseVersion607ToVersion608();
          break;
        case 608:
          storedProcedures.upgradeDatabaseVersion608ToVersion609();
          break;
        case 609:
          storedProcedures.upgradeDatabaseVersion609ToVersion610();
          break;
        case 610:
          storedProcedures.upgradeDatabaseVersion610ToVersion611();
          break;
        case 611:
          storedProcedures.upgradeDatabaseVersion611ToVersion612();
          break;
        case 612:
          storedProcedures.upgradeDatabaseVersion612ToVersion613();
          break;
        case 613:
          storedProcedures.upgradeDatabaseVersion613ToVersion614();
          break;
        // Reached for numbers inside the skipped ranges, such as 43 to 499 or 561 to 599, and for
        // any version without a case. The message reports the number that would have come next.
        default:
          throw new IllegalStateException( "unknown database version: " + ( currDataVersion + 1 ) );
        }
        currDataVersion++;
        setDataVersion( engine, currDataVersion );
        engine.saveAll();
        neededUpgrade = true;
      }
      engine.getLog().info( "Database version now " + currDataVersion + ". Database upgrade complete." );
      // Caches are cleared and metadata is registered again even when nothing was upgraded. force
      // = true means this runs whatever the cached version holds.
      engine.purgeCaches( true );
      engine.getSystemGlobals().onServerStart( true );
      // A second save and cache purge runs only after a real change, so that data written during
      // the forced server start is persisted too.
      if( neededUpgrade )
      {
        engine.saveAll();
        engine.purgeCaches( true );
      }
      return neededUpgrade;
    }
  }

  /**
   * Seeds a newly initialized store. It creates the Standard and Formal Inspection role sets, the
   * all-users group, the admin user, two SCM configurations, report categories, templates and
   * filters, the default review template and the default notification templates. It finishes by
   * refreshing views.
   */
  private static void insertDefaultData( Engine engine )
  {
    final String standardRoleName = "Standard";
    // The Standard Moderator role is created and then given an empty display name and saved. It is
    // kept in the role set while showing no visible label.
    Role roleUnusedModerator = engine.roleCreate( standardRoleName, "Moderator", "", 0, 0, false, false, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.DELETE, true, true );
    roleUnusedModerator.setDisplayName( "" );
    roleUnusedModerator.save();
    engine.roleCreate( standardRoleName, "Author", "Developer responsible for the content being reviewed.", 1, 99, false, false, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.NONE, true, true );
    engine.roleCreate( standardRoleName, "Reviewer", "Someone actively involved in reviewing the materials.", 1, 99, true, true, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.DELETE, true, true );
    engine.roleCreate( standardRoleName, "Observer", "Someone participating but not necessarily passing accept/reject judgments.  Will not hold up the review if all other participants are finished.", 0, 99, true, false, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.DELETE, true, true );

    // The Formal Inspection roles reuse the same description constants that the version-12 upgrade
    // step assigns, so fresh installs and upgraded stores end up with the same text.
    final String faganRoleName = "Formal Inspection";
    engine.roleCreate( faganRoleName, "Moderator", FORMAL_INSPECTION_MODERATOR_DESCRIPTION, 1, 1, true, true, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.DELETE, true, true );
    engine.roleCreate( faganRoleName, "Author", FORMAL_INSPECTION_AUTHOR_DESCRIPTION, 1, 1, false, false, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.NONE, true, true );
    engine.roleCreate( faganRoleName, "Reader", FORMAL_INSPECTION_READER_DESCRIPTION, 1, 1, false, false, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.NONE, true, true );
    engine.roleCreate( faganRoleName, "Tester", FORMAL_INSPECTION_TESTER_DESCRIPTION, 1, 1, false, false, Role.DefectPrivilege.DELETE, Role.DefectPrivilege.NONE, true, true );

    // The built-in all-users group gets a generated GUID as its identifier. It is marked
    // reporting-only and active before it is saved.
    GroupDescription allUsers = engine.groupCreate( Hashing.getGuid(), GroupDescription.GroupType.ALL_USERS );
    allUsers.setTitle( "All Users" );
    allUsers.setDescription( "Built-in Group containing all Users" );
    allUsers.setReportingOnly( true );
    allUsers.setActive( true );
    allUsers.save();

    User admin = engine.userCreate( "admin" );
    admin.setRealName( "Administrator" );
    admin.setIsAdministrator( true );
    admin.save();

    // Two SCM configurations are created: "Default" uses the no-SCM provider's token, and
    // "External" uses a fixed provider string.
    Scm scmDefault = engine.scmCreate();
    scmDefault.setTitle( "Default" );
    scmDefault.setProvider( NoneSystem.INSTANCE.getToken() );
    scmDefault.save();

    Scm scmExternal = engine.scmCreate();
    scmExternal.setTitle( "External" );
    scmExternal.setProvider( "perforce" );
    scmExternal.save();

    // Only the "Lists" category is kept in a variable, because the four report templates below are
    // all filed under it.
    ReportCategory listCategory = engine.reportCategoryCreate( "Lists", "Lists of key items", 1 );
    engine.reportCategoryCreate( "Detailed Reports", "Detailed information about particular reviews", 2 );
    engine.reportCategoryCreate( "Defects", "Reports about defect metrics", 3 );
    engine.reportCategoryCreate( "Metrics", "Overall review metrics", 4 );

    // The templates kept in variables are the ones that receive filters below. "Changes List" gets
    // no filters.
    ReportTemplate userList = engine.reportTemplateCreate( "User List", "List of users in the system and when they last accessed the server", listCategory, "userlist.jasper", false );
    ReportTemplate reviewsByChangelist = engine.reportTemplateCreate( "Reviews by Changelist", "List of reviews in the system, organized by SCM changelists present in the review", listCategory, "reviewsbychangelist.jasper", true );
    engine.reportTemplateCreate( "Changes List", "List of SCM changes in the system", listCategory, "changeslist.jasper", true );
    ReportTemplate unreviewedChanges = engine.reportTemplateCreate( "Changes, Unreviewed", "List of SCM changes that have been submitted but not yet reviewed", listCategory, "unreviewedchanges.jasper", true );

    // Fully qualified filter class names, passed as strings to reportFilterCreate. Renaming or
    // moving those classes requires changing these literals.
    final String comSmartbearCcollabReportFilterlike = "com.welvitro.ccollab.report.FilterLike";
    final String comSmartbearCcollabReportFilterInteger = "com.welvitro.ccollab.report.FilterInteger";
    engine.reportFilterCreate( userList, "User Login", comSmartbearCcollabReportFilterlike, "", "UserLogin" );
    engine.reportFilterCreate( userList, "User Full Name", comSmartbearCcollabReportFilterlike, "", "UserFullname" );

    engine.reportFilterCreate( reviewsByChangelist, "Change List Author", comSmartbearCcollabReportFilterlike, "", "ChangelistAuthor" );
    engine.reportFilterCreate( reviewsByChangelist, "Changelist ID", comSmartbearCcollabReportFilterInteger, "0", "ChangelistId" );

    engine.reportFilterCreate( unreviewedChanges, "Author", comSmartbearCcollabReportFilterlike, "", "ChangelistAuthor" );
    engine.reportFilterCreate( unreviewedChanges, "Changelist ID", comSmartbearCcollabReportFilterInteger, "0", "ChangelistId" );

    engine.reviewTemplateCreate( "Default", "The default template." );

    NotificationTemplate.recreateDefaultNotificationTemplates( engine );

    // Views are refreshed last, after all the seed rows have been written.
    engine.refreshViews();
  }

  /**
   * Registers every settings key with its storage type, creates system metadata for the main
   * entity types and initializes the large-object store. It then saves, refreshes views, installs
   * triggers and applies the stored license's features.
   */
  private void onServerStart( boolean force ) throws IOException
  {
    Engine engine = getEngine();
    // Unless forced, nothing is registered while the database is below the current version. This
    // keeps registration from running against a schema that upgradeSystem has not finished.
    if( !force && getDataVersion( engine ) != MOST_RECENT_DATABASE_VERSION )
      return;
    // data-version is registered first, and an unset or zero value is filled with the current
    // version and saved at once.
    engine.metaDataDescriptionCreate( systemSettings, dataVersion, MetaDataDescription.Type.INTEGER, 0, null );
    if( globals.getInt( dataVersion, 0 ) == 0 )
    {
      globals.setInt( dataVersion, MOST_RECENT_DATABASE_VERSION );
      engine.saveAll();
    }
    // Boolean flags are registered as CHARACTER and longer lists or messages as STRINGBIG. The
    // extra integer arguments on some INTEGER entries are passed on to metaDataDescriptionCreate
    // as written.
    engine.metaDataDescriptionCreate( systemSettings, baseUrl, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, allowMarkAllRead, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, allowSysadminReviews, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, allowReopenReviews, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, allowDeleteReviews, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, showIssuesInReviews, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, reviewFixDefectRestricted, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, reviewAccessRestricted, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, reviewUploadRestricted, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, reviewEditDetailsAfterComplete, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, createReviewCommitActionItem, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, showCreateUserOnFrontPage, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, useGlobalTabWidth, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, showConsolidatedReviewOption, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, showSystemDumpToUsers, MetaDataDescription.Type.CHARACTER, null );
    // The two enum settings are registered under their enum classes' simple names rather than
    // under key constants. Renaming either enum changes the key its values are stored under.
    engine.metaDataDescriptionCreate( systemSettings, SubscriptionsAccess.class.getSimpleName(), MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, SubscriptionsMode.class.getSimpleName(), MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, showReportsAccess, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, collectMetrics, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, funFactAutoEnabled, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, globalTabWidth, MetaDataDescription.Type.INTEGER, 1, 80, null );
    engine.metaDataDescriptionCreate( systemSettings, minJavaClientBuild, MetaDataDescription.Type.INTEGER, 0, 100000, null );
    engine.metaDataDescriptionCreate( systemSettings, loginTicketTtlSeconds, MetaDataDescription.Type.INTEGER, -1, null );
    engine.metaDataDescriptionCreate( systemSettings, minGordoBuild, MetaDataDescription.Type.INTEGER, 0, 100000, null );
    engine.metaDataDescriptionCreate( systemSettings, reviewDeadlineDefault, MetaDataDescription.Type.INTEGER, 0, 365, null );
    engine.metaDataDescriptionCreate( systemSettings, sendEmailFromUser, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, mailFrom, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, mailPrefix, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, supportEmailAddress, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, mailList, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, companyName, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, bugCreateUrl, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, systemWideMessage, MetaDataDescription.Type.STRINGBIG, null );
    engine.metaDataDescriptionCreate( systemSettings, binaryFilePatternsBig, MetaDataDescription.Type.STRINGBIG, null );
    engine.metaDataDescriptionCreate( systemSettings, imageFilePatternsBig, MetaDataDescription.Type.STRINGBIG, null );
    engine.metaDataDescriptionCreate( systemSettings, clientInstallerLink, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, emailEnabled, MetaDataDescription.Type.CHARACTER, null );
    engine.metaDataDescriptionCreate( systemSettings, smtpHost, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, smtpPort, MetaDataDescription.Type.INTEGER, 1, 65535, null );
    engine.metaDataDescriptionCreate( systemSettings, licenseFixedUsers, MetaDataDescription.Type.INTEGER, null );
    engine.metaDataDescriptionCreate( systemSettings, licenseFloatingUsers, MetaDataDescription.Type.INTEGER, null );
    engine.metaDataDescriptionCreate( systemSettings, licenseFixedUsersGrace, MetaDataDescription.Type.INTEGER, null );
    engine.metaDataDescriptionCreate( systemSettings, licenseFloatingUsersGrace, MetaDataDescription.Type.INTEGER, null );
    engine.metaDataDescriptionCreate( systemSettings, licenseSignature, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, licenseHostname, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, licenseSystem, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, licenseIssueDate, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, licenseCompanyKey, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, licenseExpirationDate, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, licenseOrigin, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, licenseList, MetaDataDescription.Type.STRINGBIG, null );
    engine.metaDataDescriptionCreate( systemSettings, licenseProduct, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, minimumRefreshInterval, MetaDataDescription.Type.INTEGER, null );
    engine.metaDataDescriptionCreate( systemSettings, minimumAbbreviationLength, MetaDataDescription.Type.INTEGER, 0, 100, null );
    engine.metaDataDescriptionCreate( systemSettings, userLoginPromptText, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, stalledInspectionHours, MetaDataDescription.Type.INTEGER, null );
    engine.metaDataDescriptionCreate( systemSettings, stalledInspectionRepeatHours, MetaDataDescription.Type.INTEGER, null );
    engine.metaDataDescriptionCreate( systemSettings, stalledInspectionCheckInterval, MetaDataDescription.Type.INTEGER, null );
    engine.metaDataDescriptionCreate( systemSettings, diffCharsets, MetaDataDescription.Type.STRINGBIG, null );
    engine.metaDataDescriptionCreate( systemSettings, defectLabelSingular, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, defectsLabelPlural, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, selectGroupPrompt, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, groupLabelSingular, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, groupsLabelPlural, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, instanceId, MetaDataDescription.Type.STRING, null );
    engine.metaDataDescriptionCreate( systemSettings, instanceInfo, MetaDataDescription.Type.STRING, null );

    engine.metaDataDescriptionCreate( systemSettings, serverGuid, MetaDataDescription.Type.STRING, null );
    // When the stored GUID is blank, a generated one is written through a newly created object for
    // the System category.
    if( StringUtils.isBlank( globals.getString( serverGuid ) ) )
    {
      MetaDataObject serverSettings = MetaDataObject.createFromCategory( engine, systemSettings, null );
      serverSettings.setString( serverGuid, Hashing.getGuid() );
    }

    // Metadata for users, defects, reviews, review templates, custom fields and SCM config
    // templates is registered after the system keys.
    User.createSystemMetaData( engine );
    Defect.createSystemMetaData( engine );
    Review.createSystemMetaData( engine );
    ReviewTemplate.createSystemMetaData( engine );
    ReviewCustomFieldProperties.createSystemMetaData( engine );
    ScmConfigTemplate.createSystemMetaData( engine );

    engine.getLargeObjectStore().initialize();
    engine.saveAll();
    engine.refreshViews();

    // Triggers are installed after saveAll and refreshViews, so loading the system triggers sees
    // the registered metadata.
    createTriggers( engine );

    // apply the feature set of the stored license code, if there is one
    LicenseCode code = LicenseManager.getStoredLicenseCode( engine );
    // With no stored license code, the product features are left as they are and onFeatureChanged
    // is not called.
    if( code != null )
    {
      Product.setFeatures( code.getProductFeatures() );
      onFeatureChanged();
    }
  }

  /**
   * Public entry point that takes the upgrade lock and runs the non-forced path. The call is
   * ignored until the database version is current.
   */
  public void onServerStart() throws IOException
  {
    synchronized( UPGRADE_LOCK )
    {
      onServerStart( false );
    }
  }

  /**
   * Called after the product feature set changes. Products without multiple workflows get the
   * simple review template set up. The binary file patterns are then re-synced with the
   * document-review feature.
   */
  void onFeatureChanged()
  {
    if( !Product.getFeatures().supportsMultipleWorkflows() )
      ReviewTemplate.setUpSimpleTemplate( getEngine() );
    updateBinaryFilePattern();
  }

  /// -----------------------------------------------------------------------------------------------------------------
  /// Database Version
  /// -----------------------------------------------------------------------------------------------------------------

  static int getDataVersion( Engine engine )
  {
    // A cached 0 means "not loaded", so the database is queried and the result cached. If the
    // query itself returns 0, the database is queried again on every call until a version is set.
    int result = currentDataVersion.get();
    if( result == 0 )
    {
      result = engine.getImplData().getStoredProcedures().queryDatabaseVersion();
      currentDataVersion.set( result );
    }
    return result;
  }

  static void setDataVersion( Engine engine, int version ) throws Exception
  {
    // The database is written before the cache, so a failing write leaves the cache at the last
    // stored version.
    engine.getImplData().getStoredProcedures().setDatabaseVersion( version );
    currentDataVersion.set( version );
  }

  public Engine getEngine()
  {
    return globals.getEngine();
  }

  private Log getLog()
  {
    return getEngine().getLog();
  }

  /**
   * Returns the MetaDataObject holding the system settings.
   *
   * @return A MetaDataObject of the "System" category
   */
  public MetaDataObject getSystemGlobals()
  {
    return globals;
  }

  /**
   * Builds a new TriggerList from the non-empty system triggers, then adds the logging trigger and
   * the built-in groups trigger, in that order. The list is handed to TriggerFactory. A null
   * engine leaves the factory untouched.
   */
  public static void createTriggers( Engine engine )
  {
    if( engine == null )
      return;
    TriggerList triggers = new TriggerList();
    CollabTrigger[] systemTriggers = CollabTrigger.loadSystemTriggers( engine );
    for( int i = 0; i < systemTriggers.length; i++ )
      if( !systemTriggers[ i ].isEmpty() )
        triggers.addTrigger( systemTriggers[ i ].getTrigger() );
    triggers.addTrigger( new LoggingTrigger( engine.getLog() ) );
    triggers.addTrigger( new Engine.BuiltInGroupsTriggers() );
    TriggerFactory.setTriggers( triggers );
  }

  /**
   * Static, so the cached version is shared by every SystemGlobals and every engine in the
   * process. 0 means it has not yet been read from the database.
   */
  private static final AtomicInteger currentDataVersion = new AtomicInteger( 0 );
  /**
   * Shared by upgradeSystem and the public onServerStart, so the upgrade and server-start
   * registration cannot run at the same time.
   */
  private static final Object UPGRADE_LOCK = new Object();
  /**
   * These four descriptions are used both when seeding the Formal Inspection roles and by the
   * version-12 upgrade, so editing one changes both paths.
   */
  private static final String FORMAL_INSPECTION_TESTER_DESCRIPTION = "The Tester considers testability, traceability, requirements, standards, and external interactions.";
  private static final String FORMAL_INSPECTION_READER_DESCRIPTION = "The Reader paraphrases and interprets the " +
    "materials and expresses his/her understanding of what has been done.";
  private static final String FORMAL_INSPECTION_AUTHOR_DESCRIPTION = "The Author is the originator of the inspection materials.";
  private static final String FORMAL_INSPECTION_MODERATOR_DESCRIPTION = "The Moderator controls the flow of the " +
    "inspection and ensures all are doing their jobs properly.";

  /**
   * Fallback for getUserLoginPromptText when nothing is stored.
   */
  private static final String DEFAULT_USERNAME_LOGIN_PROMPT_TEXT = "Should be the same as your version control login.";

  private static final String DEFAULT_SELECT_GROUP_PROMPT = "Select a Group to associate with this Review.  The " +
    "Group is used to filter the users in the participant drop-down lists, and to organize Reviews later for " +
    "reporting.";

  public static final String DEFAULT_CLIENT_INSTALLER_LINK = "http://codecollab.com/downloads";
  /**
   * Matches the literal default used in getMinimumAbbreviationLength.
   */
  public static final int DEFAULT_MINIMUM_ABBREVIATION_LENGTH = 2;
  /**
   * Unmodifiable set of lower-case words and two-word phrases. It is built once when the class
   * loads, and any attempt to modify it throws.
   */
  public static final Set<String> COLLAB_KEYWORDS =
    Collections.unmodifiableSet(new HashSet<String>( Arrays.asList( "review",
                                                                "reviews",
                                                                "chat",
                                                                "chats",
                                                                "comment",
                                                                "comments",
                                                                "defect",
                                                                "defects",
                                                                "changelist",
                                                                "changelists",
                                                                "file",
                                                                "files",
                                                                "diff",
                                                                "diffs",
                                                                "group",
                                                                "groups",
                                                                "role",
                                                                "roles",
                                                                "role configuration",
                                                                "role configurations",
                                                                "configuration",
                                                                "configurations",
                                                                "author",
                                                                "authors",
                                                                "reviewer",
                                                                "reviewers",
                                                                "observer",
                                                                "observers",
                                                                "moderator",
                                                                "moderators",
                                                                "participant",
                                                                "participants",
                                                                "assignment",
                                                                "assignments",
                                                                "user",
                                                                "users",
                                                                "template",
                                                                "templates",
                                                                "review template",
                                                                "review templates",
                                                                "custom field",
                                                                "custom fields",
                                                                "review custom field",
                                                                "review custom fields",
                                                                "defect custom field",
                                                                "defect custom fields",
                                                                "action item",
                                                                "action items",
                                                                "automatic link",
                                                                "automatic links",
                                                                "accept",
                                                                "accepts",
                                                                "open",
                                                                "opens",
                                                                "closed",
                                                                "externalized",
                                                                "fixed",
                                                                "notification",
                                                                "notifications",
                                                                "trigger",
                                                                "triggers",
                                                                "email",
                                                                "emails",
                                                                "e-mail",
                                                                "e-mails",
                                                                "enabled",
                                                                "disabled",
                                                                "url",
                                                                "urls" )  ) );


  /**
   * Placeholder replaced by the bug subject in getBugCreateUrl. A configured template must contain
   * this exact upper-case text for the subject to appear.
   */
  public static final String CREATE_DEFECT_BUG_SUBJECT_TOKEN = "BUGSUBJECT";

  /**
   * Newline-separated default for getDiffCharsets. Entries the running platform lacks are filtered
   * out on read.
   */
  private static final String DEFAULT_DIFF_CHARSETS = "UTF-8\nUTF-16LE\nUTF-16BE\nISO-8859-1\nISO-8859-15\nWindows-1252\nEUC-JP\nEUC-KR";

  private static final int DEFAULT_STALLED_INSPECTION_HOURS = 72;
  private static final int DEFAULT_STALLED_INSPECTION_REPEAT_HOURS = 24;
  private static final int DEFAULT_STALLED_INSPECTION_CHECK_INTERVAL = 10;
  /**
   * The only instance state. It is created in the constructor and shared by every accessor and by
   * onServerStart.
   */
  private final MetaDataObject globals;

  /**
   * Category name for the settings object. It is package-visible so other classes in the package
   * can address the same category.
   */
  static final String systemSettings = "System";
  /**
   * Storage keys for each setting. The getters and setters look values up by these exact strings,
   * so renaming one leaves values stored under the old key unread.
   */
  private static final String dataVersion = "data-version";
  private static final String baseUrl = "base-url";
  private static final String allowMarkAllRead = "allow-mark-all-read";
  private static final String allowSysadminReviews = "allow-sysadmin-reviews";
  private static final String allowReopenReviews = "allow-reopen-reviews";
  private static final String allowDeleteReviews = "allow-delete-reviews";
  private static final String showIssuesInReviews = "show_issues_in_reviews";
  private static final String showCreateUserOnFrontPage = "show_create_user_on_home";
  private static final String useGlobalTabWidth = "use_global_tab_width";
  private static final String showConsolidatedReviewOption = "show_consolidated_review_option";
  private static final String showSystemDumpToUsers = "show_system_dump_to_users";
  private static final String showReportsAccess = "show-reports-access";
  private static final String collectMetrics = "collect-metrics";
  private static final String funFactAutoEnabled = "fun-fact-auto-enabled";
  private static final String reviewFixDefectRestricted = "review_fix_defect_restricted";
  private static final String reviewAccessRestricted = "review_access_restricted";
  private static final String reviewUploadRestricted = "review_upload_restricted";
  private static final String reviewDeadlineDefault = "review-deadline-default";
  private static final String reviewEditDetailsAfterComplete = "review-edit-details-after-complete";
  private static final String createReviewCommitActionItem = "create-review-commit-action-item";
  private static final String globalTabWidth = "tab-width";
  private static final String minJavaClientBuild = "min-java-client-build";
  private static final String loginTicketTtlSeconds = "login-ticket-ttl-seconds";
  private static final String minGordoBuild = "min-dotnet-client-build";
  private static final String sendEmailFromUser = "send-email-from-user";
  private static final String mailFrom = "mail_from";
  private static final String mailPrefix = "mail_prefix";
  private static final String mailList = "mail-list";
  private static final String supportEmailAddress = "support-email-addr";
  private static final String companyName = "company-name";
  private static final String emailEnabled = "email-enabled";
  private static final String smtpHost = "smtp-host";
  private static final String smtpPort = "smtp-port";
  private static final String bugCreateUrl = "bug_create_url";
  private static final String systemWideMessage = "system-wide-message";
  private static final String binaryFilePatternsBig = "binary-file-patterns-big";
  private static final String imageFilePatternsBig = "image-file-patterns-big";
  private static final String clientInstallerLink = "client-installer-link";
  /**
   * The license and server-GUID keys are package-visible, unlike most keys, so other classes in
   * this package can refer to them directly.
   */
  static final String licenseCompanyKey = "license-company-key";
  private static final String licenseFixedUsers = "license-fixed-users";
  private static final String licenseFloatingUsers = "license-floating-users";
  private static final String licenseFixedUsersGrace = "license-fixed-users-grace";
  private static final String licenseFloatingUsersGrace = "license-floating-users-grace";
  private static final String licenseSignature = "license-signature";
  static final String licenseHostname = "license-hostname";
  static final String licenseSystem = "license-system";
  private static final String licenseIssueDate = "license-issue-date";
  private static final String licenseExpirationDate = "license-expiration-date";
  private static final String licenseOrigin = "license-origin";
  static final String licenseList = "license-list";
  private static final String licenseProduct = "license-product";
  static final String serverGuid = "server-guid";
  private static final String minimumRefreshInterval = "min-refresh-interval";
  private static final String minimumAbbreviationLength = "min-abbrev-length";
  private static final String userLoginPromptText = "user-login-prompt-text";
  private static final String stalledInspectionHours = "stalled-inspection-hours";
  private static final String stalledInspectionRepeatHours = "stalled-inspection-repeat-hours";
  private static final String stalledInspectionCheckInterval = "stalled-inspection-check-interval";
  private static final String defectLabelSingular = "defect-label-singular";
  private static final String diffCharsets = "diff-charsets";
  private static final String defectsLabelPlural = "defects-label-plural";
  private static final String selectGroupPrompt = "select-group-prompt";
  private static final String groupLabelSingular = "group-label-singular";
  private static final String groupsLabelPlural = "groups-label-plural";
  private static final String instanceId = "instance-id";
  private static final String instanceInfo = "instance-info";
}
