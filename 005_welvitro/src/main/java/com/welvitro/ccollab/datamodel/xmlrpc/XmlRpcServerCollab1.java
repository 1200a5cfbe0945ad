/*
 * Adapts the legacy collaborator proxy calls onto the Engine data model and returns XML-RPC
 * friendly values such as ints, Vectors, Hashtables and byte arrays. Each public method resolves
 * ids through the Engine, then reads or changes the domain objects it gets back. Raw field maps
 * come from the injected IXmlRpcCollab2 through loadById, and several getters then add, copy or
 * rename keys so callers find the names they expect. Most missing lookups yield 0, false, an empty
 * Vector or the raw hash rather than an exception. The server build number is cached after its
 * first successful read through enumerationsGet.
 */
package com.welvitro.ccollab.datamodel.xmlrpc;

import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.CommentType;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Streams;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

public class XmlRpcServerCollab1 implements ICollabManagerProxy
{

	/**
	 * Only stores the three collaborators. None of them is checked for null here, so a null
	 * argument fails later, in whichever method first uses it.
	 */
	public XmlRpcServerCollab1( Engine manager, IXmlRpcCollab2 xmlRpcServer, ILegacyExecutionContext executionContext )
	{
		super();
		this.executionContext = executionContext;
		this.xmlRpcServer = xmlRpcServer;
		this.manager = manager;
	}

	/**
	 * Engine used for every id lookup, search and mutation in this class.
	 */
	protected Engine manager;
	/**
	 * Supplies the raw field hashtables that the get-by-id methods start from.
	 */
	protected IXmlRpcCollab2 xmlRpcServer;

	/**
	 * Used to authenticate plaintext passwords and to resolve image file paths.
	 */
	private ILegacyExecutionContext executionContext;

	/**
	 * @see com.welvitro.ccollab.datamodel.xmlrpc.ICollabManagerProxy#getConnectionString()
	 */
	public String getConnectionString()
	{
		// Fixed descriptive text; no real connection lies behind it.
		return "adaptor from proxy to real implementation";
	}

	public URL getUrlToServer()
	{
		// Taken from the Engine's system globals; the true argument is passed through unchanged.
		return manager.getSystemGlobals().getUrlExternalObject( true );
	}

	public int getServerBuildNumber()
	{
		// A value below zero means the build number has not been read yet. Any exception while
		// reading leaves it at -1, so the next call tries again.
		if( serverBuildNumberCache < 0 )
		{
			try
			{
				// Reads the "server-build" entry that enumerationsGet places in its "siteSettings"
				// group.
				final Hashtable siteSettings = ( Hashtable )enumerationsGet().get( "siteSettings" );
				serverBuildNumberCache = ( ( Integer )siteSettings.get( "server-build" ) ).intValue(); 
			}
			catch( Exception ex )
			{
				//ignore
			}
		}
		return serverBuildNumberCache;
	}
	/**
	 * Sentinel -1 marks the cache as empty until a read succeeds.
	 */
	private int serverBuildNumberCache = -1;


	public Hashtable sessionAffirm( String login, String password, Hashtable activity )
	throws DataModelException
	{
		// returns empty hashtable, if no user exists - if the password doesn't authenticate - error
		final Hashtable result = new Hashtable();

		// Only the plaintext password type is handled; any other or absent type falls through to
		// the upgrade error. A null activity table would throw here.
		if( activity.containsKey( "password-type" ) &&
				"plaintext".equals( activity.get( "password-type" ) ) )
		{
			final String plainPassword = ( String )activity.get( "password-value" );
			// A non-null message from the execution context means authentication failed, and it
			// becomes the "error" value.
			final String message = executionContext.authenticateUser( login, plainPassword );
			if( message != null )
			{
				result.put( "error", message );
				return result;
			}

			final User user = manager.userByLogin( login );
			// A login that authenticates but has no User yields the same empty table as a
			// successful login.
			if( user == null ) return result;

			// An inactive account gets an error naming the system user's display name and email as
			// the contact.
			if( !user.isActive() )
			{
				final User sysadmin = manager.userGetSystem();
				result.put( "error", "User account has been disabled by the administrator.\n" +
						"If this is an error contact " + sysadmin.getDisplayName() + " at " + sysadmin.getEmail() );
			}

			return result;
		}

		result.put( "error", "Client must be upgraded to login." );
		return result;
	}

