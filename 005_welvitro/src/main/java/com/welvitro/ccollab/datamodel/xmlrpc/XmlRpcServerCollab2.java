/*
 * Implements IXmlRpcCollab2 by forwarding each call to a wrapped IXmlRpcCollab3 with the same
 * arguments and returning its result. Any exception thrown by the wrapped object passes through
 * unchanged. Only reviewsCanUploadChangelists adds anything, supplying an empty string as the
 * extra second argument that the wrapped interface takes.
 */
package com.welvitro.ccollab.datamodel.xmlrpc;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class XmlRpcServerCollab2 implements IXmlRpcCollab2
{
	/**
	 * The only state. It is set once in the constructor and read by every method, so a null value
	 * makes every call throw NullPointerException.
	 */
	private IXmlRpcCollab3 collab3;

	/**
	 * Stores the wrapped object without checking it.
	 */
	public XmlRpcServerCollab2( IXmlRpcCollab3 collab3 )
	{
		super();
		this.collab3 = collab3;
	}

	public int getServerVersion()
	{
		return collab3.getServerVersion();
	}

	/**
	 * Returns whatever field table the wrapped object builds for this class name and id.
	 */
	public Hashtable loadById( String clazz, int id )
	{
		return collab3.loadById( clazz, id );
	}

	public int create( String clazz, Hashtable data )
	{
		return collab3.create( clazz, data );
	}

	public void save( String clazz, Hashtable data )
	{
		collab3.save( clazz, data );
	}

	public void delete( String clazz, int id )
	{
		collab3.delete( clazz, id );
	}

	public Vector queryObjectsSimple( String clazz, Hashtable criteria, int maxResults )
	{
		return collab3.queryObjectsSimple( clazz, criteria, maxResults );
	}

	public int getSystemAdministratorId()
	{
		return collab3.getSystemAdministratorId();
	}

	public Vector actionItemsGet( int userId )
	{
		return collab3.actionItemsGet( userId );
	}

	/**
	 * The empty string fills the second parameter of the wrapped method, which this interface does
	 * not expose; its meaning is defined by the wrapped object.
	 */
	public Vector reviewsCanUploadChangelists( int userId )
	{
		return collab3.reviewsCanUploadChangelists( userId, "" );
	}

	/**
	 * Declared to throw Exception so that any failure from the wrapped upgrade reaches the caller
	 * as it is.
	 */
	public boolean upgradeDataStore( boolean fromScratch )
	throws Exception
	{
		return collab3.upgradeDataStore( fromScratch );
	}

	public Vector assignmentsRecentIds( int maxResults, int userId )
	{
		return collab3.assignmentsRecentIds( maxResults, userId );
	}

	public int changelistCreate( String scmIdentifier, int scmId, String localGuid, Date date, String author, String comment )
	{
		return collab3.changelistCreate( scmIdentifier, scmId, localGuid, date, author, comment );
	}

	/**
	 * Same as the overload above, but also passes the host guid through.
	 */
	public int changelistCreate( String scmIdentifier, int scmId, String localGuid, Date date, String author, String comment, String hostGuid )
	{
		return collab3.changelistCreate( scmIdentifier, scmId, localGuid, date, author, comment, hostGuid );
	}

	public void notificationCreate( Hashtable initializationData )
	{
		collab3.notificationCreate( initializationData );
	}

	public void reviewAddChangelist( int reviewId, int changelistId )
	{
		collab3.reviewAddChangelist( reviewId, changelistId );
	}

	public Vector reviewsFindByScmChangelist( int maxResults, String scmChangelistName )
	{
		return collab3.reviewsFindByScmChangelist( maxResults, scmChangelistName );
	}

	public int versionCreate( int changelistId, String scmFilePath, String scmVersionName, String versionType )
	{
		return collab3.versionCreate( changelistId, scmFilePath, scmVersionName, versionType );
	}

	/**
	 * Same as the overload above, but also passes a local file path through.
	 */
	public int versionCreate( int changelistId, String scmFilePath, String localFilePath, String scmVersionName, String versionType )
	{
		return collab3.versionCreate( changelistId, scmFilePath, localFilePath, scmVersionName, versionType );
	}

	public void versionSetContent( int versionId, byte[] content )
	{
		collab3.versionSetContent( versionId, content );
	}
	/**
	 * Content can be attached either as raw bytes above or by MD5 here. The boolean is the wrapped
	 * object's answer.
	 */
	public boolean versionSetContentByMd5( int versionId, String contentMd5 )
	{
		return collab3.versionSetContentByMd5( versionId, contentMd5 );
	}

	public void workflowChangeReviewPhase( int actorId, int reviewId, int phaseId )
	{
		collab3.workflowChangeReviewPhase( actorId, reviewId, phaseId );
	}

	public void workflowFinishReview( int assignmentId )
	{
		collab3.workflowFinishReview( assignmentId );
	}

	public void workflowAddComment( int reviewId, int userId, int versionId, int lineNumber, String text )
	{
		collab3.workflowAddComment( reviewId, userId, versionId, lineNumber, text );
	}

	public void workflowAddDefect( int reviewId, int userId, int versionId, int lineNumber, String text, Hashtable metaData )
	{
		collab3.workflowAddDefect( reviewId, userId, versionId, lineNumber, text, metaData );
	}

	public void lobInitialize()
	throws IOException
	{
		// The large-object methods forward IOException from the wrapped object unchanged.
		collab3.lobInitialize();
	}

	public void lobDelete( String md5 )
	throws IOException
	{
		collab3.lobDelete( md5 );
	}

	public boolean lobExists( String md5 )
	throws IOException
	{
		return collab3.lobExists( md5 );
	}

	public byte[] lobLoad( String md5 )
	throws IOException
	{
		return collab3.lobLoad( md5 );
	}

	public void lobSave( String md5, byte[] data )
	throws IOException
	{
		collab3.lobSave( md5, data );
	}

	public Vector reviewGetLocalFilePaths(int reviewId, String hostGuid)
	{
		// The host guid is forwarded as it is, with no check.
		return collab3.reviewGetLocalFilePaths(reviewId, hostGuid);
	}
}
