package com.welvitro.index;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

/**
 * Accumulates elements (words, letters, anything...) and creates unique IDs for the elements.
 * Makes it easy to map/unmap the elements to IDs and vice versa.
 */
public class ContentAccum<E> {
  /**
   * BiMap E <--> ID
   */
  BiMap<E, Integer> o2i = HashBiMap.create();

  /**
   * Last ID handed out.
   */
  int next = 0;

  /**
   * If this element has already been added, return its ID.
   * If not, create a new ID for it.
   *
   * @param o Value of type E
   * @return ID (sequential integer, will always be positive)
   */
  public int dedup(E o) {
    // Returns the stored ID without touching the counter, so adding the same element again never
    // uses up a new ID.
    if (o2i.containsKey(o)) { // already exists?
      return o2i.get(o);
    }
    // Increment before storing, so IDs start at 1 and 0 is never handed out. For example "a" gets
    // 1, "b" gets 2, and "a" again gets 1.
    next++; // make new ID
    // The key is new here, and so is the ID, so this put never hits a duplicate value in the
    // BiMap.
    o2i.put(o, next); // save the value->ID mapping
    return next;
  }

  /**
   * Asks what the original element of type E was, given its ID.
   *
   * @param uid previously generated
   * @return original element of type E
   */
  public E original(int uid) {
    // Returns null for an ID that was never handed out, including 0.
    return o2i.inverse().get(uid);
  }
}