	public int userCreate( int userIdCreator, String login )
	throws DataModelException
	{
		// Returns the new user's id, or 0 when the Engine creates no user.
		final User user = manager.userCreate( login );
		if( user == null ) return 0;

		return user.getId();
	}


	public Hashtable userGetById( int uniqueId )
	throws DataModelException
	{
		// The raw hash is loaded first, so an unknown id still returns whatever loadById gave,
		// without the extra keys.
		final Hashtable data = getObjectHash( "com.welvitro.ccollab.datamodel.UserData", uniqueId );

		final User user = manager.userById( uniqueId );
		if( user == null ) return data;

		data.put( "tutorial",user.wantTutorials() );
		data.put( "admin", user.isAdministrator() );

		// The stored password field is stripped before the table goes back to the caller.
		data.remove( "password" );

		// Preferences are always sent as an empty table.
		final Hashtable prefs = new Hashtable();
		data.put( "prefs", prefs );

		return data;
	}

	public int userGetByLogin( String login )
	throws DataModelException
	{
		final User user = manager.userByLogin( login );
		if( user == null ) return 0;

		return user.getId();
	}

	public Vector userGetAll()
	throws DataModelException
	{
		// Capped at 10000 users. The ids come back ordered by display name, not numerically.
		final User[] users = manager.usersFind( 10000 );
		Arrays.sort( users, User.getComparatorByDisplayName() );
		final Vector result = new Vector( users.length );
		for( int u = 0; u < users.length; u++ )
			result.add( users[ u ].getId() );
		return result;
	}

	public Vector userGetAllAssignable()
	throws DataModelException
	{
		// Ids are kept in the order the Engine returns them, capped at 10000.
		return new Vector( Arrays.asList( manager.userFindIds( 10000, false, null, false ) ) );
	}

	public boolean userSetInfo( int userId, String name, String email, String phone, boolean wantTutorials )
	throws DataModelException
	{
		// All four fields are overwritten and then saved together; false means the id matched no
		// user.
		final User user = manager.userById( userId );
		if( user == null ) return false;

		user.setRealName( name );
		user.setEmail( email );
		user.setPhone( phone );
		user.setTutorialMode( wantTutorials );

		user.save();
		return true;
	}

	public Vector userGetActionItems( int userId )
	throws DataModelException
	{
		try
		{
			final User user = manager.userById( userId );
			if( user == null ) return new Vector();

			final ActionItem[] actionItems = user.getActionItems();

			// getVectorOfData keeps array order, so the index counter below stays aligned with
			// actionItems.
			final Vector result = getVectorOfData( actionItems );

			int index = 0;
			final Iterator iter = result.iterator();
			while( iter.hasNext() )
			{
				final Hashtable data = ( Hashtable )iter.next();
				// These icon names match the image names published by enumerationsGet, so a client
				// can pair an item with its picture.
				if( actionItems[ index ].getItemType().isUserActionRequired() )
					data.put( "icon", "actionItem" );
				else
					data.put( "icon", "nonUrgentItem" );

				// expose the title as "text"
				data.put( "text", data.get( "title" ) );
				// a reviewId of 0 means no review
				if( data.get( "reviewId" ).toString().equals( "0" ) )
					data.remove( "reviewId" );

				// Advanced once per entry to keep the hash and its ActionItem in step.
				index++;
			}
			return result;
		}
		catch( Throwable t )
		{
			// Every failure, including errors, is printed and turned into an empty list, so none
			// of them reach the caller.
			t.printStackTrace();
			return new Vector();
		}
	}

	public int reviewCreate( int creatorUserId )
	throws DataModelException
	{
		// The creator is looked up by id, and the new review is titled "New Review". Returns 0
		// when no review is created.
		final Review review = manager.reviewCreate( manager.userById( creatorUserId ), "New Review" );
		if( review == null ) return 0;

		return review.getId();
	}

