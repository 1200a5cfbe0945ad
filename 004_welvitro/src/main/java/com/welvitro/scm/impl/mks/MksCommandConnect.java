/*
 * Connect command with no options or selections of its own.
 */
package com.welvitro.scm.impl.mks;

public class MksCommandConnect extends MksCommandSi {

  public MksCommandConnect(MksClientConfiguration clientConfig) {
    super(clientConfig, "connect");
  }

}
