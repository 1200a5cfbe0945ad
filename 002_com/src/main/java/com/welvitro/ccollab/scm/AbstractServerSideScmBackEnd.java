package com.welvitro.ccollab.scm;

import com.welvitro.beans.ISettableScmOptions;

/**
 * A back end that leaves forms and options as they are; subclasses name the SCM system.
 */
abstract class AbstractServerSideScmBackEnd implements IServerSideScmBackEnd {

  @Override
  public void enhanceClientConfigurationFields(ServerSideScmImplementation.ClientConfigurationForm form) {
  }

  @Override
  public void enhanceScmOptions(ISettableScmOptions options) {
  }

  @Override
  public String validateClientConfigurationFields(ServerSideScmImplementation.ClientConfigurationForm form) {
    return null;
  }
}
