package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.database.query.IQueryExpression;
import com.welvitro.database.query.Query;
import com.welvitro.database.query.QueryComparison;
import com.welvitro.database.query.QueryConstantInteger;
import com.welvitro.database.query.QueryConstantString;
import com.welvitro.database.query.QueryField;
import com.welvitro.database.query.QueryIntegerExpr;

import java.util.Date;

public class Activity extends EngineObjectBase<Activity, ActivityData>
{
	/**
	 * Stored in ActivityData.code; getSummary sorts durations into buckets by these values.
	 */
	public static final Character CODE_AUTHOR = 'A';
	public static final Character CODE_FIXING = 'F';
	public static final Character CODE_REVIEW = 'R';
	public static final Character CODE_PASSIVE = 'P';

	// added on to duration when updating an existing activity record
	static final int IMPLIED_ACTIVITY_SECONDS = 5; 

	public Activity( Engine engine, ActivityData data )
	{
		super( engine, data );
	}


	///////////////////////////////////////////////////////////////////////////
	// 
	//     Methods
	// 
	///////////////////////////////////////////////////////////////////////////

	public int getDurationSeconds()
	{
		return data.durationSecs;
	}

	public Date getStartDate()
	{
		// startSecs holds seconds. Multiplying by 1000L makes the product a long, so it cannot
		// overflow int.
		return new Date( data.startSecs.intValue() * 1000L );
	}

	public Date getEndDate()
	{
		int currSeconds = data.startSecs.intValue() + getDurationSeconds();
		return new Date( currSeconds * 1000L );
	}

	public Review getReview() {
		return getEngine().reviewById( data.reviewId );
	}
	
	public User getUser() {
		return getEngine().userById( data.userId );
	}

	/**
	 * Extends an open record for the same review, user and code, or else starts a new one. Nothing
	 * is logged when the review or user is null.
	 */
	static void applyActivity( Review review, User user, long timestamp, int updateThresholdSecs )
	{
		if( review == null || user == null ) 
			return;

		Engine engine = review.getEngine();
		
		// Don't log activities for phases that don't want them
		if( ! review.getPhase().isActivityLogged() )
			return;
		
		// Determine which activity code we want to apply to the current review and user.
		Assignment assignment = review.getAssignmentForUser( user );
		Character code;
		// No assignment or a non-author role not required to finish gives passive. Authors count
		// as fixing during rework.
		if( assignment == null )
		{
			// No assignment exists; log the user as having been passive on this review.
			code = CODE_PASSIVE;
		} else if( assignment.getRole().isAuthor() )
		{
			if( review.getPhase().isRework() )
				code = CODE_FIXING;
			else
				code = CODE_AUTHOR;
		} else if( assignment.getRole().isRequiredToFinishReviews() )
			code = CODE_REVIEW;
		else
			code = CODE_PASSIVE;

		// Milliseconds are truncated to whole seconds.
		int currSecs = (int)( timestamp / 1000 );
		Activity activity = null;
		Query query = new Query();
		query.appendColumn( engine.getField( ActivityData.class, "id" ) );
		DataFieldInfo activityReviewIdFieldInfo = engine.getField( ActivityData.class, "reviewId" );
		IQueryExpression activityReviewId = new QueryField( activityReviewIdFieldInfo );
		DataFieldInfo activityUserIdFieldInfo = engine.getField( ActivityData.class, "userId" );
		IQueryExpression activityUserId = new QueryField( activityUserIdFieldInfo );
		DataFieldInfo activityCodeFieldInfo = engine.getField( ActivityData.class, "code" );
		IQueryExpression activityCode = new QueryField( activityCodeFieldInfo );
		DataFieldInfo activityStartSecsFieldInfo = engine.getField (ActivityData.class , "startSecs");
		IQueryExpression activityStartSecs = new QueryField(activityStartSecsFieldInfo);
		IQueryExpression activityDurationSecs = new QueryField( engine.getField ( ActivityData.class, "durationSecs" ) );
		// SQL SERVER determines type on expression based on column
		// types which go into it. All the columns used here are ints
		IQueryExpression activityEndSecs = new QueryIntegerExpr(activityStartSecs,
				activityDurationSecs, 1);
		// In order for SQL Server do the addition the return type on right side should match the left side
		// when argument types don't match the database dialect will determine what the min. return type should be
		IQueryExpression constEarliestTime = new QueryConstantInteger(currSecs - CONSTANT_ACTIVITY_THRESHOLD_MINUTES * 60,null);
		query.appendWhereClause( new QueryComparison( activityReviewId, new QueryConstantInteger( review.getId(), activityReviewIdFieldInfo ), 0, false ) );
		query.appendWhereClause( new QueryComparison( activityUserId, new QueryConstantInteger( user.getId(), activityUserIdFieldInfo ), 0, false ) );
		query.appendWhereClause( new QueryComparison( activityCode, new QueryConstantString( code, activityCodeFieldInfo ), 0, true ) );
		query.appendWhereClause( new QueryComparison( activityEndSecs, constEarliestTime, 4, false ) );

		// A null result means no record matched, so a new one is created.
		Number id = (Number)engine.queryDataScalar( query );

		if( id!=null ) activity = engine.activityById( id.intValue() );
		if( activity != null )
		{
			// Bump up the duration of the existing activity
			int newDuration = currSecs - activity.data.startSecs + IMPLIED_ACTIVITY_SECONDS;
			// Example: start 1000, now 1100, stored 5 gives newDuration 105, a growth of 100 >=
			// 60, so it is saved. Smaller growth is dropped to limit writes.
			if( newDuration - activity.data.durationSecs >= updateThresholdSecs )
			{
				activity.data.durationSecs = newDuration;
				activity.save();
			}
		} else
		{
			// Create a new activity record with the implied initial duration.
			activity = engine.activityCreate( review, user, currSecs, IMPLIED_ACTIVITY_SECONDS, code );
		}
	}

