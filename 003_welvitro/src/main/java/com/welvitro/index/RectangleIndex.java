package com.welvitro.index;

import com.google.common.collect.Lists;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Given a point, find the rectangle in which it is contained. If the point is not contained in
 * any rectangle, find the nearest rectangle (by center) to the point.
 */
public class RectangleIndex {
  
  List<Rectangle2D> boxes = Lists.newArrayList();

  /**
   * Add rectangle to list.
   *
   * @param box rectangle to add
   */
  public void add(Rectangle2D box) {
    boxes.add(box);
  }

  /**
   * Number of boxes in the index.
   *
   * @return Upper limit (exclusive) of IDs in the index.
   */
  public int size() {
    return boxes.size();
  }

  /**
   * Get ID of box for a given point.
   *
   * @param p point to match
   * @return ID of box containing point p, otherwise of the box with the nearest center;
   * -1 if the index is empty
   */
  public int lookup(Point2D p) {
    int nearest = -1;
    float shortest = Float.MAX_VALUE;
    for (int i = 0; i < boxes.size(); ++i) {
      Rectangle2D box = boxes.get(i);
      // The first containing box in insertion order wins, even when boxes overlap.
      if (box.contains(p)) {
        return i;
      } else {
        // Squared distance avoids a square root and keeps the same order. Ties keep the earlier
        // box because the comparison is strict.
        float distanceSq = (float) p.distanceSq(box.getCenterX(), box.getCenterY());
        if (distanceSq < shortest) {
          nearest = i;
          shortest = distanceSq;
        }
      }
    }
    return nearest;
  }
}
