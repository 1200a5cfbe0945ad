package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.database.query.IQueryExpression;
import com.welvitro.database.query.Query;
import com.welvitro.database.query.QueryComparison;
import com.welvitro.database.query.QueryConstantInteger;
import com.welvitro.database.query.QueryConstantString;
import com.welvitro.database.query.QueryField;
import com.welvitro.database.query.QueryIntegerExpr;
import com.welvitro.util.UtcDateUtils;

import java.util.Date;
import java.util.List;

/**
 * A span of time one user spent on one review, stored as whole start seconds plus a duration. The
 * code character records the role the time counts toward.
 */
public class Activity extends EngineObjectBase<Activity, ActivityData> {
	public static final Activity[] EMPTY_ARRAY = new Activity[0];

	public static final Character CODE_AUTHOR = 'A'; // active contribution as author
	public static final Character CODE_FIXING = 'F'; // fixing issues
	public static final Character CODE_REVIEW = 'R'; // reading a review
	public static final Character CODE_PASSIVE = 'P'; // just hanging around

	/** Threshold (minutes) under which we consider activity to be a continuation of prior work */
	static final int CONSTANT_ACTIVITY_THRESHOLD_MINUTES = 8;

	/**
	 * When we apply an activity, how much "duration" do we attribute to this activity?
	 */
	static final int IMPLIED_ACTIVITY_SECONDS = 5;

	/**
	 * Duration of the activity does not get updated too frequently. This is the minimum amount
	 * that we need a duration to rise by before updating the stored database object.
	 */
	static final int THRESHOLD_ACTIVITY_DURATION_UPDATE_SECS = 60; // 1 minute

	public Activity(Engine engine, ActivityData data) {
		super(engine, data);
	}

	public int getDurationSeconds() {
		return data.durationSecs;
	}

	public Date getStartDate() {
		return UtcDateUtils.UTC((long) data.startSecs * 1000);
	}

	public Date getEndDate() {
		int currSeconds = data.startSecs + getDurationSeconds();
		// multiply as a long to avoid overflow
		return UtcDateUtils.UTC(currSeconds * 1000L);
	}

	public Review getReview() {
		return getEngine().loadEngineObjectById(Review.class, data.reviewId);
	}

	public User getUser() {
		return getEngine().loadEngineObjectById(User.class, data.userId);
	}

