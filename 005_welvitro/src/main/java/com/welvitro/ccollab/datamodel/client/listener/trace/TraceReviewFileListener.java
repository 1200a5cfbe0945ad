/*
 * Logs changes to a review file's versions and review path version ids, keyed by the file's name.
 * When versions are added, it attaches its single shared version listener to each one. When
 * versions are removed, it detaches that same instance, so both paths must use the one field for
 * removal to match.
 */
package com.welvitro.ccollab.datamodel.client.listener.trace;

import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.listener.IReviewFileListener;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.listener.IVersionListener;

import java.util.ArrayList;
import java.util.Map;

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

  public void versionsAdded( IReviewFile reviewFile, ArrayList<? extends IVersion> addedVersions )
  {
    // The list is logged before any listener is attached, so an empty list still produces a line
    // and then attaches nothing.
    LOG.debug( getLogId( reviewFile ) + " added versions " + addedVersions );
    for ( IVersion version : addedVersions )
      version.addVersionListener( versionListener );
  }

  public void versionsRemoved( IReviewFile reviewFile, ArrayList<? extends IVersion> removedVersions )
  {
    LOG.debug( getLogId( reviewFile ) + " removed versions " + removedVersions );
    // Detaches per version, mirroring versionsAdded.
    for ( IVersion version : removedVersions )
      version.removeVersionListener( versionListener );
  }

  public void reviewPathVersionIdsAdded( IReviewFile reviewFile, Map<String, Integer> addedReviewPathVersionIds )
  {
    // The map prints through Map.toString, e.g. {a.txt=3}, and unlike versions, no listener is
    // attached for these ids.
    LOG.debug( getLogId( reviewFile ) + " added review path version ids " + addedReviewPathVersionIds );
  }

  public void reviewPathVersionIdsRemoved( IReviewFile reviewFile, Map<String, Integer> removedReviewPathVersionIds )
  {
    LOG.debug( getLogId( reviewFile ) + " removed review path version ids " + removedReviewPathVersionIds );
  }
}
