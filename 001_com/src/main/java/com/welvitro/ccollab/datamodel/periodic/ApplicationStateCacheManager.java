/*
 * Keeps one cached Snapshot of product name, review and defect counts, user activity counts and
 * license details, shared through the single INSTANCE. Callers read it with getSnapshot or refresh
 * it with updateIfStale, which rebuilds it only when it has never been filled or is older than the
 * age the caller passes. Every public and rebuilding method synchronizes on the instance, so a
 * reader going through getSnapshot never sees a snapshot while it is being filled. A rebuild fills
 * a new Snapshot object, so a reference obtained earlier keeps its old values.
 */
package com.welvitro.ccollab.datamodel.periodic;

import com.welvitro.annotations.Immutable;
import com.welvitro.annotations.Mutable;
import com.welvitro.annotations.ThreadSafe;
import com.welvitro.ccollab.datamodel.ActiveUserCounterSingleton;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseCode;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.util.Strings;
import com.welvitro.util.commons.ArrayUtils;

import java.util.Date;

@Mutable
@ThreadSafe
public enum ApplicationStateCacheManager {
    INSTANCE;

    /**
     * One hour in milliseconds, 3,600,000; the 60L keeps the products used for the 24-hour and
     * 30-day limits in long arithmetic.
     */
    private static final long HOUR = 60L * 60 * 1000;

    /**
     * A point-in-time set of values, written only by the enclosing manager while it holds its
     * lock; the getters for dates and license codes return copies, so callers cannot change the
     * stored values.
     */
    @ThreadSafe
    @Immutable
    public static class Snapshot {
        /**
         * Private, so only the manager creates snapshots.
         */
        private Snapshot() {
            // do nothing here
        }

        public String getProductName() {
            return productName;
        }

        public int getNumReviews() {
            return numReviews;
        }

        public int getNumReviewsInProgress() {
            return numReviewsInProgress;
        }

        public int getNumReviewsCompleted() {
            return numReviewsCompleted;
        }

        public int getNumDefects() {
            return numDefects;
        }

        public int getNumUsers() {
            return numRegisteredUsers;
        }

        public int getNumUsersDisabled() {
            return numDisabled;
        }

        public int getNumUsersWithAdminAccess() {
            return numAdmins;
        }

        public int getNumUsersCurrentlyLoggedIn() {
            return numUsersLoggedInNow;
        }

        public int getNumUsersActivePast24Hours() {
            return numUsersActiveInPast24Hours;
        }

        public int getNumUsersActivePast30Days() {
            return numUsersActiveInPast30Days;
        }

        public String getLicenseType() {
            return licenseType;
        }

        public int getLicenseSeatsAllowed() {
            return licenseSeatsAllowed;
        }

        public int getLicenseSeatsAllowedGrace() {
            return licenseSeatsAllowedGrace;
        }

        public int getLicenseSeatsInUse() {
            return licenseSeatsInUse;
        }

        public Date getLicenseExpirationDate() {
            return (Date) licenseExpirationDate.clone();
        }

        public Date getLicenseUpgradesExpirationDate() {
            return (Date) licenseUpgradesExpirationDate.clone();
        }

        public String getLicenseNodeId() {
            return licenseNodeId;
        }

        public String getLicenseCompanyKey() {
            return licenseCompanyKey;
        }

        public String[] getLicenseCodes() {
            return licenseCodes.clone();
        }

        /**
         * A timestamp of 0 means the snapshot was never filled and yields -1; otherwise the age in
         * milliseconds, for example 300,000 for a snapshot filled five minutes ago.
         */
        public long getMillisSinceLastUpdate() {
            if (millisWhenlastUpdated == 0) {
                return -1; // indicates not initialized yet
            }

            return System.currentTimeMillis() - millisWhenlastUpdated;
        }

        private long millisWhenlastUpdated = 0;

        /**
         * Until a rebuild runs, text fields hold NOT_READY and counts hold -1, so callers can tell
         * unfilled values from real zeros.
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
        private String licenseCodes[] = ArrayUtils.EMPTY_STRING_ARRAY;

        private int numRegisteredUsers = -1;
        private int numDisabled = -1;
        private int numAdmins = -1;

        private int numUsersLoggedInNow = -1;
        private int numUsersActiveInPast24Hours = -1;
        private int numUsersActiveInPast30Days = -1;

        private static final String NOT_READY = "Not ready; try back soon";
    }

    public synchronized Snapshot getSnapshot() {
        return snapshot;
    }

    /**
     * Rebuilds when the age is -1 or strictly greater than the limit. For example, with a limit of
     * 225,000 ms a snapshot 300,000 ms old is rebuilt and one 200,000 ms old is returned as is.
     */
    public synchronized Snapshot updateIfStale(Engine engine, long millisConsideredStale) {
        long millisLastUpdate = snapshot.getMillisSinceLastUpdate();

        if (millisLastUpdate < 0 || millisLastUpdate > millisConsideredStale) {
            updateNow(engine);
        }

        return snapshot;
    }