	public boolean reviewDelete( int uniqueId )
	throws DataModelException
	{
		final Review review = manager.reviewById( uniqueId );
		if( review == null ) return false;

		review.delete();
		return true;
	}

	public String reviewCanAttachChangelist( int reviewId, int userId )
	throws DataModelException
	{
		final Review review = manager.reviewById( reviewId );
		if( review == null ) return "Invalid or deleted review ID: " + reviewId;

		final User user = manager.userById( userId );
		if( user == null ) return "Invalid user ID: " + userId;

		// A null message means the changelist may be attached; it is turned into "", so an empty
		// string signals permission and any other text is the reason for refusal.
		String result = review.getNoChangelistAttachMessage( user, null );
		if( result == null ) result = "";

		return result;
	}

	public Hashtable reviewGetById( int uniqueId )
	throws DataModelException
	{
		final Hashtable data = getObjectHash( "com.welvitro.ccollab.datamodel.ReviewData", uniqueId );
		final Review review = manager.reviewById( uniqueId );
		if( review == null ) return data;

		// Adds the creator id, text fields, phase id and sorted id lists for assignments, defects,
		// comments and changelists on top of the raw hash.
		data.put( "creator", review.getCreator().getId() );

		data.put( "purpose", review.getPurpose() );
		data.put( "overview", review.getOverview() );
		data.put( "phase", review.getPhase().getId() );

		data.put( "assignments", getVectorOfIds( review.getAssignments() ) );
		data.put( "defects", getVectorOfIds( review.getDefects() ) );
		data.put( "comments", getVectorOfIds( review.getComments() ) );

		data.put( "changelists", getVectorOfIds( review.getChangelists() ) );

		return data;
	}

	public Vector reviewGetByScmChangelist( int changeName )
	throws DataModelException
	{
		// The numeric changelist name is searched as a string, with at most 100 reviews matched;
		// the ids are returned sorted.
		return getVectorOfIds( manager.reviewsFind( 100, null, String.valueOf( changeName ), null ) );
	}

	// -1: no review for the changelist, -2: no changelist for the guid, -3: no guid given
	public int reviewGetByScmLocalGuid(String localGuid)
		throws DataModelException
	{
		if (localGuid==null || localGuid.length()==0)
			return -3;

		// Only the first changelist matching the local guid is considered, and only the first
		// review attached to it.
		final Changelist[] changes = manager.changelistsFind( 1, null, null, localGuid, null, null, null );
		if( changes == null || changes.length == 0 )
			return -2;

		final Review[] reviews = manager.reviewsFind( 1, changes[ 0 ] );
		if( reviews == null || reviews.length == 0 )
			return -1;

		return reviews[ 0 ].getId();
	}

	public boolean reviewOverviewTextSet( int reviewId, String title, String purpose, String overview )
	throws DataModelException
	{
		final Review review = manager.reviewById( reviewId );
		if( review == null ) return false;

		review.setTitle( title );
		review.setPurpose( purpose );
		review.setOverview( overview );
		review.save();
		return true;
	}

	public boolean reviewChangelistAttach( int reviewId, int changeId )
	throws DataModelException
	{
		final Review review = manager.reviewById( reviewId );
		final Changelist changelist = manager.changelistById( changeId );
		// False when either id fails to resolve.
		if( review == null || changelist == null ) return false;

		review.addChangelist( changelist );
		return true;
	}

	private int changelistCreateWorker( Scm scm, int scmName, String localGuid, Date creationDate, String author,
			String text )
			throws DataModelException
	{
		// localGuid must not be null; an empty guid is stored as null. The numeric SCM name is
		// stored as its decimal string.
		final Changelist changelist = manager.changelistCreate(
				String.valueOf( scmName ),
				scm,
				localGuid.length() == 0 ? null : localGuid,
				creationDate,
				author,
				text );
		if( changelist == null ) return 0;

		return changelist.getId();
	}

