/*
 * Logs each change to a review summary changelist at debug level, prefixing every message with the
 * changelist's name. When files are added it attaches one shared file listener to each of them,
 * and it detaches that same listener when files are deleted, so file-level changes are traced as
 * well. Nothing is stored per changelist; the only state is the file listener created with this
 * object.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryChangelistListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceReviewSummaryChangelistListener implements IReviewSummaryChangelistListener
{
   private static final Log LOG = LogFactory.getLog(TraceReviewSummaryChangelistListener.class);

   /**
    * One instance serves every file this listener sees; removeFileListener in filesDeleted works
    * only because it is passed this same object that filesAdded registered.
    */
   private final IReviewSummaryFileListener fileListener = new TraceReviewSummaryFileListener();


   /**
    * Produces the prefix of every message, e.g. a changelist named "42" gives "Changelist 42 name
    * changed to ...".
    */
   private String getLogId(IReviewSummaryChangelist changelist)
   {
      return "Changelist " + changelist.getName();
   }

   @Override public void idsChanged(IReviewSummaryChangelist changelist, Set<Integer> newValue)
   {
      LOG.debug(getLogId(changelist) + " ids changed to " + newValue);
   }


   @Override public void authorsAdded(IReviewSummaryChangelist changelist, ArrayList<String> newValue)
   {
      LOG.debug(getLogId(changelist) + " added authors " + newValue);
   }


   @Override public void authorsDeleted(IReviewSummaryChangelist changelist, ArrayList<String> removedItems)
   {
      LOG.debug(getLogId(changelist) + " deleted authors " + removedItems);
   }


   @Override public void nameChanged(IReviewSummaryChangelist changelist, String newValue)
   {
      LOG.debug(getLogId(changelist) + " name changed to " + newValue);
   }


   @Override public void descriptionChanged(IReviewSummaryChangelist changelist, String newValue)
   {
      LOG.debug(getLogId(changelist) + " description changed to " + newValue);
   }


   @Override public void dateChanged(IReviewSummaryChangelist changelist, Date newValue)
   {
      LOG.debug(getLogId(changelist) + " date changed to " + newValue);
   }


   @Override public void filesAdded(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> newValue)
   {
      LOG.debug(getLogId(changelist) + " added files " + newValue);
      // Within this class, file tracing starts here: each file reported as added gets the shared
      // listener, and an empty list attaches nothing.
      for (IReviewSummaryFile file : newValue)
         file.addFileListener(fileListener);
   }


   @Override public void filesDeleted(IReviewSummaryChangelist changelist, ArrayList<? extends IReviewSummaryFile> removedItems)
   {
      LOG.debug(getLogId(changelist) + " deleted files " + removedItems);
      // Detaches the instance added in filesAdded, so a deleted file stops producing trace output.
      for (IReviewSummaryFile file : removedItems)
         file.removeFileListener(fileListener);
   }
}
