/*
 * Records one snapshot of application-wide statistics: the product build, counts of reviews,
 * reviews in progress, defects and users, and how many users are logged in or were active
 * recently. initializeFromCurrentManagerSettings copies these values from the shared cache
 * manager's latest snapshot, and getValidators sets each field's allowed range.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.periodic.ApplicationStateCacheManager;

import java.util.Date;
import java.util.Map;

@SuppressWarnings( "unused" )
class AppStateData extends DataObjectBase<AppState, AppStateData>
{
	public Date snapshot = Engine.MIN_DATABASE_DATE;
	public Integer build = 0;
	public Integer nReviews = 0;
	public Integer nReviewsInProg = 0;
	public Integer nDefects= 0;
	public Integer nUsers = 0;
	public Integer nUsersLoggedIn = 0;
	public Integer nUsersPastDay = 0;
	public Integer nUsersPastMonth = 0;
	
	private static final int MAX_BUILD_NUM = 1000000;
	private static final int MAX_NUM_USERS = 1000000;
	private static final int MAX_NUM_REVIEWS = 10000000;
	private static final int MAX_NUM_DEFECTS = 100000000;
	
	@Override
	public void getValidators( Map<String, DataValidator> validators ) 
	{
		super.getValidators( validators );
		
		// Builds must be between 100 and 1,000,000. Counts start at 0 and are capped at 10,000,000
		// reviews, 100,000,000 defects and 1,000,000 users. Every entry carries the same setSince
		// value.
		validators.put( "build", new DataValidator( 100, MAX_BUILD_NUM ).setSince( 38 ) );
		validators.put( "snapshot", new DataValidator( Integer.MIN_VALUE, Integer.MAX_VALUE, true ).setSince( 38 ) );
		validators.put( "nReviews", new DataValidator( 0, MAX_NUM_REVIEWS ).setSince( 38 ) );
		validators.put( "nReviewsInProg", new DataValidator( 0, MAX_NUM_REVIEWS ).setSince( 38 ) );
		validators.put( "nDefects", new DataValidator( 0, MAX_NUM_DEFECTS ).setSince( 38 ) );
		validators.put( "nUsers", new DataValidator( 0, MAX_NUM_USERS ).setSince( 38 ) );
		validators.put( "nUsersLoggedIn", new DataValidator( 0, MAX_NUM_USERS ).setSince( 38 ) );
		validators.put( "nUsersPastDay", new DataValidator( 0, MAX_NUM_USERS ).setSince( 38 ) );
		validators.put( "nUsersPastMonth", new DataValidator( 0, MAX_NUM_USERS ).setSince( 38 ) );
	}
	
	public void initializeFromCurrentManagerSettings() {
		// The snapshot is fetched once so all the counts below come from the same refresh.
		ApplicationStateCacheManager.Snapshot snapshot = ApplicationStateCacheManager.INSTANCE.getSnapshot();
		// Backdates the timestamp to the cache's last refresh so the date matches the counts. If
		// the cache updated 30,000 ms ago, snapshot is 30 seconds before this call.
		this.snapshot = new Date( System.currentTimeMillis() - snapshot.getMillisSinceLastUpdate() );
		build = Product.current.getProductBuild();
		nReviews = snapshot.getNumReviews();
		nReviewsInProg = snapshot.getNumReviewsInProgress();
		nDefects = snapshot.getNumDefects();
		nUsers = snapshot.getNumUsers();
		nUsersLoggedIn = snapshot.getNumUsersCurrentlyLoggedIn();
		nUsersPastDay = snapshot.getNumUsersActivePast24Hours();
		nUsersPastMonth = snapshot.getNumUsersActivePast30Days();
	}

	public AppStateData()
	{
	}
}
