package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.listener.IScmMaterialsListener;

import java.util.List;

/**
 * Convenience methods for initializing and disposing of all properties and events of IScmMaterials
 * objects.
 * 
 * @see IScmMaterialsListener
 * @see IScmMaterials
 */
public abstract class ScmMaterialsAdapter implements IScmMaterialsListener {
	/**
	 * The class is abstract despite empty bodies for all methods, so it is used only through
	 * subclasses.
	 */
	@Override
	public void changelistsAdded(IScmMaterials materials,
			List<? extends IReviewSummaryChangelist> addedChangelists) {
	}

	@Override
	public void changelistsDeleted(IScmMaterials materials,
			List<? extends IReviewSummaryChangelist> deletedChangelists) {
	}

	@Override
	public void defaultConsolidationMethodChanged(IScmMaterials materials,
			ScmConsolidationMethod consolidationMethod) {
	}
	
	/**
	 * Calls all callback methods to initialize the listener.
	 *  
	 * @param materials IScmMaterials object to be initialized by all callback methods
	 * @param listener IScmMaterialsListener object with registered callback methods
	 */
	public static void init(IScmMaterials materials, IScmMaterialsListener listener) {
		List<? extends IReviewSummaryChangelist> changelists = materials.getChangelists();
		// An empty changelist list produces no call, rather than a call with an empty list. The
		// list goes to the listener as returned by the getter.
		if(changelists.isEmpty() == false) {
			listener.changelistsAdded(materials, changelists);
		}
		// The consolidation method fires unconditionally, after the changelists.
		listener.defaultConsolidationMethodChanged(materials, materials.getDefaultConsolidationMethod());
	}
	
	/**
	 * Calls some callback methods in order to dispose the listener. 
	 *  
	 * @param materials IScmMaterials object to be disposed by some callback methods
	 * @param listener IScmMaterialsListener object with registered callback methods
	 */
	public static void deInit(IScmMaterials materials, IScmMaterialsListener listener) {
		// Disposal only reports the changelists as deleted, and only when there are any. The
		// consolidation method gets no counterpart call.
		List<? extends IReviewSummaryChangelist> changelists = materials.getChangelists();
        if(changelists.isEmpty() == false) {
			listener.changelistsDeleted(materials, changelists);
        }		
	}	
}
