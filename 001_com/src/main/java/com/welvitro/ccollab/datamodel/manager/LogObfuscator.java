/*
 * Masks the name and email in user-created log lines and leaves all other lines unchanged.
 */
package com.welvitro.ccollab.datamodel.manager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogObfuscator
{
   private static final Pattern USER_LOG_ENTRY_PATTERN = Pattern.compile("(.*user created: id=.*name=)(.*)(; email=)(.*)");

   /**
    * Obfuscates record if needed
    *
    * @param line initial record
    * @return obfuscated record
    */
   public String obfuscateLogLine(String line)
   {
      if (line == null) return line;
      if (line.contains("user created: id="))
      {
         final Matcher m = USER_LOG_ENTRY_PATTERN.matcher(line);
         // groupCount is always 4 for this pattern, so find decides; a line without "; email="
         // stays unchanged.
         if (m.find() && m.groupCount() == 4)
         {
            // For example, "user created: id=7 name=ann; email=a@b" becomes "user created: id=7
            // name=****; email=****".
            line = m.group(1) + "****" + m.group(3) + "****";
         }
      }
      return line;
   }
}