	public int changelistCreate( int scmName, String localGuid, Date creationDate, String author, String text )
	throws DataModelException
	{
		// Uses the Engine's generic SCM.
		return changelistCreateWorker( manager.scmGenericScm(), scmName, localGuid, creationDate, author, text );
	}
	public int changelistCreate2( int scmName, String localGuid, Date creationDate, String author, String text,
			   String scmToken, String scmParamA, String scmParamB, String scmParamC, String scmParamD, String scmParamE )
	throws DataModelException
	{
		// A token that names no SCM system falls back to the generic SCM path.
		final IScmSystem scmSystem = ScmUtils.getScmSystemFromToken( scmToken );
		if( scmSystem == null )	return changelistCreate( scmName, localGuid, creationDate, author, text );

		final ScmConnectionParameters scmParams = new ScmConnectionParameters();
		// Blank parameters are skipped, leaving those configuration slots unset on the connection
		// parameters.
		if( StringUtils.isNotBlank( scmParamA ) ) scmParams.setConfigA( scmParamA );
		if( StringUtils.isNotBlank( scmParamB ) ) scmParams.setConfigB( scmParamB );
		if( StringUtils.isNotBlank( scmParamC ) ) scmParams.setConfigC( scmParamC );
		if( StringUtils.isNotBlank( scmParamD ) ) scmParams.setConfigD( scmParamD );
		if( StringUtils.isNotBlank( scmParamE ) ) scmParams.setConfigE( scmParamE );
		final Scm scm = manager.scmByServerConfiguration( scmSystem, scmParams );
		// If no stored SCM matches the system and parameters, the generic SCM path is used
		// instead.
		if( scm == null ) return changelistCreate( scmName, localGuid, creationDate, author, text );

		return changelistCreateWorker( scm, scmName, localGuid, creationDate, author, text );
	}

	public Hashtable changelistGetById( int uniqueId )
	throws DataModelException
	{
		final Changelist changelist = manager.changelistById( uniqueId );
		final Hashtable hash = getObjectHash( "com.welvitro.ccollab.datamodel.ChangelistData", uniqueId );
		if( changelist == null ) return hash;

		hash.put( "creationDate", changelist.getDate() );

		// Copies the raw values under the key names expected here before the original localGuid
		// key is removed below.
		hash.put( "localguid", hash.get( "localGuid" ) );
		hash.put( "text", hash.get( "comment" ) );

		hash.put( "versions", getVectorOfIds( changelist.getVersions() ) );

		// Must come after the copy into "localguid", or that value would be lost.
		hash.remove( "localGuid" );
		return hash;
	}


	public int versionCreate(
			int changelistId,
			int previousVersion,
			String scmPath,
			String scmVersionName, // name of version control entity, along with file path, uniquely identifies repository version
			String versionType,
			byte[] content )
			throws DataModelException
	{
		final Version version = manager.versionCreate(
				manager.changelistById( changelistId ),
				scmPath,
				scmVersionName,
				Character.valueOf( versionType.charAt( 0 ) ) );

		if( version == null ) return 0;

		version.setPreviousVersion( manager.versionById( previousVersion ) );

		try
		{
			version.setContent( content );
		}
		catch( IOException e )
		{
			// If storing the content fails, the version is deleted so no version is left without
			// content, and the IOException is wrapped.
			version.delete();
			throw new DataModelException( e );
		}
		return version.getId();
	}

	public Hashtable versionGetById( int uniqueId )
	throws DataModelException
	{
		final Version version = manager.versionById( uniqueId );
		final Hashtable hash = getObjectHash( "com.welvitro.ccollab.datamodel.VersionData", uniqueId );
		if( version == null ) return hash;

		// Adds alias keys alongside the raw ones; the original keys stay in the table.
		hash.put( "type", hash.get( "changeType" ) );

		hash.put( "filepath", hash.get( "filePath" ) );
		hash.put( "prevVersion", hash.get( "prevVersionId" ) );

		hash.put( "scmVersion", hash.get( "scmVersionName" ) );

		return hash;
	}

