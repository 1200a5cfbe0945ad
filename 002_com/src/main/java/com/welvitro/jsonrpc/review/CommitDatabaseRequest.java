package com.welvitro.jsonrpc.review;

/**
 * Request holding one boxed Boolean aborted flag, which can be null when unset.
 */
public interface CommitDatabaseRequest {
      public void setAborted(Boolean aborted);
      public Boolean getAborted();
}
