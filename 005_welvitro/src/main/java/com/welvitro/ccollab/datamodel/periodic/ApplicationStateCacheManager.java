/*
 * Keeps one in-memory summary of server state: review and defect counts, user tallies and license
 * details. updateIfStale rebuilds it only when it has never been filled or is older than the
 * caller's limit. A rebuild creates a fresh Snapshot and fills it from the engine and the stored
 * license. Public access goes through methods synchronized on the single enum constant, so a
 * reader never receives a snapshot that is still being filled.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.annotations.Immutable;
import com.welvitro.annotations.Mutable;
import com.welvitro.annotations.ThreadSafe;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseCode;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ArrayUtils;

import java.util.Date;

/**
 * A singleton holding a cached snapshot of the current application state.
 */
@Mutable
@ThreadSafe
public enum ApplicationStateCacheManager
{
    /**
     * The only constant; it is both the singleton and the lock for every synchronized method.
     */
    INSTANCE;

    /**
     * Its fields are written only by the enclosing manager during a rebuild. Each rebuild makes a
     * new object rather than changing one already handed out.
     */
    @ThreadSafe
    @Immutable
    public static class Snapshot
    {
        private Snapshot()
        {
        }

        public String getProductName()
        {
            return productName;
        }

        public int getNumReviews()
        {
            return numReviews;
        }

        public int getNumReviewsInProgress()
        {
            return numReviewsInProgress;
        }

        public int getNumReviewsCompleted()
        {
            return numReviewsCompleted;
        }

        public int getNumDefects()
        {
            return numDefects;
        }

        public int getNumUsers()
        {
            return numRegisteredUsers;
        }

        public int getNumUsersDisabled()
        {
            return numDisabled;
        }

        public int getNumUsersWithAdminAccess()
        {
            return numAdmins;
        }

        public int getNumUsersCurrentlyLoggedIn()
        {
            return numUsersLoggedInNow;
        }

        public int getNumUsersActivePast24Hours()
        {
            return numUsersActiveInPast24Hours;
        }

        public int getNumUsersActivePast30Days()
        {
            return numUsersActiveInPast30Days;
        }

        public String getLicenseType()
        {
            return licenseType;
        }

        public int getLicenseSeatsAllowed()
        {
            return licenseSeatsAllowed;
        }

        public int getLicenseSeatsAllowedGrace()
        {
            return licenseSeatsAllowedGrace;
        }

        public int getLicenseSeatsInUse()
        {
            return licenseSeatsInUse;
        }

        public Date getLicenseExpirationDate()
        {
            // Returns a copy so a caller changing the Date cannot alter the cached one; null stays
            // null.
            return licenseExpirationDate == null ? null : (Date) licenseExpirationDate.clone();
        }

        public Date getLicenseUpgradesExpirationDate()
        {
            return licenseUpgradesExpirationDate == null ? null : (Date) licenseUpgradesExpirationDate.clone();
        }

        public String getLicenseNodeId()
        {
            return licenseNodeId;
        }

        public String getLicenseCompanyKey()
        {
            return licenseCompanyKey;
        }

        public String[] getLicenseCodes()
        {
            // Copies the array so callers cannot replace entries in the cached one.
            return (String[]) licenseCodes.clone();
        }

        public long getMillisSinceLastUpdate()
        {
            // Zero means the snapshot was never filled, and updateIfStale treats the -1 returned
            // here as stale.
            if (millisWhenlastUpdated == 0L)
            {
                return -1L;
            }
            return System.currentTimeMillis() - millisWhenlastUpdated;
        }

        /**
         * Set as the last step of updateNow, after the other fields are filled.
         */
        private long millisWhenlastUpdated = 0L;

        /**
         * Until the first rebuild, strings hold NOT_READY and counts hold -1, so readers can tell
         * an unfilled snapshot from a real zero.
         */
        private String productName = NOT_READY;
        private int numReviews = -1;
        private int numReviewsInProgress = -1;
        private int numReviewsCompleted = -1;
        private int numDefects = -1;

        private String licenseType = NOT_READY;
        private int licenseSeatsInUse = -1;
        private int licenseSeatsAllowed = -1;
        private int licenseSeatsAllowedGrace = -1;
        private Date licenseExpirationDate;
        private Date licenseUpgradesExpirationDate;
        private String licenseNodeId = NOT_READY;
        private String licenseCompanyKey = NOT_READY;
        /**
         * Starts empty rather than null, so getLicenseCodes can clone it without a null check.
         */
        private String[] licenseCodes = ArrayUtils.EMPTY_STRING_ARRAY;

        private int numRegisteredUsers = -1;
        private int numDisabled = -1;
        private int numAdmins = -1;
        private int numUsersLoggedInNow = -1;
        private int numUsersActiveInPast24Hours = -1;
        private int numUsersActiveInPast30Days = -1;

        private static final String NOT_READY = "Not ready; try back soon";
    }

    /**
     * Synchronized, so this never returns a snapshot while updateNow is filling it. Before the
     * first rebuild it returns the placeholder.
     */
    public synchronized Snapshot getSnapshot()
    {
        return snapshot;
    }

    /**
     * The check and the rebuild happen under one lock, so a second caller waits and then checks
     * the snapshot the first one built.
     */
    public synchronized Snapshot updateIfStale(Engine engine, long millisConsideredStale)
    {
        final long millisLastUpdate = snapshot.getMillisSinceLastUpdate();
        // Example with a limit of 60000 ms: a snapshot 90000 ms old is rebuilt, one 30000 ms old
        // is returned as is, and one exactly 60000 ms old is kept because the comparison is
        // strict.
        if (millisLastUpdate < 0L || millisLastUpdate > millisConsideredStale)
        {
            updateNow(engine);
        }
        return snapshot;
    }

