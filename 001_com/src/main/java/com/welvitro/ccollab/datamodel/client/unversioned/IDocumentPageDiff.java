/*
 * Exposes the changed regions of one document page as boxes. It finds the box at a clicked point
 * on a page, maps a box to its counterpart on the other side, and can invalidate its diffs.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.ArrayList;

public interface IDocumentPageDiff {
    int getPage();

    ArrayList<IPagedCoordinateBox> listDiffs();

    IPagedCoordinateBox boxForCoordinate(int currentClickX, int currentClickY, int page);

    IPagedCoordinateBox getOtherSideBox(IPagedCoordinateBox box) throws IllegalArgumentException;

    void invalidateDiffs();
}
