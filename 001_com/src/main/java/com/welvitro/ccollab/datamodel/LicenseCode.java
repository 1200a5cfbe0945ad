/*
 * Holds the server's license terms (seat counts, dates, company key, origin and feature set) and
 * checks them. Instances come only from the static factories: a generated free license, stored
 * system globals in the older signed format or the v4 license-list format, or an XML stream.
 * storeToEngineDataStore writes them back and saves. checkValid, checkExpired and
 * checkIllegalUpgrade return null when fine or a message otherwise, while checkExceededForUser
 * decides at each check whether a fixed or floating seat is free, using the shared
 * ActiveUserCounterSingleton for floating seats. Origin "v4" switches validation and storage to
 * the list-based rules.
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
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.TimingLogger;
import com.welvitro.util.UtcDateUtils;
import com.welvitro.utils.Hashing;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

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
 * This is the Engine's license information
 */

public final class LicenseCode {

    private static final Log LOG = LogFactory.getLog(LicenseCode.class);
    /**
     * Origin value written by loadFromRawLicenseData4; is40LicenseCode compares against it to
     * select the v4 rules for validation and storage.
     */
    private static final String ORIGIN_VERSION_4 = "v4";
    /**
     * If a fixed seat is not seen in 30 days, then it is freed up.
     * For a floating license, a seat is available if it hasn't been used in the past one hour.
     */
    public static final long FIXED_SEAT_IDLE_MS = 30L * 24L * 3600L * 1000L;
    /**
     * Floating idle window is 3600 × 1000 = 3,600,000 ms; the fixed window is 30 × 24 × 3600 ×
     * 1000 = 2,592,000,000 ms, which needs long arithmetic because it exceeds the int range.
     */
    public static final long FLOATING_SEAT_IDLE_MS = 3600L * 1000L;

    /**
     * MessageFormat pattern whose {0} receives the system user's email address.
     */
    private static final String FIXED_LICENSE_EXCEEDED_MESSAGE_FORMAT = "License count restriction. Unfortunately, you do not have an active account in Collaborator. \n" +
            "Please contact your administrator at {0}\n";
    /**
     * {0} is the allowed seat total, {1} that total plus one, {2} the admin email and {3} the
     * optional HTML list of logged-in users.
     */
    private static final String FLOATING_LICENSE_EXCEEDED_MESSAGE_FORMAT = "License count restriction. Unfortunately, you cannot use Collaborator because you have met " +
            "the concurrent license maximum of {0} users, and you would be user #{1}.\n" +
            "Please contact your administrator at {2}\n {3}";
    /**
     * Appended to the fixed-seat message only when the license is the free one.
     */
    private static final String FREE_LICENSE_EXCEEDED_MESSAGE_ADDENDUM = "\n\n" +
            "To upgrade, Go Pro at <a href=\"http://upgrade.example/go-pro.html\">http://upgrade.example/go-pro.html</a>";

    private static final Log log = LogFactory.getLog(LicenseCode.class);

    private static final Date FREE_LICENSE_EXPIRATION_DATE;

    static {
        // 50 years from now
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so 11 is December: the date is 31 December, 23:59:59, in
        // the year fifty after the current one; milliseconds keep whatever value the current time
        // had.
        cal.set(cal.get(Calendar.YEAR) + 50, 11, 31, 23, 59, 59);
        FREE_LICENSE_EXPIRATION_DATE = cal.getTime();
    }

    /**
     * Private; instances are built only by the static loaders in this class.
     */
    private LicenseCode() {
    }

    /**
     * Creates a free license.
     *
     * @return the free licence with imposed limits
     */
    static LicenseCode generateFreeLicense() {
        LicenseCode ret = new LicenseCode();
        // Ten fixed seats, no floating seats and no grace; the empty signature passes because
        // checkValid skips the signature test for free licenses.
        ret.numFixedUsers = 10;
        ret.numFloatingUsers = 0;
        ret.numFixedUsersGrace = 0;
        ret.numFloatingUsersGrace = 0;
        ret.signature = "";
        // Hostname and OS description come from the running machine, not from a license record.
        ret.hostname = SmartBearUtils.getLocalHostName();
        ret.system = SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION + " " + SystemUtils.OS_ARCH;
        // Issue date is the product build date, formatted as text in a fixed time zone.
        ret.issueDate = DateFormats.DATE.format(Product.current.getProductBuildDate(), TimeZone.getTimeZone("America/Chicago"));
        // This company key is what isFree and loadFromEngineDataStore4 recognise as the free
        // license.
        ret.companyKey = "reviewer-free";
        ret.expirationDate = FREE_LICENSE_EXPIRATION_DATE;
        ret.upgradeExpirationDate = FREE_LICENSE_EXPIRATION_DATE;
        ret.origin = "Automatic free license";
        ret.features = FeatureSetFree.SINGLETON;

        return ret;
    }

