/*
 * Checked exception raised when a version's stored content cannot be retrieved. Its message names
 * the version and the content's MD5.
 */
package com.welvitro.ccollab.datamodel.client;

public class VersionContentNotAvailableException extends Exception {
  private static final long serialVersionUID = -4188787533483081977L;

  public VersionContentNotAvailableException(String versionName, String md5) {
    super("Content for version " + versionName + " is not available - it was probably archived by your administrator.\n" +
        "(Content MD5: " + md5 + ")");
  }

  private VersionContentNotAvailableException() {
  }

}
