/*
 * Wraps a list of paged coordinate boxes as a GWT RPC serializable search result, passing the list
 * through as given.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.unversioned.IDocumentSearchResult;
import com.welvitro.ccollab.datamodel.client.unversioned.IPagedCoordinateBox;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;

public class DocumentSearchResult implements IDocumentSearchResult, IsSerializable {

	private ArrayList<IPagedCoordinateBox> boxes;

	public DocumentSearchResult(final ArrayList<IPagedCoordinateBox> boxes) {
		this.boxes = boxes;
	}
	
	/**
	 * GWT RPC needs this no-argument constructor to create the object before it sets the boxes
	 * field.
	 */
	@SuppressWarnings("unused")
	private DocumentSearchResult() {
	}

	@Override
	public ArrayList<IPagedCoordinateBox> getBoxes() {
		return boxes;
	}

	@Override
	public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("boxes", boxes);
        return builder.toString();
	}
	
}
