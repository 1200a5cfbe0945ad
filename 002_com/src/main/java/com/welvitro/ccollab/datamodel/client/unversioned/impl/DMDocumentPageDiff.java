/*
 * Holds the diff of one document page: the list of diff boxes, four parallel arrays giving each
 * box's x, y, width and height for hit testing, and a map from a box on this page to its matching
 * box on the other side. boxForCoordinate scans the arrays for the first box containing a point,
 * and getOtherSideBox maps a box of this page across to the other side.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.unversioned.IDocumentPageDiff;
import com.welvitro.ccollab.datamodel.client.unversioned.IPagedCoordinateBox;
import com.welvitro.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents the diff of a single document page
 */
public class DMDocumentPageDiff implements IDocumentPageDiff, IsSerializable
{
  private int page;

  /**
   * A list of all diff boxes for this page
   */
  private ArrayList<IPagedCoordinateBox> diffs;
  
  /**
   * Index i in each array describes one box, so all four must be at least as long as xs.
   */
  private int[] xs, ys, ws, hs;
  private HashMap<IPagedCoordinateBox, IPagedCoordinateBox> toOtherSideMap;

  // The box coordinate test is widened by this many pixels so that clicking near, but not off,
  // a diffed region still hits it.
  private static final int FUZZ = 2;
  
  public DMDocumentPageDiff(int page, ArrayList<IPagedCoordinateBox> diffs, int[] xs, int[] ys, int[] ws, int[] hs, HashMap<IPagedCoordinateBox, IPagedCoordinateBox> toOtherSideMap)
  {
    this.page = page;
    this.diffs = diffs;
    this.xs = xs;
    this.ys = ys;
    this.ws = ws;
    this.hs = hs;
    this.toOtherSideMap = toOtherSideMap;
  }
  
  private DMDocumentPageDiff() {} // GWT

  public int getPage()
  {
    return page;
  }
  
  public ArrayList<IPagedCoordinateBox> listDiffs()
  {
    return diffs;
  }

  public IPagedCoordinateBox boxForCoordinate(int x, int y, int pinNumber)
  {
    for (int i = 0; i < xs.length; i++) {
      // The test is half-open and widened on every side: a box at x 10 with width 20 accepts x
      // from 8 up to but not including 32. The first match in array order wins, and the result is
      // a new box carrying the given pin number.
      if (x >= xs[i] - FUZZ && x < xs[i] + ws[i] + FUZZ && y >= ys[i] - FUZZ && y < ys[i] + hs[i] + FUZZ)
        return new DMPagedCoordinateBox(page, xs[i], ys[i], ws[i], hs[i], pinNumber);
    }
    return null;
  }

  public IPagedCoordinateBox getOtherSideBox(IPagedCoordinateBox thisPageBox) throws IllegalArgumentException
  {
    if (thisPageBox.getPage() != page)
      throw new IllegalArgumentException("This box doesn't belong in this page: " + thisPageBox.toString());

    // Lookup relies on the key's equals and hashCode; a box with no entry maps to itself.
    IPagedCoordinateBox result = toOtherSideMap.get(thisPageBox);
    if (result == null)
      result = thisPageBox;

    return result;
  }

  @Override
  public String toString()
  {
    ToStringBuilder builder = new ToStringBuilder(this);
    builder.append("page", page);
    builder.append("diffs", diffs);
    builder.append("xs", xs);
    builder.append("ys", ys);
    builder.append("ws", ws);
    builder.append("hs", hs);
    builder.append("toOtherSideMap", toOtherSideMap);
    return builder.toString();
  }

  /**
   * Clears the list of diff boxes
   */
  public void invalidateDiffs()
  {
    // The list is replaced, not cleared, so a list returned earlier by listDiffs keeps its old
    // boxes, and the hit-test arrays still find the same boxes.
    this.diffs = new ArrayList<IPagedCoordinateBox>();
  }

}
