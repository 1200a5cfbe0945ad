/*
 * Builds the filters offered by the review reports, each factory call returning a new filter bound
 * to one of the review columns. getAllFilters assembles them in a fixed order, adding the
 * deadline, group and metrics filters only when the engine's system globals or the product's
 * features allow them. The phase filter is a drop-down whose choices bind their phase codes as
 * query parameters; two of its choices gather several phases.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.dynreport.impl.AbstractDbFilterChoices;
import com.welvitro.ccollab.dynreport.impl.DbFilterByUser;
import com.welvitro.ccollab.dynreport.impl.DbFilterDate;
import com.welvitro.ccollab.dynreport.impl.DbFilterInteger;
import com.welvitro.ccollab.dynreport.impl.DbFilterString;
import com.welvitro.database.IDatabaseDialect;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * The filters of the review reports; each call makes a new filter.
 */
public final class ReviewDbFilters {

	private ReviewDbFilters() {
	}

	/**
	 * The phase of a review: one phase (by its code), "inprogress" for a review in planning,
	 * inspection or rework, or "inreview" for one in inspection or rework.
	 */
	public static IDbFilter createPhaseFilter() {
		return new PhaseFilter(ReviewDbColumnSingletons.REVIEW_PHASE);
	}

	public static IDbFilter createParticipantFilter() {
		return new DbFilterByUser(DbFilterByUser.ParticipantType.ANY, "Participant");
	}

	public static IDbFilter createReviewCreatedOnFilter(TimeZone timeZone) {
		return new DbFilterDate(ReviewDbColumnSingletons.REVIEW_CREATION_DATE, timeZone);
	}

	public static IDbFilter createReviewCompletedOnFilter(TimeZone timeZone) {
		// The extra true argument is the only difference from the created-on filter.
		return new DbFilterDate(ReviewDbColumnSingletons.REVIEW_COMPLETION_DATE, timeZone, true);
	}

	public static IDbFilter createReviewDeadlineFilter(TimeZone timeZone) {
		return new DbFilterDate(ReviewDbColumnSingletons.REVIEW_DEADLINE, timeZone);
	}

	public static IDbFilter createIdleTimeFilter() {
		return new DbFilterInteger(ReviewDbColumnSingletons.REVIEW_IDLE_TIME, "Idle Time (seconds)", 1);
	}

	public static IDbFilter createNumDefectsFilter() {
		return new DbFilterInteger(ReviewDbColumnSingletons.REVIEW_NUM_DEFECTS, "{Defect} Count", 1);
	}

	public static IDbFilter createReviewReviewerDurationFilter() {
		// Passes 60 where the label names minutes, against 1 for the idle-time and count filters
		// above.
		return new DbFilterInteger(ReviewDbColumnSingletons.REVIEW_REVIEWER_DURATION, "Total Reviewer-Time (minutes)", 60);
	}

	/**
	 * The list keeps the order in which filters are added here; engine must not be null, as its
	 * system globals are read directly.
	 */
	public static List<IDbFilter> getAllFilters(Engine engine, TimeZone timeZone) {
		List<IDbFilter> filters = new ArrayList<IDbFilter>();
		filters.add(createPhaseFilter());
		filters.add(createParticipantFilter());
		filters.add(new DbFilterString(ReviewDbColumnSingletons.REVIEW_TITLE));
		filters.add(createReviewCreatedOnFilter(timeZone));
		filters.add(createReviewCompletedOnFilter(timeZone));
		if (engine.getSystemGlobals().getDeadlinesSupported()) {
			filters.add(createReviewDeadlineFilter(timeZone));
		}
		// The group filter depends on the product's features rather than on the engine's settings.
		if (Product.getFeatures().supportsGroups()) {
			filters.add(new DbFilterReviewGroupHierarchy(ReviewDbColumnSingletons.GROUP_REVIEW, "{Group}", ReviewDbColumnSingletons.REVIEW_GROUP_ID));
		}
		// The three metrics-based filters are added together, and only when metrics collection is
		// on.
		if (engine.getSystemGlobals().getCollectMetrics()) {
			filters.add(createIdleTimeFilter());
			filters.add(createNumDefectsFilter());
			filters.add(createReviewReviewerDurationFilter());
		}
		return filters;
	}

	/**
	 * Drop-down filter on the phase column; its choices are built anew on each getDropDownItems
	 * call.
	 */
	private static final class PhaseFilter extends AbstractDbFilterChoices {

		private final class PhaseChoice extends AbstractFilterChoice {
			private final String value;
			private final String name;
			/**
			 * The phase codes this choice matches; filled in by getDropDownItems after
			 * construction.
			 */
			private final List<Integer> codes = new ArrayList<Integer>();

			PhaseChoice(String value, String name) {
				this.value = value;
				this.name = name;
			}

			/**
			 * The codes are bound as parameters: use getSql(dialect, engine, params).
			 */
			@Override
			public String getSql(IDatabaseDialect dialect, Engine engine) {
				throw new UnsupportedOperationException("getSql() without parameters is unsupported.");
			}

			@Override
			public String getSql(IDatabaseDialect dialect, Engine engine, List<Object> params) {
				// The column's own parameters are added before the codes, so the parameter order
				// follows the placeholders from left to right.
				String field = getColumn().getFieldSql(dialect, params);
				params.addAll(codes);
				// One placeholder per code: three codes give "field IN (?, ?, ?)".
				return field + " IN (" + StringUtils.repeat("?", ", ", codes.size()) + ")";
			}

			public String getDisplayName() {
				return name;
			}

			public String getValue() {
				return value;
			}
		}

		PhaseFilter(IDbColumn column) {
			super(column);
		}

		@Override
		protected List<? extends AbstractFilterChoice> getDropDownItems(Engine engine) {
			List<PhaseChoice> choices = new ArrayList<PhaseChoice>();
			PhaseChoice inProgress = new PhaseChoice("inprogress", "In Progress");
			PhaseChoice inReview = new PhaseChoice("inreview", "In Review");
			choices.add(inProgress);
			choices.add(inReview);
			// Each phase adds a single-phase choice whose value is its code as a string, after the
			// two grouped choices that head the list.
			for (Phase phase : Phase.values()) {
				PhaseChoice one = new PhaseChoice(String.valueOf(phase.getDbCode()), phase.getName());
				one.codes.add(phase.getDbCode());
				choices.add(one);
				// In Progress collects the phases whose isActivityLogged is true, In Review those
				// whose inProgress is true.
				if (phase.isActivityLogged()) {
					inProgress.codes.add(phase.getDbCode());
				}
				if (phase.inProgress()) {
					inReview.codes.add(phase.getDbCode());
				}
			}
			return choices;
		}
	}
}
