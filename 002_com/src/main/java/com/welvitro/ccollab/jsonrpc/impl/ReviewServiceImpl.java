/*
 * Implements the JSON-RPC review service. Each public method takes a request bean, resolves the
 * signed-in user and the review, version, changelist or group it names through the engine, and
 * checks permission with the review's why-not methods. It then changes the data model directly, or
 * passes the work to Workflow or the collab service. Upload methods build SCM, changelist and
 * version records from descriptors, and read methods copy data-model objects into response beans
 * made with JsonRpcUtils.create. Location requests are turned into v7001 location types before
 * comments, defects, acceptances or read marks are made, and failures go back through returnError
 * as a code plus a message.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.binary.NonDocumentException;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.impl.CustomFieldServerDMFactory;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewTemplate;
import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.impl.ReviewFileServerDMFactory;
import com.welvitro.ccollab.datamodel.client.impl.ReviewSummaryServerDMFactory;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.data.CoordLocation;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.OverallLocation;
import com.welvitro.ccollab.service.impl.v7001.Collab7001DMConverter;
import com.welvitro.collections.Pair;
import com.welvitro.jsonrpc.ReviewService;
import com.welvitro.jsonrpc.group.GroupListResponse;
import com.welvitro.jsonrpc.group.HasGuid;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.AccessPolicy;
import com.welvitro.jsonrpc.review.Action;
import com.welvitro.jsonrpc.review.AddFilesRequest;
import com.welvitro.jsonrpc.review.AddUrlsRequest;
import com.welvitro.jsonrpc.review.AssignReviewPoolRequest;
import com.welvitro.jsonrpc.review.AssignmentsRequest;
import com.welvitro.jsonrpc.review.BaseReview;
import com.welvitro.jsonrpc.review.BaseVersionDescriptor;
import com.welvitro.jsonrpc.review.CellCommentRequest;
import com.welvitro.jsonrpc.review.CellDefectRequest;
import com.welvitro.jsonrpc.review.CellLocation;
import com.welvitro.jsonrpc.review.ChangelistDescriptor;
import com.welvitro.jsonrpc.review.CommentInfo;
import com.welvitro.jsonrpc.review.CommitDatabaseRequest;
import com.welvitro.jsonrpc.review.CommitInfo;
import com.welvitro.jsonrpc.review.ConversationCommentRequest;
import com.welvitro.jsonrpc.review.ConversationDefectRequest;
import com.welvitro.jsonrpc.review.ConversationLocation;
import com.welvitro.jsonrpc.review.CoordinateCommentRequest;
import com.welvitro.jsonrpc.review.CoordinateDefectRequest;
import com.welvitro.jsonrpc.review.CoordinateLocation;
import com.welvitro.jsonrpc.review.CreateReviewRequest;
import com.welvitro.jsonrpc.review.CustomField;
import com.welvitro.jsonrpc.review.DefectInfo;
import com.welvitro.jsonrpc.review.DeleteDefectRequest;
import com.welvitro.jsonrpc.review.DeleteReviewRequest;
import com.welvitro.jsonrpc.review.EditDefectRequest;
import com.welvitro.jsonrpc.review.EditReviewRequest;
import com.welvitro.jsonrpc.review.HasChangelistId;
import com.welvitro.jsonrpc.review.HasCommentId;
import com.welvitro.jsonrpc.review.HasDefectId;
import com.welvitro.jsonrpc.review.HasReviewId;
import com.welvitro.jsonrpc.review.HasVersionId;
import com.welvitro.jsonrpc.review.LabelCommentRequest;
import com.welvitro.jsonrpc.review.LabelDefectRequest;
import com.welvitro.jsonrpc.review.LabelLocation;
import com.welvitro.jsonrpc.review.LineCommentRequest;
import com.welvitro.jsonrpc.review.LineDefectRequest;
import com.welvitro.jsonrpc.review.LineLocation;
import com.welvitro.jsonrpc.review.LocalFilesRequest;
import com.welvitro.jsonrpc.review.LocalFilesResponse;
import com.welvitro.jsonrpc.review.MarkDefectRequest;
import com.welvitro.jsonrpc.review.MoveReviewToAnnotatePhaseRequest;
import com.welvitro.jsonrpc.review.ParticipantResponse;
import com.welvitro.jsonrpc.review.PokeParticipantsRequest;
import com.welvitro.jsonrpc.review.PreviousVersionDescriptor;
import com.welvitro.jsonrpc.review.RecentParticipantRequest;
import com.welvitro.jsonrpc.review.RecentParticipantsResponse;
import com.welvitro.jsonrpc.review.RedactCommentRequest;
import com.welvitro.jsonrpc.review.RejectReviewRequest;
import com.welvitro.jsonrpc.review.ReviewChangelist;
import com.welvitro.jsonrpc.review.ReviewCommentRequest;
import com.welvitro.jsonrpc.review.ReviewCommentsRequest;
import com.welvitro.jsonrpc.review.ReviewCommentsResponse;
import com.welvitro.jsonrpc.review.ReviewDefectRequest;
import com.welvitro.jsonrpc.review.ReviewDefectsResponse;
import com.welvitro.jsonrpc.review.ReviewFile;
import com.welvitro.jsonrpc.review.ReviewFileRequest;
import com.welvitro.jsonrpc.review.ReviewFindByIdRequest;
import com.welvitro.jsonrpc.review.ReviewInfo;
import com.welvitro.jsonrpc.review.ReviewLocation;
import com.welvitro.jsonrpc.review.ReviewParticipantsResponse;
import com.welvitro.jsonrpc.review.ReviewPhase;
import com.welvitro.jsonrpc.review.ReviewPhaseRequest;
import com.welvitro.jsonrpc.review.ReviewSummary;
import com.welvitro.jsonrpc.review.ReviewSummaryRequest;
import com.welvitro.jsonrpc.review.ReviewTemplateRequest;
import com.welvitro.jsonrpc.review.ReviewTemplateResponse;
import com.welvitro.jsonrpc.review.ReviewVersion;
import com.welvitro.jsonrpc.review.ReviewVersionsResponse;
import com.welvitro.jsonrpc.review.ReviewsFindByScmChangelistRequest;
import com.welvitro.jsonrpc.review.ReviewsFindResponse;
import com.welvitro.jsonrpc.review.Role;
import com.welvitro.jsonrpc.review.ScmToken;
import com.welvitro.jsonrpc.review.Source;
import com.welvitro.jsonrpc.review.VersionCommentRequest;
import com.welvitro.jsonrpc.review.VersionDefectRequest;
import com.welvitro.jsonrpc.review.VersionDescriptor;
import com.welvitro.jsonrpc.review.VersionLocation;
import com.welvitro.jsonrpc.user.ClientBuildRequest;
import com.welvitro.jsonrpc.user.UserInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.upload.ZipProcessor;
import com.welvitro.util.ArrayLists;
import com.welvitro.util.FilePatternList;
import com.welvitro.util.Hashing;
import com.welvitro.util.SmartBearUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

@SuppressWarnings( "UnusedDeclaration" )
public class ReviewServiceImpl extends ServiceImpl implements ReviewService
{
	/**
	 * Field names passed as the first argument to notNull and notEmpty. The same literal then
	 * labels the review id, comment, defect and version values across the many request methods
	 * below.
	 */
	private static final String VERSION_ID_PROPERTY = "versionId";
	private static final String COMMENT_PROPERTY = "comment";
	private static final String COMMENT_ID_PROPERTY = "commentId";
	private static final String DEFECT_PROPERTY = "defect";
	private static final String DEFECT_ID_PROPERTY = "defectId";
	private static final String REVIEW_ID_PROPERTY = "reviewId";

	/**
	 * Adds uploaded changelists to a review. With no review id, a new review is created for the
	 * caller; otherwise the existing review is loaded and the caller must pass validateCanUpload.
	 * If doAddFiles throws anything, a review created in this call is deleted before
	 * Throwables.propagate rethrows, so a failed upload does not leave an empty new review behind.
	 * A review that already existed is not deleted.
	 */
	@Override
	public HasReviewId addFiles( AddFilesRequest request )
	{
		User user = requireUser();

		boolean newReview = request.getReviewId() == null;
		Review review;
		if( newReview )
		{
			review = getEngine().reviewCreate( user, null );
		}
		else
		{
			review = requireReview( request.getReviewId() );

			validateCanUpload( review, user );
		}

		try
		{
			doAddFiles( review, user, request );
		}
		catch( Throwable t )
		{
			if( newReview )
				review.delete();
			Throwables.propagate( t );
		}

		HasReviewId response = JsonRpcUtils.create( HasReviewId.class );
		response.setReviewId( review.getId() );
		return response;
	}

	/**
	 * Reuses an existing Version when the descriptor's versionId loads one. Otherwise it creates a
	 * version under the given changelist and commit id. An id that loads nothing is handled the
	 * same way as no id: a new version is created from the descriptor.
	 */
	private Version getVersion( Integer changelistId, Integer changelistCommitId, Scm scm, BaseVersionDescriptor ver,  User user )
	{
		Integer versionId = ver.getVersionId();
		boolean foundVersion = false;
		Version version = null;

		if( versionId != null )
		{
			version = getEngine().loadEngineObjectById(Version.class, versionId );
			if ( version != null ) foundVersion = true;
		}
		if( !foundVersion )
		{
			version = createVersionData( changelistId, changelistCommitId, scm, ver, user );
		}
		return version;
	}

	/**
	 * Same reuse-or-create rule as getVersion, for changelists. A changelistId that loads is
	 * returned as is and the commit info is ignored. A missing or unknown id creates a changelist
	 * from the commit info, which may be null because createChangelistData fills in defaults.
	 */
	private Changelist getChangelist( ChangelistDescriptor change, User user, Scm scm, CommitInfo info )
	{
		Integer changelistId = change.getChangelistId();
		boolean foundChangeList = false;
		Changelist changelist = null;

		if( changelistId != null )
		{
			changelist = getEngine().loadEngineObjectById(Changelist.class, changelistId );
			if( changelist != null)
				foundChangeList = true;
		}

		if( !foundChangeList )
			changelist = createChangelistData( scm, info, user );
		return changelist;
	}
	/**
	 * Zips come first, the request's own zip and then each changelist's zip, so their content is
	 * in the large object store before versions that refer to it by MD5 are created. Changelists
	 * are handled one at a time: resolve the SCM, get or create the changelist, create its
	 * versions with any base versions, and attach it to the review.
	 */
	private void doAddFiles( Review review, User user, AddFilesRequest request )
	{
		processZip( request.getZipName() );
		for( ChangelistDescriptor change : request.getChangelists() )
		{
			processZip( change.getZipName() );

			// A changelist without an SCM token is treated as having no SCM. getScm then maps
			// NoneSystem to the engine's none SCM instead of looking up a server configuration.
			IScmSystem system = change.getScmToken() == null ? NoneSystem.INSTANCE : ScmUtils.getScmSystemFromCode( change.getScmToken() );
			ScmConnectionParameters parameters = ScmConnectionParameters.fromList( change.getScmConnectionParameters() );
			Scm scm = getScm( system, parameters );

			CommitInfo info = change.getCommitInfo();
			Changelist changelist = getChangelist( change, user, scm, info );
			// The restricted patterns are read from system globals again for each changelist. A
			// version is matched on its SCM path, or on its local path when the SCM path is blank.
			// A matching file is skipped with no error, and the rest of the changelist is still
			// added.
			FilePatternList restrictedPatternList = FilePatternList.fromString( getEngine().getSystemGlobals().getRestrictedFilePatterns() );
			for( VersionDescriptor ver : change.getVersions() )
			{
				if( restrictedPatternList.matches( StringUtils.isBlank( ver.getScmPath() ) ? ver.getLocalPath() : ver.getScmPath() ) )
					continue;

				Version version =  getVersion( changelist.getId(), ver.getChangelistCommitId(), scm, ver, user );

				// A described base version is made with createPreviousVersion and linked as this
				// version's previous version. The version's content is then set again from its own
				// MD5, with the same true flag used in createVersionData.
				if( ver.getBaseVersion() != null )
				{
					Version base = createPreviousVersion( change, scm, ver.getBaseVersion(), user );
					version.setPreviousVersion( base );
					version.setContentByMd5( version.getContentMD5(), true );
				}
			}

			// The changelist is attached by the uploading user only after all of its
			// non-restricted versions have been created.
			review.addChangelist( changelist, user );
		}
		// One saveAll after the loop persists the changelists and versions made above. If anything
		// before this throws, the exception reaches the cleanup in addFiles.
		getEngine().saveAll();


	}

	/**
	 * Picks the target review the same way addFiles does: a new review for the caller, or an
	 * existing one that passes the upload check. The URLs and the optional comment are then handed
	 * to Workflow.addURLs as that user.
	 */
	@Override
	public HasReviewId addUrls( AddUrlsRequest request )
	{
		User user = requireUser();

		boolean newReview = request.getReviewId() == null;
		Review review;
		if( newReview )
		{
			review = getEngine().reviewCreate( user, null );
		}
		else
		{
			review = requireReview( request.getReviewId() );

			validateCanUpload( review, user );
		}

		Workflow.addURLs( user, review, request.getUrls(), request.getComment() );

		HasReviewId response = JsonRpcUtils.create( HasReviewId.class );
		response.setReviewId( review.getId() );
		return response;
	}

	/**
	 * Resolves the SCM from the token and connection parameters and returns the id of the
	 * changelist the descriptor names, or of a new one built from its commit info. No review is
	 * changed, and no saveAll is called in this method.
	 */
	@Override
	public HasChangelistId createChangelist( ChangelistDescriptor request )
	{
		User user = requireUser();

		IScmSystem system = request.getScmToken() == null ?
				NoneSystem.INSTANCE :
				ScmUtils.getScmSystemFromCode( request.getScmToken() );

		ScmConnectionParameters parameters = ScmConnectionParameters.fromList( request.getScmConnectionParameters() );
		Scm scm = getScm( system, parameters );

		CommitInfo info = request.getCommitInfo();
		Changelist changelist = getChangelist( request, user, scm, info );

		HasChangelistId response = JsonRpcUtils.create( HasChangelistId.class );
		response.setChangelistId( changelist.getId() );
		return response;
	}

	@Override
	public HasVersionId createVersionInChangeList( ChangelistDescriptor request )
	{
		// The response is created before any lookup. A descriptor without versionCreated therefore
		// returns a HasVersionId with no id set, after the changelist has been resolved or
		// created.
		HasVersionId response = JsonRpcUtils.create( HasVersionId.class );

		User user = requireUser();

		IScmSystem system = request.getScmToken() == null ?
				NoneSystem.INSTANCE :
				ScmUtils.getScmSystemFromCode( request.getScmToken() );

		ScmConnectionParameters parameters = ScmConnectionParameters.fromList( request.getScmConnectionParameters() );
		Scm scm = getScm( system, parameters );

		CommitInfo info = request.getCommitInfo();
		Changelist changelist = getChangelist( request, user, scm, info );

		BaseVersionDescriptor ver = request.getVersionCreated();
		if( ver == null )
			return response;

		Version version =  getVersion( changelist.getId(), ver.getChangelistCommitId(), scm, ver, user );
		response.setVersionId( version.getId() );

		return response;
	}

	@Override
	public HasReviewId createReview( CreateReviewRequest request )
	{
		// The creator is the user whose login is in the request, or the signed-in user when no
		// login is given. Properties are then applied as the signed-in user, so one user can
		// create a review on behalf of another.
		User creator;
		if( request.getCreator() == null )
			creator = getAuthedUser();
		else
			creator = getEngine().userByLogin( request.getCreator() );

		if( creator == null )
			returnError( "InvalidUser", "User not found with login " + request.getCreator() );

		Review review = getEngine().reviewCreate( creator, request.getTitle() );

		// A JsonError thrown while setting properties, for example an unknown template, group
		// GUID, disallowed access policy or bad custom field, deletes the review just created and
		// is rethrown. A rejected create therefore does not leave a half-configured review.
		try
		{
			return setReviewProperties( request, getAuthedUser(), review );
		}
		catch( JsonError e )
		{
			review.delete();
			throw e;
		}
	}

	/**
	 * Deletes a review that is still being planned. A review in any other phase is reported as
	 * RequestError, with its display text and current phase name, and an actor who may not cancel
	 * it is reported as AccessError with the review's own reason. The phase check comes before the
	 * permission check.
	 */
	@Override
	public void deleteReview( DeleteReviewRequest request )
	{
		User actor = requireUser();
		Review review = requireReview( request.getReviewId() );
		if( review.getPhase() != Phase.PLANNING )
		{
			returnError( "RequestError",
					"Reviews can only be deleted if they're still in the planning phase. ("
							+ review.getDisplayText( true ) + " is in the "
							+ review.getPhase().getName() + " phase)" );
		}

		if( !review.isAllowedToCancelReview( actor ) )
		{
			returnError( "AccessError", review.whyIsNotAllowedToCancelReview( actor ) );
		}

		review.delete();
	}

	@Override
	public void moveReviewToAnnotatePhase( MoveReviewToAnnotatePhaseRequest request )
	{
		User actor = requireUser();
		Review review = requireReview( request.getReviewId() );

		// A non-blank reason from whyIsNotAllowedToAnnotateReview is sent back as an AccessError.
		// A blank reason lets Workflow move the review to the ANNOTATING phase as the actor.
		String accessError = review.whyIsNotAllowedToAnnotateReview( actor );
		if( StringUtils.isNotBlank( accessError ) )
		{
			returnError( "AccessError", accessError );
		}
		else
		{
			Workflow.changeReviewPhase( actor, review, Phase.ANNOTATING );
		}

	}

	/**
	 * Applies only the properties present in the request. Because the request is an
	 * EditReviewRequest, setReviewProperties keeps the review's current group when no groupGuid is
	 * sent.
	 */
	@Override
	public HasReviewId editReview( EditReviewRequest request )
	{
		Review review = requireReview( request.getReviewId() );

		return setReviewProperties( request, getAuthedUser(), review );
	}

	/**
	 * Shared by createReview and editReview. Each property is changed only when the request
	 * carries it. The three kinds of custom field are then applied, and one saveAll persists the
	 * changes. The response takes the review id before the save.
	 */
	private HasReviewId setReviewProperties( BaseReview request, User actor, Review review )
	{
		if( request.getTitle() != null )
		{
			review.setTitle( request.getTitle() );
		}

		if( request.getTemplateName() != null )
		{
			String templateName = request.getTemplateName();
			// The template is looked up by name with a single reviewTemplateByName call. An
			// unknown name is reported as InvalidTemplate.
			ReviewTemplate template = getEngine().reviewTemplateByName( templateName );
			if( template == null )
				returnError( "InvalidTemplate", "Template not found with id " + templateName );
			review.setTemplate( template );

		}
		else
		if( request.getTemplateName() != null )
		{
			List<ReviewTemplate> templates = getEngine().reviewTemplatesByName( request.getTemplateName() );
			if( templates.isEmpty() )
				returnError( "InvalidTemplate", "Template not found with name '" + request.getTemplateName() + "'" );
			else if( templates.size() > 1 ) {
				List<Integer> templateIDs = new ArrayList<>(templates.size());
				for (ReviewTemplate rt : templates) {
					templateIDs.add( rt.getId() );
				}
				returnError( "InvalidTemplate", "Multiple template IDs found for that name, please specify by ID instead: "+ Joiner.on(",").join(templateIDs));
			}
			else
				review.setTemplate( templates.get( 0 ) );
		}

		if( request.getDeadline() != null)
		{
			Date deadline = request.getDeadline();
			review.setDeadline( deadline );
		}

		// A supplied group GUID must resolve to an existing group. An unknown one is reported as
		// InvalidGroup, with the GUID in the message.
		if (request.getGroupGuid() != null )
		{
			String groupGuid = request.getGroupGuid();
			GroupDescription gd = getEngine().groupByGuid(groupGuid);
			if( gd == null )
				returnError( "InvalidGroup", "Group not found with GUID " + groupGuid );
			review.setGroup( gd );
		}
		else if( !(request instanceof EditReviewRequest) )
		{
			// A new review without a group gets the default one; an edit keeps the review's group
			review.setGroup( getEngine().groupFindBuiltIn( GroupDescription.GroupType.ALL_USERS) );
		}

		if ( request.getAccessPolicy() != null )
		{
			// Maps the client's AccessPolicy onto the data-model ReviewAccess.
			// GROUP_AND_PARTICIPANTS becomes GROUP_PARTICIPANTS, and any value the switch does not
			// list becomes ANYONE. fromReviewAccess below performs the reverse mapping for
			// responses.
			AccessPolicy ap = request.getAccessPolicy();
			ReviewAccess ra;
			switch (ap)
			{
				case GROUP:
					ra = ReviewAccess.GROUP;
					break;
				case GROUP_AND_PARTICIPANTS:
					ra = ReviewAccess.GROUP_PARTICIPANTS;
					break;
				case GROUP_OR_PARTICIPANTS:
					ra = ReviewAccess.GROUP_OR_PARTICIPANTS;
					break;
				case PARTICIPANTS:
					ra = ReviewAccess.PARTICIPANTS;
					break;
				default:
					ra = ReviewAccess.ANYONE;
			}

			// The chosen access must be in the system globals' allowed set. For example,
			// PARTICIPANTS is refused with InvalidAccessPolicy, naming its display name, when that
			// set does not contain it.
			Set<ReviewAccess> allowed = getEngine().getSystemGlobals().getAllowedReviewSpecificAccess();
			if (!allowed.contains( ra ))
				returnError( "InvalidAccessPolicy", "Cannot set access policy: " + ra.getDisplayName() );
			review.setReviewAccess( ra );
		}


		// Null or empty lists are skipped, so the Workflow update calls happen only when the
		// client sent fields of that kind. Review fields, internal fields and participant fields
		// are applied in that order.
		if( !isNullOrEmpty( request.getCustomFields() ) )
			setCustomFields( review, request.getCustomFields(), actor );
		if( !isNullOrEmpty( request.getInternalCustomFields() ))
			setInternalCustomFields( review, request.getInternalCustomFields(), actor );
		if( !isNullOrEmpty( request.getParticipantCustomFields() ))
			setParticipantCustomFields( review, request.getParticipantCustomFields(), actor );

		HasReviewId response = JsonRpcUtils.create( HasReviewId.class );
		response.setReviewId( review.getId() );

		getEngine().saveAll();
		return response;
	}

	@Override
	public LocalFilesResponse getLocalFiles( LocalFilesRequest request )
	{
		// Returns the local file paths that the engine records for this review on the host
		// identified by hostGuid. A blank hostGuid is refused with RequestError before the engine
		// is asked.
		Review review = requireReview( request.getReviewId() );

		if( StringUtils.isBlank( request.getHostGuid() ) )
			returnError( "RequestError", "No hostGuid was provided" );

		List<String> paths = review.getEngine().reviewLocalFilePaths( review, request.getHostGuid() );

		LocalFilesResponse response = JsonRpcUtils.create( LocalFilesResponse.class );
		response.setPaths( paths );

		return response;
	}


	@Override
	public ReviewVersionsResponse getVersions( HasReviewId request )
	{
		// The caller must be able to access the review's content before anything is read.
		User user = requireUser();
		Review review = requireReview( request.getReviewId() );

		validateHasAccess( review, user );

		ReviewVersionsResponse response = JsonRpcUtils.create( ReviewVersionsResponse.class );

		// Builds one ReviewChangelist for each changelist in the review. Each one copies the SCM
		// token derived from its SCM system and a CommitInfo rebuilt from the stored id, author,
		// comment, date, local flag and host GUID.
		response.setChangelists( new ArrayList<ReviewChangelist>() );

		List<Changelist> changelistsInReview = review.getChangelists();

		for ( Changelist changelistInReview : changelistsInReview )
		{
			ReviewChangelist changelist = JsonRpcUtils.create( ReviewChangelist.class );

			changelist.setId( changelistInReview.getId() );

			changelist.setScmToken( ScmUtils.getScmTokenFromSystem( changelistInReview.getScm().getScmSystem() ) );

			CommitInfo info = JsonRpcUtils.create( CommitInfo.class );

			info.setScmId( changelistInReview.getScmIdentifier() );
			info.setAuthor( changelistInReview.getAuthor() );
			info.setComment( changelistInReview.getComment() );
			info.setDate( changelistInReview.getDate() );
			info.setLocal( changelistInReview.isLocal() ? Boolean.TRUE : Boolean.FALSE );
			info.setHostGuid( changelistInReview.getHostGuid() );
			changelist.setCommitInfo( info );

			changelist.setVersions( new ArrayList<ReviewVersion>() );

			List<Version> versions = changelistInReview.getVersions();
			// Every version of the changelist is expanded by getReviewVersionInfo. The whole chain
			// of earlier versions is therefore nested inside each entry as baseVersion.
			for ( Version version : versions )
			{
				changelist.getVersions().add( getReviewVersionInfo( version ) );
			}

			response.getChangelists().add( changelist );
		}

		return response;
	}

	@Override
	public com.welvitro.jsonrpc.review.ReviewTemplate getReviewTemplate( ReviewTemplateRequest request )
	{
		User currentUser = requireUser();

		// Both the review id and the client build are checked for null before they are assigned to
		// int locals, since those assignments unbox the Integer values.
		if( request.getReviewId() == null )
		{
			returnError( "RequestError", "Review ID is required." );
		}
		int reviewId = request.getReviewId();

		if( request.getClientBuild() == null )
		{
			returnError( "RequestError", "Client build number is required." );
		}
		int clientBuild = request.getClientBuild();

		Review review = requireReview( reviewId );
		validateHasAccess( review, currentUser );

		// The template is built for the client build given. The default-template flag is passed as
		// false here, while getReviewTemplates sets it to true only for the user's default
		// template.
		return ConvertUtility.getReviewTemplate( ServerDMFactory.
				newReviewTemplate( currentUser, review.getTemplate(), false, clientBuild ) );
	}

	@Override
	public ReviewDefectsResponse getDefects( HasReviewId request )
	{
		// Converts every defect of the review with defectToDefectInfoHelper, keeping the order
		// that review.getDefects returns.
		Review review = requireReview( request.getReviewId() );
		ReviewDefectsResponse response = JsonRpcUtils.create( ReviewDefectsResponse.class );
		List<DefectInfo> defects = new LinkedList<>();

		for( Defect d : review.getDefects() )
		{
			defects.add( defectToDefectInfoHelper( d ) );
		}

		response.setDefects( defects );
		return response;
	}

	@Override
	public ReviewCommentsResponse getComments( ReviewCommentsRequest request )
	{
		// Loads the review's comments, optionally only those of one user named by login, then
		// filters them by type. The type filter is a pipe-separated list of JSON codes:
		// "USER|DEFECT_NEW" becomes {USER_COMMENT, DEFECT_NEW}. An unknown code is reported as
		// InternalError.
		Review review = requireReview( request.getReviewId() );

		Engine engine = getEngine();
		String desiredType = request.getType();
		String desiredUser = request.getUser();
		List<Comment> comments = null;

		if( ! Strings.isNullOrEmpty( desiredUser ) )
		{
			User desiredDMUser = engine.userByLogin( desiredUser );
			if( desiredDMUser == null )
			{
				returnError( "InternalError", "Could not retrieve user record for '" + desiredUser + "'." );
			}

			// Integer.MAX_VALUE is passed as the count bound, so the number of comments returned
			// is not capped. A null user argument asks for comments from every creator.
			comments = engine.commentsFind( Integer.MAX_VALUE, review, desiredDMUser, null );
		}
		else
		{
			comments = engine.commentsFind( Integer.MAX_VALUE, review, null, null );
		}

		ReviewCommentsResponse response = JsonRpcUtils.create( ReviewCommentsResponse.class );
		List<CommentInfo> responseComments = new LinkedList<>();

		Set<CommentType> desiredCommentTypes = new HashSet<>();
		if( ! Strings.isNullOrEmpty( desiredType ) )
		{
			// String.split takes a regular expression, so the pipe is escaped. Each piece is
			// trimmed, which makes "USER | NOTE" work as well as "USER|NOTE".
			for( String code : desiredType.split( "\\|" ) )
			{
				try
				{
					desiredCommentTypes.add( convertJsonCommentTypeCodeToCommentType( code.trim() ) );
				}
				catch( IllegalArgumentException e )
				{
					returnError( "InternalError", e.getMessage() );
				}
			}
		}

		for( Comment c : comments )
		{
			CommentType type = c.getType();

			if( desiredCommentTypes.isEmpty() )
			{
				// We need to automatically restrict our default case to just user comments and
				// file annotations - there's a whole variety of backend types that are filtered
				// out of the web client, and we don't want them to leak into the JSON API.
				if( ( type == CommentType.USER_COMMENT ) || ( type == CommentType.FILE_ANNOTATION  ) )
				{
					responseComments.add( commentToCommentInfoHelper( c ) );
				}
			}
			else
			{
				// With an explicit filter, any type listed in the filter is returned, including
				// the system types that the default case leaves out.
				if( desiredCommentTypes.contains( c.getType() ) )
				{
					responseComments.add( commentToCommentInfoHelper( c ) );
				}
			}
		}

		response.setComments( responseComments );
		return response;
	}

	/**
	 * Flattens a defect into the JSON DefectInfo. The state is EXTERNAL whenever the defect is
	 * marked external, whether or not it is also fixed; otherwise it is FIXED or OPEN. A
	 * non-external defect gets an empty externalName rather than null. The creation date is
	 * formatted with JsonRpcUtils.DATE_FORMAT.
	 */
	public static DefectInfo defectToDefectInfoHelper( Defect d )
	{
		DefectInfo di = JsonRpcUtils.create( DefectInfo.class );
		di.setReviewId( d.getReviewId() );
		di.setDefectId( d.getId() );
		di.setText( d.getText() );
		di.setName( d.getName() );
		di.setCreationDate( JsonRpcUtils.DATE_FORMAT.format( d.getCreationDate() ) );

		if( d.isMarkedExternal() )
		{
			di.setState( "EXTERNAL" );
			di.setExternalName( d.getExternalName() );
		}
		else
		{
			if( d.isMarkedFixed() )
			{
				di.setState( "FIXED" );
			}
			else
			{
				di.setState( "OPEN" );
			}

			di.setExternalName( "" );
		}

		User u = d.getCreator();
		// Creator details go into a string map. The display name and email are trimmed to empty,
		// so a user without them yields "" rather than null.
		Map<String, String> creatorInfoMap = new HashMap<String, String>();
		creatorInfoMap.put( "userId", u.getId().toString() );
		creatorInfoMap.put( "login", u.getLogin() );
		creatorInfoMap.put( "name", StringUtils.trimToEmpty( u.getDisplayName() ) );
		creatorInfoMap.put( "email", StringUtils.trimToEmpty( u.getEmail() ) );
		di.setCreatorInfo( creatorInfoMap );

		Map<String, String> userDefinedFields = new HashMap<String, String>();
		MetaDataObject mdo = d.getUserDefinedFields();
		// Only active user-defined fields are copied. A multi-valued field is joined with "|", and
		// a field with no value shows as "".
		for( String key : mdo.getKeys() )
		{
			if( mdo.getField( key ).isActive() )
			{
				userDefinedFields.put( key, mdo.getDisplayString( key, "", "|" ) );
			}
		}
		di.setUserDefinedFields( userDefinedFields );

		// An overall defect is located as "Overall". Any other defect shows as "file path, locator
		// text". If reading the version or locator throws, the location falls back to "UNKNOWN"
		// instead of failing the whole response.
		if( d.getLocatorType() == LocatorType.OVERALL )
		{
			di.setLocation( "Overall" );
		}
		else
		{
			try
			{
				String filePath = d.getVersion().getFilePath();
				di.setLocation( filePath + ", " + d.getLocator().toString() );
			}
			catch( Exception e )
			{
				di.setLocation( "UNKNOWN" );
			}
		}

		return di;
	}

	/**
	 * Flattens a comment into CommentInfo with the same creator map and location rules as
	 * defectToDefectInfoHelper. A comment type that has no JSON code turns into a JsonError
	 * InternalError, so one such comment stops the conversion. The default filter in getComments
	 * passes only types that do have codes.
	 */
	public static CommentInfo commentToCommentInfoHelper( Comment c )
	{
		CommentInfo ci = JsonRpcUtils.create( CommentInfo.class );
		ci.setReviewId( c.getReviewId() );
		ci.setCommentId( c.getId() );
		ci.setConversationId( c.getConversationId() );

		ci.setCreationDate( JsonRpcUtils.DATE_FORMAT.format( c.getCreationDate() ) );

		ci.setText( c.getText() );

		try
		{
			ci.setType( convertCommentTypeToJsonCommentTypeCode( c.getType() ) );
		}
		catch( IllegalArgumentException e )
		{
			throw new JsonError( "InternalError", e.getMessage() );
		}

		User u = c.getCreator();
		Map<String, String> creatorInfoMap = new HashMap<>();
		creatorInfoMap.put( "userId", u.getId().toString() );
		creatorInfoMap.put( "login", u.getLogin() );
		creatorInfoMap.put( "name", StringUtils.trimToEmpty( u.getDisplayName() ) );
		creatorInfoMap.put( "email", StringUtils.trimToEmpty( u.getEmail() ) );
		ci.setCreatorInfo( creatorInfoMap );

		if( c.getLocatorType() == LocatorType.OVERALL )
		{
			ci.setLocation( "Overall" );
		}
		else
		{
			try
			{
				String filePath = c.getVersion().getFilePath();
				ci.setLocation( filePath + ", " + c.getLocator().toString() );
			}
			catch( Exception e )
			{
				ci.setLocation( "UNKNOWN" );
			}
		}

		return ci;
	}

	/**
	 * Reverse of convertCommentTypeToJsonCommentTypeCode. Both switches list the same 18 pairs, so
	 * adding a CommentType means adding a case to both. Codes are case-sensitive: "user" throws
	 * IllegalArgumentException, and a null code throws NullPointerException from the string
	 * switch.
	 */
	public static CommentType convertJsonCommentTypeCodeToCommentType( String code )
	{
		switch( code )
		{
			case "USER":
				return CommentType.USER_COMMENT;
			case "NOTE":
				return CommentType.FILE_ANNOTATION;
			case "MOVED":
				return CommentType.COMMENT_MOVED;
			case "ACCEPT":
				return CommentType.ACCEPT;
			case "READ":
				return CommentType.MARK_READ;
			case "FILE_UPLOAD":
				return CommentType.FILE_UPLOAD;
			case "FILE_REMOVE":
				return CommentType.FILES_REMOVED;
			case "DEFECT_NEW":
				return CommentType.DEFECT_NEW;
			case "DEFECT_CHANGE":
				return CommentType.DEFECT_CHANGE;
			case "DEFECT_DELETE":
				return CommentType.DEFECT_DELETE;
			case "DEFECT_FIXED":
				return CommentType.DEFECT_MARK_FIXED;
			case "DEFECT_OPEN":
				return CommentType.DEFECT_MARK_OPEN;
			case "DEFECT_EXTERNAL":
				return CommentType.DEFECT_MARK_EXTERNAL;
			case "DEFECT_NOTEXTERNAL":
				return CommentType.DEFECT_MARK_NOT_EXTERNAL;
			case "CHECKLIST_CHECKED":
				return CommentType.CHECKLIST_ITEM_CHECKED;
			case "CHECKLIST_UNCHECKED":
				return CommentType.CHECKLIST_ITEM_UNCHECKED;
			case "ESIG_SIGNED":
				return CommentType.SIGNED;
			case "ESIG_DECLINED":
				return CommentType.DECLINED_TO_SIGN;
			default:
				throw new IllegalArgumentException( "Unknown comment type code '" + code + "'" );
		}
	}

	/**
	 * A null type throws NullPointerException from the enum switch before the default branch is
	 * reached. A CommentType that is not listed throws IllegalArgumentException, which
	 * commentToCommentInfoHelper turns into a JsonError.
	 */
	public static String convertCommentTypeToJsonCommentTypeCode( CommentType type )
	{
		switch( type )
		{
			case USER_COMMENT:
				return "USER";
			case FILE_ANNOTATION:
				return "NOTE";
			case COMMENT_MOVED:
				return "MOVED";
			case ACCEPT:
				return "ACCEPT";
			case MARK_READ:
				return "READ";
			case FILE_UPLOAD:
				return "FILE_UPLOAD";
			case FILES_REMOVED:
				return "FILE_REMOVE";
			case DEFECT_NEW:
				return "DEFECT_NEW";
			case DEFECT_CHANGE:
				return "DEFECT_CHANGE";
			case DEFECT_DELETE:
				return "DEFECT_DELETE";
			case DEFECT_MARK_FIXED:
				return "DEFECT_FIXED";
			case DEFECT_MARK_OPEN:
				return "DEFECT_OPEN";
			case DEFECT_MARK_EXTERNAL:
				return "DEFECT_EXTERNAL";
			case DEFECT_MARK_NOT_EXTERNAL:
				return "DEFECT_NOTEXTERNAL";
			case CHECKLIST_ITEM_CHECKED:
				return "CHECKLIST_CHECKED";
			case CHECKLIST_ITEM_UNCHECKED:
				return "CHECKLIST_UNCHECKED";
			case SIGNED:
				return "ESIG_SIGNED";
			case DECLINED_TO_SIGN:
				return "ESIG_DECLINED";
			default:
				throw new IllegalArgumentException( "Unknown comment type '" + type.toString() + "'" );
		}
	}

	@Override
	public ReviewParticipantsResponse getParticipants( HasReviewId request )
	{
		// Lists every user and pool assignment of the review. A pool assignment reports its pool
		// GUID, and also the login of the user once someone has taken it. A plain assignment
		// reports only the login. Roles are translated through their system name into the JSON
		// Role enum.
		ReviewParticipantsResponse response = JsonRpcUtils.create( ReviewParticipantsResponse.class );
		response.setAssignments( new LinkedList<com.welvitro.jsonrpc.review.Assignment>() );

		for( Assignment dmAssignment : requireReview( request.getReviewId() ).getAllAssignments() )
		{
			com.welvitro.jsonrpc.review.Assignment jsonAssignment = JsonRpcUtils.create( com.welvitro.jsonrpc.review.Assignment.class );

			if( dmAssignment.getPoolGroup() != null )
			{
				jsonAssignment.setPoolGuid( dmAssignment.getPoolGroup().getGuid() );
				if( dmAssignment.getUser() != null )
				{
					jsonAssignment.setUser( dmAssignment.getUser().getLogin() );
				}
			}
			else
			{
				jsonAssignment.setUser( dmAssignment.getUser().getLogin() );
			}

			jsonAssignment.setRole( Role.fromSystemName( dmAssignment.getRole().getSystemName() ) );

			response.getAssignments().add( jsonAssignment );
		}

		return response;
	}

	@Override
	public void updateAssignments( AssignmentsRequest request )
	{
		// Merges the request into the current assignments instead of replacing them. An already
		// assigned user gets the new role, a new user is appended, and each pool entry is appended
		// to the review's unassigned pool assignments. The merged lists are then written back
		// through the private setAssignments.
		User user = requireUser();
		Review review = requireReview( request.getReviewId() );

		validateCanModifyParticipants( review, user );

		Map<Role, com.welvitro.ccollab.datamodel.Role> roleMap = getReviewRoleMap( review );

		List<Review.AssignmentInfo> userAssignmentInfos = review.getUserAssignmentInfos();
		Map<User, Review.AssignmentInfo> assignedUsers = getAssignmentInfosPerUser( userAssignmentInfos );

		List<Review.PoolAssignmentInfo> poolAssignmentInfos = review.getUnassignedReviewPoolAssignmentInfos();

		for( com.welvitro.jsonrpc.review.Assignment assignment : request.getAssignments() )
		{
			// The role is resolved before the user or pool branch. An assignment whose role is not
			// in the review's template is therefore refused even when it names neither a user nor
			// a pool.
			com.welvitro.ccollab.datamodel.Role role = resolveRoleFromAssignment( roleMap, assignment );

			if( assignment.getUser() != null )
			{
				User assignmentUser = resolveUserFromAssignment( assignment );

				validateCanParticipate( review, assignmentUser );

				Review.AssignmentInfo info = assignedUsers.get( assignmentUser );
				// For a user who is already assigned, the role is changed in place on the
				// AssignmentInfo object. The map holds the same objects as userAssignmentInfos, so
				// the list written back carries the change.
				if( info != null )
				{
					if( !info.role.equals( role ) )
					{
						info.role = role;
					}
					continue;
				}

				info = new Review.AssignmentInfo( assignmentUser, role );
				userAssignmentInfos.add( info );
				assignedUsers.put( assignmentUser, info );
			}
			else if( assignment.getPoolGuid() != null )
			{
				GroupDescription group = resolveGroupFromAssignment( assignment );

				// Adding a pool assignment needs permission for the requesting user to create
				// review pools, and the pool group itself must be allowed to participate in the
				// review.
				validateCanCreateReviewPool( review, user );
				validateCanParticipate( review, group );
				poolAssignmentInfos.add( new Review.PoolAssignmentInfo( group, role ) );
			}
		}

		setAssignments( user, review, userAssignmentInfos, poolAssignmentInfos );
	}

	@Override
	public void setAssignments( AssignmentsRequest request )
	{
		// Replaces the assignments with exactly those in the request. Both lists start empty, so
		// any current user assignment or unassigned pool assignment that is not listed is absent
		// from what setAssignments writes. Each entry is checked the same way as in
		// updateAssignments.
		User user = requireUser();
		Review review = requireReview( request.getReviewId() );

		validateCanModifyParticipants( review, user );

		List<Review.AssignmentInfo> assignmentsToSet = Lists.newArrayList();
		List<Review.PoolAssignmentInfo> poolAssignmentsToSet = Lists.newArrayList();

		Map<Role, com.welvitro.ccollab.datamodel.Role> roleMap = getReviewRoleMap( review );

		for( com.welvitro.jsonrpc.review.Assignment assignment : request.getAssignments() )
		{
			com.welvitro.ccollab.datamodel.Role role = resolveRoleFromAssignment( roleMap, assignment );

			if( assignment.getUser() != null )
			{
				User assignmentUser = resolveUserFromAssignment( assignment );
				validateCanParticipate( review, assignmentUser );
				assignmentsToSet.add( new Review.AssignmentInfo( assignmentUser, role ) );
			}
			else if( assignment.getPoolGuid() != null )
			{
				GroupDescription group = resolveGroupFromAssignment( assignment );
				validateCanCreateReviewPool( review, user );
				validateCanParticipate( review, group );

				poolAssignmentsToSet.add( new Review.PoolAssignmentInfo( group, role ) );
			}
		}

		setAssignments( user, review, assignmentsToSet, poolAssignmentsToSet );
	}

	@Override
	public void removeAssignments( AssignmentsRequest request )
	{
		// Starts from the current assignments and removes each one the request names. A user must
		// currently be assigned, and the role in the request is not checked for users. A pool
		// entry must match both the group and the role among the unassigned pool assignments, and
		// only the first match found is removed. Anything not found is reported as InvalidUser or
		// InvalidGroup.
		User user = requireUser();
		Review review = requireReview( request.getReviewId() );

		validateCanModifyParticipants( review, user );

		Map<Role, com.welvitro.ccollab.datamodel.Role> roleMap = getReviewRoleMap( review );

		List<Review.AssignmentInfo> userAssignmentInfos = review.getUserAssignmentInfos();
		Map<User, Review.AssignmentInfo> assignedUsers = getAssignmentInfosPerUser( userAssignmentInfos );

		List<Review.PoolAssignmentInfo> poolAssignmentInfos = review.getUnassignedReviewPoolAssignmentInfos();

		for( com.welvitro.jsonrpc.review.Assignment assignment : request.getAssignments() )
		{
			if( assignment.getUser() != null )
			{
				User assignmentUser = resolveUserFromAssignment( assignment );

				Review.AssignmentInfo info = assignedUsers.get( assignmentUser );
				if( info != null )
				{
					userAssignmentInfos.remove( info );
					assignedUsers.remove( assignmentUser );
				}
				else
				{
					returnError( "InvalidUser", "User " + assignment.getUser() + " is not assigned to Review #" + review.getId() );
				}
			}
			else if( assignment.getPoolGuid() != null )
			{
				com.welvitro.ccollab.datamodel.Role role = resolveRoleFromAssignment( roleMap, assignment );
				GroupDescription group = resolveGroupFromAssignment( assignment );

				Review.PoolAssignmentInfo found = null;
				for( Review.PoolAssignmentInfo info : poolAssignmentInfos )
				{
					if( info.pool.equals( group ) && info.role.equals( role ) )
					{
						found = info;
						break;
					}
				}

				if( found == null )
				{
					returnError( "InvalidGroup", "There is no assignment for group " + group.getDisplayName() + " as role '" + role.getDisplayName() + "' in Review #" + review.getId() );
				}
				else
				{
					poolAssignmentInfos.remove( found );
				}
			}
		}

		setAssignments( user, review, userAssignmentInfos, poolAssignmentInfos );
	}

	@Override
	public void assignReviewPool( AssignReviewPoolRequest request )
	{
		// Lets the caller take an open review pool assignment. The request must carry an
		// assignment with a pool GUID and a role.
		final User user = requireUser();
		Review review = requireReview( request.getReviewId() );
		if(request.getAssignment() == null)
		{
			returnError( "RequestError", "No assignment sent in request" );
		}
		String groupGuid = request.getAssignment().getPoolGuid();
		if(groupGuid == null)
		{
			returnError( "RequestError", "The assignment is not a pool assignment" );
		}

		Role systemRole = request.getAssignment().getRole();
		if(systemRole == null)
		{
			returnError( "RequestError", "The assignment role must be specified." );
		}
		// The JSON Role enum constant name is compared with the data-model role's system name
		// ignoring case. The two therefore have to be spelled alike apart from case.
		String systemRoleName = systemRole.name();


		Engine eng = getEngine();

		boolean foundMatchingAssignment = false;

		// A pool assignment matches when it has the same group GUID and role and the caller
		// belongs to the pool group or one of its descendant groups. The first match that no user
		// has taken goes to Workflow.takeReviewPoolAssignment. If matches exist but all are taken,
		// the error is ReviewPoolUnavailable; otherwise it is ReviewPoolNotFound.
		for (Assignment assignment : review.getAllAssignments())
		{
			GroupDescription poolGroup = assignment.getPoolGroup();
			if( poolGroup != null )
			{
				// Get all the users who are members of this group or any of its child groups
				Set<User> poolGroupUsers = new HashSet<>();
				poolGroupUsers.addAll( eng.usersByGroup( poolGroup ) );

				// The visited set keeps the breadth-first walk finite when groups repeat or loop.
				// If A has child B and B lists A as its child, A is skipped the second time
				// because it was marked before the walk began.
				Set<GroupDescription> visitedGroups = new HashSet<>();
				visitedGroups.add( poolGroup );

				Queue<GroupDescription> childGroups = new ArrayDeque<>();
				childGroups.addAll( eng.groupsByParentGroup( poolGroup ) );

				while( !childGroups.isEmpty() )
				{
					GroupDescription childGroup = childGroups.remove();
					if( !visitedGroups.contains( childGroup ) )
					{
						poolGroupUsers.addAll( eng.usersByGroup( childGroup ) );
						childGroups.addAll( eng.groupsByParentGroup( childGroup ) );

						visitedGroups.add( childGroup );
					}
				}

				// Membership is gathered for each pool assignment before its GUID and role are
				// compared. The walk therefore runs for pool groups that cannot match the request.
				if(	Objects.equal( groupGuid, poolGroup.getGuid()) &&
					StringUtils.equalsIgnoreCase( systemRoleName, assignment.getRole().getSystemName() ) &&
					poolGroupUsers.contains( user ) )
				{
					foundMatchingAssignment = true;

					// A matching assignment that already has a user only sets the flag. The loop
					// keeps looking for an untaken assignment with the same group and role.
					if( assignment.getUser() == null )
					{
						Workflow.takeReviewPoolAssignment( user, assignment );
						return; //This is the only success case
					}
				}
			}
		}

		if (foundMatchingAssignment)
		{
			returnError( "ReviewPoolUnavailable", "This Review Pool selection has already been taken." );
		}

		returnError( "ReviewPoolNotFound", "No Review Pool assignments with Group guid '" + groupGuid + "' and Role " + systemRole +
											" were found in Review " + review.getId() + ", or the given user does not have the right group membership to get that assignment." );

	}

	@Override
	public void pokeParticipants( PokeParticipantsRequest request )
	{
		User user = requireUser();
		Review review = requireReview( request.getReviewId() );

		// Collects the assignments to poke from both the user list and the pool list. The pokes
		// are sent after both lists have been processed and checked, each one made as the
		// requesting user.
		List<Assignment> assignmentsToPoke = Lists.newArrayList();

		if( request.getParticipants() != null )
		{
			Map<User, Assignment> userAssignments = Maps.newHashMap();
			for( Assignment a : review.getUserAssignments() )
			{
				userAssignments.put( a.getUser(), a );
			}

			for( String str : request.getParticipants() )
			{
				User participant = null;
				// A participant string made only of digits is read as a user id; anything else is
				// read as a login. A login made entirely of digits therefore cannot be named by
				// login.
				if (StringUtils.isNumeric( str ))
				{
					int userId = Integer.parseInt( str );
					participant = getEngine().loadEngineObjectById(User.class, userId );
				}
				else
					participant = getEngine().userByLogin( str );

				if( participant == null )
				{
					returnError( "InvalidUser", "Invalid User " + str );
				}

				Assignment assignment = userAssignments.get( participant );
				if( assignment == null )
				{
					returnError( "InvalidUser", "User " + str + " is not a participant in review #" + request.getReviewId() );
					continue;
				}

				String whyNot = assignment.whyIsNotAllowedToBePokedBy( user );
				if( StringUtils.isNotBlank( whyNot ) )
				{
					returnError( "AccessError", whyNot );
				}

				assignmentsToPoke.add( assignment );
			}
		}

		if( request.getPoolParticipants() != null )
		{
			// Pool groups are looked up among unassigned pool assignments only, so a pool that a
			// user has already taken is not found by its GUID. If two unassigned assignments share
			// a group, the map keeps the last one.
			Map<GroupDescription, Assignment> poolAssignments = Maps.newHashMap();
			for( Assignment a : review.getUnassignedReviewPoolAssignments() )
			{
				poolAssignments.put( a.getPoolGroup(), a );
			}

			for( String groupGuid : request.getPoolParticipants() )
			{
				GroupDescription poolParticipant = getEngine().groupByGuid( groupGuid );
				if( poolParticipant == null )
				{
					returnError( "InvalidGroup", "Invalid Group " + groupGuid );
				}

				Assignment assignment = poolAssignments.get( poolParticipant );
				if( assignment == null )
				{
					returnError( "InvalidGroup", "Group " + groupGuid + " is not a pool participant in review #" + request.getReviewId() );
					continue;
				}

				String whyNot = assignment.whyIsNotAllowedToBePokedBy( user );
				if( StringUtils.isNotBlank( whyNot ) )
				{
					returnError( "AccessError", whyNot );
				}

				assignmentsToPoke.add( assignment );
			}
		}

		for( Assignment assignment : assignmentsToPoke )
		{
			assignment.poke( user );
		}

		HasReviewId response = JsonRpcUtils.create( HasReviewId.class );
		response.setReviewId( review.getId() );
	}

	@Override
	public void finishReviewPhase( ReviewPhaseRequest request )
	{
		User actor = requireUser();
		Review review = requireReview( request.getReviewId() );

		// In a pre-inspection phase the actor finishes the planning phase. Later, the actor
		// finishes their own assignment and waits for the activity given in until: POKE maps to
		// ActivityType.Poke, and a value the switch does not list maps to Any.
		if( review.getPhase().isPreInspection() )
		{
			Workflow.finishPlanningPhase( actor, review );
		}
		else
		{
			Assignment assignment = review.getAssignmentForUser( actor );
			ActivityType until = fromReviewActivityType( request.getUntil() );
			Workflow.finishReview( assignment, until );
		}

	}

	@Override
	public void waitOnPhase( ReviewPhaseRequest request )
	{
		User actor = requireUser();
		Review review = requireReview( request.getReviewId() );

		// Puts the actor's own assignment into a waiting state for the activity type converted by
		// fromReviewActivityType.
		Assignment assignment = review.getAssignmentForUser( actor );
		ActivityType until = fromReviewActivityType( request.getUntil() );
		Workflow.waitForResponse( assignment, until );
	}

	@Override
	public ReviewInfo findReviewById( ReviewFindByIdRequest request )
	{
		// Looks up the review by id and converts it with convertReviewToReviewInfo.
		return convertReviewToReviewInfo( requireReview( request.getReviewId() ) );
	}

	@Override
	public ReviewsFindResponse findReviewsByScmChangelist( ReviewsFindByScmChangelistRequest request )
	{
		// Finds reviews holding a changelist with the given SCM id in the SCM resolved from the
		// token and connection parameters, optionally limited to one phase. The token, the
		// connection parameters and the SCM id are required.
		IScmSystem system = ScmUtils.getScmSystemFromCode( notNull( "scmToken", request.getScmToken() ) );
		ScmConnectionParameters parameters = ScmConnectionParameters.fromList( notEmpty( "scmConnectionParameters", request.getScmConnectionParameters() ) );
		final Scm scm = getScm( system, parameters );
		final String scmIdentifier = notEmpty( "scmId", request.getScmId() );

		Phase phase = ConvertUtility.fromReviewPhase(request.getReviewPhase());

		List<Review> reviews = getEngine().reviewsFind( 0, null, scmIdentifier, scm.getScmConfig(), null, phase );

		Collections.sort( reviews, new Comparator<Review>()
		{
			@Override
			public int compare( Review r1, Review r2 )
			{
				// Comparing r2 against r1 sorts by last activity in descending order, so the most
				// recently active review comes first.
				return r2.getLastActivity().compareTo( r1.getLastActivity() );
			}
		} );

		if( !Strings.isNullOrEmpty( request.getReviewIdRegex() ) )
		{

			// With a reviewIdRegex, only reviews are kept where a changelist in the same SCM
			// config, with the same SCM id, has a comment containing a match. find() looks for a
			// match anywhere in the comment, not a whole-comment match.
			reviews = ImmutableList.copyOf( Collections2.filter( reviews, new Predicate<Review>()
			{
				// These fields are set once when the predicate is built. The pattern is therefore
				// compiled once per request, and an invalid regex throws PatternSyntaxException
				// here. The SCM id is cut to 32 characters for the comparison, so a 40-character
				// id is compared by its first 32 characters.
				String truncatedScmId = com.welvitro.util.Strings.getLimitedLengthString( scmIdentifier, 32 );
				ScmConfig scmConfig = scm.getScmConfig();
				Pattern reviewIdRegex = Pattern.compile( request.getReviewIdRegex() );
				@Override
				public boolean apply( Review review )
				{
					for( Changelist c : review.getChangelists() )
					{
						if( scmConfig.equals( c.getScm().getScmConfig() ) &&
								truncatedScmId.equals( c.getScmIdentifier() ) &&
								reviewIdRegex.matcher( c.getComment() ).find() )
						{
							return true;
						}
					}

					return false;
				}
			} ) );

		}

		// ImmutableList.copyOf forces the lazy Collections2 view, so each review is converted
		// exactly once and in sorted order.
		List<ReviewInfo> reviewInfos = ImmutableList.copyOf( Collections2.transform( reviews, new Function<Review, ReviewInfo>()
		{
			@Override
			public ReviewInfo apply( Review review )
			{
				return ReviewServiceImpl.this.convertReviewToReviewInfo( review );
			}
		} ) );

		ReviewsFindResponse response = JsonRpcUtils.create( ReviewsFindResponse.class );
		response.setReviews( reviewInfos );
		return response;
	}

	@Override
	public void cancel( HasReviewId request )
	{
		// Cancel, reject and reopen hand the required review id to the collab service. Reject also
		// passes the reason given by the client.
		getCollabService().cancelReview( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
	}

	@Override
	public void reject( RejectReviewRequest request )
	{
		getCollabService().rejectReview( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ),
				request.getReason() );
	}

	@Override
	public void reopen( HasReviewId request )
	{
		getCollabService().reopenReview( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
	}

	@Override
	public HasCommentId createReviewComment( ReviewCommentRequest request )
	{
		// Adds a review-level comment through the collab service. The comment text must not be
		// empty, and the new comment id is returned.
		HasCommentId commentId = JsonRpcUtils.create( HasCommentId.class );
		commentId.setCommentId( getCollabService().createComment(
				notNull( REVIEW_ID_PROPERTY, request.getReviewId() ),
				notEmpty( COMMENT_PROPERTY, request.getComment() ) ) );
		return commentId;
	}

	@Override
	public HasCommentId createOverallComment( VersionCommentRequest request )
	{
		OverallLocation location = new OverallLocation();
		location.setReviewID( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
		location.setVersionID( resolveVersion( request ) );
		HasCommentId commentId = JsonRpcUtils.create( HasCommentId.class );
		// The comment is created at the location that convertLocation builds for this request.
		// That location resolves the version from versionId or from a file path.
		commentId.setCommentId( getCollabService().createCommentAt( convertLocation( request ),
				notEmpty( COMMENT_PROPERTY, request.getComment() ) ) );

		return commentId;
	}

	@Override
	public HasCommentId createLineComment( LineCommentRequest request )
	{
		// Each location-based create method follows one pattern. convertLocation checks the fields
		// that this kind of location requires and resolves the version; then the collab service
		// creates the comment there, and its id is returned.
		HasCommentId commentId = JsonRpcUtils.create( HasCommentId.class );
		commentId.setCommentId( getCollabService().createCommentAt( convertLocation( request ),
				notEmpty( COMMENT_PROPERTY, request.getComment() ) ) );

		return commentId;
	}

	@Override
	public HasCommentId createCoordinateComment( CoordinateCommentRequest request )
	{
		HasCommentId commentId = JsonRpcUtils.create( HasCommentId.class );
		// For coordinates, convertLocation also checks the page number against the page count of
		// the document before the comment is created.
		commentId.setCommentId( getCollabService().createCommentAt( convertLocation( request ),
				notEmpty( COMMENT_PROPERTY, request.getComment() ) ) );
		return commentId;
	}

	@Override
	public HasCommentId createCellComment( CellCommentRequest request )
	{
		HasCommentId commentId = JsonRpcUtils.create( HasCommentId.class );
		commentId.setCommentId( getCollabService().createCommentAt( convertLocation( request ),
				notEmpty( COMMENT_PROPERTY, request.getComment() ) ) );

		return commentId;
	}

	@Override
	public HasCommentId createLabelComment( LabelCommentRequest request )
	{
		HasCommentId commentId = JsonRpcUtils.create( HasCommentId.class );
		commentId.setCommentId( getCollabService().createCommentAt( convertLocation( request ),
				notEmpty( COMMENT_PROPERTY, request.getComment() ) ) );

		return commentId;
	}

	@Override
	public HasCommentId createCommentAtConversation( ConversationCommentRequest request )
	{
		HasCommentId commentId = JsonRpcUtils.create( HasCommentId.class );
		commentId.setCommentId( getCollabService().createCommentAt( convertLocation( request ),
				notEmpty( COMMENT_PROPERTY, request.getComment() ) ) );

		return commentId;
	}


	@Override
	public void redactComment( RedactCommentRequest request )
	{
		// Redacts the comment identified by the required commentId, through the collab service.
		getCollabService().redactComment( notNull( COMMENT_ID_PROPERTY, request.getCommentId() ) );
	}

	@Override
	public void acceptReviewConversation( ReviewLocation request )
	{
		// Accepts at review level by review id. The accept methods below accept at the converted
		// location of each kind instead.
		getCollabService().accept( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
	}

	@Override
	public void acceptOverallConversation( VersionLocation request )
	{
		getCollabService().acceptAt( convertLocation( request ) );

	}

	@Override
	public void acceptConversation( ConversationLocation request )
	{
		getCollabService().acceptAt( convertLocation( request ) );
	}

	@Override
	public void acceptLabel( LabelLocation request )
	{
		getCollabService().acceptAt( convertLocation( request ) );

	}

	@Override
	public void acceptLine( LineLocation request )
	{
		getCollabService().acceptAt( convertLocation( request ) );
	}

	@Override
	public void acceptCell( CellLocation request )
	{
		getCollabService().acceptAt( convertLocation( request ) );
	}

	@Override
	public void acceptCoordinate( CoordinateLocation request )
	{
		getCollabService().acceptAt( convertLocation( request ) );
	}

	@Override
	public void markReviewConversationRead( ReviewLocation request )
	{
		// Marks the review-level conversation read directly through Workflow, with no version and
		// the overall locator, for the current user.
		Review review = requireReview( request.getReviewId() );
		User user = requireUser();

		Workflow.markConversationRead( review, user, null, OverallLocator.INSTANCE, null );
	}

	@Override
	public void markOverallConversationRead( VersionLocation request )
	{
		Review review = requireReview( request.getReviewId() );
		User user = requireUser();
		// Same as the review-level case, but for the overall conversation of one version. The
		// version id is resolved from versionId or path and must exist.
		Version version = requireVersion( resolveVersion( request ) );

		Workflow.markConversationRead( review, user, version, OverallLocator.INSTANCE, null );

	}

	@Override
	public void markConversationRead( ConversationLocation request )
	{
		// A conversation is marked read through the collab service by its id alone. No review or
		// version lookup happens here.
		getCollabService().markConversationRead( notNull( "conversationId", request.getConversationId() ) );
	}

	@Override
	public void markLabelRead( LabelLocation request )
	{
		// The label, line, cell and coordinate read methods all build the v7001 location, convert
		// it to a data-model locator, and mark that spot read on the resolved version.
		Review review = requireReview( request.getReviewId() );
		Version version = requireVersion( resolveVersion( request ) );
		ILocator locator = convertToILocator( convertLocation( request ) );

		markRead( review, version, locator );
	}

	@Override
	public void markLineRead( LineLocation request )
	{
		Review review = requireReview( request.getReviewId() );
		Version version = requireVersion( resolveVersion( request ) );
		ILocator locator = convertToILocator( convertLocation( request ) );

		markRead( review, version, locator );
	}

	@Override
	public void markCellRead( CellLocation request )
	{
		Review review = requireReview( request.getReviewId() );
		Version version = requireVersion( resolveVersion( request ) );
		ILocator locator = convertToILocator( convertLocation( request ) );

		markRead( review, version, locator );
	}

	@Override
	public void markCoordinateRead( CoordinateLocation request )
	{
		Review review = requireReview( request.getReviewId() );
		Version version = requireVersion( resolveVersion( request ) );
		ILocator locator = convertToILocator( convertLocation( request ) );

		markRead( review, version, locator );
	}

	/**
	 * Shared by the location-specific read methods. The current user is looked up here, after the
	 * review and version have been resolved.
	 */
	private void markRead( Review review, Version version, ILocator locator )
	{
		User user = requireUser();

		Workflow.markConversationRead( review, user, version, locator, null );

	}

	private ILocator convertToILocator( Location location )
	{
		// Runs the v7001 converter against the engine and keeps only the locator from its result.
		Collab7001DMConverter.LocationData ld = Collab7001DMConverter.convert( location, getEngine() );
		return ld.getLocator();
	}

	private com.welvitro.ccollab.service.api.v7001.data.ReviewLocation convertLocation( ReviewLocation request )
	{
		// A review-level location needs only the review id.
		com.welvitro.ccollab.service.api.v7001.data.ReviewLocation location =
				new com.welvitro.ccollab.service.api.v7001.data.ReviewLocation();
		location.setReviewID( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
		return location;
	}

	private OverallLocation convertLocation( VersionLocation request )
	{
		// The version id comes from resolveVersion, which also accepts a file path in place of an
		// id.
		OverallLocation location = new OverallLocation();
		location.setReviewID( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
		location.setVersionID( resolveVersion( request ) );
		return location;
	}

	private com.welvitro.ccollab.service.api.v7001.data.LineLocation convertLocation( LineLocation request )
	{
		com.welvitro.ccollab.service.api.v7001.data.LineLocation location =
				new com.welvitro.ccollab.service.api.v7001.data.LineLocation();
		location.setReviewID( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
		location.setVersionID( resolveVersion( request ) );
		// A line location also requires a line number.
		location.setLineNumber( notNull( "lineNumber", request.getLineNumber() ) );
		return location;
	}

	/**
	 * Apart from review, version and x/y, the page is checked. It must be at least 1, and for a
	 * document version it must not exceed the provider's page count; any other version counts as
	 * one page. For example, page 3 of a two-page document yields "The Page does not exist", and
	 * page 2 of a non-document version does too. Errors from the document provider are reported as
	 * "Error in Document".
	 */
	private CoordLocation convertLocation( CoordinateLocation request )
	{
		CoordLocation location = new CoordLocation();
		location.setReviewID( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
		location.setVersionID( resolveVersion( request ) );
		requireReview(notNull( REVIEW_ID_PROPERTY, request.getReviewId() ));
		Version version = getEngine().loadEngineObjectById( Version.class, location.getVersionID() );
		DocumentProvider documentProvider = getEngine().getDocumentProvider();
		int page = request.getPage();
		if( page <= 0)
		{
			returnError( "The Page can't be negative or 0", "The page  " + page + " does not exist for file " + version.getFilePath() );
		}
		int pageCount = 1;
		if( version.isDocument() )
		{
			try
			{
				pageCount = documentProvider.getPageCount( version );
			}
			catch( NonDocumentException e )
			{
				returnError( "Error in Document", "The document " + version.getFilePath() + " does not exist" );
			}
			catch( BinaryFileConversionException e )
			{
				returnError( "Error in Document", e.getMessage() );
			}
			catch( Exception e )
			{
				returnError( "Error in Document", e.getMessage() );
			}
		}

		if( page > pageCount )
		{
			returnError( "The Page does not exist", "The page  " + page + " does not exist for file " + version.getFilePath() );
		}
			location.setPage( ( notNull( "page", request.getPage())));
		location.setX( notNull( "x", request.getX() ) );
		location.setY( notNull( "y", request.getY() ) );

		return location;
	}

	private com.welvitro.ccollab.service.api.v7001.data.CellLocation convertLocation( CellLocation request )
	{
		com.welvitro.ccollab.service.api.v7001.data.CellLocation location =
				new com.welvitro.ccollab.service.api.v7001.data.CellLocation();
		location.setReviewID( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
		location.setVersionID( resolveVersion( request ) );
		// A cell location needs a non-empty sheet name plus a row and a column.
		location.setSheet( notEmpty( "sheet", request.getSheet() ) );
		location.setRow( notNull( "row", request.getRow() ) );
		location.setColumn( notNull( "column", request.getColumn() ) );
		return location;
	}

	private com.welvitro.ccollab.service.api.v7001.data.LabelLocation convertLocation( LabelLocation request )
	{
		com.welvitro.ccollab.service.api.v7001.data.LabelLocation location =
				new com.welvitro.ccollab.service.api.v7001.data.LabelLocation();
		location.setReviewID( notNull( REVIEW_ID_PROPERTY, request.getReviewId() ) );
		location.setVersionID( resolveVersion( request ) );
		// A label location needs a non-empty label.
		location.setLabel( notEmpty( "label", request.getLabel() ) );
		return location;
	}

	private com.welvitro.ccollab.service.api.v7001.data.ConversationLocation convertLocation(
			ConversationLocation request )
	{
		com.welvitro.ccollab.service.api.v7001.data.ConversationLocation location =
				new com.welvitro.ccollab.service.api.v7001.data.ConversationLocation();
		// A conversation location is identified only by its conversation id, with no review or
		// version.
		location.setConversationID( notNull( "conversationId", request.getConversationId() ) );
		return location;
	}

	/**
	 * Copies JSON custom fields into v7001 ones, putting each value list into a new ArrayList.
	 * Null or empty input gives an empty list, so callers pass getCustomFields() without a check.
	 * Field names are not checked against any template here.
	 */
	private ArrayList<com.welvitro.ccollab.service.api.v7001.data.CustomField> convertCustomFields( List<CustomField> jsonRpcCustomFieldList )
	{
		ArrayList<com.welvitro.ccollab.service.api.v7001.data.CustomField> customFields =
						new ArrayList<com.welvitro.ccollab.service.api.v7001.data.CustomField>();

		if( jsonRpcCustomFieldList == null || jsonRpcCustomFieldList.isEmpty() )
		{
			return customFields;
		}

		for( CustomField cf : jsonRpcCustomFieldList )
		{
			com.welvitro.ccollab.service.api.v7001.data.CustomField cfNew = new com.welvitro.ccollab.service.api.v7001.data.CustomField();
			cfNew.setKey( cf.getName() );
			cfNew.setValue( new ArrayList<>( cf.getValue() ) );

			customFields.add( cfNew );
		}
		return customFields;
	}

	/**
	 * Turns a location into a version id. With a path, it searches the review's most recent
	 * versions in four passes, each looser than the last: exact path, path ignoring case, path
	 * suffix, and suffix ignoring case. The first pass with exactly one hit wins, and a pass with
	 * several hits is an error. For example, "Main.java" against "src/Main.java" and
	 * "test/Main.java" is ambiguous at the suffix pass. Without a path, versionId is required.
	 */
	private Integer resolveVersion( VersionLocation location )
	{
		Review review = requireReview( notNull( REVIEW_ID_PROPERTY, location.getReviewId() ) );

		// When both are given, a non-empty path takes priority over versionId.
		if( !Strings.isNullOrEmpty( location.getPath() ) )
		{
			final String path = location.getPath();
			List<Version> mostRecentVersions = review.getMostRecentVersions();
			Collection<Version> matches = Collections2.filter( mostRecentVersions, new Predicate<Version>()
			{
				@Override
				public boolean apply( Version version )
				{
					return path.equals( version.getFilePath() );
				}
			} );
			if( matches.size() > 1 )
			{
				returnError( "MultipleVersionsFound", "Multiple (" + matches.size() + ") files in this review have the exact path '"
				                                      + path + "' - specify 'version' instead of 'file' to disambiguate" );
			}

			if( !matches.isEmpty() )
			{
				return SmartBearUtils.getFirstObject( matches ).getId();
			}

			matches = Collections2.filter( mostRecentVersions, new Predicate<Version>()
			{
				@Override
				public boolean apply( Version version )
				{
					return path.equalsIgnoreCase( version.getFilePath() );
				}
			} );
			if( matches.size() > 1 )
			{
				returnError( "MultipleVersionsFound", "Multiple (" + matches.size() + ") files in this review have the path '"
				                                      + path + "' - specify 'version' instead of 'file' to disambiguate" );
			}

			if( !matches.isEmpty() )
			{
				return SmartBearUtils.getFirstObject( matches ).getId();
			}

			// defaultString turns a null file path into "" for the suffix passes. The first two
			// passes call equals on the request path, which is false for a null argument.
			matches = Collections2.filter( mostRecentVersions, new Predicate<Version>()
			{
				@Override
				public boolean apply( Version version )
				{
					return StringUtils.defaultString( version.getFilePath() ).endsWith( path );
				}
			} );
			if( matches.size() > 1 )
			{
				returnError( "MultipleVersionsFound", "Multiple (" + matches.size() + ") files in this review end with the path '"
				                                      + path + "' - specify the full path to disambiguate" );
			}

			if( !matches.isEmpty() )
			{
				return SmartBearUtils.getFirstObject( matches ).getId();
			}

			matches = Collections2.filter( mostRecentVersions, new Predicate<Version>()
			{
				@Override
				public boolean apply( Version version )
				{
					return com.welvitro.util.Strings.endsWithIgnoreCase(
							StringUtils.defaultString( version.getFilePath() ), path );
				}
			} );
			if( matches.size() > 1 )
			{
				returnError( "MultipleVersionsFound", "Multiple (" + matches.size() + ") files in this review end with the path '"
				                                      + path + "' (case insensitive) - specify correct case of path to disambiguate" );
			}

			if( !matches.isEmpty() )
			{
				return SmartBearUtils.getFirstObject( matches ).getId();
			}

			returnError( "NoVersionsFound", "Could not find file in " + review.getDisplayText( true ) + " with path '" +
			                                path + "'" );
			return null;
		}

		return notNull( VERSION_ID_PROPERTY, location.getVersionId() );
	}

	/**
	 * Central lookup for review ids. A null id becomes RequestError and an id with no review
	 * becomes ReviewNotFound.
	 */
	private Review requireReview( Integer reviewId )
	{
		if( reviewId == null )
			returnError( "RequestError", "No review ID was provided" );
		Review review = getEngine().loadEngineObjectById(Review.class, reviewId );
		if( review == null )
			returnError( "ReviewNotFound", "The review with id " + reviewId + " could not be found." );
		return review;
	}

	/**
	 * Same pattern as requireReview, for version ids: a null id is RequestError and an unknown id
	 * is VersionNotFound.
	 */
	private Version requireVersion( Integer versionId )
	{
		if( versionId == null )
			returnError( "RequestError", "No version ID was provided" );
		Version version = getEngine().loadEngineObjectById(Version.class, versionId );
		if( version == null )
			returnError( "VersionNotFound", "The version with id " + versionId + " could not be found." );
		return version;
	}

	private void validateCanUpload( Review review, User user )
	{
		// Upload is allowed when getNoChangelistAttachMessage returns a blank message. Any text is
		// passed back as an AccessError.
		String accessError = review.getNoChangelistAttachMessage( user, null );
		if( StringUtils.isNotBlank( accessError ) )
		{
			returnError( "AccessError", accessError );
		}
	}

	private void validateHasAccess( Review review, User user )
	{
		// A blank reason means the user may access the review's content. Any text is sent back as
		// an AccessError.
		String accessError = review.whyIsNotAllowedToAccessContent( user );
		if( StringUtils.isNotBlank( accessError ) )
		{
			returnError( "AccessError", accessError );
		}
	}

	private void validateCanModifyParticipants( Review review, User user )
	{
		// A blank reason means the user may change participants. Any text is sent back as an
		// AccessError.
		String error = review.whyIsNotAllowedToModifyParticipants( user );
		if( StringUtils.isNotBlank( error ) )
		{
			returnError( "AccessError", error );
		}
	}

	private void processZip( String name )
	{
		// A blank name means nothing was uploaded, and the method does nothing. Otherwise the
		// named stream from the context's file stream provider is unpacked into the engine's large
		// object store. Try-with-resources closes the stream even when processing throws, and an
		// IOException is reported as IOError.
		if( StringUtils.isNotBlank( name ) )
		{
			try( InputStream zipStream = getContext().getFileStreamProvider().getStream( name ) )
			{
				ZipProcessor.process( zipStream, getEngine().getLargeObjectStore() );
			}
			catch( IOException e )
			{
				returnError( "IOError", e.getMessage() );
			}
		}
	}

	private Scm getScm( IScmSystem system, IScmConnectionParameters parameters )
	{
		// A null system or NoneSystem gives the engine's none SCM. Any other system is resolved by
		// scmByServerConfiguration from the system and its connection parameters.
		if( system == null || NoneSystem.INSTANCE.equals( system ) )
			return getEngine().scmNone();

		return getEngine().scmByServerConfiguration( system, parameters );
	}

	/**
	 * Null commit info is replaced by an empty CommitInfo, so each field falls back. A local
	 * changelist gets a fresh GUID, the date defaults to now, the author to the user's login, and
	 * the comment to "". isLocal is a Boolean, so null counts as not local.
	 */
	private Changelist createChangelistData( Scm scm, CommitInfo info, User user )
	{
		if( info == null )
			info = JsonRpcUtils.create( CommitInfo.class );

		String localGuid = info.isLocal() != null && info.isLocal() ? Hashing.getGuid() : null;
		Date date = info.getDate() == null ? new Date() : info.getDate();
		String author = StringUtils.isBlank( info.getAuthor() ) ? user.getLogin() : info.getAuthor();
		String comment = StringUtils.isBlank( info.getComment() ) ? "" : info.getComment();

		return getEngine().changelistCreate(
				info.getScmId(),
				scm,
				localGuid,
				date,
				author,
				comment,
				info.getHostGuid() );
	}

	private Version createVersionData( Integer changelistId, Integer changelistCommitId, Scm scm, BaseVersionDescriptor ver, User user )
	{
		// The path stored for the version is the scmPath, or the localPath when scmPath is blank.
		// When both are blank the request is refused as InvalidFieldValue.
		String scmPath = StringUtils.isBlank( ver.getScmPath() ) ? ver.getLocalPath() : ver.getScmPath();

		if( StringUtils.isBlank( scmPath ) )
			returnError( "InvalidFieldValue", "scmPath is null and no localPath was specified" );

		return createVersionData( changelistId, changelistCommitId, scm, ver, user, scmPath );
	}

	/**
	 * A base version with its own commit info gets a new changelist built from that info.
	 * Otherwise getChangelist resolves the descriptor's changelist id, or creates a changelist
	 * from the null info. The base is always created or reused with changelist commit id 0.
	 */
	private Version createPreviousVersion( ChangelistDescriptor descriptor, Scm scm, PreviousVersionDescriptor ver, User user )
	{
		CommitInfo commit = ver.getCommitInfo();
		Changelist changelistCommit = commit != null ? createChangelistData( scm, commit, user ) : getChangelist( descriptor, user, scm, commit );
		return getVersion( changelistCommit.getId(), 0, scm, ver, user );
	}

	private Version createVersionData( Integer changelistId, Integer changelistCommitId, Scm scm, BaseVersionDescriptor ver, User user, final String scmPath )
	{
		// The JSON Action and Source enums map onto ChangeType and FileSource by constant name, so
		// the enum pairs must share names. Null defaults to UNKNOWN, and a name with no
		// counterpart throws IllegalArgumentException from valueOf.
		ChangeType type = ver.getAction() == null ? ChangeType.UNKNOWN : ChangeType.valueOf( ver.getAction().name() );
		FileSource source = ver.getSource() == null ? FileSource.UNKNOWN : FileSource.valueOf( ver.getSource().name() );

		Version version = getEngine().versionCreateWithMd5( changelistId, changelistCommitId, scmPath,
				ver.getLocalPath(),
				ver.getScmVersionName(),
				type, source,
				ver.getMd5() );

		// After the version is created with its MD5, its content is attached by the same MD5.
		version.setContentByMd5( ver.getMd5(), true );

		return version;
	}

	/**
	 * Checks and converts each custom field against the given metadata object. A null name, an
	 * unknown field and a conversion ServiceException are each recorded as a message, and the
	 * messages are reported together as one InternalError joined by newlines. For example, two
	 * unknown fields give a two-line message. A repeated name overwrites the earlier value in the
	 * map.
	 */
	private Map<String, Object> convertFromCustomField( List<CustomField> customFields, MetaDataObject mdo )
	{
		List<String> errors = new ArrayList<>( 5 );
		Map<String, Object> metaData = new HashMap<>( 10 );

		for( CustomField cf : customFields )
		{
			String key = cf.getName();
			if( key == null )
			{
				errors.add( "CustomField.key may not be empty." );
				continue;
			}

			MetaDataDescription field = mdo.getField( key );
			if( field == null )
			{
				errors.add( "No such custom field: " + key );
				continue;
			}

			try
			{
				// The values are copied into a fresh ArrayList before being passed to
				// Collab7001DMConverter.convert together with the field description.
				ArrayList<String> values = new ArrayList<>();
				for( String value : cf.getValue() )
					values.add( value );

				Object value = Collab7001DMConverter.convert( field, values );
					metaData.put( key, value );
			}
			catch( ServiceException e )
			{
				errors.add( e.getMessage() );
			}
		}

		if( errors.size() > 0 )
		{
			returnError( "InternalError", Joiner.on( "\n" ).join( errors ) );
		}

		return metaData;
	}

	private void setCustomFields( Review review, List<CustomField> customFields, User user )
	{
		// User-defined review fields are taken from the template for this review. The converted
		// values are applied through Workflow as the given user.
		MetaDataObject mdo = review.getTemplate().getUserDefinedReviewFields( review );
		Map<String, Object> metaData = convertFromCustomField( customFields, mdo );
		Workflow.updateReviewCustomFields( user, review, metaData );
	}

	private void setInternalCustomFields( Review review, List<CustomField> internalCustomFields, User user )
	{
		// Internal fields come from the review itself rather than from the template, and are
		// applied through their own Workflow call.
		MetaDataObject mdo = review.getInternalReviewFields();
		Map<String, Object> metaData = convertFromCustomField( internalCustomFields, mdo );
		Workflow.updateInternalReviewFields( user, review, metaData );
	}

	private void setParticipantCustomFields( Review review, List<CustomField> customFields, User user )
	{
		// Each participant field is converted on its own as a single-element list, so a valid
		// field yields a map with one value for getOnlyElement. The value is stored for the acting
		// user alone.
		MetaDataObject mdo = review.getTemplate().getUserDefinedParticipantFields( review );
		for( CustomField customField : customFields )
		{
			Map<String, Object> metaData = convertFromCustomField( ArrayLists.singletonArrayList( customField ), mdo );
			Object customFieldValue = Iterables.getOnlyElement( metaData.values() );
			review.getParticipantFields().setPerUserObject( customField.getName(), customFieldValue, user );
		}
	}

	/**
	 * Walks the chain of previous versions, nesting each older version as the baseVersion of the
	 * next newer one. For example, v3 with previous v2 and v2 with previous v1 gives v3.base = v2
	 * and v2.base = v1. current follows the deepest descriptor linked so far.
	 */
	private ReviewVersion getReviewVersionInfo( Version version )
	{
		ReviewVersion descriptor = from( version );
		Version prev = version.getPreviousVersion();
		ReviewVersion current = descriptor;
		while( prev != null )
		{
			ReviewVersion base = from( prev );
			current.setBaseVersion( base );
			prev = prev.getPreviousVersion();
			current = current.getBaseVersion();
		}
		return descriptor;
	}

	/**
	 * Enum mapping by name in the other direction: ChangeType to Action and FileSource to Source.
	 * A constant missing on the JSON side throws IllegalArgumentException.
	 */
	private ReviewVersion from( Version version )
	{
		ReviewVersion descriptor = JsonRpcUtils.create( ReviewVersion.class );
		descriptor.setId( version.getId() );
		descriptor.setScmPath( version.getFilePath() );
		descriptor.setScmVersionName( version.getScmVersion() );
		descriptor.setLocalPath( version.getLocalFilePath() );
		descriptor.setAction( Action.valueOf( version.getChangeType().name() ) );
		descriptor.setSource( Source.valueOf( version.getFileSource().name() ) );
		descriptor.setMd5( version.getContentMD5() );

		return descriptor;
	}

	private ReviewInfo convertReviewToReviewInfo( Review review )
	{
		// Builds the JSON view of a review. A review with no group reports the GUID of the
		// built-in all-users group. Only user-visible review fields are listed, and participant
		// fields appear only when the product supports them; participant values are read for the
		// signed-in user. Custom field lists stay unset when no values come back.
		CustomFieldServerDMFactory customFieldFactory = new CustomFieldServerDMFactory( Product.current.getProductBuild() );

		ReviewInfo info = JsonRpcUtils.create( ReviewInfo.class );
		info.setReviewId( review.getId() );
		info.setTitle( review.getTitle() );
		info.setTemplateName( review.getTemplate().getName() );

		info.setCreationDate( review.getCreationDate() );
		info.setLastActivity( review.getLastActivity() );

		if( review.getGroup() != null )
		{
			info.setGroupGuid( review.getGroup().getGuid() );
		}
		else
		{
			GroupDescription allUsersGroup = getEngine().groupFindBuiltIn( GroupDescription.GroupType.ALL_USERS );
			info.setGroupGuid( allUsersGroup.getGuid() );
		}

		if( review.getDeadline() != null )
		{
			info.setDeadline( review.getDeadline() );
		}

		// fromReviewAccess returns null for a ReviewAccess that its switch does not list, leaving
		// the access policy null.
		info.setAccessPolicy( fromReviewAccess( review.getReviewAccess() ) );
		info.setReviewPhase( ConvertUtility.fromPhase( review.getPhase() ) );

		info.setDisplayText( review.getDisplayText( true ) );

		HashMap<String, HashSet<String>> customFieldValues =
				customFieldFactory.getValues(
						Iterables.filter(
								review.getTemplate().getReviewFieldDescriptions( true ),
								MetaDataUtilities.USER_VISIBLE_PREDICATE ),
						review.getUserDefinedFields(),
						null );
		if ( customFieldValues != null && ! customFieldValues.isEmpty() )
		{
			info.setCustomFields( customFieldListFromMap( customFieldValues ) );
		}

		List<MetaDataDescription> participantCustomFields;
		if( Product.getFeatures().supportsParticipantCustomFields() )
			participantCustomFields = review.getTemplate().getParticipantFieldDescriptions( true );
		else
			participantCustomFields = Collections.emptyList();
		HashMap<String, HashSet<String>> participantCustomFieldValues =
				customFieldFactory.getValues( participantCustomFields, review.getParticipantFields(), getAuthedUser() );
		if ( participantCustomFieldValues != null && ! participantCustomFieldValues.isEmpty() )
		{
			info.setParticipantCustomFields( customFieldListFromMap( participantCustomFieldValues ) );
		}
		return info;
	}

	/**
	 * Produces one CustomField per map entry, in the map's iteration order, with the value set
	 * taken as is.
	 */
	private List<CustomField> customFieldListFromMap( Map<String, HashSet<String>> values )
	{
		List<CustomField> customFields = Lists.newArrayList();

		for ( Map.Entry<String, HashSet<String>> entry : values.entrySet() )
		{
			CustomField field = JsonRpcUtils.create( CustomField.class );
			field.setName( entry.getKey() );
			field.setValue( entry.getValue() );
			customFields.add( field );
		}

		return customFields;
	}

	/**
	 * Keys the template's roles by JSON Role, derived from each role's system name. If two
	 * template roles give the same key, the later one in the list wins.
	 */
	private Map<Role, com.welvitro.ccollab.datamodel.Role> getReviewRoleMap( Review review )
	{
		List<com.welvitro.ccollab.datamodel.Role> roles = review.getTemplate().getRoles( true );

		Map<Role, com.welvitro.ccollab.datamodel.Role> roleMap = new HashMap<>();

		for( com.welvitro.ccollab.datamodel.Role role : roles )
		{
			roleMap.put( Role.fromSystemName( role.getSystemName() ), role );
		}

		return roleMap;
	}

	/**
	 * Indexes the assignment infos by user. A user listed twice keeps the last AssignmentInfo.
	 */
	private Map<User, Review.AssignmentInfo> getAssignmentInfosPerUser( List<Review.AssignmentInfo> assignmentInfos )
	{
		Map<User, Review.AssignmentInfo> assignedUsers = Maps.newHashMap();

		for( Review.AssignmentInfo a : assignmentInfos )
		{
			assignedUsers.put( a.user, a );
		}
		return assignedUsers;
	}

	private com.welvitro.ccollab.datamodel.Role resolveRoleFromAssignment( Map<Role, com.welvitro.ccollab.datamodel.Role> roleMap, com.welvitro.jsonrpc.review.Assignment assignment )
	{
		// A JSON role with no entry in the template's role map is reported as InvalidRole.
		com.welvitro.ccollab.datamodel.Role role = roleMap.get( assignment.getRole() );
		if( role == null )
			returnError( "InvalidRole", "Invalid Role " + assignment.getRole() );
		return role;
	}

	private User resolveUserFromAssignment( com.welvitro.jsonrpc.review.Assignment assignment )
	{
		String userName = assignment.getUser();
		User user = null;
		// Same rule as in pokeParticipants: a value made only of digits is a user id, and anything
		// else is a login. A user that resolves to nothing is InvalidUser.
		if (StringUtils.isNumeric( userName ) )
		{
			int userId = Integer.parseInt( userName );
			user = getEngine().loadEngineObjectById(User.class, userId );
		}
		else
			user = getEngine().userByLogin( assignment.getUser() );
		if( user == null )
			returnError( "InvalidUser", "Invalid User " + assignment.getUser() );
		return user;
	}

	private GroupDescription resolveGroupFromAssignment( com.welvitro.jsonrpc.review.Assignment assignment )
	{
		// The pool GUID must name an existing group. Otherwise the request is reported as
		// InvalidGroup.
		GroupDescription group = getEngine().groupByGuid( assignment.getPoolGuid() );
		if( group == null )
			returnError( "InvalidGroup", "Invalid Group " + assignment.getPoolGuid() );
		return group;
	}

	private void validateCanParticipate( Review review, User user )
	{
		// Refuses a user whom the review does not allow to participate, naming the user's display
		// name and the review id.
		if( !review.isAllowedToParticipate( user ) )
		{
			returnError( "AccessError", "User " + user.getDisplayName() + " is not allowed to participate in Review #" + review.getId() );
		}
	}

	private void validateCanParticipate( Review review, GroupDescription group )
	{
		// Refuses a review pool group whose members the review does not allow to participate,
		// naming the group and the review.
		if( !review.isAllowedToParticipate( group ) )
		{
			returnError( "AccessError", "Users from Review Pool Group " + group.getDisplayName() + " are not allowed to participate on Review " + review.getId() );
		}
	}

	private void validateCanCreateReviewPool( Review review, User user )
	{
		// Uses isNotEmpty, unlike the other validators, which use isNotBlank. A reason made only
		// of whitespace therefore still refuses the pool assignment here.
		String whyNot = review.whyIsNotAllowedToCreateReviewPoolAssignment( user );
		if( StringUtils.isNotEmpty( whyNot ) )
		{
			returnError( "AccessError", whyNot );
		}
	}

	/**
	 * Writes user assignments first and pool assignments second. A null list leaves that kind of
	 * assignment untouched.
	 */
	private void setAssignments( User user, Review review, List<Review.AssignmentInfo> userAssignmentInfos, List<Review.PoolAssignmentInfo> poolAssignmentInfos )
	{
		if( userAssignmentInfos != null )
		{
			review.setAssignments( user, userAssignmentInfos );
		}

		if( poolAssignmentInfos != null )
		{
			review.setPoolAssignments( user, poolAssignmentInfos );
		}

	}

	/**
	 * Reverse of the mapping in setReviewProperties. GROUP_PARTICIPANTS maps back to
	 * GROUP_AND_PARTICIPANTS, and a ReviewAccess not listed gives null.
	 */
	private AccessPolicy fromReviewAccess( ReviewAccess reviewAccess )
	{
		switch( reviewAccess )
		{
			case ANYONE:
				return AccessPolicy.ANYONE;
			case GROUP:
				return AccessPolicy.GROUP;
			case GROUP_OR_PARTICIPANTS:
				return AccessPolicy.GROUP_OR_PARTICIPANTS;
			case GROUP_PARTICIPANTS:
				return AccessPolicy.GROUP_AND_PARTICIPANTS;
			case PARTICIPANTS:
				return AccessPolicy.PARTICIPANTS;
			default:
				return null;
		}
	}

	private ActivityType fromReviewActivityType( ReviewPhaseRequest.ReviewActivityType until )
	{
		// AUTHOR, FILE and POKE map to their ActivityType. A value the switch does not list maps
		// to Any. A null value throws NullPointerException from the switch.
		switch( until )
		{
			case AUTHOR:
				return ActivityType.Author;
			case FILE:
				return ActivityType.File;
			case POKE:
				return ActivityType.Poke;
			default:
				return ActivityType.Any;
		}
	}

	@Override
	public HasDefectId createLineDefect( LineDefectRequest request )
	{
		// Each create-defect method follows one pattern. It converts the location, requires
		// non-empty text and converts the custom fields, then asks the collab service for the
		// defect id. A ServiceException, for example a rejected custom field value, is reported as
		// RequestError with its message.
		HasDefectId defectId = JsonRpcUtils.create( HasDefectId.class );

		try
		{
			defectId.setDefectId( getCollabService().createDefectAt( convertLocation( request ),
			                                                         notEmpty( DEFECT_PROPERTY, request.getComment() ),
			                                                         convertCustomFields( request.getCustomFields() ) ) );
		}
		catch ( ServiceException se )
		{
			returnError("RequestError", se.getMessage());
		}

		return defectId;
	}

	@Override
	public HasDefectId createCoordinateDefect( CoordinateDefectRequest request )
	{
		HasDefectId defectId = JsonRpcUtils.create( HasDefectId.class );

		try
		{
			defectId.setDefectId( getCollabService().createDefectAt( convertLocation( request ),
															notEmpty( DEFECT_PROPERTY, request.getComment() ),
															convertCustomFields( request.getCustomFields() ) ) );
		}
		catch ( ServiceException se )
		{
			returnError("RequestError", se.getMessage());
		}

		return defectId;
	}

	@Override
	public HasDefectId createCellDefect( CellDefectRequest request )
	{
		HasDefectId defectId = JsonRpcUtils.create( HasDefectId.class );

		try
		{
			defectId.setDefectId( getCollabService().createDefectAt( convertLocation( request ),
				notEmpty( DEFECT_PROPERTY, request.getComment() ),
				convertCustomFields( request.getCustomFields() ) ) );
		}
		catch ( ServiceException se )
		{
			returnError("RequestError", se.getMessage());
		}

		return defectId;
	}

	@Override
	public HasDefectId createLabelDefect( LabelDefectRequest request )
	{
		HasDefectId defectId = JsonRpcUtils.create( HasDefectId.class );

		try
		{
			defectId.setDefectId( getCollabService().createDefectAt( convertLocation( request ),
																notEmpty( DEFECT_PROPERTY, request.getComment() ),
																convertCustomFields( request.getCustomFields() ) ) );
		}
		catch ( ServiceException se )
		{
			returnError("RequestError", se.getMessage());
		}

		return defectId;
	}

	@Override
	public HasDefectId createReviewDefect( ReviewDefectRequest request )
	{
		// Review-level defects use the review-location overload of convertLocation, so only the
		// review id is needed.
		HasDefectId defectId = JsonRpcUtils.create( HasDefectId.class );

		try
		{
			defectId.setDefectId( getCollabService().createDefectAt( convertLocation( request ),
																notEmpty( DEFECT_PROPERTY, request.getComment() ),
																convertCustomFields( request.getCustomFields() ) ) );
		}
		catch ( ServiceException se )
		{
			returnError("RequestError", se.getMessage());
		}

		return defectId;
	}

	@Override
	public HasDefectId createOverallDefect( VersionDefectRequest request )
	{
		HasDefectId defectId = JsonRpcUtils.create( HasDefectId.class );

		try
		{
			defectId.setDefectId( getCollabService().createDefectAt( convertLocation( request ),
																notEmpty( DEFECT_PROPERTY, request.getComment() ),
																convertCustomFields( request.getCustomFields() ) ) );
		}
		catch ( ServiceException se )
		{
			returnError("RequestError", se.getMessage());
		}

		return defectId;
	}

	@Override
	public HasDefectId createDefectAtConversation( ConversationDefectRequest request )
	{
		HasDefectId defectId = JsonRpcUtils.create( HasDefectId.class );

		try
		{
			defectId.setDefectId( getCollabService().createDefectAt( convertLocation( request ),
																notEmpty( DEFECT_PROPERTY, request.getComment() ),
																convertCustomFields( request.getCustomFields() ) ) );
		}
		catch ( ServiceException se )
		{
			returnError("RequestError", se.getMessage());
		}

		return defectId;
	}


	@Override
	public void editDefect( EditDefectRequest request )
	{
		// Replaces the defect's text and custom fields through the collab service. The text must
		// not be empty, and an absent custom field list is sent as an empty list.
		getCollabService().updateDefect( notNull( DEFECT_ID_PROPERTY, request.getDefectId() ),
				notEmpty( DEFECT_PROPERTY, request.getComment() ),
				convertCustomFields( request.getCustomFields() ) );
	}

	@Override
	public void deleteDefect( DeleteDefectRequest request )
	{
		// Deletes the defect identified by the required defectId, through the collab service.
		getCollabService().deleteDefect( notNull( DEFECT_ID_PROPERTY, request.getDefectId() ) );
	}

	@Override
	public void markDefect( MarkDefectRequest request )
	{
		// Dispatches on the mark type. EXTERNAL also requires an external name. A null mark type
		// throws NullPointerException from the switch.
		int defectId = notNull( DEFECT_ID_PROPERTY, request.getDefectId() );
		switch( request.getDefectMarkType() )
		{
			case FIXED:
				getCollabService().markDefectFixed( defectId );
				break;
			case OPEN:
				getCollabService().markDefectOpen( defectId );
				break;
			case EXTERNAL:
				getCollabService().markDefectExternal( defectId, notNull( "externalName", request.getExternalName() ) );
				break;
			case NOT_EXTERNAL:
				getCollabService().markDefectNotExternal( defectId );
				break;
			default:
				throw new JsonError( "RequiredValue", "Unknown mark type for request against defect id " + defectId + "." );

		}

	}

    @Override
    public ReviewsFindResponse getReviewsCanUploadChangelists( final ReviewsFindByScmChangelistRequest request )
    {
        // Starts from the reviews to which the actor may upload changelists for this SCM id, then
        // applies the request's filters in order: review id regex, SCM token, and connection
        // parameters. The phase filter comes last, after conversion to ReviewInfo.
        User actor = requireUser();

        List<Review> reviews = actor.getReviewsCanUploadChangelists( request.getScmId() );

        List<ReviewInfo> reviewInfos = ImmutableList.copyOf(
        		Collections2.transform(
        				Collections2.filter( reviews, new Predicate<Review>()
				        {
					        @Override
					        public boolean apply( Review review )
					        {
					        	// ReviewId is a regex string, so 123.* should match 123456
					        	String reviewIdRegex = request.getReviewIdRegex();
					            // String.matches must match the whole id. The pattern "12" does
					            // not match review 123, while "12.*" does.
					            if( !Strings.isNullOrEmpty( reviewIdRegex ) && !review.getId().toString().matches( reviewIdRegex ) )
				                {
					                return false;
				                }

					            ScmToken scmToken = request.getScmToken();
					            // If there is an scmToken specified in the request, then check that.
					            if( scmToken != null )
					            {
						            // Every changelist must have an SCM whose provider name, in
						            // upper case, equals the token's string. One changelist
						            // without an SCM or provider excludes the review. A review
						            // with no changelists passes this check.
						            for( Changelist c : review.getChangelists() )
						            {
						            	if( c.getScm() == null || c.getScm().getProvider() == null || ! c.getScm().getProvider().toUpperCase().equals( scmToken.toString() ) )
						            	{
						            		return false;
						            	}
						            }
					            }

					            List<String> connParams = request.getScmConnectionParameters();
					            // If ScmConnectionParameters were specified, then check them.
					            if( connParams != null && !connParams.isEmpty() )
					            {
					            	for( Changelist c : review.getChangelists() )
					            	{
					            		// All changelists must match the specified connection params
					            		if( c.getScm() != null && c.getScm().getConnectionParams() != null )
						            	{
						            		// Parameters are compared in order and in count. For
						            		// example, [host, repo] against [host, repo, x] fails
						            		// on size, and [repo, host] fails on the first
						            		// element.
						            		List<String> theseParams = c.getScm().getConnectionParams().asList();
						            		if( theseParams.size() != connParams.size() )
						            		{
						            			return false;
						            		}
						            		for( int i = 0; i < theseParams.size(); i++ )
						            		{
						            			if( ! connParams.get( i ).equals( theseParams.get( i ) ) )
						            			{
						            				return false;
						            			}
						            		}
						            	}
					            		else
					            		{
					            			// if one is null then they must both be null
					            			return false;
					            		}
					            	}
					            }

					            return true;
					        }
				        }
				        ),
					    new Function<Review, ReviewInfo>()
					    {
						    @Override
						    public ReviewInfo apply( Review review )
						    {
							    return ReviewServiceImpl.this.convertReviewToReviewInfo( review );
						    }
					    }
        				)
		);
	    
	    // The phase is compared on the converted ReviewInfo, using the JSON ReviewPhase. A null
	    // phase in the request keeps every review.
	    List<ReviewInfo> filteredReviewInfos = ImmutableList.copyOf(
	    		Collections2.filter( reviewInfos,new Predicate<ReviewInfo>()
        				{
	                        @Override
                            public boolean apply( ReviewInfo review )
                            {
	                        	boolean include = true;
                            	ReviewPhase phase = request.getReviewPhase();

                            	if( phase != null )
                            	{
	                            	if( phase != review.getReviewPhase() )
	                            	{
	                            		include = false;
	                            	}
                            	}
                            	return include;
                            }
        				})
	    );

        ReviewsFindResponse response = JsonRpcUtils.create( ReviewsFindResponse.class );
        response.setReviews( filteredReviewInfos );
        return response;
    }

	@Override
	public void saveAllandClose(CommitDatabaseRequest request) {
		//Tell the engine to commit and close the db.
		if(!request.getAborted()) {
			getEngine().saveAll();
		}
		getEngine().close(!request.getAborted());
	}

	@Override
	public ParticipantResponse getPossibleParticipants(HasGuid request) {
		// The GUID is required and must name an existing group. Otherwise the request is reported
		// as GroupNotFoundError.
		String groupFilterGuid = request.getGuid();
		final Engine engine = getEngine();

		GroupDescription group = engine.groupByGuid(notNull( "guid",groupFilterGuid ));
		if( group == null )
		{
			returnError( "GroupNotFoundError", "The system does not contain a group with guid \"" +groupFilterGuid +  "\"." );
		}

		// An empty query with a limit of 10000 asks for the group's participant dropdown data.
		// Each row is read by position: a user id at index 0 and a full name at index 1. The casts
		// fail if the row holds other types.
		String query = "";
		int maxResults = 10000;
		Object[][] users = engine.getParticipantDropdownData(query, group, maxResults);
		ArrayList<UserInfo> userInfos = Lists.newArrayListWithCapacity( users.length );
		for(Object[] user : users) {
			UserInfo userInfo = JsonRpcUtils.create(UserInfo.class);
			userInfo.setFullName((String) user[1]);
			userInfo.setId((Integer) user[0]);
			userInfos.add(userInfo);
		}

		//Only active review pool groups are included
		Predicate<GroupDescription> include = new Predicate<GroupDescription>()
		{
			@Override
			public boolean apply( GroupDescription group )
			{
				return group.isActive() && group.isReviewPool();
			}
		};

		// The group list is built from every group in the system, de-duplicated by the set, and
		// filtered by the predicate above. It does not depend on the group named in the request.
		Set<GroupDescription> groups = Sets.newHashSet( engine.groupsFind() );
		GroupsList groupsList = getCollabService().buildGroupsList( groups, include );

		ParticipantResponse response = JsonRpcUtils.create( ParticipantResponse.class );
		response.setUserInfos( userInfos );
		GroupListResponse groupListResponse = JsonRpcUtils.create( GroupListResponse.class );
		List<com.welvitro.jsonrpc.group.GroupDescription> groupList = ConvertUtility.getGroupDescriptionList( groupsList );
		groupListResponse.setGroupList( groupList );
		response.setGroupListResponse( groupListResponse );
		return response;
	}

	//Returns the users of up to the last 13 recent assignments, grouped by role.
	@Override
	public RecentParticipantsResponse getRecentParticipants(RecentParticipantRequest request) {
		// A template id of 0 means no template filter and a null GUID means no group filter. The
		// result of groupByGuid is passed on as it is. Each of the recent role and user pairs goes
		// into one list by role, tested in the order moderator, author, reviewer, observer, so a
		// role that answers true to more than one test lands in the first. A role that answers
		// none throws RuntimeException.
		int templateFilterId = request.getTemplateId();
		String groupFilterGuid = request.getGuid();

		Engine engine = getEngine();
		User currentUser = getCollabService().requireTicketedUser();
		ReviewTemplate templateFilter = templateFilterId == 0  ? null : engine.loadEngineObjectById(ReviewTemplate.class, templateFilterId );
		GroupDescription groupFilter = groupFilterGuid == null ? null : engine.groupByGuid(groupFilterGuid);

		List<Pair<com.welvitro.ccollab.datamodel.Role, User>> recentAssignments =
				engine.assignmentsRecent( 13, currentUser, templateFilter, groupFilter );

		ArrayList<UserInfo> moderators = Lists.newArrayListWithCapacity(recentAssignments.size());
		ArrayList<UserInfo> authors =  Lists.newArrayListWithCapacity(recentAssignments.size());
		ArrayList<UserInfo> reviewers =  Lists.newArrayListWithCapacity(recentAssignments.size());
		ArrayList<UserInfo> observers =  Lists.newArrayListWithCapacity(recentAssignments.size());

		for( Pair<com.welvitro.ccollab.datamodel.Role, User> assignment : recentAssignments )
		{
			com.welvitro.ccollab.datamodel.Role role = assignment.getA();
			DMUser user = ServerDMFactory.newUser( assignment.getB() );
			UserInfo userInfo = JsonRpcUtils.create(UserInfo.class);
			userInfo.setFullName( user.getDisplayName() );
			userInfo.setId( user.getId() );
			if(role.isModerator()) {
				moderators.add(userInfo);
			} else if(role.isAuthor()){
				authors.add(userInfo);
			} else if(role.isReviewer()){
				reviewers.add(userInfo);
			}else if(role.isObserver()){
				observers.add(userInfo);
			} else {
				throw new RuntimeException("Unrecognized role type: "+role); //Shouldn't get down here
			}
		}

		//Now add the users we have gathered into the response
		RecentParticipantsResponse response = JsonRpcUtils.create(RecentParticipantsResponse.class);
		response.setModerators(moderators);
		response.setAuthors(authors);
		response.setObervers(observers);
		response.setReviewers(reviewers);

		return response;
	}

	@Override
	public ReviewTemplateResponse getReviewTemplates(ClientBuildRequest request) {
		Engine engine = getEngine();
		User currentUser = getCollabService().requireTicketedUser();
		int clientBuild =  request.getClientBuild();

		// Without support for multiple workflows, only the engine's default template is returned.
		// Otherwise reviewTemplatesFind is called with true and a limit of 1000.
		// ObjectUtils.equals tolerates a user without a default template, so only a template equal
		// to it is flagged as the default.
		List<ReviewTemplate> templates;
		if ( !Product.getFeatures().supportsMultipleWorkflows() ) {
			// we should only use the default template.
			templates = Collections.singletonList( engine.reviewTemplateGetDefault() );
		} else {
			templates = engine.reviewTemplatesFind(true, 1000);
		}
		ReviewTemplate defaultTemplate = currentUser.getDefaultTemplate();
		List<com.welvitro.jsonrpc.review.ReviewTemplate> reviewTemplates = Lists.newArrayListWithCapacity( templates.size() );
		for( ReviewTemplate template : templates ) {
			//Generate the DMReviewTemplate and convert it for the response
			DMReviewTemplate dmReviewTemplate = ServerDMFactory.newReviewTemplate( currentUser,  template,  ObjectUtils.equals( template, defaultTemplate), clientBuild);
			reviewTemplates.add( ConvertUtility.getReviewTemplate( dmReviewTemplate) );
		}

		ReviewTemplateResponse response = JsonRpcUtils.create(ReviewTemplateResponse.class);
		response.setReviewTemplates( reviewTemplates );
		return response;
	}

	@Override
	public ReviewSummary getReviewSummary( ReviewSummaryRequest request )
	{
		// Loads the review for the ticketed user and reports InternalError when it is missing or
		// its content cannot be accessed.
		User currentUser = getCollabService().requireTicketedUser();
		int reviewId = request.getReviewId();
		String clientGuid = request.getClientGuid();
		int clientBuild = request.getClientBuild();
		String updateToken = request.getUpdateToken();
		boolean active = request.getActive();

		Review review = currentUser.getEngine().loadEngineObjectById(Review.class, reviewId);

		if (review == null) {
			returnError( "InternalError", "The review " + reviewId + " does not exist" );
		}

		if (!review.canAccessContent(currentUser)) {
			returnError( "InternalError", "The current user " + currentUser.getDisplayName() + " could not access review " + reviewId );
		}

		// For an active request the user's login license is checked, and the visit is recorded as
		// user activity before the summary is built. A request with active false reads without
		// recording activity.
		if (active) {
			String licenseErrorMsg =
					LicenseManager.checkLicenseForUserLogin( currentUser );
			if ( licenseErrorMsg != null ) {
				returnError( "AuthorizationError", licenseErrorMsg );
			}
			Workflow.registerUserActivity(currentUser, review, "Review Summary");
		}

		// The summary is built with an empty map of SCM consolidation methods and the client's
		// GUID, build and update token. initAfterDeserialize runs on it before conversion to the
		// JSON shape.
		DMReviewSummary dmReviewSummary = new ReviewSummaryServerDMFactory(
				review,
				Collections.<String,com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod>emptyMap(),
				currentUser,
				clientGuid,
				clientBuild,
				updateToken )
				.build();
		dmReviewSummary.initAfterDeserialize();
		return ConvertUtility.getReviewSummary( dmReviewSummary );
	}

	@Override
	public ReviewFile getReviewFile( ReviewFileRequest request )
	{
		// Same loading and access checks as getReviewSummary, plus a version id that must load a
		// version.
		User currentUser = getCollabService().requireTicketedUser();
		int reviewId = request.getReviewId();
		int versionId = request.getVersionId();
		String clientGuid = request.getClientGuid();
		int clientBuild = request.getClientBuild();
		String updateToken = request.getUpdateToken();
		boolean active = request.getActive();

		Review review = currentUser.getEngine().loadEngineObjectById(Review.class, reviewId);

		if (review == null) {
			returnError( "InternalError", "The review " + reviewId + " does not exist" );
		}

		if (!review.canAccessContent(currentUser)) {
			returnError( "InternalError", "The current user " + currentUser.getDisplayName() + " could not access review " + reviewId );
		}

		Version version = currentUser.getEngine().loadEngineObjectById(Version.class, versionId);

		if( version == null )
		{
			returnError( "InternalError", "No file with Version ID " + versionId + " exists" +
					"  in the Review " + reviewId );
		}

		LogicalFileHistory history = null;

		// getCanonicalLogicalFileHistory throws IllegalArgumentException for a version that is not
		// part of the review. It is reported with the bare file name, for example "src/a/B.java"
		// becomes "B.java". The history is resolved before the license check and activity
		// recording.
		try
		{
			history = review.getCanonicalLogicalFileHistory( version );
		}
		catch ( IllegalArgumentException e )
		{
			returnError( "InternalError", FilenameUtils.getName( version.getFilePath() ) + " does not exist in " + review.getDisplayText( false ) );
		}

		if (active) {
			String licenseErrorMsg =
					LicenseManager.checkLicenseForUserLogin( currentUser );
			if ( licenseErrorMsg != null ) {
				returnError( "AuthorizationError", licenseErrorMsg );
			}

			Workflow.registerUserActivity(currentUser, review, "Review File");
		}

		// The file view is built from the user, review, version and its history together with the
		// client's GUID, build and update token, then initialised with initAfterDeserialize and
		// converted for the response.
		DMReviewFile dmReviewFile = new ReviewFileServerDMFactory(
				currentUser,
				review,
				version,
				history,
				clientGuid,
				clientBuild,
				updateToken )
				.build();
		dmReviewFile.initAfterDeserialize();
		return ConvertUtility.getReviewFile( dmReviewFile );
	}
}
