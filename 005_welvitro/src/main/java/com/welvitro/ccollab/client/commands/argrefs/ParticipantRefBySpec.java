/*
 * Parses a participant written as 'role=user' into a role reference by system name and a user
 * reference by login, then hands role and user lookup to those two references. Instances come only
 * from create, since the constructor is private.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.ConversionException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ParticipantRefBySpec implements IParticipantRef {
  private ParticipantRefBySpec(IRoleRef role, IUserRef user) {
    this.role = role;
    this.user = user;
  }

  @Override
  public Role getRole(Engine engine,
                      ReviewTemplate revTempl,
                      IProgressMonitor monitor) throws CollabClientInvalidInputException {
    return role.getRole(engine, revTempl, monitor);
  }

  @Override
  public User getUser(Engine engine, IProgressMonitor monitor) throws CollabClientInvalidInputException {
    return user.getUser(engine, monitor);
  }

  public static ParticipantRefBySpec create(String spec) throws ConversionException {
    Matcher m = SPEC.matcher(spec);
    if (!m.matches()) throw new ConversionException("Could not parse participant.  Expected 'role=user'");
    else {
      return new ParticipantRefBySpec(
          new RoleRefBySystemName(m.group(1)),
          new UserRefByLogin(m.group(2))
      );
    }
  }

  /**
   * The role part takes everything before the first '=' and must be at least one character, so
   * '=bob' fails. The user part is the rest, which may be empty or hold further '=' signs and line
   * breaks. For 'author=bob', the role is 'author' and the login is 'bob'.
   */
  private static final Pattern SPEC = Pattern.compile("([^=]+)=(.*)", Pattern.DOTALL);

  private final IRoleRef role;
  private final IUserRef user;
}
