package com.welvitro.scm.impl.synergy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The versions of one object and how they derive from each other.
 */
final class SynergyObjectHistory
{
  private final Map<String, SynergyObject> objects;
  private final Map<String, List<String>> predecessors;

  SynergyObjectHistory(Map<String, SynergyObject> objects, Map<String, List<String>> predecessors)
  {
    this.objects = objects;
    this.predecessors = predecessors;
  }

  /**
   * The object followed by its first predecessor, that one's first predecessor and so on, as far
   * as the versions are known.
   */
  Collection<SynergyObject> linearHistory(SynergyObject obj)
  {
    LinkedHashSet<SynergyObject> result = new LinkedHashSet<SynergyObject>();
    SynergyObject current = obj;
    while (current != null && result.add(current))
    {
      List<String> preds = predecessors.get(current.objectName);
      current = preds == null || preds.isEmpty() ? null : objects.get(preds.get(0));
    }
    return new ArrayList<SynergyObject>(result);
  }
}
