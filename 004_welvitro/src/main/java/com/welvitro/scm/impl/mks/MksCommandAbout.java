/*
 * Runs the about command once and turns its first work item's title, version and build fields into
 * an MksAbout, which also derives a numeric product version from the title.
 */
package com.welvitro.scm.impl.mks;

import com.mks.api.response.APIException;
import com.mks.api.response.Field;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class MksCommandAbout extends MksCommandSi {

  private MksCommandAbout(MksClientConfiguration clientConfig) {
    super(clientConfig, "about");
  }

  public static MksAbout getMksAbout(MksClientConfiguration clientConfig,
      IProgressMonitor monitor) throws ScmCommunicationException {
    MksCommandAbout cmd = new MksCommandAbout(clientConfig);
    cmd.execute(monitor);
    try {
      MksAbout about = null;
      WorkItemIterator iter = cmd.getResponse().getWorkItems();
      // Only the first work item is used; later ones are read and ignored, and with no items the
      // result is null.
      while (iter.hasNext()) {
        WorkItem item = iter.next();
        if (about == null) {
          String title = null;
          String version = null;
          String build = null;
          Field field = item.getField("title");
          // A missing field leaves that value null.
          if (field != null) {
            title = field.getValueAsString();
          }
          field = item.getField("version");
          if (field != null) {
            version = field.getValueAsString();
          }
          field = item.getField("build");
          if (field != null) {
            build = field.getValueAsString();
          }
          about = new MksAbout(title, version, build);
        }
      }
      return about;
    } catch (APIException e) {
      throw new ScmCommunicationException("Could not get \"si about\" output", e);
    }
  }

  static class MksAbout {
    private static final Pattern PATTERN_MKS_VERSION = Pattern.compile("MKS Source (\\d+)");
    String title;
    String version;
    String build;
    /**
     * Stays -1 unless the whole title matches the pattern; trailing text after the number prevents
     * a match, and a number too large for an int is logged and also left at -1.
     */
    int productVersion = -1;

    MksAbout(String title, String version, String build) {
      this.title = title;
      this.version = version;
      this.build = build;
      if (StringUtils.isNotEmpty(title)) {
        Matcher matcher = PATTERN_MKS_VERSION.matcher(title);
        if (matcher.matches()) {
          try {
            productVersion = Integer.parseInt(matcher.group(1));
          } catch (NumberFormatException e) {
            ScmUtils.getLog().debug("MKS version unknown: " + title);
          }
        }
      }
    }
  }

}