	public int versionGetByPath( String scmPath, String scmVersionName )
	throws DataModelException
	{
		final Version[] versions = manager.versionsFind( 1, null, scmPath, scmVersionName );
		// Returns 0 when no version matches both the path and the version name.
		if( versions == null || versions.length == 0 ) return 0;

		return versions[ 0 ].getId();
	}

	public byte[] versionGetContent( int uniqueId )
	throws DataModelException
	{
		final Version version = manager.versionById( uniqueId );
		// A missing version yields an empty array rather than an error.
		if( version == null ) return new byte[ 0 ];

		try
		{
			return version.getContent();
		}
		catch( IOException e )
		{
			throw new DataModelException( e );
		}
	}

	public Hashtable assignmentGetById( int uniqueId )
	throws DataModelException
	{
		final Hashtable hash = getObjectHash( "com.welvitro.ccollab.datamodel.AssignmentData", uniqueId );

		// also expose the action code as "action"
		Object actionCode = hash.get( "actionCode" );
		if( actionCode != null )
			hash.put( "action", actionCode );
		return hash;
	}

	public Hashtable defectGetById( int uniqueId )
			throws DataModelException
	{
		final Defect defect = manager.defectById( new Integer( uniqueId ) );

		final Hashtable result = getObjectHash( "com.welvitro.ccollab.datamodel.DefectData", uniqueId );

		if( defect != null )
		{
			result.put( "creatorId", defect.getCreator().getId() );


			// The type and severity values are parsed with NumberUtils.parseInteger and 0 as the
			// second argument; when the type or severity is null, null is passed.
			result.put( "typeId", NumberUtils.parseInteger(
					defect.getType() == null ? null : defect.getType().getValue(), 0 ) );

			result.put( "severityId", NumberUtils.parseInteger(
					defect.getSeverity() == null ? null : defect.getSeverity().getValue(), 0 ) );
		}

		return result;
	}

	public Hashtable commentGetById( int uniqueId )
	throws DataModelException
	{
		final Comment comment = manager.commentById( uniqueId );

		final Hashtable result = getObjectHash( "com.welvitro.ccollab.datamodel.CommentData", uniqueId );

		if( comment != null )
		{
			// True only when the comment's type is MARK_READ.
			result.put( "isMarkedAsRead", comment.getType() == CommentType.MARK_READ );

			result.put( "creatorId", comment.getCreator().getId() );

			// For ACCEPT comments the text is blanked and "isAccepted" is set to true; for other
			// types the "isAccepted" key is left out.
			if( comment.getType() == CommentType.ACCEPT )
			{
				result.put( "text", "" );
				result.put( "isAccepted", comment.getType() == CommentType.ACCEPT );
			}
		}

		return result;
	}

