/*
 * Engine-backed wrapper that rebuilds a Diff from its stored DiffElData on each getDiff call.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.diffs.Diff;

public class DiffEl extends EngineObjectBase<DiffEl,DiffElData>
{
    public DiffEl(Engine engine, DiffElData data)
    {
        super(engine, data);
    }
    
    public Diff getDiff()
    {
        return this.data.getAsDiff();
    }
}
