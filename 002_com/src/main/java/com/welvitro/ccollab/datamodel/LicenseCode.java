/*
 * Builds, validates and stores the server's license terms: fixed and floating seat counts, expiry
 * dates, origin and a feature set. A code is made by one of the static loaders: a generated free
 * license, fields read from the engine's system globals, a v4 license list matched to this node,
 * or a license server's XML reply. It is then checked with checkValid, checkExpired and
 * checkIllegalUpgrade, each returning null when fine or else a message. checkExceededForUser
 * counts recently active users against the seat limits, and storeToEngineDataStore writes the code
 * back to the system globals and saves the engine.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise;
import com.welvitro.ccollab.datamodel.manager.FeatureSetFree;
import com.welvitro.ccollab.datamodel.manager.FeatureSetProfessional;
import com.welvitro.license.LicenseCodeList;
import com.welvitro.license.LicenseData;
import com.welvitro.license.LicenseDecodingException;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.DateFormats;
import com.welvitro.util.Hashing;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.TimingLogger;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public final class LicenseCode {
  private static final Log LOG = LogFactory.getLog(LicenseCode.class);

  /**
   * Origin marker that switches validation and storage to the v4 rules; see is40LicenseCode.
   */
  private static final String ORIGIN_VERSION_4 = "v4";

  /**
   * The L suffixes keep this in long arithmetic: 30 * 86400 * 1000 = 2,592,000,000 ms, which is
   * more than an int can hold.
   */
  public static final long FIXED_SEAT_IDLE_MS = 30L * 86400L * 1000L;       // license floats if unused for >= 30 days
  /**
   * 60 * 60 * 1000 = 3,600,000 ms, the cutoff used by getFloatingSeatsInUse.
   */
  public static final long FLOATING_SEAT_IDLE_MS = 60L * 60L * 1000L;       // license floats if unused for >= 60 minutes

  /**
   * MessageFormat arguments: {0} allowed seats, {1} allowed seats + 1, {2} the system user's
   * email.
   */
  private static final String FIXED_LICENSE_EXCEEDED_MESSAGE_FORMAT =
      "License count restriction. Unfortunately, you cannot use Collaborator because you have met the license maximum of {0} users, and you would be user #{1}.\n" +
          "Please contact your administrator at {2}\n";

  private static final String FLOATING_LICENSE_EXCEEDED_MESSAGE_FORMAT =
      "License count restriction. Unfortunately, you cannot use Collaborator because you have met the concurrent license maximum of {0} users, and you would be user #{1}.\n" +
          "Please contact your administrator at {2}\n";

  /**
   * Appended only to the fixed-seat message and only for the free key.
   */
  private static final String FREE_LICENSE_EXCEEDED_MESSAGE_ADDENDUM =
      "\n\n" +
      "To upgrade, Go Pro at <a href=\"http://upgrade.example/go-pro.html\">http://upgrade.example/go-pro.html</a>";

  /**
   * Computed once at class load from the clock at that time, about fifty years ahead; used for
   * both expiry dates of the generated free license.
   */
  private static final Date FREE_LICENSE_EXPIRATION_DATE;

  static {
    Calendar cal = Calendar.getInstance();
    cal.set(cal.get(Calendar.YEAR) + 50, 12, 31, 23, 59, 59);
    FREE_LICENSE_EXPIRATION_DATE = cal.getTime();
  }

  /**
   * Instances come only from the static loaders below, which write the private fields directly;
   * there are no setters.
   */
  private LicenseCode() {}

  /**
   * Free terms: 10 fixed seats, no floating seats and no grace. The signature is empty because
   * checkValid skips the signature check when isFree is true, and that holds because of the
   * company key set here.
   */
  static LicenseCode generateFreeLicense() {
    LicenseCode lc = new LicenseCode();
    lc.numFixedUsers = 10;
    lc.numFloatingUsers = 0;
    lc.numFixedUsersGrace = 0;
    lc.numFloatingUsersGrace = 0;
    lc.signature = "";
    lc.hostname = SmartBearUtils.getLocalHostName();
    lc.system = SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION + " " + SystemUtils.OS_ARCH;
    // The issue date is the product build date formatted in the America/Chicago time zone, not the
    // time of generation.
    lc.issueDate= DateFormats.DATE.format(Product.current.getProductBuildDate(), TimeZone.getTimeZone("America/Chicago"));
    lc.companyKey = "reviewer-free";
    lc.expirationDate = FREE_LICENSE_EXPIRATION_DATE;
    lc.upgradeExpirationDate = FREE_LICENSE_EXPIRATION_DATE;
    lc.origin = "Automatic free license";
    lc.features = FeatureSetFree.SINGLETON;
    return lc;
  }

  /**
   * Reads the stored fields written by the non-v4 branch of storeToEngineDataStore. The upgrade
   * expiration is not stored there, so it keeps the field default of 1 January 2040.
   */
  static LicenseCode loadFromEngineDataStore(Engine engine) {
    LicenseCode lc = new LicenseCode();
    lc.numFixedUsers = engine.getSystemGlobals().getLicenseFixedUsers();
    lc.numFloatingUsers = engine.getSystemGlobals().getLicenseFloatingUsers();
    lc.numFixedUsersGrace = engine.getSystemGlobals().getLicenseFixedUsersGrace();
    lc.numFloatingUsersGrace = engine.getSystemGlobals().getLicenseFloatingUsersGrace();
    lc.signature = engine.getSystemGlobals().getLicenseSignature();
    lc.hostname = engine.getSystemGlobals().getLicenseHostname();
    lc.system = engine.getSystemGlobals().getLicenseSystem();
    lc.issueDate= engine.getSystemGlobals().getLicenseIssueDate();
    lc.companyKey = engine.getSystemGlobals().getLicenseCompanyKey();
    // Expiration is kept as a string of epoch seconds; see getDateFromSecondsString.
    lc.expirationDate = LicenseCode.getDateFromSecondsString(engine.getSystemGlobals().getLicenseExpirationDate());
    lc.origin = engine.getSystemGlobals().getLicenseOrigin();
    lc.features = Product.getFeaturesByProductToken(engine.getSystemGlobals().getLicenseProductToken());
    return lc;
  }

  /**
   * Decodes the v4 license list for the company and keeps only the entry for myNodeId. It throws
   * if no entry matches.
   */
  static LicenseCode loadFromRawLicenseData4(String companyName,
                                             String licenseListString,
                                             int myNodeId,
                                             String hostname,
                                             String systemDescription) throws LicenseDecodingException {

    LicenseCodeList licenseList = new LicenseCodeList(companyName);
    licenseList.addLicenses(licenseListString);

    LicenseData myLicense = licenseList.getLicenseDataForMachine(myNodeId);
    if (myLicense == null) {
      throw new LicenseDecodingException("None of the licenses in the list were associated with this server's Node ID.");
    }

    // A floating product puts all its seats into the floating count and leaves fixed at 0;
    // otherwise the reverse. For example, a 25-seat fixed entry gives fixed=25, floating=0.
    boolean isFloater = myLicense.getProduct().isFloatingSeat();

    LicenseCode numericLicense = new LicenseCode();
    numericLicense.numFixedUsers = (isFloater ? 0 : myLicense.getSeats());
    numericLicense.numFloatingUsers = (isFloater ? myLicense.getSeats() : 0);
    // getNumGraceFromNumFixed returns 0, so v4 codes get no grace seats.
    numericLicense.numFixedUsersGrace = (isFloater ? 0 : getNumGraceFromNumFixed(numericLicense.numFixedUsers));
    numericLicense.numFloatingUsersGrace = 0;
    numericLicense.signature = "";
    numericLicense.hostname = hostname;
    numericLicense.system = systemDescription;
    // No signature or issue date is kept for v4. checkValid skips the signature check for this
    // origin, and storeToEngineDataStore writes blanks for both.
    numericLicense.issueDate = null;
    numericLicense.companyKey = companyName;
    numericLicense.expirationDate = myLicense.getExpiration();
    numericLicense.upgradeExpirationDate = myLicense.getUpgradeExpiration();
    numericLicense.origin = ORIGIN_VERSION_4;
    // The product kind is tested in order collab, reviewer, free, demo; a demo product or any
    // other kind gets the demo-server feature set.
    numericLicense.features = (myLicense.getProduct().isCollab() ? FeatureSetEnterprise.SINGLETON:
                               myLicense.getProduct().isReviewer() ? FeatureSetProfessional.SINGLETON :
                               myLicense.getProduct().isFree() ? FeatureSetFree.SINGLETON :
                               myLicense.getProduct().isDemo() ? FeatureSetDemoServer.SINGLETON :
                                                                 FeatureSetDemoServer.SINGLETON);
    return numericLicense;
  }

  /**
   * The free key, matched without regard to case, bypasses list decoding and regenerates the free
   * license. Otherwise the stored list, node id, hostname and system text are decoded.
   */
  static LicenseCode loadFromEngineDataStore4(Engine engine) throws LicenseDecodingException {
    String companyName = engine.getSystemGlobals().getLicenseCompanyKey();

    if ("reviewer-free".equalsIgnoreCase(companyName)) {
      return generateFreeLicense();
    }

    return loadFromRawLicenseData4(engine.getSystemGlobals().getLicenseCompanyKey(),
                                   engine.getSystemGlobals().getLicenseList(),
                                   engine.getSystemGlobals().getServerLicenseNodeID(),
                                   engine.getSystemGlobals().getLicenseHostname(),
                                   engine.getSystemGlobals().getLicenseSystem());
  }

  /**
   * Parses a license server reply. Attributes of a "license" element fill the counts, dates and
   * signature; an "error" element records its message. Features and the upgrade expiration keep
   * their field defaults.
   */
  static LicenseCode loadFromXmlInputStream(InputStream licenseServerResponseStream,
                                            String licenseCompanyKey,
                                            String origin) throws IOException, SAXException, DataModelException {
    final LicenseCode lc = new LicenseCode();
    lc.companyKey = licenseCompanyKey;
    lc.origin = origin;
    // The shared parser setup helper runs before the SAX reader is created.
    SmartBearUtils.setupXmlParser();
    XMLReader reader = XMLReaderFactory.createXMLReader();
    // The response comes from outside; never resolve external entities
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    ContentHandler handler = new DefaultHandler() {
      // Matches on the local name. Integer.parseInt throws NumberFormatException when a count
      // attribute is missing or not numeric, which aborts the parse.
      public void startElement(String uri, String name, String qName, Attributes attrs) throws SAXException {
        if (name.equals("license")) {
          lc.numFixedUsers = Integer.parseInt(attrs.getValue("fixed-users"));
          lc.numFloatingUsers = Integer.parseInt(attrs.getValue("floating-users"));
          lc.numFixedUsersGrace = Integer.parseInt(attrs.getValue("fixed-users-grace"));
          lc.numFloatingUsersGrace = Integer.parseInt(attrs.getValue("floating-users-grace"));
          lc.expirationDate = getDateFromSecondsString(attrs.getValue("expiration-date"));
          lc.signature = attrs.getValue("signature");
          lc.hostname = attrs.getValue("hostname");
          lc.system = attrs.getValue("system");
          lc.issueDate = attrs.getValue("issue-date");
        }
        else if (name.equals("error")) {
          lc.errorMessage = attrs.getValue("message");
        }
      }
    };
    reader.setContentHandler(handler);
    reader.parse(new InputSource(licenseServerResponseStream));
    // The error check runs after the whole document is parsed, so a reply with both elements still
    // ends in DataModelException.
    if (lc.errorMessage != null) {
      throw new DataModelException("License server reported an error: " + lc.errorMessage);
    }
    return lc;
  }

  /**
   * For v4 codes the numeric fields are stored as -1 and the signature and issue date as blanks,
   * because loadFromEngineDataStore4 rebuilds them from the stored license list. Other codes store
   * every field that loadFromEngineDataStore reads back.
   */
  void storeToEngineDataStore(Engine engine) {
    SystemGlobals g = engine.getSystemGlobals();
    if (is40LicenseCode()) {
      g.setLicenseFixedUsers(-1);
      g.setLicenseFloatingUsers(-1);
      g.setLicenseFixedUsersGrace(-1);
      g.setLicenseFloatingUsersGrace(-1);
      g.setLicenseSignature("");
      g.setLicenseIssueDate("");
    } else {
      g.setLicenseFixedUsers(this.numFixedUsers);
      g.setLicenseFloatingUsers(this.numFloatingUsers);
      g.setLicenseFixedUsersGrace(this.numFixedUsersGrace);
      g.setLicenseFloatingUsersGrace(this.numFloatingUsersGrace);
      g.setLicenseSignature(this.signature);
      g.setLicenseIssueDate(this.issueDate);
    }
    // Stored as whole seconds; milliseconds are dropped, so 1,700,000,000,123 ms becomes
    // "1700000000".
    g.setLicenseExpirationDate(getSecondsStringFromDate(this.expirationDate));
    g.setLicenseCompanyKey(this.companyKey);
    g.setLicenseHostname(this.hostname);
    g.setLicenseSystem(this.system);
    g.setLicenseOrigin(this.origin);
    g.setLicenseProductToken(this.features.getToken());
    // Nothing is persisted until saveAll runs, after every field has been set.
    engine.saveAll();
  }

  /**
   * Parses the issue date as yyyy-MM-dd and compares its calendar day with now. A date that fails
   * to parse counts as not issued today.
   */
  public boolean wasIssuedToday() {
    try {
      DateFormat dateFormatNew = new SimpleDateFormat("yyyy-MM-dd");
      Date yesterday = dateFormatNew.parse(getIssueDate());

      return DateUtils.isSameDay(UtcDateUtils.UTC(), yesterday);
    }
    catch (ParseException ex) {
      return false;
    }
  }

  /**
   * Uses the grace getters, which always return 0, so the output always shows "+0", as in
   * "fixed=10+0; floating=0+0".
   */
  public String toString() {
    return "fixed=" + getNumFixedUsers() + "+" + getNumFixedUsersGrace() + "; floating=" + getNumFloatingUsers() + "+" + getNumFloatingUsersGrace();
  }

  /**
   * Returns the first failing rule as a message, or null when all pass. The signature is compared
   * only for codes that are neither v4 nor free. Negative counts fail, which catches the -1 field
   * defaults and the -1 values stored for v4.
   */
  public String checkValid() {
    // Free license does not have signature
    if (!is40LicenseCode() && !isFree() && !this.signature.equals(computeSignature()))
      return "Invalid license code data: signature is incorrect";

    if (this.numFixedUsers < 0 || this.numFloatingUsers < 0)
      return "Invalid license code data: seat field values are invalid";

    // For v4, zero fixed and zero floating seats together are rejected rather than read as
    // unlimited.
    if (is40LicenseCode() && this.numFixedUsers == 0 && this.numFloatingUsers == 0)
      return "Invalid license code data: seat field values cannot be unlimited";

    if (!Product.isProductTokenAllowed(features.getToken()))
      return "Invalid license code data: This license code is for a different product";

    return null;
  }

  /**
   * Expired only when now is strictly after the expiration; an equal instant still passes.
   */
  public String checkExpired() {
    Date now = UtcDateUtils.UTC();
    Date expires = this.getExpirationDate();
    if (CompareUtils.compareDates(now, expires) > 0) {
      DateFormat dateFormatNew = new SimpleDateFormat("yyyy-MM-dd");
      return "License code expired at: " + dateFormatNew.format(expires);
    }
    return null;
  }

  /**
   * Fails when this build was made after the license's upgrade-expiration date. For example, an
   * upgrade limit of 2030-01-01 with a build from 2030-02-01 gives the message.
   */
  public String checkIllegalUpgrade() {
    Date productBuildDate = Product.current.getProductBuildDate();
    Date expires = this.getUpgradeExpirationDate();
    if (CompareUtils.compareDates(productBuildDate, expires) > 0) {
      DateFormat dateFormatNew = new SimpleDateFormat("yyyy-MM-dd");
      return "License code is valid for software upgrades through: " + dateFormatNew.format(expires) + "; this version (" +
             Product.current.getProductVersionNumber() + ") " + " was built on " + dateFormatNew.format(productBuildDate) + ".  " +
             "You can download older installers from: " + Product.current.getProductInstallerArchiveUrl();
    }
    return null;
  }

  /**
   * Returns null when the user may proceed, else the message for the first exceeded limit. A count
   * of 0 skips that kind of seat entirely, and fixed seats are checked before floating. Limits
   * include the grace fields read directly. For example, 10 fixed and 0 grace gives "maximum of 10
   * users, and you would be user #11".
   */
  String checkExceededForUser(User forUser) {
    final Engine engine = forUser.getEngine();

    // Stopped in the finally block so the timing ends on both return paths and on exceptions.
    TimingLogger logger = new TimingLogger(LOG, "LicenseCode.checkExceededForUser took {0}.", 1000);
    logger.start();
    try {
      if (this.numFixedUsers > 0) {
        Integer fixedSeats[] = getFixedSeatsInUse(engine);
        int allowedSeats = this.numFixedUsers + this.numFixedUsersGrace;
        if (!isUserAllowed(forUser, fixedSeats, allowedSeats)) {
          String adminEmail = engine.userGetSystem().getEmail();
          String exceededMessage = MessageFormat.format(FIXED_LICENSE_EXCEEDED_MESSAGE_FORMAT, allowedSeats, allowedSeats + 1, adminEmail);
          if (isFree())
            exceededMessage += FREE_LICENSE_EXCEEDED_MESSAGE_ADDENDUM;
          return exceededMessage;
        }
      }

      if (this.numFloatingUsers > 0) {
        Integer floatingSeats[] = getFloatingSeatsInUse(engine);
        int allowedSeats = this.numFloatingUsers + this.numFloatingUsersGrace;
        if (!isUserAllowed(forUser, floatingSeats, allowedSeats)) {
          String adminEmail = engine.userGetSystem().getEmail();
          String message = MessageFormat.format(FLOATING_LICENSE_EXCEEDED_MESSAGE_FORMAT, allowedSeats, allowedSeats + 1, adminEmail);
          return message;
        }
      }
    }
    finally {
      logger.stop();
    }
    return null;
  }

  /**
   * Returns true if current user should be granted access.
   * @param currentUser current user.
   * @param userIds active users.
   * @param maxSeats max number of utilized seats for the current license.
   * @return true - if current user is allowed by license, false otherwise.
   */
  private static boolean isUserAllowed(User currentUser, Integer[] userIds, int maxSeats) {
    // Have not reached the limit yet.
    if (userIds.length < maxSeats) {
      return true;
    }

    // Reached the limit, but check if current user is one of the users allowed by license.
    return isIntegerInArray(userIds, currentUser.getId(), maxSeats);
  }

  /**
   * Checks if target is among the first <code>nToCheck</code> elements of the given array.
   *
   * @param list source array to check.
   * @param target object to search for in the first <code>nToCheck</code> element of list.
   * @param nToCheck number of elements to check.
   * @return true if the checked part of the source array contains target.
   */
  static boolean isIntegerInArray(final Integer[] list, final Integer target, final int nToCheck) {
    // Caps the scan at the array length so nToCheck may exceed it.
    int max = Math.min(list.length, nToCheck);
    for (int i = 0, targetValue = target; i < max; ++i) {
      // Each Integer element is unboxed against the int target, so values are compared, not
      // references.
      if (list[i] == targetValue) { return true; }
    }
    return false;
  }

  /**
   * MD5 over semicolon-joined fields. Changing any field, its format or the order invalidates
   * every stored signature. Grace counts, origin and features are not covered.
   */
  private String computeSignature() {
    return Hashing.getMD5Ascii("7891011;" + companyKey + ";" + issueDate + ";" + getSecondsStringFromDate(expirationDate) + ";" +
                               hostname + ";" + system + ";" + numFixedUsers + ";" + numFloatingUsers);
  }

  public static int getNumUsers(Engine engine) {
    return engine.usersNumTotal();
  }

  /**
   * Both seat queries pass a cutoff of now minus the idle time. They differ only in the two
   * trailing flags, which select fixed-seat and floating-seat users.
   */
  public static Integer[] getFixedSeatsInUse(Engine engine) {
    return engine.userFindIds(100000, false, UtcDateUtils.UTC(System.currentTimeMillis() - FIXED_SEAT_IDLE_MS),
                              true, false);
  }

  public static Integer[] getFloatingSeatsInUse(Engine engine) {
    return engine.userFindIds(100000, false, UtcDateUtils.UTC(System.currentTimeMillis() - FLOATING_SEAT_IDLE_MS),
                              false, true);
  }

  /**
   * Scales epoch seconds to milliseconds, so "1700000000" becomes 1,700,000,000,000 ms.
   */
  private static Date getDateFromSecondsString(String secs) {
    return UtcDateUtils.UTC(NumberUtils.convertLong(secs, 0) * 1000L);
  }

  private static String getSecondsStringFromDate(Date date) {
    return String.valueOf(date.getTime() / 1000L);
  }

  static int getNumGraceFromNumFixed(int n) {
    return 0;
  }

  /**
   * The -1 default fails checkValid unless a loader sets a real count.
   */
  private int numFixedUsers = -1;

  private int numFloatingUsers = -1;

  private int numFixedUsersGrace = 0;

  private int numFloatingUsersGrace = 0;

  private String signature = "";

  private String hostname = "";

  private String system = "";

  private String issueDate = "";

  private String companyKey = "";

  /**
   * Defaults to now, so a code whose expiration is never set counts as expired right after it is
   * made.
   */
  private Date expirationDate = UtcDateUtils.UTC();

  /**
   * Used by loaders that never set the upgrade limit: the engine data store and XML paths.
   */
  private Date upgradeExpirationDate = UtcDateUtils.UTC(UtcDateUtils.createYear(2040), Calendar.JANUARY, 1);

  private String origin = "";

  private String errorMessage = null;

  /**
   * Default feature set kept by loadFromXmlInputStream, which never sets one.
   */
  private IFeatures features = FeatureSetEnterprise.SINGLETON;

  public boolean isTrial() {
    // Exact, case-sensitive match, unlike isFree, which ignores case.
    return "trial".equals(getCompanyKey());
  }

  public boolean isFree() {
    return "reviewer-free".equalsIgnoreCase( getCompanyKey() );
  }

  public int getNumFixedUsers() {
    return this.numFixedUsers;
  }

  public int getNumFloatingUsers() {
    return this.numFloatingUsers;
  }

  /**
   * Returns 0 whatever grace count is stored; checkExceededForUser reads the field directly
   * instead.
   */
  public int getNumFixedUsersGrace() {
    return 0;
  }

  public int getNumFloatingUsersGrace() {
    return 0;
  }

  public String getIssueDate() {
    return this.issueDate;
  }

  public Date getExpirationDate() {
    // Returns a clone so callers cannot change the stored Date.
    return (Date)this.expirationDate.clone();
  }

  public Date getUpgradeExpirationDate() {
    return (Date)this.upgradeExpirationDate.clone();
  }

  public String getHostName() {
    return this.hostname;
  }

  public String getSystemInformation() {
    return this.system;
  }

  public String getOrigin() {
    return origin;
  }

  /**
   * True when the origin is "v4", as set by loadFromRawLicenseData4 or read back from storage.
   */
  private boolean is40LicenseCode() {
    return ORIGIN_VERSION_4.equals(this.origin);
  }

  public String getCompanyKey() {
    return this.companyKey;
  }

  public IFeatures getProductFeatures() {
    return this.features;
  }

}