	public Hashtable enumerationsGet()
	throws DataModelException
	{
		try
		{
			final Hashtable groups = new Hashtable();

			// Both defect vectors are published as empty lists.
			final Vector defectSeverities = new Vector();
			groups.put( "defectSeverities", defectSeverities );

			final Vector defectTypes = new Vector();
			groups.put( "defectTypes", defectTypes );

			Vector list = new Vector();
			groups.put( "roles", list );
			// Roles come from the standard role template name.
			final Role[] roles = manager.rolesFind( manager.roleStandardTemplateName(), true );
			for( int k = 0; k < roles.length; k++ )
			{
				final Hashtable item = new Hashtable();
				item.put( "id", roles[ k ].getId() );
				item.put( "title", roles[ k ].getDisplayName() );
				item.put( "description", roles[ k ].getDescription() );
				item.put( "canCreateDefects", roles[ k ].isAllowedToCreateDefects() );
				// True only when the role may modify both its own defects and other users'
				// defects.
				item.put( "canMarkDefectsFixed", roles[ k ].getOwnDefectPrivileges().canModifyDefect()
						&& roles[ k ].getOtherDefectPrivileges().canModifyDefect() );
				item.put( "canFinishReview", roles[ k ].isAllowedToFinishReviews() );
				item.put( "phaseChangeWaitsFor", roles[ k ].isRequiredToFinishReviews() );
				item.put( "minRequired", roles[ k ].getMinimumRequiredInReview() );
				item.put( "maxRequired", roles[ k ].getMaximumAllowedInReview() );
				list.add( item );
			}

			// images
			// put the image hashtables into a vector
			list = new Vector();
			groups.put( "images", list );
			list.add( getImageData( "defect", "icons/bug-red-16-white.gif" ) );
			list.add( getImageData( "actionItem", "icon-check-urgent.ico" ) );
			list.add( getImageData( "nonUrgentItem", "icon-check-look.ico" ) );

			final Hashtable hash = new Hashtable();
			groups.put( "siteSettings", hash );
			final MetaDataObject systemGlobals = manager.getSystemGlobals().getSystemGlobals();
			for( Iterator iter = systemGlobals.getKeys().iterator(); iter.hasNext(); )
			{
				final String key = ( String )iter.next();
				final Object value = systemGlobals.getObject( key );
				// Null values are skipped because a Hashtable cannot hold null values; every other
				// value is sent as its toString form.
				if( value == null )
					continue;
				hash.put( key, value.toString() );
			}

			// These entries are written after the globals loop, so they replace any global with
			// the same key.
			hash.put( "server-version", Product.current.getProductVersion() );
			hash.put( "server-build", Product.current.getProductBuild() );
			hash.put( "gordo-build", Product.current.getGordoBuild() );
			hash.put( "company-name", Product.current.getCompanyNormalName() );
			hash.put( "company-name-legal", Product.current.getCompanyLegalName() );
			hash.put( "company-url", Product.current.getCompanyUrl() );
			hash.put( "product-name", Product.current.getProductName() );
			hash.put( "product-support-email", Product.current.getProductSupportEmail() );
			hash.put( "product-support-phone", Product.current.getProductSupportPhone() );

			hash.put( "vcType", manager.scmGenericScm().getProvider() );

			return groups;
		}
		catch( NullPointerException npe )
		{
			// A NullPointerException is logged and then rethrown unchanged.
			log.error("NPE in enumerationsGet:  ", npe);
			throw npe;
		}
	}

	private Hashtable getImageData( String name, String imageFileName )
	throws DataModelException
	{
		try
		{
			final Hashtable hash = new Hashtable();
			hash.put( "name", name );
			// The image is looked up under "/i/" through the execution context, so "defect" reads
			// "/i/icons/bug-red-16-white.gif" and sends its bytes as "data".
			hash.put( "data", Streams.readFile( new File( executionContext.getPath( "/i/"+imageFileName ) ), new NullProgressMonitor() ) );
			return hash;
		}
		catch( IOException e )
		{
			// an unreadable image yields an empty entry
		}

		// The returned entry then has neither a "name" nor a "data" key.
		return new Hashtable();
	}

	private Hashtable getObjectHash( String clazz, int id )
	{
		// The clazz arguments used here are fully qualified data class names, passed to loadById
		// as they are.
		return xmlRpcServer.loadById( clazz, id );
	}

	private Hashtable getObjectHash( IEngineObject obj )
	{
		// A null object yields an empty table.
		final Hashtable hash = new Hashtable();
		if( obj != null )
			obj.getRawData().toMap( hash );
		return hash;
	}

	private Vector getVectorOfIds( IEngineObject[] data )
	{
		// The array must not be null. The ids are sorted ascending, so 7, 3, 5 come back as 3, 5,
		// 7.
		final Vector result = new Vector( data.length );
		for( int d = 0; d < data.length; d++ )
			result.add( data[ d ].getId() );
		Collections.sort( result );
		return result;
	}

	private Vector getVectorOfData( IEngineObject[] data )
	{
		// Keeps the array order, unlike getVectorOfIds; userGetActionItems relies on this to match
		// entries to items.
		final Vector result = new Vector( data.length );
		for( int d = 0; d < data.length; d++ )
			result.add( getObjectHash( data[ d ] ) );
		return result;
	}

	/**
	 * Used by enumerationsGet to record NullPointerExceptions.
	 */
	private static final Log log = LogFactory.getLog( XmlRpcServerCollab1.class );
}
