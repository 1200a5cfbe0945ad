package com.welvitro.ccollab.datamodel.client.trace;

import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IReviewFileListener;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.IVersionListener;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs review file events and attaches a trace listener to each added version.
 */
public class TraceReviewFileListener implements IReviewFileListener
{
  private static final Log LOG = LogFactory.getLog( TraceReviewFileListener.class );
  /**
   * Shared across all versions. versionsRemoved must detach this same instance.
   */
  private final IVersionListener versionListener = new TraceVersionListener();

  private String getLogId( IReviewFile reviewFile )
  {
    return reviewFile.getName();
  }

  public void versionsAdded( IReviewFile reviewFile, List<? extends IVersion> addedVersions )
  {
    LOG.debug( getLogId( reviewFile ) + " added versions " + addedVersions );
    for ( IVersion version : addedVersions )
      version.addVersionListener( versionListener );
  }

  public void versionsRemoved( IReviewFile reviewFile, List<? extends IVersion> removedVersions )
  {
    LOG.debug( getLogId( reviewFile ) + " removed versions " + removedVersions );
    // Detaches per version, mirroring versionsAdded.
    for ( IVersion version : removedVersions )
      version.removeVersionListener( versionListener );
  }
}
