/*
 * Stores one diff element of a DiffPair as five integer columns. initialize unpacks a Diff's start
 * indices and counts into these columns, and getAsDiff packs them back into a new Diff. Validators
 * bound each index and count to the range 0 to 10,000,000 and require the pair id.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.diffs.Diff;

import java.util.Map;

class DiffElData extends DataObjectBase<DiffEl, DiffElData>
{
    /**
     * Summary diff pair ID
     */
    public Integer diffPairId = 0;
    
    /**
     * Diff element starting position within the previous version
     */
    public Integer prevStartIdx = 0;
    
    /**
     * Diff element starting position within the current version
     */
    public Integer currStartIdx = 0;
    
    /**
     * Difference count within the previous version
     */
    public Integer prevCount = 0;
    
    /**
     * Difference count within the current version
     */
    public Integer currCount = 0;
    
    /**
     * diffPair must already have its id, since only the id is stored and DiffPair.getDiffs queries
     * by it.
     */
    public void initialize(DiffPair diffPair, Diff valueToUnpack)
    {
        this.diffPairId = diffPair.getId();
        this.prevStartIdx = valueToUnpack.prevStartIdx;
        this.currStartIdx = valueToUnpack.currStartIdx;
        this.prevCount = valueToUnpack.prevCount;
        this.currCount = valueToUnpack.currCount;
    }
    
    
    public Diff getAsDiff()
    {
        // The Diff constructor takes arguments as previous start, previous count, current start,
        // current count, which differs from the order in which the fields are declared.
        return new Diff(this.prevStartIdx, this.prevCount, this.currStartIdx, this.currCount);
    }

    @Override
    public void getValidators(Map<String,DataValidator> validators)
    {
        super.getValidators(validators);
        
        // The pair id may range up to Integer.MAX_VALUE, and the third argument true applies to it
        // alone.
        validators.put(FIELD_DIFF_PAIR_ID, new DataValidator(0, Integer.MAX_VALUE, true));
        validators.put(FIELD_PREV_START_IDX, new DataValidator(0, MAX_LINE_NUMBER));
        validators.put(FIELD_CURR_START_IDX, new DataValidator(0, MAX_LINE_NUMBER));
        validators.put(FIELD_PREV_COUNT, new DataValidator(0, MAX_LINE_NUMBER));
        validators.put(FIELD_CURR_COUNT, new DataValidator(0, MAX_LINE_NUMBER));
    }
    
    
    public DiffElData()
    {
    }
    
    private static final String FIELD_DIFF_PAIR_ID = "diffPairId";
    private static final String FIELD_PREV_START_IDX = "prevStartIdx";
    private static final String FIELD_CURR_START_IDX = "currStartIdx";
    private static final String FIELD_PREV_COUNT = "prevCount";
    private static final String FIELD_CURR_COUNT = "currCount";
    /**
     * Upper bound shared by every index and count column.
     */
    private static final int MAX_LINE_NUMBER = 10000000;
}
