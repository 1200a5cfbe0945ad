/*
 * Adjusts the client configuration form for the ClearCase back end on the server: templates lose
 * the view directory and snapshot update inputs along with revert and submit, while real
 * configurations require the view directory input to name a directory rather than a file.
 */
package com.welvitro.ccollab.scm;

import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputServerPath;
import com.welvitro.scm.impl.clearcase.ClearCaseSystem;

final class ServerSideClearcase extends AbstractServerSideScmBackEnd {

  @Override
  public ClearCaseSystem getScmSystem() {
    return ClearCaseSystem.INSTANCE;
  }

  @Override
  public void enhanceClientConfigurationFields(ServerSideScmImplementation.ClientConfigurationForm form) {
    InputServerPath viewDirectoryInput = (InputServerPath) form.getInputByName("clearcase-view-directory");
    InputBoolean updateSnapshot = (InputBoolean) form.getInputByName("clearcase-update-snapshot");
    if (form.isTemplate()) {
      //don't allow server interactions for templates
      form.removeInput(viewDirectoryInput);
      form.removeInput(updateSnapshot);
      form.setHasRevert(false);
      form.setHasSubmit(false);
    } else {
      viewDirectoryInput.setRequireDirectory(true);
      viewDirectoryInput.setRequireFile(false);
    }
  }

}
