/*
 * A configuration exception for failed SCM authentication, built with or without a cause.
 */
package com.welvitro.scm;

public class ScmAuthenticationException extends ScmConfigurationException
{
  public ScmAuthenticationException(String message)
  {
    super(message);
  }

  public ScmAuthenticationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
