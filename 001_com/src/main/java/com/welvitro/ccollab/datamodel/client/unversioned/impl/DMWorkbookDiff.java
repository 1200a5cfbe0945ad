/*
 * Holds the sheet-name comparison of two workbook versions: the sheet lists before and after, plus
 * the added and deleted sheet names. The values are set once through the package-private
 * constructor and the getters return the stored collections themselves, not copies. A no-argument
 * constructor lets GWT RPC rebuild it.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.unversioned.IWorkbookDiff;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashSet;

public class DMWorkbookDiff implements IWorkbookDiff, IsSerializable {

    /**
     * Lists keep sheet order; the added and deleted sets hold only names, with no order.
     */
    private ArrayList<String> afterSheets;
    private ArrayList<String> beforeSheets;
    private HashSet<String>   addedSheets;
    private HashSet<String>   deletedSheets;
    
    /**
     * The collections are stored as given, so later changes made by the caller show through the
     * getters.
     */
    DMWorkbookDiff(ArrayList<String> afterSheets, ArrayList<String> beforeSheets, HashSet<String> addedSheets, HashSet<String> deletedSheets) {
    	this.afterSheets = afterSheets;
    	this.beforeSheets = beforeSheets;
    	this.addedSheets = addedSheets;
    	this.deletedSheets = deletedSheets;
    }

	/**
	 * Leaves every field null until serialization fills them in.
	 */
	private DMWorkbookDiff() {      
        // No argument constructor for GWT serialization.  Will be populated via reflection.
    }
    
	/**
	 * @see com.welvitro.ccollab.datamodel.client.unversioned.IWorkbookDiff#getAfterSheets()
	 */
	@Override
	public ArrayList<String> getAfterSheets() {
		return afterSheets;
	}

	/**
	 * @see com.welvitro.ccollab.datamodel.client.unversioned.IWorkbookDiff#getBeforeSheets()
	 */
	@Override
	public ArrayList<String> getBeforeSheets() {
		return beforeSheets;
	}

	/**
	 * @see com.welvitro.ccollab.datamodel.client.unversioned.IWorkbookDiff#getAddedSheets()
	 */
	@Override
	public HashSet<String> getAddedSheets() {
		return addedSheets;
	}

	/**
	 * @see com.welvitro.ccollab.datamodel.client.unversioned.IWorkbookDiff#getDeletedSheets()
	 */
	@Override
	public HashSet<String> getDeletedSheets() {
		return deletedSheets;
	}

	/* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints all four collections, including any that are null.
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("afterSheets", afterSheets);
        builder.append("beforeSheets", beforeSheets);
        builder.append("addedSheets", addedSheets);
        builder.append("deletedSheets", deletedSheets);
        return builder.toString();
    }
}