    /**
     * Reads the older-format fields from system globals; upgradeExpirationDate is not set here and
     * keeps its field default.
     */
    static LicenseCode loadFromEngineDataStore(Engine engine) {
        LicenseCode ret = new LicenseCode();

        ret.numFixedUsers = engine.getSystemGlobals().getLicenseFixedUsers();
        ret.numFloatingUsers = engine.getSystemGlobals().getLicenseFloatingUsers();
        ret.numFixedUsersGrace = engine.getSystemGlobals().getLicenseFixedUsersGrace();
        ret.numFloatingUsersGrace = engine.getSystemGlobals().getLicenseFloatingUsersGrace();
        ret.signature = engine.getSystemGlobals().getLicenseSignature();
        ret.hostname = engine.getSystemGlobals().getLicenseHostname();
        ret.system = engine.getSystemGlobals().getLicenseSystem();
        ret.issueDate = engine.getSystemGlobals().getLicenseIssueDate();
        ret.companyKey = engine.getSystemGlobals().getLicenseCompanyKey();
        // Expiration is stored as a string of epoch seconds and turned back into a Date by
        // getDateFromSecondsString.
        ret.expirationDate = getDateFromSecondsString(engine.getSystemGlobals().getLicenseExpirationDate());
        ret.origin = engine.getSystemGlobals().getLicenseOrigin();
        ret.features = Product.getFeaturesByProductToken(engine.getSystemGlobals().getLicenseProductToken());

        return ret;
    }

    /**
     * Decodes the license list against companyKey and picks the entry for this server's node ID,
     * throwing LicenseDecodingException when none matches. A product is either fixed or floating,
     * so the seat count goes into exactly one of the two fields and the other is 0.
     */
    static LicenseCode loadFromRawLicenseData4(String companyKey, String licenseCodeList,
                                               int serverLicenseNodeID, String licenseHostname,
                                               String licenseSystem)
                    throws LicenseDecodingException {

        LicenseCodeList list = new LicenseCodeList(companyKey);
        list.addLicenses(licenseCodeList);

        LicenseData ld = list.getLicenseDataForMachine(serverLicenseNodeID);
        if (ld == null)
            throw new LicenseDecodingException("None of the licenses in the list were associated with this server's Node ID.");

        boolean isFloating = ld.getProduct().isFloatingSeat();

        LicenseCode ret = new LicenseCode();

        ret.numFixedUsers = isFloating ? 0 : ld.getSeats();
        // Each v4 load also pushes the seat totals into the shared ActiveUserCounterSingleton.
        ActiveUserCounterSingleton.setFixedSeatsAmountt( ret.numFixedUsers );
        ret.numFloatingUsers = isFloating ? ld.getSeats() : 0;
        ActiveUserCounterSingleton.setFloatingSeatsAmount( ret.numFloatingUsers );
        // Grace comes from getNumGraceFromNumFixed, which returns 0 for any count.
        ret.numFixedUsersGrace = isFloating ? 0 : getNumGraceFromNumFixed(ret.numFixedUsers);
        ret.numFloatingUsersGrace = 0;  // Collaborator doesn't have floating grace.
        ret.signature = "";  // Not used in 4.x
        ret.hostname = licenseHostname;
        ret.system = licenseSystem;
        ret.issueDate = null;  // Not used in 4.x.
        ret.companyKey = companyKey;
        ret.expirationDate = ld.getExpiration();
        ret.upgradeExpirationDate = ld.getUpgradeExpiration();
        // Marks the result as v4, so checkValid skips the signature test and
        // storeToEngineDataStore writes -1 seat fields.
        ret.origin = ORIGIN_VERSION_4;

        // Feature set follows the product kind, tested in order: isCollab gives enterprise,
        // isReviewer professional, isFree free, and anything else the demo-server set.
        ret.features = ld.getProduct().isCollab() ? FeatureSetEnterprise.SINGLETON :
                        ld.getProduct().isReviewer() ? FeatureSetProfessional.SINGLETON :
                            ld.getProduct().isFree() ? FeatureSetFree.SINGLETON :
                                    FeatureSetDemoServer.SINGLETON;
        return ret;
    }

