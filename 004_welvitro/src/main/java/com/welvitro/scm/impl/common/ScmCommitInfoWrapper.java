/*
 * Forwards each of the five IScmCommitInfo getters to the instance given at construction and
 * returns its values unchanged. A subclass that overrides some getters keeps the rest passing
 * straight through to that instance.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.scm.IScmCommitInfo;

import java.util.Date;

/**
 * Wrapper for {@code IScmCommitInfo} that delegates all calls to the
 * wrapped instance.
 */
public class ScmCommitInfoWrapper implements IScmCommitInfo
{
  private final IScmCommitInfo delegate;

  public ScmCommitInfoWrapper(IScmCommitInfo delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public String getAtomicTransactionId()
  {
    return delegate.getAtomicTransactionId();
  }

  @Override
  public String getAuthor()
  {
    return delegate.getAuthor();
  }

  @Override
  public String getComment()
  {
    return delegate.getComment();
  }

  @Override
  public Date getDate()
  {
    return delegate.getDate();
  }

  @Override
  public State getState()
  {
    return delegate.getState();
  }
}
