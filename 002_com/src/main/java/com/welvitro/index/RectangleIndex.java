package com.welvitro.index;

import com.google.common.collect.Lists;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A primitive index of rectangles for point lookups. Not very efficient, but
 * will suffice for all physically realistic values of N. 
 */ 
public class RectangleIndex {
  List<Rectangle2D> boxes = Lists.newArrayList();

  public void add(Rectangle2D box) {
    boxes.add(box);
  }

  public int size() {
    return boxes.size();
  }

  /**
   * Linear scan returning the first box containing p. Otherwise the unconditional check below
   * makes it the box with the nearest centre, whatever its size. -1 only when the index is empty.
   */
  public int lookup(Point2D p) {
    int nearest = -1;
    float shortest = Float.MAX_VALUE;
    for (int i = 0; i < boxes.size(); i++) {
      Rectangle2D box = boxes.get(i);
      if (box.contains(p)) {
        return i;
      } else {
        // Squared distance, compared only with other squared distances.
        float distanceSq = (float) p.distanceSq(box.getCenterX(), box.getCenterY());
        if ((distanceSq < shortest) && (distanceSq < 2* box.getHeight() * box.getWidth())) {
          nearest = i; 
          shortest = distanceSq;
        }
        if (distanceSq < shortest) {
          nearest = i; 
          shortest = distanceSq;
        }
      }
    }  
    return nearest;
  }
}
