package com.welvitro.scm.impl.synergy;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * "ccm history" of one object. Its output is a block per version, blocks divided by lines of '*';
 * a block starts with the version's object name and lists, under "Predecessors:", the object names
 * it was derived from.
 */
abstract class AbstractCcmHistory extends CcmCommand
{
  AbstractCcmHistory(String exe, File root, String objectName, String ccmAddr)
  {
    super(exe, root, ccmAddr, "history", objectName);
  }

  /**
   * Object name to the object names of its direct predecessors, in the order printed.
   */
  Map<String, List<String>> getPredecessors()
  {
    Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
    String current = null;
    boolean inPredecessors = false;
    for (String line : getOutput())
    {
      String trimmed = line.trim();
      if (trimmed.length() == 0)
        continue;
      if (StringUtils.containsOnly(trimmed, "*"))
      {
        current = null;
        inPredecessors = false;
      }
      else if (current == null)
      {
        current = firstToken(StringUtils.removeStart(trimmed, "Object:").trim());
        result.put(current, new ArrayList<String>());
      }
      else if (trimmed.startsWith("Predecessors:"))
      {
        inPredecessors = true;
      }
      else if (!Character.isWhitespace(line.charAt(0)) && trimmed.endsWith(":") || trimmed.startsWith("Successors:"))
      {
        inPredecessors = false;
      }
      else if (inPredecessors)
      {
        result.get(current).add(firstToken(trimmed));
      }
    }
    return result;
  }

  private static String firstToken(String text)
  {
    return text.split("\\s+")[0];
  }
}
