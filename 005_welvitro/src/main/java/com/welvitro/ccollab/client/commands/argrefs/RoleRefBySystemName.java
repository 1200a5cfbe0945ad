/*
 * Finds a role by its system name, matched case-insensitively, among the roles of a given review
 * template or, when no template is given, among the roles the engine finds. A miss becomes an
 * input error that lists every candidate role in display form. getDisplayString builds that form
 * and also feeds the progress message.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.util.Strings;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class RoleRefBySystemName implements IRoleRef {
  public RoleRefBySystemName(String systemName) {
    this.systemName = systemName;
  }

  @Override
  public Role getRole(Engine engine, ReviewTemplate revTempl, IProgressMonitor monitor)
      throws CollabClientInvalidInputException {
    Role role = null;

    List<Role> roles;
    // When a template is given, only its roles count, so a role that exists elsewhere still fails
    // here.
    if (revTempl != null) {
      roles = revTempl.getRoles(true);
    }
    else {
      roles = engine.rolesFind(null, true);
    }

    for (Role tempRole : roles) {
      if (systemName.equalsIgnoreCase(tempRole.getSystemName())) {
        role = tempRole;
        // If two roles differ only in letter case, the first one in the list wins.
        break;
      }
    }
    // verify that the role exists, throw exception if not
    if (role == null) {
      StringBuilder message = new StringBuilder();
      message.append("Role '").append(systemName).append("' does not exist.  Valid Roles are ");
      message.append(Strings.joinHumanReadable(roles, new Strings.IHumanReadableStringProvider<Role>() {
        @Override
        public String getHumanReadableString(Role role) {
          return getDisplayString(role);
        }
      }, false, "<error: cannot find any roles>"));
      throw new CollabClientInvalidInputException(message.toString());
    }
    else {
      monitor.subTask("Found Role '" + getDisplayString(role) + "'");
    }

    return role;
  }

  public static String getDisplayString(Role role) {
    String systemName = role.getSystemName();
    String displayName = role.getDisplayName();
    // For example, system name 'author' with display name 'Writer' gives 'author (Writer)', while
    // a blank or identical display name gives just 'author'.
    if (systemName.equals(displayName) || StringUtils.isBlank(displayName)) {
      return systemName;
    }
    else {
      return systemName + " (" + displayName + ")";
    }
  }

  @Override
  public String getRef() {
    return systemName;
  }

  private String systemName;
}