    /**
     * Assigns the new object first because updateUsers and updateLicensing write into the snapshot
     * field; the timestamp is set last, so the snapshot counts as fresh only after every other
     * value is in place.
     */
    private synchronized void updateNow(Engine engine) {
        snapshot = new Snapshot();

        snapshot.productName = Product.getFeatures().getName();

        updateUsers(engine);
        updateLicensing(engine);

        snapshot.numReviews = engine.reviewCount();
        // In progress is the sum of the inspecting and rework phase counts.
        snapshot.numReviewsInProgress = engine.reviewCountInPhase(Phase.INSPECTING) + engine.reviewCountInPhase(Phase.REWORK);
        snapshot.numReviewsCompleted = engine.reviewCountInPhase(Phase.COMPLETED);
        snapshot.numDefects = engine.defectCount();

        snapshot.millisWhenlastUpdated = System.currentTimeMillis();
    }

    /**
     * Counters are reset to zero and then incremented, replacing the -1 defaults.
     */
    private void updateUsers(Engine engine) {
        snapshot.numRegisteredUsers = 0;
        snapshot.numDisabled = 0;
        snapshot.numAdmins = 0;

        snapshot.numUsersLoggedInNow = 0;
        snapshot.numUsersActiveInPast24Hours = 0;
        snapshot.numUsersActiveInPast30Days = 0;

        // The argument 100000 is passed to usersFind, and only the users it returns are counted.
        for (User user : engine.usersFind(100000)) {

            snapshot.numRegisteredUsers++;

            // Disabled users count toward the registered and disabled totals only; continue skips
            // their admin and activity checks.
            if (!user.isActive()) {
                snapshot.numDisabled++;
                continue;
            }

            long idleTime = user.getIdleTime();

            if (user.isAdministrator()) {
                snapshot.numAdmins++;
            }

            // Only a positive idle time counts as activity. Idle for 2 hours adds to both the
            // 24-hour and 30-day counts, idle for 3 days to the 30-day count only, and idle 0 to
            // neither.
            if (idleTime > 0) {
                if (idleTime < HOUR * 24) {
                    snapshot.numUsersActiveInPast24Hours++;
                }

                if (idleTime < HOUR * 24 * 30) {
                    snapshot.numUsersActiveInPast30Days++;
                }
            }
        }

        // active user counter can count other things, but this is all we care about
        snapshot.numUsersLoggedInNow = (int) ActiveUserCounterSingleton.getInstance().getActiveUsersCount();
    }

    /**
     * Node id, company key and license lines are copied from the system globals first, so they are
     * filled even when the stored license code cannot be read.
     */
    private void updateLicensing(Engine engine) {
        snapshot.licenseNodeId = engine.getSystemGlobals().getServerLicenseNodeIDString();
        snapshot.licenseCompanyKey = engine.getSystemGlobals().getLicenseCompanyKey();
        snapshot.licenseCodes = Strings.breakIntoLines(engine.getSystemGlobals().getLicenseList());

        LicenseCode licenseCode = LicenseManager.getStoredLicenseCode(engine);
        // Without a readable license code, seat counts are set to -1 and both dates to
        // Engine.MIN_DATABASE_DATE.
        if (licenseCode == null) {
            snapshot.licenseType = "Unable to read license code";
            snapshot.licenseSeatsInUse = -1;
            snapshot.licenseSeatsAllowed = -1;
            snapshot.licenseSeatsAllowedGrace = -1;

            snapshot.licenseExpirationDate = Engine.MIN_DATABASE_DATE;
            snapshot.licenseUpgradesExpirationDate = Engine.MIN_DATABASE_DATE;
        } else {
            snapshot.licenseExpirationDate = (Date) licenseCode.getExpirationDate().clone();
            snapshot.licenseUpgradesExpirationDate = (Date) licenseCode.getUpgradeExpirationDate().clone();

            // A positive fixed-user count makes the license fixed-seat, with seats in use taken
            // from the number of fixed seats assigned. Otherwise it is floating-seat, and seats in
            // use is the current active-user count.
            if (licenseCode.getNumFixedUsers() > 0) {
                snapshot.licenseType = "Fixed-seat";
                snapshot.licenseSeatsInUse = LicenseCode.getFixedSeatsInUse(engine).length;
                snapshot.licenseSeatsAllowed = licenseCode.getNumFixedUsers();
                snapshot.licenseSeatsAllowedGrace = licenseCode.getNumFixedUsersGrace();
            } else {
                snapshot.licenseType = "Floating-seat";
                snapshot.licenseSeatsInUse = (int) ActiveUserCounterSingleton.getInstance().getActiveUsersCount();
                snapshot.licenseSeatsAllowed = licenseCode.getNumFloatingUsers();
                snapshot.licenseSeatsAllowedGrace = licenseCode.getNumFloatingUsersGrace();
            }
        }
    }

    private Snapshot snapshot = new Snapshot();
}