    /**
     * The free company key (case ignored) returns a freshly generated free license without
     * decoding any list; otherwise the stored list is decoded with the stored node ID, hostname
     * and system.
     */
    static LicenseCode loadFromEngineDataStore4(Engine engine) throws LicenseDecodingException {
        String companyKey = engine.getSystemGlobals().getLicenseCompanyKey();
        if ("reviewer-free".equalsIgnoreCase(companyKey)) {
            return generateFreeLicense();
        }

        return LicenseCode.loadFromRawLicenseData4(engine.getSystemGlobals().getLicenseCompanyKey(),
                                                   engine.getSystemGlobals().getLicenseList(),
                                                   engine.getSystemGlobals().getServerLicenseNodeID(),
                                                   engine.getSystemGlobals().getLicenseHostname(),
                                                   engine.getSystemGlobals().getLicenseSystem());
    }

    /**
     * Parses a license-server reply with SAX. Attributes of a license element fill the fields, and
     * an error element's message is kept and then raised as DataModelException after parsing.
     * Integer.parseInt throws NumberFormatException when a seat attribute is missing or not
     * numeric.
     */
    static LicenseCode loadFromXmlInputStream(InputStream stream, String companyKey, String origin)
            throws IOException, SAXException, DataModelException {
        final LicenseCode ret = new LicenseCode();
        ret.companyKey = companyKey;
        ret.origin = origin;

        SmartBearUtils.setupXmlParser();

        XMLReader xr = XMLReaderFactory.createXMLReader();
        // Do not resolve external entities from the response
        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        xr.setContentHandler(new DefaultHandler() {
            public void startElement(String uri, String name, String qName, Attributes attrs) throws SAXException {
                // If several license elements appear, the last one wins; features and
                // upgradeExpirationDate are never set here and keep their field defaults.
                if(name.equals("license")) {
                    ret.numFixedUsers = Integer.parseInt(attrs.getValue("fixed-users"));
                    ret.numFloatingUsers = Integer.parseInt(attrs.getValue("floating-users"));
                    ret.numFixedUsersGrace = Integer.parseInt(attrs.getValue("fixed-users-grace"));
                    ret.numFloatingUsersGrace = Integer.parseInt(attrs.getValue("floating-users-grace"));
                    ret.expirationDate = getDateFromSecondsString(attrs.getValue("expiration-date"));
                    ret.signature = attrs.getValue("signature");
                    ret.hostname = attrs.getValue("hostname");
                    ret.system = attrs.getValue("system");
                    ret.issueDate = attrs.getValue("issue-date");
                } else if(name.equals("error")) {
                    ret.errorMessage = attrs.getValue("message");
                }
            }
        });

        xr.parse(new InputSource(stream));

        if(ret.errorMessage != null)
            throw new DataModelException("License server reported an error: " + ret.errorMessage);

        return ret;
    }

    /**
     * Writes the license into system globals and persists everything through engine.saveAll.
     */
    void storeToEngineDataStore(Engine engine) {
        SystemGlobals systemGlobals = engine.getSystemGlobals();

        // The v4 loader re-derives seats from the stored license list, so for v4 these fields are
        // written as -1 or empty and are not read back.
        if (is40LicenseCode()) {
            systemGlobals.setLicenseFixedUsers(-1);
            systemGlobals.setLicenseFloatingUsers(-1);
            systemGlobals.setLicenseFixedUsersGrace(-1);
            systemGlobals.setLicenseFloatingUsersGrace(-1);
            systemGlobals.setLicenseSignature("");
            systemGlobals.setLicenseIssueDate("");

        } else {
            systemGlobals.setLicenseFixedUsers(numFixedUsers);
            systemGlobals.setLicenseFloatingUsers(numFloatingUsers);
            systemGlobals.setLicenseFixedUsersGrace(numFixedUsersGrace);
            systemGlobals.setLicenseFloatingUsersGrace(numFloatingUsersGrace);
            systemGlobals.setLicenseSignature(signature);
            systemGlobals.setLicenseIssueDate(issueDate);
        }

        // Stored as whole epoch seconds, with milliseconds dropped by integer division (a Date at
        // 1500 ms stores "1"); the upgrade expiration date is not stored.
        systemGlobals.setLicenseExpirationDate(getSecondsStringFromDate(expirationDate));
        systemGlobals.setLicenseCompanyKey(companyKey);
        systemGlobals.setLicenseHostname(hostname);
        systemGlobals.setLicenseSystem(system);
        systemGlobals.setLicenseOrigin(origin);
        systemGlobals.setLicenseProductToken(features.getToken());

        engine.saveAll();
    }

