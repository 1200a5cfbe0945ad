/*
 * Runs "ccollab set", which validates a global option and saves it with ConfigUtils; an empty
 * value clears the option. Both validate and execute branch on the same argument shapes, so they
 * must be changed together. The shapes are "set <key> <value>" (where key "collab" means "url"),
 * "set scmConfig <token> <path>", and "set collab <url> <user> [<password>]". Validation runs
 * before execution, and any other argument shape is rejected with "Too many arguments".
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientConnection;

import java.io.IOException;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandSet extends Command {
  public static final String SMART_BEAR_PREFERENCE_FILE = "Smart Bear Preference File";

  public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandSet.class,
      "set",
      "Save a global option setting",
      "Save a global option setting in a config file, so it will be set upon subsequent invocations of 'ccollab'"
          + ".  To clear a global option setting, set it to \"\".  Global options saved by 'ccollab set' are overridden by options "
          + "specified on the command-line.\n" + "\n"
          + "Any global option can be saved using this command.  For the list of global options run 'ccollab help global-options'.\n"
          + "\n" + "Examples:\n"
          + "\tccollab set url http://collab.mycompany.com\n"
          + "\tccollab set user myusername\n" + "\tccollab set password \"\""
          + "  <-- clears 'password'", Collections.EMPTY_SET);
  /**
   * Positional argument 1; "collab" is treated as "url", and "scmconfig" switches to the
   * token/path form.
   */
  private String key;
  /**
   * Positional argument 2: the value to save, or the option name in the scmConfig form.
   */
  private String value;
  /**
   * Optional positional argument 3, given only in the scmConfig and collab shapes.
   */
  private String legacyArg1;
  /**
   * Optional positional argument 4: the password in the collab form; it must be absent for
   * scmConfig.
   */
  private String legacyArg2;

  @Command.Argument
  @Command.Ordering(1)
  @ValidateBean.Description("Key to save")
  public void setKey(String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  @Command.Argument
  @Command.Ordering(2)
  @ValidateBean.Description("Value to save")
  public void setValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @ValidateBean.Undocumented
  @Command.Argument
  @ValidateBean.Optional
  @Command.Ordering(3)
  @ValidateBean.Description("For backwards compatibility - no longer used")
  public void setLegacyArg1(String legacyArg1) {
    this.legacyArg1 = legacyArg1;
  }

  public String getLegacyArg1() {
    return legacyArg1;
  }

  @ValidateBean.Undocumented
  @Command.Argument
  @ValidateBean.Optional
  @Command.Ordering(4)
  @ValidateBean.Description("For backwards compatibility - no longer used")
  public void setLegacyArg2(String legacyArg2) {
    this.legacyArg2 = legacyArg2;
  }

  public String getLegacyArg2() {
    return legacyArg2;
  }

  @Override
  public void validate() throws ValidateBean.ValidationException {
    super.validate();

    // this gets convoluted because we're being legacy-argument compatible - old CommandSet used to be:
    // "ccollab set <collaborator server url> <user> [<password>]"

    if (legacyArg1 == null) {
      // one of:
      // - ccollab set url http://...
      // - ccollab set collab http://...

      if (key.equalsIgnoreCase("collab")) {
        // "collab" is an alias, so it is validated as the "url" key.
        validateConfig("url", value);
      } else {
        validateConfig(key, value);
      }
    } else if ("scmconfig".equalsIgnoreCase(key) && legacyArg2 == null) {
      // ccollab set scmConfig <token> <path>   - set exactly one argument
      validateConfig(value, legacyArg1);
    } else if ("collab".equalsIgnoreCase(key)) {
      // ccollab set collab <url> <user> [<pw>]

      validateConfig("url", value);
      // In the collab form, argument 3 is the user name.
      validateConfig("user", legacyArg1);
      if (legacyArg2 != null) {
        validateConfig("password", legacyArg2);
      }
    } else {
      // Reached when extra arguments follow any other key, or when scmConfig has a fourth
      // argument. For example, "set user bob extra" fails here.
      throw new ValidateBean.ValidationException("Too many arguments");
    }
  }

  @Override
  protected void execute(CollabClientConnection client,
      IProgressMonitor monitor) throws CollabClientException {
    try {
      // There is no final else branch, because validate has already rejected every other argument
      // shape before execute runs.
      if (legacyArg1 == null) {
        // one of:
        // - ccollab set url http://...
        // - ccollab set collab http://...

        if (key.equalsIgnoreCase("collab")) {
          // to maintain backwards compatibility, someone might do "ccollab set collab https://foo" which is mapped to a 'url' save
          saveConfig(client, "url", value);
        } else {
          // The key is passed on exactly as typed; only the literal "collab" alias is rewritten to
          // "url".
          saveConfig(client, key, value);
        }
      } else if ("scmconfig".equalsIgnoreCase(key) && legacyArg2 == null) {
        // ccollab set scmConfig <token> <path>
        saveConfig(client, value, legacyArg1);
      } else if ("collab".equalsIgnoreCase(key)) {
        // ccollab set collab <url> <user> [<pw>]
        saveConfig(client, "url", value);
        saveConfig(client, "user", legacyArg1);
        if (legacyArg2 != null) {
          // The password is saved only when a fourth argument was given; otherwise any stored
          // password is left as it is.
          saveConfig(client, "password", legacyArg2);
        }
      }
    } catch (IOException e) {
      // An I/O failure while writing the config ends the command, and settings saved earlier in
      // the same call stay written.
      throw new CollabClientException("Could not save configuration setting", e);
    }
  }

  // throws if key/value is invalid
  private static void validateConfig(String key,
      String value) throws ValidateBean.ValidationException {
    try {
      // An empty value is validated as null, matching the "clear the setting" meaning of "". Any
      // IllegalArgumentException is reported as an unknown option name.
      ConfigUtils.validateConfig(key, StringUtils.defaultIfEmpty(value, null));
    } catch (IllegalArgumentException e) {
      throw new ValidateBean.ValidationException("key '" + key + "' is not a valid global option.\n" + "Run \"ccollab help "
          + "global-options\" " + "for the list of valid global options");
    }
  }

  // save valid key/value
  private static void saveConfig(CollabClientConnection client,
      String key,
      String value) throws IOException, CollabClientException {
    // The value is written as given, so "" is saved as an empty value and logged as "cleared".
    ConfigUtils.saveConfig(key, value);
    client.logProgress("Configuration key '" + key + "' " + (StringUtils.isEmpty(value)
        ? "cleared."
        : "saved."));
  }
}
