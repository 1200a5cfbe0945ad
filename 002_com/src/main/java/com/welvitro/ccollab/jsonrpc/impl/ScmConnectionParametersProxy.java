/*
 * Exposes an ordered list of configuration strings through the positional getters getConfigA to
 * getConfigE, which read positions 0 to 4.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.scm.IScmConnectionParameters;

import java.util.LinkedList;
import java.util.List;

public class ScmConnectionParametersProxy implements IScmConnectionParameters {

  private List<String> list = new LinkedList<String>();

  public ScmConnectionParametersProxy() {
    super();
  }

  @Override
  public int compareTo(IScmConnectionParameters o) {
    return 0;
  }

  @Override
  public String getConfigA() {
    // The size check keeps a short list from throwing. With a two-item list, A and B return items
    // 0 and 1, while C, D and E return null.
    return list.size()>=1? list.get(0) : null;
  }

  @Override
  public String getConfigB() {
    return list.size()>=2? list.get(1) : null;
  }

  @Override
  public String getConfigC() {
    return list.size()>=3? list.get(2) : null;
  }

  @Override
  public String getConfigD() {
    return list.size()>=4? list.get(3) : null;
  }

  @Override
  public String getConfigE() {
    return list.size()>=5? list.get(4) : null;
  }

  @Override
  public List<String> asList() {
    // Returns the backing list itself, so changes made through it show up in the getters.
    return list;
  }

  public void setList(List<String> list) {
    // Must not be null, since every getter calls size() on it.
    this.list = list;
  }
}
