/*
 * Stores one element of a diff pair: the start index and line count on the previous and current
 * side, each checked against 0 and MAX_LINE_NUMBER, and converts to and from the Diff value type.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.diffs.Diff;

import java.util.Map;

class DiffElData extends DataObjectBase<DiffEl, DiffElData> {

	private static final int MAX_LINE_NUMBER = 10000000;

	public Integer diffPairId = 0;

	public Integer prevStartIdx = 0;

	public Integer currStartIdx = 0;

	public Integer prevCount = 0;

	public Integer currCount = 0;

	private static final String FIELD_DIFF_PAIR_ID="diffPairId";
	private static final String FIELD_PREV_START_IDX="prevStartIdx";
	private static final String FIELD_CURR_START_IDX="currStartIdx";
	private static final String FIELD_PREV_COUNT="prevCount";
	private static final String FIELD_CURR_COUNT="currCount";

	@Override
	public void getValidators(Map<String, DataValidator> validators) {
		super.getValidators(validators);

		validators.put(FIELD_DIFF_PAIR_ID, new DataValidator(0, Integer.MAX_VALUE, true));
		validators.put(FIELD_PREV_START_IDX, new DataValidator(0, MAX_LINE_NUMBER));
		validators.put(FIELD_CURR_START_IDX, new DataValidator(0, MAX_LINE_NUMBER));
		validators.put(FIELD_PREV_COUNT, new DataValidator(0, MAX_LINE_NUMBER));
		validators.put(FIELD_CURR_COUNT, new DataValidator(0, MAX_LINE_NUMBER));
	}

	public void initialize(DiffPair diffPair, Diff diff) {
		// Copies the pair's id and the four Diff fields unchanged.
		this.diffPairId = diffPair.getId();
		this.prevStartIdx = diff.prevStartIdx;
		this.currStartIdx = diff.currStartIdx;
		this.prevCount = diff.prevCount;
		this.currCount = diff.currCount;
	}

	public Diff getAsDiff() {
		// The Diff constructor takes start then count for each side, so prevStartIdx 10, prevCount
		// 3, currStartIdx 12 and currCount 5 become new Diff(10, 3, 12, 5).
		return new Diff(prevStartIdx, prevCount, currStartIdx, currCount);
	}

	public DiffElData() {}

}