	/**
	 * Call this whenever you have reason to believe that activity occurred for the given user/review combination. We'll look for an activity item
	 * on that thread that ended within the last CONSTANT_ACTIVITY_THRESHOLD_MINUTES minutes. If none is found, a new one will be created.
	 * 
	 * @param review
	 * @param user
	 * @param timestamp
	 *            The current time in UTC millis (obligatory).
	 * @param updateThresholdSecs
	 *            if zero, the activity duration will always be updated. Otherwise (buffering) will take place.
	 */
	static void applyActivity(Review review, User user, long timestamp, int updateThresholdSecs) {
		// Nothing is recorded without both a review and a user, or in a phase that does not log
		// activity.
		if (review == null || user == null)
			return;

		Engine engine = review.getEngine();

		if (!review.getPhase().isActivityLogged())
			return;

		Assignment assignment = review.getAssignmentForUser(user);
		Character code;

		// No assignment gives passive. An author counts as fixing during rework and as author
		// otherwise. Participants not required to finish the review count as passive.
		if (assignment == null)
			code = CODE_PASSIVE;
		else if (assignment.getRole().isAuthor())
			if (review.getPhase() == Phase.REWORK)
				code = CODE_FIXING;
			else
				code = CODE_AUTHOR;
		else if (assignment.getRole().isRequiredToFinishReviews())
			code = CODE_REVIEW;
		else
			code = CODE_PASSIVE;

		// Whole seconds, the same unit as startSecs.
		int currSecs = (int) (timestamp / 1000); // quick integral value for a timestamp

		Activity activity = null;

		Query query = new Query();
		query.appendColumn(Engine.getField(ActivityData.class, "id"));

		DataFieldInfo activityReviewIdFieldInfo = Engine.getField(ActivityData.class, "reviewId");
		IQueryExpression activityReviewId = new QueryField(activityReviewIdFieldInfo);
		DataFieldInfo activityUserIdFieldInfo = Engine.getField(ActivityData.class, "userId");
		IQueryExpression activityUserId = new QueryField(activityUserIdFieldInfo);
		DataFieldInfo activityCodeFieldInfo = Engine.getField(ActivityData.class, "code");
		IQueryExpression activityCode = new QueryField(activityCodeFieldInfo);
		DataFieldInfo activityStartSecsFieldInfo = Engine.getField(ActivityData.class, "startSecs");
		IQueryExpression activityStartSecs = new QueryField(activityStartSecsFieldInfo);
		IQueryExpression activityDurationSecs = new QueryField(Engine.getField(ActivityData.class, "durationSecs"));
		IQueryExpression activityEndSecs = new QueryIntegerExpr(activityStartSecs, activityDurationSecs, QueryIntegerExpr.Operator.ADD);
		// Oldest end time still treated as continuous work: with currSecs 10000, activities ending
		// at 9520 or later match.
		IQueryExpression constEarliestTime = new QueryConstantInteger(currSecs - (CONSTANT_ACTIVITY_THRESHOLD_MINUTES * 60), null);

		// Only an activity with the same review, user and code can be extended, so a role change
		// starts a new one.
		query.appendWhereClause(new QueryComparison(activityReviewId, new QueryConstantInteger(review.getId(), activityReviewIdFieldInfo), QueryComparison.Operator.EQUAL, false));
		query.appendWhereClause(new QueryComparison(activityUserId, new QueryConstantInteger(user.getId(), activityUserIdFieldInfo), QueryComparison.Operator.EQUAL, false));
		query.appendWhereClause(new QueryComparison(activityCode, new QueryConstantString(code, activityCodeFieldInfo), QueryComparison.Operator.EQUAL, true));
		query.appendWhereClause(new QueryComparison(activityEndSecs, constEarliestTime, QueryComparison.Operator.GREATER_EQUAL, false));

		Number id = (Number) engine.queryDataScalar(query);
		if (id != null) {
			activity = engine.loadEngineObjectById(Activity.class, id.intValue());
		}

		if (activity != null) {
			// add a few seconds to this duration
			int newDuration = currSecs - activity.data.startSecs + IMPLIED_ACTIVITY_SECONDS;
			// since the last update, did we exceed our buffer? If so, we should update
			if ((newDuration - activity.data.durationSecs) >= updateThresholdSecs) {
				// update duration
				activity.data.durationSecs = newDuration;
				// Persists the new duration along with anything else pending in the engine.
				engine.saveAll();
			}
		} else {
			// create a brand new tiny activity
			engine.activityCreate(review, user, currSecs, IMPLIED_ACTIVITY_SECONDS, code);
		}
	}

	/**
	 * Convenience method for organizing a bunch of activities into a summary of their total.
	 */
	public static Summary getSummary(List<Activity> activities) {
		// Start begins at now and end at a fixed early date, so the first activity replaces both.
		// An empty list returns a start later than its end and all totals zero.
		Summary summary = new Summary();

		for (Activity activity : activities) {
			// create start and end dates
			if (activity.getStartDate().compareTo(summary.startDate) < 0)
				summary.startDate = activity.getStartDate();
			if (activity.getEndDate().compareTo(summary.endDate) > 0)
				summary.endDate = activity.getEndDate();

			int dt = activity.getDurationSeconds();
			Character code = activity.data.code;

			// A code other than the four known ones adds to no total but still widens the start
			// and end dates.
			if (code.equals(Activity.CODE_AUTHOR))
				summary.secondsForAuthor += dt;
			else if (code.equals(Activity.CODE_FIXING))
				summary.secondsForRework += dt;
			else if (code.equals(Activity.CODE_REVIEW))
				summary.secondsForReview += dt;
			else if (code.equals(Activity.CODE_PASSIVE))
				summary.secondsForPassive += dt;
		}
		return summary;
	}

	/**
	 * Totals are longs so many int durations can be summed without overflow.
	 */
	public static class Summary {
		public Date startDate;
		public Date endDate;
		public long secondsForAuthor;
		public long secondsForReview;
		public long secondsForRework;
		public long secondsForPassive;

		public Summary() {
			startDate = UtcDateUtils.UTC();
			endDate = UtcDateUtils.UTC(UtcDateUtils.createYear(2000), 0, 1);
			secondsForAuthor = 0;
			secondsForReview = 0;
			secondsForRework = 0;
			secondsForPassive = 0;
		}

		@Override
		public String toString() {
			return //
			"start=" + startDate //
					+ "; end=" + endDate //
					+ "; author=" + secondsForAuthor //
					+ "; review=" + secondsForReview //
					+ "; rework=" + secondsForRework //
					+ "; passive=" + secondsForPassive;
		}

	}

}
