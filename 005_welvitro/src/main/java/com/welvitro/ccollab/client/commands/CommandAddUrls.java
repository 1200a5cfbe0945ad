/*
 * Attaches one or more URLs to a review as a single changelist of URL versions that record only
 * the address. validate checks the arguments first. execute removes duplicate URLs, refuses any
 * already present in the review, creates a changelist on the engine's no-SCM entry, adds one
 * version per distinct URL and links the changelist to the review. Progress is split 10, 30, 40
 * and 10 over a 90-unit task, and the monitor is closed in a finally block even if a step throws.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.util.Hashing;

import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class CommandAddUrls extends AbstractCreateReviewCommand
{
  /**
   * The trailing null is cast to Collection so that the constructor overload taking a Collection
   * of SCM systems is selected.
   */
  public static final ICommandDescriptor DESCRIPTOR =
      new SimpleCommandDescriptor(CommandAddUrls.class,
                                  "addurls",
                                  "attaches urls to a review",
          new StringBuilder()
              .append("Adds URLs to a review in the ").append(Product.current.getProductName()).append(" server.  The content ")
              .append("of the URLs are not attached to the review and remain on the origin server.  URLs are ")
              .append("not reviewed with differences, so adding the same URL more than once will have no practical ")
              .append("effect.\n")
              .append("\n")
              .append("For example, to review the contents of a wiki page in a brand new review:\n")
              .append("\n")
              .append("\tccollab addurls new http://wiki/Topic_Page\n")
              .append("\n")
              .append("To review the contents of a wiki page in review #62:\n")
              .append("\n")
              .append("\tccollab addurls 62 http://wiki/Topic_Page")
              .toString(),
          (Collection) null);

  /**
   * validate requires this array to be non-empty and free of null elements before execute reads
   * it.
   */
  private URL[] urls;

  @Command.Argument
  @ValidateBean.Ordering(2)
  @ValidateBean.Description("URLs to attach")
  public void setUrls(URL... urls)
  {
    this.urls = urls;
  }

  public URL[] getUrls()
  {
    return urls;
  }

  private static final String DEFAULT_UPLOAD_COMMENT = "Attached URLs";
  private String uploadComment;

  @ValidateBean.Optional
  @ValidateBean.Description("Comment used to attach URLs (default is \"" + DEFAULT_UPLOAD_COMMENT + "\")")
  public void setUploadComment(String s)
  {
    uploadComment = s;
  }

  /**
   * Falls back to DEFAULT_UPLOAD_COMMENT when no comment was set or it is empty, so the changelist
   * always gets a non-empty comment.
   */
  public String getUploadComment()
  {
    return StringUtils.defaultIfEmpty(uploadComment, DEFAULT_UPLOAD_COMMENT);
  }

  protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException
  {
    monitor.subTask("Attaching URLs to review");

    monitor.beginTask("Attaching URLs to review", 90);

    try
    {
      // A TreeSet of string forms drops repeats and sorts the URLs: the same URL given twice
      // yields one version, and versions are created in sorted order.
      Set<String> urlStrings = new TreeSet<String>();

      for (URL url : urls)
        urlStrings.add(url.toString());

      validateReviewForUploadTo(review, null, new SubProgressMonitor(monitor, 10));

      checkAbort(monitor);

      Engine engine = getEngine();

      checkAbort(monitor);

      monitor.subTask("Checking for existing URLs");

      // Each existing URL version's file path is compared with the exact string forms. Any overlap
      // aborts the command before a changelist is created.
      for (Version version : review.getAllUrlVersions())
      {
        if (urlStrings.contains(version.getFilePath()))
          throw new CollabClientInvalidInputException("URL has already been " +
              "added to " + review.getDisplayText(false) + ": " + version.getFilePath());
      }

      monitor.worked(30);

      checkAbort(monitor);

      monitor.subTask("Uploading URLs");

      Date now = new Date();

      // The changelist gets type "URL", the engine's no-SCM entry, a new GUID, the current time
      // and the current user's login.
      Changelist changelist = engine.changelistCreate("URL", engine.scmNone(), Hashing.getGuid(),
          now, getCurrentUser().getLogin(), getUploadComment());

      checkAbort(monitor);

      for (String url :
          IteratorWithProgress.getIterator(urlStrings, "Creating URL version.", new SubProgressMonitor(monitor, 40)))
      {
        // Each URL string becomes the path of a version with change type UPLOADED and source URL.
        // The iterator advances the 40-unit sub-monitor as it goes.
        engine.versionCreate(changelist, url, null, null, ChangeType.UPLOADED,
            FileSource.URL);
      }

      checkAbort(monitor);

      monitor.subTask("Attaching changelist to review.");

      review.addChangelist(changelist, getCurrentUser());

      monitor.worked(10);
    }
    finally 
    {
      monitor.done();
    }
  }

  @Override
  public void validate() throws ValidateBean.ValidationException
  {
    // Runs the superclass checks first; the checks below then guarantee that execute can call
    // toString on every element.
    super.validate();

    if (urls.length == 0)
      throw new ValidateBean.ValidationException("You must specify one or more URLs to review.");

    for (URL url : urls)
    {
      if (url == null)
        throw new ValidateBean.ValidationException("Null URL given.");
    }
  }
}
