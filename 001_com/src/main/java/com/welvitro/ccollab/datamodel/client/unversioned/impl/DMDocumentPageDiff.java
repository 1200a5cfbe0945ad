package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.unversioned.IDocumentPageDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.IPagedCoordinateBox;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * See {@link IDocumentPageDiff} for docs.
 */
public class DMDocumentPageDiff implements IDocumentPageDiff, IsSerializable {

    private int page;
    private ArrayList<IPagedCoordinateBox> diffs;
    /**
     * Parallel arrays in which index i of each array describes one box. Iteration runs over
     * xs.length, so ys, ws and hs must be at least that long.
     */
    private int xs[], ys[], ws[], hs[];
    private HashMap<IPagedCoordinateBox, IPagedCoordinateBox> toOtherSideMap;
    
    /**
     * Tolerance used when testing whether a coordinate lies within the bounds of a difference. If the coordinate is
     * not within the bounds of any of the differences, the difference closest to it is returned instead.
     */
    private static final int FUZZ = 2;

    /**
     * @param page the page number for this diff
     * @param diffs PagedCoordinateBoxes that represent the areas that differ from the other side of this compare.
     * @param xs the X positions of the bounding boxes of the diffs on the current page
     * @param ys the Y positions of the bounding boxes of the diffs on the current page
     * @param ws the widths of the bounding boxes of the diffs on the current page
     * @param hs the heights of the bounding boxes of the diffs on the current page
     * @param toOtherSideMap maps a box on this page to the corresponding box on the other side of the compare.
     */
    public DMDocumentPageDiff(int page, ArrayList<IPagedCoordinateBox> diffs, int xs[], int ys[], int ws[], int hs[],
            HashMap<IPagedCoordinateBox, IPagedCoordinateBox> toOtherSideMap) {
        super();
        this.page = page;
        this.diffs = diffs;
        this.xs = xs;
        this.ys = ys;
        this.ws = ws;
        this.hs = hs;
        this.toOtherSideMap = toOtherSideMap;
    }

    /**
     * No-argument constructor for GWT RPC deserialization.
     */
    private DMDocumentPageDiff() {
        super();
    }

    @Override
    public int getPage() {
        return this.page;
    }

    @Override
    public ArrayList<IPagedCoordinateBox> listDiffs() {
        return this.diffs;
    }

    /**
     * Returns the first box, in array order, that contains the point after each side is widened by
     * FUZZ. For example, a box with x 10 and width 5 accepts x from 8 to 17. Otherwise the box
     * whose top-left corner is nearest is returned, and ties keep the earlier box. The result is
     * null only when the arrays are empty.
     */
    @Override
    public IPagedCoordinateBox boxForCoordinate(int x, int y, final int pinNumber) {
        int nearestId = -1;
        float nearestDist = Float.MAX_VALUE;
        float d;
        for (int i = 0; i < this.xs.length; i++) {
            if (x >= this.xs[i] - FUZZ && x <= this.xs[i] + this.ws[i] + FUZZ && y >= this.ys[i] - FUZZ
                    && y <= this.ys[i] + this.hs[i] + FUZZ) {
                return new DMPagedCoordinateBox(this.page, this.xs[i], this.ys[i], this.ws[i], this.hs[i], pinNumber);
            }
            // Check to see if this is the closest. Although this distance is not correct from the edges of the diff,
            // it provides a good-enough clue as to which box is likely to be the one we should use if we aren't in a box.
            d = (float) (Math.pow(this.xs[i] - x, 2) + Math.pow(this.ys[i] - y, 2));
            // Squared distances give the same order as true distances, so no square root is
            // needed.
            if (d < nearestDist) {
                nearestId = i;
                nearestDist = d;
            }
        }
        if (nearestId >= 0) { // The nearest box seems to be a good fit.
            return new DMPagedCoordinateBox(this.page, this.xs[nearestId], this.ys[nearestId], this.ws[nearestId],
                    this.hs[nearestId], pinNumber);
        }
        // We can get here if this page doesn't hold a diff.
        return null;
    }

    @Override
    public IPagedCoordinateBox getOtherSideBox(IPagedCoordinateBox thisPageBox) throws IllegalArgumentException {
        if (thisPageBox.getPage() != this.page)
            throw new IllegalArgumentException("This box doesn't belong in this page: " + thisPageBox.toString());
        // A box without an entry in toOtherSideMap maps to itself.
        IPagedCoordinateBox result = this.toOtherSideMap.get(thisPageBox);
        if (result == null)
            result = thisPageBox;
        return result;
    }

    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("page", this.page);
        b.append("diffs", this.diffs);
        b.append("xs", this.xs);
        b.append("ys", this.ys);
        b.append("ws", this.ws);
        b.append("hs", this.hs);
        b.append("toOtherSideMap", this.toOtherSideMap);
        return b.toString();
    }

    /**
     * Only the diffs list is emptied. The coordinate arrays stay, so boxForCoordinate still finds
     * boxes afterwards.
     */
    @Override
    public void invalidateDiffs() {
        this.diffs = new ArrayList<IPagedCoordinateBox>();
    }
}