	public static class Summary
	{
		/**
		 * Sentinels: any activity replaces them. An empty array returns them unchanged with zero
		 * totals.
		 */
		public Date startDate = new Date();
		public Date endDate = new Date( 100, 0, 1 );
		public long secondsForAuthor = 0;
		public long secondsForReview = 0;
		public long secondsForRework = 0;
		public long secondsForPassive = 0;

		@Override
		public String toString()
		{
			return "start=" + startDate + "; end=" + endDate + "; author=" + secondsForAuthor + "; review=" + secondsForReview + "; rework="
					+ secondsForRework + "; passive=" + secondsForPassive;
		}
	}

	public static Summary getSummary( Activity[] activities )
	{
		Summary summary = new Summary();
		// An activity whose code is none of the four still affects the dates.
		for( Activity activity : activities )
		{
			if( activity.getStartDate().compareTo( summary.startDate ) < 0 )
				summary.startDate = activity.getStartDate();
			if( activity.getEndDate().compareTo( summary.endDate ) > 0 )
				summary.endDate = activity.getEndDate();
			int dt = activity.getDurationSeconds();
			Character code = activity.data.code;
			if( code.equals( CODE_AUTHOR ) )
				summary.secondsForAuthor += dt;
			else if( code.equals( CODE_FIXING ) )
				summary.secondsForRework += dt;
			else if( code.equals( CODE_REVIEW ) )
				summary.secondsForReview += dt;
			else if( code.equals( CODE_PASSIVE ) )
				summary.secondsForPassive += dt;
		}
		return summary;
	}

	/**
	 * How long, in minutes, a user may be inactive in a review before further activity is counted
	 * as a separate activity record.
	 */
	static final int CONSTANT_ACTIVITY_THRESHOLD_MINUTES = 8;
	
	/**
	 * The number of seconds an activity's duration must grow before it is updated in the database,
	 * giving the activity log a 60 second granularity.
	 */
	static final int THRESHOLD_ACTIVITY_DURATION_UPDATE_SECS = 60;
}
