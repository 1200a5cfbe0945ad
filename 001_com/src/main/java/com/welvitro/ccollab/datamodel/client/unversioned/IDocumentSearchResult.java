/*
 * Returns a document's search hits as page-positioned coordinate boxes.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.ArrayList;

public interface IDocumentSearchResult {
    ArrayList<IPagedCoordinateBox> getBoxes();
}
