/*
 * Names of the git repository directory and the attributes file.
 */
package com.welvitro.scm.impl.git;

public class GitConstants
{
  public static final String HIDDING_DIRECTORY_NAME = ".git";
  public static final String ATTRIBUTE_FILE_NAME = ".gitattributes";
}
