package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.util.List;

/**
 * Indicates that the set of directorys given as input were not be "understood" as being in a single workspace.
 * That means that even though the files exist on a filesystem and are working copies, the SCM system does not
 * have knowledge of them.
 * <p>
 * If this exception is thrown, then there are files that need to be added to the SCM system and then the method
 * should be tried again.
 */
public class CollabClientFilesNotManagedException extends CollabClientException {

   public CollabClientFilesNotManagedException(File aCheckoutPath, List<IScmSystem> scmsTried) {
      // The message lists the SCM systems tried. The same list object is kept in scmsTried, so
      // later changes to the caller's list show up there.
      super("Could not get SCM configuration for files at '" + aCheckoutPath + "'.  Tried: " + ScmUtils.formatScmNames(scmsTried, false));
      
      checkout = aCheckoutPath;
      this.scmsTried = scmsTried;
   }

   /**
    * Public final fields let handlers read the failing path and tried systems without parsing the
    * message.
    */
   public final File checkout;
   
   public final List<IScmSystem> scmsTried;
}
