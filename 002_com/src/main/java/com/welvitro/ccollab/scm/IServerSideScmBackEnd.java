package com.welvitro.ccollab.scm;

import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.scm.IScmSystem;

/**
 * The part of a server-side SCM implementation that differs from one SCM system to another.
 */
public interface IServerSideScmBackEnd {

  IScmSystem getScmSystem();

  /**
   * Adjusts the inputs of a client configuration form after the standard inputs were added.
   */
  void enhanceClientConfigurationFields(ServerSideScmImplementation.ClientConfigurationForm form);

  /**
   * Adjusts the options read from a client configuration form before they are stored.
   */
  void enhanceScmOptions(ISettableScmOptions options);

  /**
   * @return an error message, or null if the fields are acceptable
   */
  String validateClientConfigurationFields(ServerSideScmImplementation.ClientConfigurationForm form);
}