    private synchronized void updateNow(final Engine engine)
    {
        // Swaps in a fresh object before filling it, so snapshots already returned are not
        // changed. If an engine call below throws, the new snapshot keeps its timestamp unset and
        // reads as never updated, so the next updateIfStale rebuilds it.
        snapshot = new Snapshot();

        snapshot.productName = Product.getFeatures().getName();

        updateUsers(engine);

        updateLicensing(engine);

        snapshot.numReviews = engine.reviewCount();
        // Reviews in the inspecting and rework phases are added together as in-progress.
        snapshot.numReviewsInProgress = engine.reviewCountInPhase(Phase.INSPECTING) + engine.reviewCountInPhase(Phase.REWORK);
        snapshot.numReviewsCompleted = engine.reviewCountInPhase(Phase.COMPLETED);
        snapshot.numDefects = engine.defectCount();

        // Written last, so the age that updateIfStale measures starts when the snapshot is
        // complete.
        snapshot.millisWhenlastUpdated = System.currentTimeMillis();
    }

    /**
     * Relies on updateNow's lock and writes into the snapshot updateNow just created.
     */
    private void updateUsers(Engine engine)
    {
        // Reset from -1 to zero so the loop can count up.
        snapshot.numRegisteredUsers = 0;
        snapshot.numDisabled = 0;
        snapshot.numAdmins = 0;
        snapshot.numUsersLoggedInNow = 0;
        snapshot.numUsersActiveInPast24Hours = 0;
        snapshot.numUsersActiveInPast30Days = 0;
        // The tallies cover only the users this call returns for the argument 100000.
        for (User user : engine.usersFind(100000))
        {
            snapshot.numRegisteredUsers += 1;
            // Users who are not active count only as disabled; the admin, logged-in and activity
            // tallies look at active users only.
            if (user.isActive())
            {
                final long idleTime = user.getIdleTime();

                if (user.isAdministrator())
                    snapshot.numAdmins += 1;

                // The logged-in tally counts active users whose isFloatingSeat is true.
                if (user.isFloatingSeat())
                    snapshot.numUsersLoggedInNow += 1;

                // An idle time of zero or less counts toward neither activity tally. Example: 3
                // hours idle counts in both, 2 days only in the 30-day tally, 40 days in neither.
                if (idleTime > 0L)
                {
                    if (idleTime < 86400000L) /** 1 day */
                        snapshot.numUsersActiveInPast24Hours += 1;
                    // 2592000000 is 30 × 86400000 and exceeds the int range, hence the long
                    // literal.
                    if (idleTime < 2592000000L) /** 30 days */
                        snapshot.numUsersActiveInPast30Days += 1;
                }
            }
            else
            {
                snapshot.numDisabled += 1;
            }
        }
    }

    /**
     * Node ID, company key and license lines are read even when no license code can be read. In
     * that case the type becomes an error text, seat counts are -1 and both dates are
     * Engine.MIN_DATABASE_DATE.
     */
    private void updateLicensing(Engine engine)
    {
        snapshot.licenseNodeId = engine.getSystemGlobals().getServerLicenseNodeIDString();
        snapshot.licenseCompanyKey = engine.getSystemGlobals().getLicenseCompanyKey();
        // The stored license list is split into one array entry per line.
        snapshot.licenseCodes = Strings.breakIntoLines(engine.getSystemGlobals().getLicenseList());
        final LicenseCode licenseCode = LicenseManager.getStoredLicenseCode(engine);
        if (licenseCode == null)
        {
            snapshot.licenseType = "Unable to read license code";
            snapshot.licenseSeatsInUse = -1;
            snapshot.licenseSeatsAllowed = -1;
            snapshot.licenseSeatsAllowedGrace = -1;
            snapshot.licenseExpirationDate = Engine.MIN_DATABASE_DATE;
            snapshot.licenseUpgradesExpirationDate = Engine.MIN_DATABASE_DATE;
        }
        else
        {
            // Cloned so the snapshot holds its own Date objects.
            snapshot.licenseExpirationDate = (Date) licenseCode.getExpirationDate().clone();
            snapshot.licenseUpgradesExpirationDate = (Date) licenseCode.getUpgradeExpirationDate().clone();
            // Any positive fixed-seat count makes it a fixed-seat license, and the floating counts
            // are ignored. Example: 25 fixed users gives Fixed-seat with 25 allowed; 0 fixed users
            // falls through to the floating-seat branch.
            if (licenseCode.getNumFixedUsers() > 0)
            {
                snapshot.licenseType = "Fixed-seat";
                snapshot.licenseSeatsInUse = LicenseCode.getFixedSeatsInUse(engine).length;
                snapshot.licenseSeatsAllowed = licenseCode.getNumFixedUsers();
                snapshot.licenseSeatsAllowedGrace = licenseCode.getNumFixedUsersGrace();
            }
            else
            {
                snapshot.licenseType = "Floating-seat";
                snapshot.licenseSeatsInUse = LicenseCode.getFloatingSeatsInUse(engine).length;
                snapshot.licenseSeatsAllowed = licenseCode.getNumFloatingUsers();
                snapshot.licenseSeatsAllowedGrace = licenseCode.getNumFloatingUsersGrace();
            }
        }
    }

    /**
     * Starts as an unfilled placeholder, so getSnapshot before the first rebuild returns NOT_READY
     * strings and -1 counts.
     */
    private Snapshot snapshot = new Snapshot();
}