    /**
     * Parses the issue date as yyyy-MM-dd in the default time zone and compares its calendar day
     * with UtcDateUtils.UTC(); a ParseException yields false.
     */
    public boolean wasIssuedToday() {
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date issueDate = df.parse(getIssueDate());
            return DateUtils.isSameDay(UtcDateUtils.UTC(), issueDate);
        } catch (ParseException ignored) {
            return false;
        }
    }

    /**
     * Grace values come from the getters, which return 0, so the free license prints "fixed=10+0;
     * floating=0+0".
     */
    public String toString() {
        return "fixed=" + getNumFixedUsers() + "+" + getNumFixedUsersGrace() +
                "; floating=" + getNumFloatingUsers() + "+" + getNumFloatingUsersGrace();
    }

    /**
     * Checks the license code's values and validity, but does not check the expiration date.
     *
     * @return null if valid, otherwise a String describing the invalidity
     */
    public String checkValid() {
        // For non-v4, non-free licenses, recomputes the MD5 over the license fields and requires
        // it to equal the stored signature.
        if(!is40LicenseCode()) {
            if (!isFree() && !this.signature.equals(computeSignature()))
                return "Invalid license code data: signature is incorrect";
        }

        // Negative counts are rejected, including the -1 field defaults.
        if (this.numFixedUsers < 0  ||  this.numFloatingUsers < 0)
            return "Invalid license code data: seat field values are invalid";

        // checkExceededForUser skips a kind whose count is 0, so a v4 license with both counts 0
        // would impose no limit; it is refused here.
        if (is40LicenseCode() && (this.numFixedUsers == 0  &&  this.numFloatingUsers == 0))
            return "Invalid license code data: seat field values cannot be unlimited";

        if (!Product.isProductTokenAllowed(features.getToken()))
            return "Invalid license code data: This license code is for a different product";

        return null;
    }

    /**
     * Only a current time strictly after the expiration counts as expired; the message shows the
     * date as yyyy-MM-dd.
     */
    public String checkExpired() {
        Date now = UtcDateUtils.UTC();
        Date expires = getExpirationDate();
        if (CompareUtils.compareDates(now, expires) > 0) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            return "License code expired at: " + df.format(expires);
        }
        return null;
    }

    /**
     * Refuses a running build dated after the upgrade expiration date, and the message names the
     * product version and the archive of older installers.
     */
    public String checkIllegalUpgrade()
    {
        Date productBuildDate = Product.current.getProductBuildDate();
        Date expires = getUpgradeExpirationDate();
        if (CompareUtils.compareDates(productBuildDate, expires) > 0) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            return "License code is valid for software upgrades through: " + df.format(expires) +
                    "; this version (" + Product.current.getProductVersionNumber() + ")  was built on " + df.format(productBuildDate) +
                    ".  You can download older installers from: " + Product.current.getProductInstallerArchiveUrl();
        }
        return null;
    }

    /**
     * Checks fixed seats first, then floating, skipping a kind whose count is 0. Returns null when
     * allowed or a formatted message otherwise; the timer is stopped in finally so it also stops
     * on exceptions.
     */
    String checkExceededForUser(User user) {
        Engine engine = user.getEngine();

        TimingLogger timer = new TimingLogger(LOG, "LicenseCode.checkExceededForUser took {0}.", 1000L);
        timer.start();
        try {
            if (numFixedUsers > 0) {
                // Fixed seats in use are users seen within the last 30 days; allowed is seats plus
                // grace, for example 10 + 0 = 10.
                Integer[] fixed_users_in_use = getFixedSeatsInUse(engine);
                int fixed_seats_allowed = numFixedUsers + numFixedUsersGrace;

                // On refusal, active users are logged through LicenseUtils before the message is
                // built.
                if (!isUserAllowed(user, fixed_users_in_use, fixed_seats_allowed)) {
                    String adminEmail = engine.userGetSystem().getEmail();
                    LicenseUtils.processActiveUsersForLog(engine);
                    return MessageFormat.format(FIXED_LICENSE_EXCEEDED_MESSAGE_FORMAT + (isFree() ? FREE_LICENSE_EXCEEDED_MESSAGE_ADDENDUM : ""), adminEmail);
                }
            }

            if (numFloatingUsers > 0) {
                // The message reports floatingSeatsAllowed + 1 as the caller's position, so 5
                // seats gives "user #6".
                int floatingSeatsAllowed = numFloatingUsers + numFloatingUsersGrace;
				if(!isFloatingLicenseUserAllowed(user,floatingSeatsAllowed)) {
                    String adminEmail = engine.userGetSystem().getEmail();
                    LicenseUtils.processActiveUsersForLog(engine);
                    return MessageFormat.format(FLOATING_LICENSE_EXCEEDED_MESSAGE_FORMAT,
                            floatingSeatsAllowed, floatingSeatsAllowed + 1, adminEmail, getMessagePartAboutLoggedInUsers(engine));
                }
            }

            return null;
        } finally {
            timer.stop();
        }
    }

    /**
     * Builds an HTML list of active users, numbered from 1, only when the system global enables
     * it; otherwise, or when nobody is active, returns an empty string.
     */
    private String getMessagePartAboutLoggedInUsers(Engine engine) {

        if(!engine.getSystemGlobals().isShowUsageLicenseListWhenAccessDenied()) {
            return "";
        }

        Collection<UserActivityStamp> activeUsers = activeUserCounter.getActiveUsers();
        if(activeUsers.isEmpty()) {
            return "";
        }

        StringBuilder resultString = new StringBuilder("<br>Users currently logged in Smartbear Collaborator: ");
        int currentUserPositionInList = 1;
        for (UserActivityStamp stamp : activeUsers) {
            resultString.append("<br>").append(currentUserPositionInList+". ").append(stamp.getUserShowedName());
            currentUserPositionInList++;
        }
        return resultString.toString();
    }

    /**
     * Below the limit anyone may enter; at or above it, only a user whose id is among the first
     * maxAllowedUsers entries may. For limit 3 and ids [4,7,9,12], user 9 is allowed but user 12
     * is not.
     */
    private static boolean isUserAllowed( User user, Integer[] activeUserIds, int maxAllowedUsers ) {
        if (activeUserIds.length >= maxAllowedUsers) {
            return isIntegerInArray(activeUserIds, user.getId(), maxAllowedUsers);
        } else
            return true;
    }

    /**
     * At or above the limit only a user the counter already tracks is let in; below it, a
     * logged-in user's activity is recorded so they take a seat, and true is returned even for
     * users not logged in.
     */
    private static boolean isFloatingLicenseUserAllowed( User user, int maxAllowedUsers ) {
        if (activeUserCounter.getActiveUsersCount() >= maxAllowedUsers) {
            return activeUserCounter.isUserLogged( user );
        } else {
            if( user.isLoggedIn() ) {
                activeUserCounter.updateUserActivity( user, false, "" );
            }
            return true;
        }
    }

    /**
     * Scans at most nToCheck leading entries and unboxes each one, so list must not contain nulls.
     */
    static boolean isIntegerInArray( Integer[] list, Integer i, int nToCheck ) {
        int max = Math.min(list.length, nToCheck);
        for (int k = 0; k < max; k++)
            if (list[k].intValue() == i)
                return true;

        return false;
    }

    /**
     * MD5 over a constant prefix plus the semicolon-joined company key, issue date, expiration
     * seconds, hostname, system and both seat counts; changing any field, its format or the order
     * makes every stored signature mismatch.
     */
    private String computeSignature() {
        return Hashing.getMD5Ascii("SIGNATURE_SALT_PLACEHOLDER" + ";" + companyKey + ";" + issueDate + ";" +
                  getSecondsStringFromDate(expirationDate) + ";" +
                  hostname + ";" + system + ";" +
                  numFixedUsers + ";" + numFloatingUsers);
    }

    public static int getNumUsers(Engine engine) {
        return engine.usersNumTotal();
    }

    /**
     * Ids of users active since now minus 30 days, capped at 100000; it differs from
     * getFloatingSeatsInUse only in the idle window and the last two boolean arguments.
     */
    public static Integer[] getFixedSeatsInUse( Engine engine ) {
        return engine.userFindIds(100000, false, UtcDateUtils.UTC(System.currentTimeMillis() - LicenseCode.FIXED_SEAT_IDLE_MS), true, false);
    }

    public static Integer[] getFloatingSeatsInUse( Engine engine ) {
        return engine.userFindIds(100000, false, UtcDateUtils.UTC(System.currentTimeMillis() - LicenseCode.FLOATING_SEAT_IDLE_MS), false, true);
    }

    /**
     * Floating usage comes from the shared in-memory counter, not from a user query.
     */
    public static Long getSeatsInUse() {
        return activeUserCounter.getActiveUsersCount();
    }

    private static Date getDateFromSecondsString(String secs) {
        // Seconds are multiplied by 1000, so "86400" gives one day after the epoch.
        return UtcDateUtils.UTC(NumberUtils.convertLong(secs, 0L) * 1000L);
    }

    private static String getSecondsStringFromDate(Date date) {
        return String.valueOf(date.getTime() / 1000L);
    }

    static int getNumGraceFromNumFixed(int n) {
        // Returns 0 for any n, so v4 fixed licenses get no grace seats.
        return 0;
    }

    /**
     * -1 marks a seat count that is not yet set, which checkValid rejects.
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
    private Date expirationDate = UtcDateUtils.UTC();
    // For 4.x, this is the expiration date for upgrades.
    private Date upgradeExpirationDate = UtcDateUtils.UTC(UtcDateUtils.createYear(2040), 0, 1);
    private String origin = "";
    private String errorMessage = null;
    /**
     * Used whenever a loader does not choose a feature set, as loadFromXmlInputStream does not.
     */
    private IFeatures features = FeatureSetEnterprise.SINGLETON;
    /**
     * Shared by all instances; it tracks logged-in users for floating-seat checks and for the
     * refusal message's user list.
     */
    private static ActiveUserCounterSingleton activeUserCounter = ActiveUserCounterSingleton.getInstance();

    public boolean isTrial() {
        // Exact, case-sensitive match, unlike isFree, which ignores case.
        return "trial".equals(getCompanyKey());
    }

    public boolean isFree() {
        return "reviewer-free".equalsIgnoreCase(getCompanyKey());
    }

    /**
     * @return the numFixedUsers
     */
    public int getNumFixedUsers() {
        return numFixedUsers;
    }

    /**
     * @return the numFloatingUsers
     */
    public int getNumFloatingUsers() {
        return numFloatingUsers;
    }

    public int getNumFixedUsersGrace() {
        // Returns 0 regardless of the stored grace field.
        return(0);
    }

    public int getNumFloatingUsersGrace() {
        return(0);
    }

    /**
     * @return the issueDate
     */
    public String getIssueDate() {
        return issueDate;
    }

    /**
     * @return the expirationDate
     */
    public Date getExpirationDate() {
        // Returns a clone so callers cannot alter the stored date.
        return (Date) expirationDate.clone();
    }

    /**
     * @return The date through which new versions can be used, even after the expiration date.
     */
    public Date getUpgradeExpirationDate() {
        return (Date) upgradeExpirationDate.clone();
    }

    /**
     * @return the hostname
     */
    public String getHostName() {
        return hostname;
    }

    /**
     * @return the system
     */
    public String getSystemInformation() {
        return system;
    }

    /**
     * @return the origin
     */
    public String getOrigin() {
        return origin;
    }

    /**
     * @return true if this license code was loaded from a 4.x license list
     */
    private boolean is40LicenseCode() {
        return LicenseCode.ORIGIN_VERSION_4.equals(origin);
    }

    /**
     * @return the companyKey
     */
    public String getCompanyKey() {
        return companyKey;
    }

    public IFeatures getProductFeatures() {
        return features;
    }
}
