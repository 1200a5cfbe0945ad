/*
 * Exposes the two MD5 strings of a compared version pair and collects its diff elements. getDiffs
 * queries the DiffEl rows whose diffPairId equals this pair's id and converts each one back to a
 * Diff.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.diffs.Diff;

import java.util.HashMap;
import java.util.Map;

public class DiffPair extends EngineObjectBase<DiffPair,DiffPairData>
{
    public DiffPair(Engine engine, DiffPairData data)
    {
        super(engine, data);
    }

    public String getPreviousMD5()
    {
        return data.previousMd5;
    }
    public String getCurrentMD5()
    {
        return data.currentMd5;
    }

    
    public Diff[] getDiffs()
    {
        Map<String,Object> criteria = new HashMap<String,Object>(1);
        criteria.put("diffPairId", this.getId());
        // Returns at most 10000 elements; any rows beyond that limit are not included in the
        // result.
        DiffEl[] diffEls = (DiffEl[])(DiffEl[])this.getEngine().queryObjectsSimple(DiffElData.class, criteria, 10000);
        Diff[] diffs = new Diff[diffEls.length];
        for (int k=0; k < diffs.length; k++)
            diffs[k] = diffEls[k].getDiff();
        
        return diffs;
    }
}
