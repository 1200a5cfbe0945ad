/*
 * Logs each change to a review summary file at debug level, labelling messages with the file's
 * bare name rather than its full path. When conversations are added to a file it attaches one
 * shared conversation listener to each, so tracing continues down to conversation summaries. The
 * conversation listener is created once with this object and shared by every file it hears from.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TraceReviewSummaryFileListener implements IReviewSummaryFileListener
{
   private static final Log LOG = LogFactory.getLog(TraceReviewSummaryFileListener.class);

   /**
    * Shared by all conversations of all files this listener is attached to.
    */
   private final IConversationSummaryListener convoListener = new TraceConversationSummaryListener();

   /**
    * FilenameUtils.getName drops everything up to the last '/' or '\', so a path
    * "src/app/Main.java" is logged as "File Main.java"; two files with the same name in different
    * folders therefore look alike in the log.
    */
   private String getLogId(IReviewSummaryFile file)
   {
      return "File " + FilenameUtils.getName(file.getPath());
   }

   @Override public void latestVersionIdChanged(IReviewSummaryFile file, int newValue)
   {
      LOG.debug(getLogId(file) + " version id changed to " + newValue);
   }


   @Override public void annotationChanged(IReviewSummaryFile file, String newValue)
   {
      // The quotes make an empty or whitespace-only annotation visible in the log.
      LOG.debug(getLogId(file) + " annotation changed to '" + newValue + "'");
   }


   @Override public void changeTypeChanged(IReviewSummaryFile file, ChangeType newValue)
   {
      LOG.debug(getLogId(file) + " change type changed to " + newValue);
   }


   @Override public void fileSourceChanged(IReviewSummaryFile file, FileSource newValue)
   {
      LOG.debug(getLogId(file) + " file source changed to " + newValue);
   }


   @Override public void linesAddedChanged(IReviewSummaryFile file, Integer newValue)
   {
      LOG.debug(getLogId(file) + " lines added changed to " + newValue);
   }


   @Override public void linesModifiedChanged(IReviewSummaryFile file, Integer newValue)
   {
      LOG.debug(getLogId(file) + " lines modified changed to " + newValue);
   }


   @Override public void linesDeletedChanged(IReviewSummaryFile file, Integer newValue)
   {
      LOG.debug(getLogId(file) + " lines deleted changed to " + newValue);
   }


   @Override public void statusTextChanged(IReviewSummaryFile file, String newValue)
   {
      LOG.debug(getLogId(file) + " status text changed to '" + newValue + "'");
   }


   @Override public void numReworksChanged(IReviewSummaryFile file, Integer newValue)
   {
      LOG.debug(getLogId(file) + " num reworks changed to '" + newValue + "'");
   }


   @Override public void conversationsAdded(IReviewSummaryFile file, ArrayList<? extends IConversationSummary> newValue)
   {
      LOG.debug(getLogId(file) + " added conversations " + newValue);
      // Each added conversation gets the shared listener; an empty list logs the message and
      // attaches nothing.
      for (IConversationSummary convoSummary : newValue)
         convoSummary.addConversationSummaryListener(convoListener);
   }

}
