/*
 * Remote system kinds. The constant's name is the lookup key and the title is the display text.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

public enum RemoteSystemToken {
  JIRA("Jira"), GITHUB("GitHub");

  private final String title;

  RemoteSystemToken(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }
}
