/*
 * Attaches the file parts of a CMVC Track, looked up by defect and release, to a review as one
 * uploaded changeset. The setters take the positional arguments. execute fetches the Track and
 * turns its parts into changes in one of two ways: without a root path, each change is a version
 * pair read from CMVC history; with a root path, each change is a local checkout resolved under
 * that path. It then uploads the set through the Scm matching the first part's server
 * configuration and links the resulting changelist to the review, reporting progress in weighted
 * slices of one monitor.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.impl.cmvc.CmvcClientConfiguration;
import com.welvitro.scm.impl.cmvc.CmvcLocalCheckout;
import com.welvitro.scm.impl.cmvc.CmvcScmVersion;
import com.welvitro.scm.impl.cmvc.CmvcSystem;
import com.welvitro.scm.impl.cmvc.CmvcTrack;
import com.welvitro.util.Hashing;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandAddTrack extends AbstractCreateReviewCommand 
{  
  
  /**
	 * Descriptor for the Add Track Parts command.  Not localized.
	 */
	public static final ICommandDescriptor  DESCRIPTOR = 
	  new SimpleCommandDescriptor(CommandAddTrack.class, 
	                              "addtrack", 
	                              "Attaches file parts for a Track associated with the given defect and release to a review",  
	                              "Upload files that are Parts in a CMVC Track to a review.  " +
	                              "If the root path is not specified, file content is extracted from CMVC, " +
	                              "comparing the latest version in the Track to its predecessor version.  "  +
	                              "If the root path is specified, the root path is used " + 
	                              "to resolve the file parts of the Track to the local files on disk, " + 
	                              "and these are compared against the file versions in the Track.\n\n"    +
	                              "For example, to upload files that are already checked into CMVC:\n\n" +
	                              "\tccollab addtrack review defect release\n\n" +
	                              "If you have a local snapshot directory with local modifications " +
	                              "and the CMVC files exist and are part of a Track:\n\n"      +
	                              "\tccollab addtrack review defect release rootpath\n\n"       +
	                              "rootpath specifies the root of the local sandbox " +
	                              "that the file path names in the Track are relative to.",
	                              CmvcSystem.INSTANCE);

  /**
   * Together with releaseName this identifies the Track, and it also appears in the error raised
   * when the Track has no parts.
   */
  private String defectName;

  /**
   * Ordering values 2, 3 and 4 put defect, release and root path in that sequence among the
   * command arguments.
   */
  @Command.Argument
  @ValidateBean.Ordering(2)
  @ValidateBean.Description("Associated CMVC defect")  
  public void setDefectName(String name) {
    defectName = name;
  }
  
  public String getDefectName() {
    return defectName;
  }
  
  private String releaseName;

  @Command.Argument
  @ValidateBean.Ordering(3)
  @ValidateBean.Description("Associated CMVC release")  
  public void setReleaseName(String name) {
    releaseName = name;
  }
  
  public String getReleaseName() {
    return releaseName;
  }
  
  /**
   * When null, changes are built from CMVC history alone; when set, the Track's local checkouts
   * under this directory are added instead.
   */
  private String rootPath;
  
  @Command.Argument
  @ValidateBean.Ordering(4)
  @ValidateBean.Optional
  @ValidateBean.Description("Path to local source files (CMVC top directory)")
  public void setRootPath(String path) {
    rootPath = path;
  }
  
  public String getRootPath() {
    return rootPath;
  } 
  
  private static final String DEFAULT_UPLOAD_COMMENT = "Local changes";
  private String uploadComment;

  @ValidateBean.Optional
  @ValidateBean.Description("Comment used to upload files (default is \"" + DEFAULT_UPLOAD_COMMENT + "\")")
  public void setUploadComment(String s) {
    uploadComment = s;
  }
  
  public String getUploadComment() {
    return uploadComment;
  }
  
  /**
   * The Track lookup can fail, the Track can be empty, a part can have no history, or the upload
   * can throw an IOException. Each of these ends the command with an exception before any
   * changelist is linked to the review.
   */
  protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException 
  {
    monitor.beginTask("Attaching Track Parts to Review", 100);
    
    CmvcClientConfiguration cmvcConfig = (CmvcClientConfiguration)requireScm(
        CmvcSystem.INSTANCE, new SubProgressMonitor(monitor, 5));
    
    //Get the Track and check to make sure it looks okay
    CmvcTrack track = cmvcConfig.getTrack(defectName, releaseName, new SubProgressMonitor(monitor, 15));
                       
    List<CmvcScmVersion> revisions = track.getParts(new SubProgressMonitor(monitor, 20));
    
    // Rejecting an empty Track here also keeps revisions.get(0) valid when the server
    // configuration is chosen further down.
    if(revisions.size() == 0)
      throw new CollabClientException("track for " + defectName + " has no parts under " + releaseName);
    
    validateReviewForUploadTo(review, null, new SubProgressMonitor(monitor, 5));
    
    log.debug("doAttachTrack: building changeset object");
    
    ScmChangeset changelist = new ScmChangeset();
    
    IProgressMonitor loopMonitor = new SubProgressMonitor(monitor, 15);
    
    if(rootPath == null) {
      // One progress unit per part; each part's history is requested with a limit of two entries,
      // the version and its predecessor.
      loopMonitor.beginTask("Loading track revisions", revisions.size());
       
      for(CmvcScmVersion revision : revisions)
      {
        List<IScmVersion> history = 
          revision.getHistory(2, new SubProgressMonitor(loopMonitor, 1));
        
        if(history.size() == 0) {
          throw new ScmCommunicationException("No version history for " + revision.getDepotPath());
        }
        
        // The first history entry is passed as the newer version and the second, when present, as
        // the older one. With a history of one entry, the older side is null.
        changelist.addChange(history.size() > 1 ? history.get(1) : null, history.get(0));
      }
      
    } else {      
      loopMonitor.beginTask("Loading track revisions", revisions.size() * 2);
      
      // The Track resolves its parts against rootPath, and each resulting checkout is added to the
      // changeset with its own progress unit.
      List<CmvcLocalCheckout> checkouts = 
        track.getLocalCheckouts(rootPath, new SubProgressMonitor(loopMonitor, 1));
      
      for(CmvcLocalCheckout checkout : checkouts)
      {
        changelist.addLocalCheckout(checkout, true, new SubProgressMonitor(loopMonitor, 1));
      }
    }
    loopMonitor.done();
    
    // The server configuration comes from the first part only, so every part is uploaded through
    // that same Scm.
    Scm scm = review.getEngine().scmByServerConfiguration(cmvcConfig.getScmSystem(), 
        cmvcConfig.getServerConfiguration(null, revisions.get(0), null));
    
    monitor.subTask("Uploading versions to " + Product.current.getProductName() + " server");
    
    Changelist change;
    
    // A new GUID is generated for every run and set on the upload parameters.
    String guid = Hashing.getGuid();
    
    try 
    {
      // The changeset is labelled with the Track's own comment and date, and the CMVC user name is
      // recorded as its author.
      change = scm.uploadChangeset(new Scm.ChangesetParameters(changelist, track.getComment())
                                   .setGuid(guid)
                                   .setDate(track.getDate())
                                   .setAuthor(cmvcConfig.getUserName()),
                                   new SubProgressMonitor(monitor, 25));
    } catch (IOException e) {
      // The upload's IOException is rewrapped so callers see only CollabClientException, with the
      // original kept as the cause.
      throw new CollabClientException(e.getMessage(), e);
    }

    monitor.subTask("Associating changes with review " + review.getId());
    
    // The changelist is linked to the review under the current user only after the upload has
    // returned it.
    review.addChangelist(change, getCurrentUser());
    
    monitor.worked(5);
    
    monitor.done();
  }
  
  private static final Log log = LogFactory.getLog( CommandAddTrack.class );
}
