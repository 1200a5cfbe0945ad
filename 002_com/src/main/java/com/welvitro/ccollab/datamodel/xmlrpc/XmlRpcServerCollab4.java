/*
 * Serves remote XML-RPC calls against the data-model engine of the signed-in user. The static
 * factory wraps an instance in a dynamic proxy, which converts incoming arguments and outgoing
 * results for the client's build and unwraps reflective exceptions. Most operations first check
 * that the database is compatible, then load entities by id, delegate to the engine, a review or
 * Workflow, and flatten the results into Hashtables, Vectors or plain ids for transport. Failures
 * are reported in three ways: as zero ids, as false, or as message strings where "" means success.
 * The client build number also changes how some data is encoded.
 */
package com.welvitro.ccollab.datamodel.xmlrpc;

import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.GroupSyncException;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.collections.Pair;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.XmlRpcUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.xml.sax.InputSource;

/**
 * Remote endpoint; callers should obtain it through create so that argument and result conversion
 * is applied around every interface call.
 */
public class XmlRpcServerCollab4 implements IXmlRpcCollab4 {
    private static final Log LOG = LogFactory.getLog( XmlRpcServerCollab4.class );

    /**
     * Name sent by clients for phases; when it cannot be loaded as a class, phases are built from
     * the Phase enum instead of the engine.
     */
    private static final String PHASE_DATA_CLASS = "com.welvitro.ccollab.datamodel.PhaseData";
    /**
     * Generic create, save and delete refuse this class name, so login tickets cannot be changed
     * over this interface.
     */
    private static final String LOGIN_TICKET_DATA_CLASS = "com.welvitro.ccollab.datamodel.LoginTicketData";

    /**
     * Taken from the current user at construction; every engine call goes through it.
     */
    private final Engine engine;
    /**
     * Passed to group synchronisation as the user performing the sync.
     */
    private final User currentUser;

    /**
     * Build number of the calling client; it decides whether UTC date conversion is applied and
     * how tree-selection metadata types are reported.
     */
    private final int clientBuild;

    /**
     * Builds the proxy that remote calls actually hit; each call on the returned interface passes
     * through the handler below before reaching the delegate.
     */
    public static IXmlRpcCollab4 create( User currentUser, final int clientBuild ) {
        final XmlRpcServerCollab4 delegate = new XmlRpcServerCollab4( currentUser, clientBuild );
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
                // Arguments are converted before invocation, so the delegate's methods always
                // receive server-side types for clients that send UTC dates.
                args = delegate.convertFromXML( args );
                try {
                    Object result = method.invoke( delegate, args );
                    // Return values are converted using the same client build, so the shape of the
                    // result can differ between client versions.
                    result = XmlRpcUtils.convertToXmlRpc( result, delegate.clientBuild );
                    return result;
                } catch( InvocationTargetException e ) {
                    // Rethrowing the cause gives the remote caller the real exception from the
                    // delegate method, not the reflection wrapper.
                    throw e.getCause();
                }
            }
        };
        // The proxy implements only IXmlRpcCollab4, so only methods declared there can be reached
        // through it.
        return ( IXmlRpcCollab4 )Proxy.newProxyInstance( XmlRpcServerCollab4.class.getClassLoader(),
                new Class[] { IXmlRpcCollab4.class }, handler
        );
    }

    /**
     * Converts the argument array in place and returns the same array; for null input, or for
     * clients without UTC date support, the arguments pass through unchanged.
     */
    private Object[] convertFromXML( Object[] objs ) {
        if( objs != null && XmlRpcUtils.isUtcDateOverXMLSupported( clientBuild ) ) {
            for( int i = 0; i < objs.length; i++ ) {
                objs[ i ] = XmlRpcUtils.convertFromXmlRpc( objs[ i ], clientBuild );
            }
            return objs;
        }

        return objs;
    }

    /**
     * Package-private so that outside code gets the proxied instance from create; the engine is
     * fixed at construction from the user's engine.
     */
    XmlRpcServerCollab4( User currentUser, int clientBuild ) {
        this.currentUser = currentUser;
        this.clientBuild = clientBuild;
        this.engine = currentUser.getEngine();
    }

    /**
     * Reports the running product's build number rather than anything stored in the database, so
     * it does not check the database state.
     */
    public int getServerVersion() {
        return Product.current.getProductBuild();
    }

    @Override
    public Hashtable<String, Object> getLicensedFeatures() {
        return DataModelUtils.getFeatureDictionary( Product.getFeatures() );
    }

    @Override
    public String getExternalUrl() {
        return engine.getExternalUrl();
    }

    @Override
    public int getMinimumJavaClientBuild() {
        return engine.getMinimumJavaClientBuild();
    }

    /**
     * Phases are sent as a two-entry map: the database code under "id" and the display name under
     * "title".
     */
    private void loadMap( Hashtable map, Phase phase ) {
        map.put( "id", phase.getDbCode() );
        map.put( "title", phase.getName() );
    }

    /**
     * Returns an empty Hashtable, not null, when the class name is null, the id is not positive,
     * nothing is found, or the phase code is unknown.
     */
    public Hashtable loadById( String clazz, int id ) {
        checkValidEngine();
        Hashtable data = new Hashtable();
        if( clazz != null && id > 0 ) {
            try {
                IEngineObject<?> obj = engine.loadById( clazz, id );
                if( obj != null ) {
                    dataToMap( obj.getRawData(), data );
                }
            } catch( ClassNotFoundException e ) {
                // Class lookup failure is expected for the phase name, which is resolved from the
                // Phase enum by its database code; other unknown classes just yield the empty map.
                if( PHASE_DATA_CLASS.equals( clazz ) ) {
                    Phase phase = Phase.fromDbCode( id );
                    if( phase != null ) {
                        loadMap( data, phase );
                    }
                }
            }
        }
        return data;
    }

    /**
     * Returns the new object's id, or 0 when the class name or data is null, the class cannot be
     * found, or the engine returns no id.
     */
    public int create( String clazz, Hashtable data ) {
        checkValidEngine();
        if( clazz != null && data != null ) {
            // The login-ticket check runs before the class lookup, so this name is rejected with
            // an exception rather than returning 0.
            if( LOGIN_TICKET_DATA_CLASS.equals( clazz ) ) {
                throw new UnsupportedOperationException("Creating login tickets not supported remotely.");
            }
            try {
                Class javaClass = Class.forName( clazz );
                if( javaClass == null ) {
                    LOG.warn( "Could not find class '" + clazz + "' to create requested object" );
                    return 0;
                }
                Integer id = engine.createFromRemote( javaClass, data );
                if( id == null ) {
                    return 0;
                }
                return id;
            } catch( ClassNotFoundException e ) {
                LOG.warn( "Could not find class '" + clazz + "' to create requested object" );
            }
        }
        return 0;
    }

    /**
     * The target object is found through the "id" entry of the supplied data, which must be an
     * Integer; its raw data is then overwritten from the map and saved.
     */
    public boolean save( String clazz, Hashtable data ) {
        checkValidEngine();
        if( clazz != null && data != null ) {
            if( LOGIN_TICKET_DATA_CLASS.equals( clazz ) ) {
                throw new UnsupportedOperationException("Updating login tickets not supported remotely.");
            }
            try {
                Class javaClass = Class.forName( clazz );
                if( javaClass == null ) {
                    return false;
                }
                IEngineObject obj = engine.loadById( javaClass, ( Integer )data.get( "id" ) );
                if( obj == null ) {
                    return false;
                }
                // Fields are copied from the client's map onto the loaded object, so entries
                // missing from the map depend on how fromMap treats them.
                obj.getRawData().fromMap( data );
                obj.save( true );
                return true;
            } catch( ClassNotFoundException e ) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns false for a null class name, non-positive id, unknown class or missing object; true
     * only after delete has run.
     */
    public boolean delete( String clazz, int id ) {
        checkValidEngine();
        if( clazz != null && id > 0 ) {
            try {
                // This exception is not caught by the ClassNotFoundException handler, so it
                // reaches the caller instead of becoming false.
                if( LOGIN_TICKET_DATA_CLASS.equals( clazz ) ) {
                    throw new UnsupportedOperationException("Deleting login tickets not supported remotely.");
                }
                Class javaClass = Class.forName( clazz );
                if( javaClass == null ) {
                    return false;
                }
                IEngineObject obj = engine.loadById( javaClass, id );
                if( obj == null ) {
                    return false;
                }
                obj.delete();
                return true;
            } catch( ClassNotFoundException e ) {
                return false;
            }
        }
        return false;
    }

    /**
     * Runs a batch of calls in order and returns their results in a Vector of the same length;
     * each call is an array or list whose first element is the method name and whose remaining
     * elements are the arguments.
     */
    @SuppressWarnings( "unchecked" )
    public Vector execMulti( Vector calls ) throws Exception {
        Vector result = new Vector( calls.size() );
        for(Object call : calls) {
            Method method;
            Object[] args;
            if( call instanceof Object[] ) {
                Object[] callArray = ( Object[] )call;
                String methodName = ( String )callArray[ 0 ];
                // Drops the method name, so a call such as ["reviewCreate", "alice", "Fix"]
                // becomes two arguments for a two-parameter method.
                args = ArrayUtils.subarray( callArray, 1, callArray.length );
                method = findMethod( methodName, args );
            } else if( call instanceof List ) {
                List callList = ( List )call;
                String methodName = ( String )callList.get( 0 );
                args = callList.subList( 1, callList.size() ).toArray();
                method = findMethod( methodName, args );
            } else {
                // Any call element that is neither an array nor a list stops the whole batch;
                // results of earlier calls in the batch are not returned.
                throw new AssertionError( "Something doesn't look right" );
            }
            // Nested calls are invoked directly on this instance, not through the proxy's handler,
            // so they get no per-call argument conversion; an exception here ends the batch.
            result.add( method.invoke( this, args ) );
        }
        return result;
    }

    /**
     * Matches on method name and argument count only; argument types are not compared, so the
     * first same-named interface method with that many parameters is chosen.
     */
    static Method findMethod( String methodName, Object[] args ) {
        // Note: we won't officially support polymorphism.
        for( Method candidate : IXmlRpcCollab4.class.getMethods() ) {
            if(candidate.getName().equals( methodName )) {
                // Arity is what separates overloads here: with five arguments, versionCreate
                // resolves to a five-parameter declaration, not the four- or seven-parameter ones.
                if( candidate.getParameterTypes().length != args.length ) {
                    continue;
                }
                return candidate;
            }
        }
        // Thrown when no interface method has both that name and that number of parameters.
        throw new IllegalArgumentException();
    }

    /**
     * Returns one Hashtable per object found for the given ids, or null when the class is unknown
     * and is not the phase name.
     */
    public Vector queryObjectsByIds( String clazz, Vector ids ) {
        checkValidEngine();
        try {
            Class javaClass = Class.forName( clazz );
            if( javaClass == null ) {
                engine.getLog().error( "Could not instantiate class for query: " + clazz );
                return null;
            }
            return getVector( engine.queryObjectsByIds( javaClass, ids ) );
        } catch( ClassNotFoundException e ) {
            // For phases, only those whose database code is contained in ids are returned; for
            // example ids [1, 3] yields maps for the phases with codes 1 and 3, and the ids must
            // be Integers for contains to match.
            if( PHASE_DATA_CLASS.equals( clazz ) ) {
                Vector vector = new Vector( Phase.values().length );
                for( Phase phase : Phase.values() ) {
                    if( ids.contains( phase.getDbCode() ) ) {
                        Hashtable<String, Object> map = new Hashtable<String, Object>();
                        loadMap( map, phase );
                        vector.add( map );
                    }
                }
                return vector;
            }
            engine.getLog().error( "Could not instantiate class for query: " + clazz, e );
            return null;
        }
    }

    /**
     * Returns matching objects as Hashtables, capped by maxResults in the engine query; null is
     * returned for null arguments or an unknown class, after logging.
     */
    public Vector queryObjectsSimple( String clazz, Hashtable criteria, int maxResults ) {
        checkValidEngine();
        if( clazz != null && criteria != null ) {
            try {
                Class javaClass = Class.forName( clazz );
                if( javaClass == null ) {
                    engine.getLog().error( "Could not instantiate class for query: " + clazz );
                    return null;
                }
                return getVector( engine.queryObjectsSimple( javaClass, criteria, maxResults ) );
            } catch( ClassNotFoundException e ) {
                // The phase branch ignores criteria and maxResults and returns every Phase value.
                if( PHASE_DATA_CLASS.equals( clazz ) ) {
                    Vector vector = new Vector( Phase.values().length );
                    for( Phase phase : Phase.values() ) {
                        Hashtable map = new Hashtable();
                        loadMap( map, phase );
                        vector.add( map );
                    }
                    return vector;
                }
                engine.getLog().error( "Could not instantiate class for query: " + clazz, e );
                return null;
            }

        }
        engine.getLog().error( "queryObjectsSimple called with null value.  Class: " +
                clazz + "  Criteria:  " + criteria );
        return null;
    }

    public int getSystemAdministratorId() {
        checkValidEngine();
        return engine.userGetSystem().getId();
    }

    /**
     * An unknown user gives an empty Vector rather than an error.
     */
    @SuppressWarnings( "unchecked" )
    public Vector actionItemsGet( int userId ) {
        checkValidEngine();
        User user = engine.loadEngineObjectById( User.class, userId );
        if( user == null ) {
            return new Vector();
        }
        return getVector( user.getActionItems() );
    }

    /**
     * Returns ids, not full objects, of the reviews the user may add the given SCM changelist to;
     * an unknown user gives an empty Vector.
     */
    @SuppressWarnings( "unchecked" )
    public Vector reviewsCanUploadChangelists( int userId, String scmChangelistId ) {
        checkValidEngine();
        User user = engine.loadEngineObjectById( User.class, userId );
        if( user == null ) {
            return new Vector();
        }
        return getVectorOfIds( user.getReviewsCanUploadChangelists( scmChangelistId ) );
    }

    public boolean upgradeDataStore( boolean fromScratch ) throws Exception {
        checkValidEngine();
        return engine.upgradeDataStore( fromScratch );
    }

    /**
     * Each element of the result is a two-element Vector of role id then user id, for example [3,
     * 42] for role 3 held by user 42.
     */
    @SuppressWarnings( { "unchecked", "RedundantCast" } )
    public Vector assignmentsRecentIds( int maxResults, int userId, int templateId, int groupId ) {
        checkValidEngine();
        List<Pair<Role, User>> objs = engine.assignmentsRecent(
                maxResults, engine.loadEngineObjectById( User.class, userId ),
                engine.loadEngineObjectById( ReviewTemplate.class, templateId ),
                engine.loadEngineObjectById( GroupDescription.class, groupId ) );

        Vector result = new Vector( objs.size() );
        for(Pair<Role, User> assignment : objs) {
            Vector el = new Vector( 2 );
            el.add( assignment.getA().getId() );
            el.add( assignment.getB().getId() );
            result.add( el );
        }
        return result;
    }

    /**
     * Same as the seven-argument overload but without a host identifier; the new changelist's id
     * is returned, or 0 if none was created.
     */
    @Deprecated
    public int changelistCreate( String scmIdentifier,
                                 int scmId, String localGuid, Date date, String author, String comment ) {
        checkValidEngine();
        return getId( engine.changelistCreate( scmIdentifier,
                engine.loadEngineObjectById( Scm.class, scmId ),
                localGuid, date, author, comment ) );
    }

    public int changelistCreate( String scmIdentifier,
                                 int scmId, String localGuid, Date date, String author, String comment, String hostGuid ) {
        checkValidEngine();
        return getId( engine.changelistCreate( scmIdentifier,
                engine.loadEngineObjectById( Scm.class, scmId ),
                localGuid, date, author, comment, hostGuid ) );

    }

    /**
     * Success is reported as "" and a DataModelException as its message, so callers check the
     * string instead of catching an exception.
     */
    public String changelistScmIdentifierUpdate( Integer exemplarScmId, String oldScmId, String newScmId ) {
        checkValidEngine();
        try {
            engine.changelistScmIdentifierUpdate(
                    engine.loadEngineObjectById( Scm.class, exemplarScmId ),
                    oldScmId, newScmId
            );
            return "";
        } catch( DataModelException dme ) {
            return dme.getMessage();
        }
    }

    /**
     * The creator is given as a login name and resolved with userByLogin; the review id, or 0, is
     * returned.
     */
    public int reviewCreate( String creator, String title ) {
        checkValidEngine();
        return getId( engine.reviewCreate( engine.userByLogin( creator ), title ) );
    }

    /**
     * Always returns true once the engine call completes; a failure can only surface as an
     * exception.
     */
    public boolean notificationCreate( Hashtable initializationData ) {
        checkValidEngine();
        engine.notificationCreate( initializationData );
        return true;
    }

    public int userCreate( String login ) {
        checkValidEngine();
        return getId( engine.userCreate( login ) );
    }

    public int groupCreateAdmin( String guid ) {
        checkValidEngine();
        return getId( engine.groupCreateAdmin( guid ) );
    }

    public int groupCreateSync( String guid ) {
        checkValidEngine();
        return getId( engine.groupCreateSync( guid ) );
    }

    /**
     * Both ends of the membership are group descriptions loaded by id; true is returned once the
     * engine call returns without throwing.
     */
    public boolean groupMemberAdd( int parentId, int childId ) {
        checkValidEngine();
        engine.groupMemberAdd(
                engine.loadEngineObjectById( GroupDescription.class, parentId ),
                engine.loadEngineObjectById( GroupDescription.class, childId ) );
        return true;
    }

    public boolean groupMemberRemove( int parentId, int childId ) {
        checkValidEngine();
        engine.groupMemberRemove(
                engine.loadEngineObjectById( GroupDescription.class, parentId ),
                engine.loadEngineObjectById( GroupDescription.class, childId ) );
        return true;
    }

    public boolean groupCanBeAssociatedWithReviewByUser( int userId, int groupId ) {
        checkValidEngine();
        return engine.groupCanBeAssociatedWithReviewByUser( engine.loadEngineObjectById( User.class, userId ),
                engine.loadEngineObjectById( GroupDescription.class, groupId ) );
    }

    /**
     * The XML document arrives as raw bytes and is parsed from an in-memory stream; a
     * GroupSyncException is logged and its message returned, while "" means the sync completed.
     */
    public String groupSync( byte[] syncXml, boolean deleteGroups, boolean createUsers ) {
        checkValidEngine();
        try {
            engine.groupSync(
                    new InputSource( new ByteArrayInputStream( syncXml ) ), deleteGroups, createUsers, currentUser );
            return "";
        } catch( GroupSyncException e ) {
            LOG.warn( e );
            return e.getMessage();
        }
    }

    /**
     * Items can only be set on drop-down style fields; the engine's own result string is passed
     * through, while a missing field or another type yields an explanatory message.
     */
    public String metaDataSetSelectItems( int metaDataFieldId, Vector<String> itemTitles ) {
        checkValidEngine();
        MetaDataDescription desc = engine.loadEngineObjectById( MetaDataDescription.class, metaDataFieldId );
        if( desc == null ) {
            return "Invalid meta-data field ID: " + metaDataFieldId;
        }

        switch( desc.getType() ) {
        case SELECTION:
        case TREE_SELECTION:
        case MULTI_SELECTION:
            // The Vector of titles is turned into a String array, using the shared empty array
            // only as the type hint.
            return engine.metaDataSetSelectItems( desc, itemTitles.toArray( ArrayUtils.EMPTY_STRING_ARRAY ) );
        default:
            return "Invalid meta-data field ID " + metaDataFieldId + " is not of type drop-down-list";
        }
    }

    /**
     * Returns true even when the review does not exist, in which case nothing is added.
     */
    public boolean reviewAddChangelist( int reviewId, int changelistId ) {
        checkValidEngine();
        Review review = engine.loadEngineObjectById( Review.class, reviewId );
        if( review != null ) {
            review.addChangelist( engine.loadEngineObjectById( Changelist.class, changelistId ) );
        }
        return true;
    }

    public boolean reviewAddChangelist( int reviewId, int changelistId, int userId ) {
        checkValidEngine();
        Review review = engine.loadEngineObjectById( Review.class, reviewId );
        if( review != null ) {
            review.addChangelist( engine.loadEngineObjectById( Changelist.class, changelistId ),
                    engine.loadEngineObjectById( User.class, userId ) );
        }
        return true;
    }

    /**
     * Like the shorter overloads, but also passes the acting user and the postCommit flag to the
     * review.
     */
    public boolean reviewAddChangelist( int reviewId, int changelistId, int userId, boolean postCommit ) {
        checkValidEngine();
        Review review = engine.loadEngineObjectById( Review.class, reviewId );
        if( review != null ) {
            review.addChangelist( engine.loadEngineObjectById( Changelist.class, changelistId ),
                    engine.loadEngineObjectById( User.class, userId ), postCommit );
        }
        return true;
    }

    /**
     * Replaces a review's participants as parallel lists, so userIds[k] is given roleIds[k]; ""
     * means success and any other string explains the rejection.
     */
    public String reviewSetAssignments( int reviewId, int actorId, Vector userIds, Vector roleIds ) {
        checkValidEngine();
        Review review = engine.loadEngineObjectById( Review.class, reviewId );
        if( review == null ) {
            return "Invalid review ID: " + reviewId;
        }
        User actor = engine.loadEngineObjectById( User.class, actorId );
        // Permission is checked before the lists are validated, so a forbidden actor gets the
        // permission message even if the lists are malformed.
        String whyCannotModify = review.whyIsNotAllowedToModifyParticipants( actor );
        if( whyCannotModify != null ) {
            return whyCannotModify;
        }
        // For example, userIds [5, 7] with roleIds [2] is rejected here before any ids are loaded.
        if( userIds.size() != roleIds.size() ) {
            return "Invalid list of user/roles: mismatched number of assignments";
        }
        ArrayList assignments = new ArrayList( userIds.size() );
        // Every pair is validated before setAssignments runs, so one bad id returns a message and
        // leaves the review's assignments untouched.
        for( int k = 0; k < userIds.size(); k++ ) {
            User user = engine.loadEngineObjectById( User.class, ( Integer )userIds.get( k ) );
            Role role = engine.loadEngineObjectById( Role.class, ( Integer )roleIds.get( k ) );
            if( user == null ) {
                return "Invalid user ID: " + userIds.get( k );
            } if( role == null ) {
                return "Invalid role ID: " + roleIds.get( k );
            }
            assignments.add( new Review.AssignmentInfo( user, role ) );
        }
        review.setAssignments( actor, assignments );
        return "";
    }

    /**
     * Passes -1 as the SCM configuration id, so the search is not limited by configuration.
     */
    @Deprecated
    public Vector reviewsFind( int maxResults, String title, String scmChangelistName,
                               int creatorId, int phaseId, int groupId ) {
        return reviewsFind( maxResults, title, scmChangelistName, -1, creatorId, phaseId, groupId );
    }

    /**
     * Empty title or changelist name strings are turned into null, which lets clients send "" to
     * mean no filter on that field; the matching reviews are returned as ids.
     */
    public Vector reviewsFind( int maxResults, String title, String scmChangelistName, int scmConfigId,
                               int creatorId, int phaseId, int groupId ) {
        checkValidEngine();
        return getVectorOfIds(
                engine.reviewsFind( maxResults, StringUtils.defaultIfEmpty( title, null ),
                        StringUtils.defaultIfEmpty( scmChangelistName, null ),
                        engine.loadEngineObjectById( ScmConfig.class, scmConfigId ),
                        engine.loadEngineObjectById( User.class, creatorId ),
                        Phase.fromDbCode( phaseId ),
                        engine.loadEngineObjectById( GroupDescription.class, groupId ) ) );
    }

    /**
     * Finds the SCM record for the system token and up to five positional connection settings,
     * creating it if needed as the name says, and returns its id or 0.
     */
    public int scmFindOrCreate( String scmSystemToken, Vector connectionParameters ) {
        checkValidEngine();
        IScmSystem scmSystem = ScmUtils.getScmSystemFromToken( scmSystemToken );

        ScmConnectionParameters cp = new ScmConnectionParameters();
        // Settings map by position to configA to configE; a missing or null entry leaves that
        // setting unset, so ["url", null, "user"] sets only A and C, and entries past the fifth
        // are ignored.
        if( connectionParameters.size() > 0 && connectionParameters.get( 0 ) != null ) {
            cp.setConfigA( ( String )connectionParameters.get( 0 ) );
        }
        if( connectionParameters.size() > 1 && connectionParameters.get( 1 ) != null ) {
            cp.setConfigB( ( String )connectionParameters.get( 1 ) );
        }
        if( connectionParameters.size() > 2 && connectionParameters.get( 2 ) != null ) {
            cp.setConfigC( ( String )connectionParameters.get( 2 ) );
        }
        if( connectionParameters.size() > 3 && connectionParameters.get( 3 ) != null ) {
            cp.setConfigD( ( String )connectionParameters.get( 3 ) );
        }
        if( connectionParameters.size() > 4 && connectionParameters.get( 4 ) != null ) {
            cp.setConfigE( ( String )connectionParameters.get( 4 ) );
        }

        return getId( engine.scmByServerConfiguration( scmSystem, cp ) );
    }

    /**
     * Oldest form: stores an empty local path and an unknown file source; only the first character
     * of versionType is read, so it must be non-empty.
     */
    @Deprecated
    public int versionCreate( int changelistId, String scmFilePath, String scmVersionName, String versionType ) {
        checkValidEngine();
        return getId( engine.versionCreate(
                engine.loadEngineObjectById( Changelist.class, changelistId ), scmFilePath, "", scmVersionName,
                ChangeType.fromCharCode( versionType.charAt( 0 ) ), FileSource.UNKNOWN ) );
    }

    /**
     * Fills in the unknown file source as its one-character code string and forwards to the
     * six-argument form.
     */
    @Deprecated
    public int versionCreate( int changelistId, String scmFilePath, String localFilePath,
                              String scmVersionName, String versionType ) {
        return versionCreate( changelistId, scmFilePath, localFilePath, scmVersionName,
                versionType, FileSource.UNKNOWN.getCharCode().toString() );
    }

    /**
     * Forwards with a commit changelist id of 0.
     */
    @Deprecated
    public int versionCreate( int changelistId, String scmFilePath, String localFilePath,
                              String scmVersionName, String versionType, String localType ) {
        return versionCreate( changelistId, 0, scmFilePath, localFilePath, scmVersionName, versionType, localType );
    }

    /**
     * Both versionType and localType are one-character codes read with charAt(0), so an empty
     * string throws before anything is created.
     */
    public int versionCreate( int changelistId, int changelistCommitId, String scmFilePath, String localFilePath,
                              String scmVersionName, String versionType, String localType ) {
        checkValidEngine();
        return getId( engine.versionCreate(
                engine.loadEngineObjectById( Changelist.class, changelistId ),
                engine.loadEngineObjectById( Changelist.class, changelistCommitId ),
                scmFilePath, localFilePath, scmVersionName,
                ChangeType.fromCharCode( versionType.charAt( 0 ) ), FileSource.fromCharCode( localType.charAt( 0 ) ) ) );
    }

    /**
     * Returns false after logging when the version does not exist or when storing the content
     * throws an IOException.
     */
    public boolean versionSetContent( int versionId, byte[] content ) {
        checkValidEngine();
        Version version = engine.loadEngineObjectById( Version.class, versionId );
        if( version == null ) {
            LOG.error( "Error setting content for Version " + versionId + " - no such Version exists." );
            return false;
        }
        try {
            version.setContent( content );
            return true;
        } catch( IOException e ) {
            LOG.error( "Error setting content for Version " + version.toString() + ": " + e.getMessage(), e );
            return false;
        }
    }

    /**
     * Links the version to content already identified by its MD5 instead of uploading the bytes;
     * false when the version does not exist.
     */
    public boolean versionSetContentByMd5( int versionId, String contentMd5 ) {
        checkValidEngine();
        Version version = engine.loadEngineObjectById( Version.class, versionId );
        if( version != null ) {
            return version.setContentByMd5( contentMd5 );
        }
        return false;
    }

    /**
     * A missing version reports false rather than an error.
     */
    public boolean versionIsDocument( int versionId ) {
        checkValidEngine();
        Version version = engine.loadEngineObjectById( Version.class, versionId );
        return version != null && version.isDocument();
    }

    public boolean versionIsSpreadsheet( int versionId ) {
        checkValidEngine();
        Version version = engine.loadEngineObjectById( Version.class, versionId );
        return version != null && version.isSpreadsheet();
    }

    /**
     * Like the other workflow methods, returns true whenever the call completes; rejection by the
     * workflow reaches the client as an exception through the proxy.
     */
    public boolean workflowChangeReviewPhase( int actorId, int reviewId, int phaseId ) {
        checkValidEngine();
        Workflow.changeReviewPhase(
                engine.loadEngineObjectById( User.class, actorId ),
                engine.loadEngineObjectById( Review.class, reviewId ),
                Phase.fromDbCode( phaseId )
        );
        return true;
    }

    /**
     * The finishReview variants differ only in the ActivityType passed, which selects the activity
     * the review waits for after finishing.
     */
    public boolean workflowFinishReviewUntilAnyActivity( int assignmentId ) {
        checkValidEngine();
        Workflow.finishReview( engine.loadEngineObjectById( Assignment.class, assignmentId ), ActivityType.Any );
        return true;
    }

    public boolean workflowFinishReviewUntilAuthorActivity( int assignmentId ) {
        checkValidEngine();
        Workflow.finishReview( engine.loadEngineObjectById( Assignment.class, assignmentId ), ActivityType.Author );
        return true;
    }

    public boolean workflowFinishReviewUntilFileActivity( int assignmentId ) {
        checkValidEngine();
        Workflow.finishReview( engine.loadEngineObjectById( Assignment.class, assignmentId ), ActivityType.File );
        return true;
    }

    public boolean workflowFinishReviewUntilPoked( int assignmentId ) {
        checkValidEngine();
        Workflow.finishReview( engine.loadEngineObjectById( Assignment.class, assignmentId ), ActivityType.Poke );
        return true;
    }

    /**
     * Kept as another name for waiting on any activity.
     */
    public boolean workflowWaitForResponse( int assignmentId ) {
        return workflowWaitForAnyActivity( assignmentId );
    }

    /**
     * The waitForResponse variants differ only in which ActivityType is waited for: any, author,
     * file or poke.
     */
    public boolean workflowWaitForAnyActivity( int assignmentId ) {
        checkValidEngine();
        Workflow.waitForResponse( engine.loadEngineObjectById( Assignment.class, assignmentId ), ActivityType.Any );
        return true;
    }

    public boolean workflowWaitForAuthorActivity( int assignmentId ) {
        checkValidEngine();
        Workflow.waitForResponse( engine.loadEngineObjectById( Assignment.class, assignmentId ), ActivityType.Author );
        return true;
    }

    public boolean workflowWaitForFileActivity( int assignmentId ) {
        checkValidEngine();
        Workflow.waitForResponse( engine.loadEngineObjectById( Assignment.class, assignmentId ), ActivityType.File );
        return true;
    }

    public boolean workflowWaitForPoke( int assignmentId ) {
        checkValidEngine();
        Workflow.waitForResponse( engine.loadEngineObjectById( Assignment.class, assignmentId ), ActivityType.Poke );
        return true;
    }

    /**
     * The locator code and map are decoded before any entity is loaded, so a bad locator fails
     * before the workflow is touched.
     */
    public boolean workflowAddComment( int reviewId, int userId, int versionId, String locatorTypeCode, Hashtable locatorData, String text ) {
        checkValidEngine();
        ILocator locator = getLocator( locatorTypeCode, locatorData );
        Workflow.addComment(
                engine.loadEngineObjectById( Review.class, reviewId ),
                engine.loadEngineObjectById( User.class, userId ),
                engine.loadEngineObjectById( Version.class, versionId ),
                locator,
                text
        );
        return true;
    }

    public boolean workflowAddCommentAccept( int reviewId, int userId, int versionId, String locatorTypeCode, Hashtable locatorData ) {
        checkValidEngine();
        ILocator locator = getLocator( locatorTypeCode, locatorData );
        Workflow.addCommentAccept(
                engine.loadEngineObjectById( Review.class, reviewId ),
                engine.loadEngineObjectById( User.class, userId ),
                engine.loadEngineObjectById( Version.class, versionId ),
                locator
        );
        return true;
    }

    public boolean workflowAnnotateVersion( int reviewId, int userId, int versionId, String text ) {
        checkValidEngine();
        Workflow.annotateVersion(
                engine.loadEngineObjectById( Review.class, reviewId ),
                engine.loadEngineObjectById( User.class, userId ),
                engine.loadEngineObjectById( Version.class, versionId ),
                text
        );
        return true;
    }

    public boolean workflowMarkConversationRead( int reviewId, int userId, int versionId, String locatorTypeCode, Hashtable locatorData ) {
        checkValidEngine();
        ILocator locator = getLocator( locatorTypeCode, locatorData );
        Workflow.markConversationRead(
                engine.loadEngineObjectById( Review.class, reviewId ),
                engine.loadEngineObjectById( User.class, userId ),
                engine.loadEngineObjectById( Version.class, versionId ),
                locator
        );
        return true;
    }

    /**
     * Adds a defect at a decoded location; metaData is passed through to Workflow unchanged as the
     * client's Hashtable.
     */
    public boolean workflowAddDefect( int reviewId, int userId, int versionId, String locatorTypeCode,
                                      Hashtable locatorData, String text, Hashtable metaData ) {
        checkValidEngine();
        ILocator locator = getLocator( locatorTypeCode, locatorData );
        Workflow.addDefect(
                engine.loadEngineObjectById( Review.class, reviewId ),
                engine.loadEngineObjectById( User.class, userId ),
                engine.loadEngineObjectById( Version.class, versionId ),
                locator, text, metaData );
        return true;
    }

    public boolean workflowChangeDefect( int userId, int defectId, String text, Hashtable metaData ) {
        checkValidEngine();
        Workflow.changeDefect(
                engine.loadEngineObjectById( User.class, userId ),
                engine.loadEngineObjectById( Defect.class, defectId ),
                text, metaData );
        return true;
    }

    public boolean workflowMarkDefectFixed( int userId, int defectId ) {
        checkValidEngine();
        Workflow.markDefectFixed(
                engine.loadEngineObjectById( User.class, userId ),
                engine.loadEngineObjectById( Defect.class, defectId ) );
        return true;
    }

    public boolean workflowMarkDefectOpen( int userId, int defectId ) {
        checkValidEngine();
        Workflow.markDefectOpen(
                engine.loadEngineObjectById( User.class, userId ),
                engine.loadEngineObjectById( Defect.class, defectId ) );
        return true;
    }

    public boolean workflowMarkDefectExternal( int userId, int defectId, String externalName ) {
        checkValidEngine();
        Workflow.markDefectExternal(
                engine.loadEngineObjectById( User.class, userId ),
                engine.loadEngineObjectById( Defect.class, defectId ),
                externalName );
        return true;
    }

    public boolean workflowMarkDefectNotExternal( int userId, int defectId ) {
        checkValidEngine();
        Workflow.markDefectNotExternal(
                engine.loadEngineObjectById( User.class, userId ),
                engine.loadEngineObjectById( Defect.class, defectId ) );
        return true;
    }

    public boolean workflowDeleteDefect( int userId, int defectId ) {
        checkValidEngine();
        Workflow.deleteDefect(
                engine.loadEngineObjectById( User.class, userId ),
                engine.loadEngineObjectById( Defect.class, defectId ) );
        return true;
    }

    /**
     * Sets up the large-object store; unlike most methods it does not check the database state
     * first.
     */
    public boolean lobInitialize() throws IOException {
        engine.getLargeObjectStore().initialize();
        return true;
    }

    /**
     * Large objects are addressed by the MD5 string supplied by the caller.
     */
    public boolean lobDelete( String md5 ) throws IOException {
        checkValidEngine();
        engine.getLargeObjectStore().delete( md5 );
        return true;
    }

    public boolean lobExists( String md5 ) throws IOException {
        checkValidEngine();
        return engine.getLargeObjectStore().exists( md5 );
    }

    /**
     * A missing object yields an empty array instead of null; the stream is closed in finally even
     * if reading it fails.
     */
    public byte[] lobLoad( String md5 ) throws IOException {
        checkValidEngine();
        InputStream stream = null;
        try {
            stream = engine.getLargeObjectStore().load( md5 );
            if( stream == null ) {
                return new byte[0];
            }
            return IOUtils.toByteArray( stream );
        } finally {
            if( stream != null ) {
                stream.close();
            }
        }
    }

    /**
     * The byte array is wrapped in an in-memory stream, and a no-op progress monitor is passed
     * because progress cannot be reported to the remote client.
     */
    public boolean lobSave( String md5, byte[] data ) throws IOException {
        checkValidEngine();
        engine.getLargeObjectStore().save(
                md5, new ByteArrayInputStream( data ), new NullProgressMonitor()
        );
        return true;
    }

    /**
     * Copies the engine's path list into a Vector for transport.
     */
    @Override
    public Vector reviewGetLocalFilePaths(final int reviewId, final String hostGuid ) {
        checkValidEngine();
        final Review review = engine.loadEngineObjectById( Review.class, reviewId );
        final List<String> localPaths = engine.reviewLocalFilePaths( review, hostGuid );
        return new Vector( localPaths );
    }

    /**
     * The create methods from here on pass raw ids and strings straight to the engine and return
     * the created object's id through getId, or 0.
     */
    public int jiraAssignmentCreate( int userId, int reviewId, int issueId, String issueKey, int remoteSystemId ) {
        checkValidEngine();
        return getId( engine.jiraAssignmentCreate( userId, reviewId, issueId, issueKey, remoteSystemId ) );
    }

    public int userVersionActionCreate( int userId, int reviewId, int versionId ) {
        checkValidEngine();
        return getId( engine.userVersionActionCreate( userId, reviewId, versionId ) );
    }

    public int remoteSystemCreate( String token, String title, String config ) {
        checkValidEngine();
        return getId( engine.remoteSystemCreate( token, title, config ) );
    }

    public int gitHubRelationCreate( int reviewId, int pullReqNum, int remoteSystemId, String ref ) {
        checkValidEngine();
        return getId( engine.gitHubRelationCreate( reviewId, pullReqNum, remoteSystemId, ref ) );
    }

    public int licenseCountReachedCreate( int userId ) {
        checkValidEngine();
        return getId( engine.licenseCountReachedCreate( userId ) );
    }

    /**
     * Run first by most operations, so a database that needs upgrading or is unreachable stops a
     * request with a DataModelException before any data is read or written.
     */
    private void checkValidEngine() {
        if( !engine.getDatabaseCondition().isDataModelCompatible() ) {
            throw new DataModelException(
                    "Server requires database update, or database is unavailable.  Notify your administrator for assistance." );
        }
    }

    /**
     * Maps null objects, null ids and non-positive ids to 0, which clients treat as no object.
     */
    private int getId( IEngineObject obj ) {
        if( obj == null || obj.getId() == null || obj.getId() <= 0 ) {
            return 0;
        } else {
            return obj.getId();
        }
    }

    /**
     * A null object becomes an empty Hashtable, so lists converted by getVector never contain null
     * entries.
     */
    @SuppressWarnings( "unchecked" )
    private Hashtable getHashtable( IEngineObject obj ) {
        Hashtable hash = new Hashtable();
        if( obj != null ) {
            dataToMap( obj.getRawData(), hash );
        }
        return hash;
    }

    /**
     * Keeps the order of the input list and converts each object to a full Hashtable.
     */
    @SuppressWarnings( { "unchecked" } )
    private Vector getVector( List<? extends IEngineObject<?>> objs ) {
        Vector vector = new Vector( objs.size() );
        for(IEngineObject<?> obj : objs) {
            vector.add( getHashtable( obj ) );
        }
        return vector;
    }

    /**
     * Only the ids are sent, in the same order as the input list.
     */
    @SuppressWarnings( { "unchecked" } )
    private Vector getVectorOfIds( List<? extends IEngineObject<?>> objs ) {
        Vector vector = new Vector( objs.size() );
        for(IEngineObject<?> obj : objs) {
            vector.add( obj.getId() );
        }
        return vector;
    }

    /**
     * Serialises raw data into the map, then adjusts it for older clients.
     */
    @SuppressWarnings( { "unchecked" } )
    private void dataToMap( DataObjectBase<?, ?> data, Hashtable map ) {
        data.toMap( map );
        // Clients with a build below 7006 see tree-selection metadata fields as plain selection;
        // for clientBuild 7005 and a field of type tree-selection, the map's "type" is replaced
        // with the selection code.
        if( clientBuild < 7006 && MetaDataDescription.DATA_CLASS.isInstance( data ) &&
                MetaDataDescription.Type.TREE_SELECTION.getDatabaseChar().equals( map.get( "type" ) ) ) {
            map.put( "type", MetaDataDescription.Type.SELECTION.getDatabaseChar() );
        }
    }

    /**
     * The first character of the type code selects the LocatorType; the map is then decoded
     * according to that type, so an empty code throws before decoding.
     */
    protected static ILocator getLocator( String locatorTypeCode, Hashtable locatorData ) {
        LocatorType locatorType = LocatorType.getFromCode( locatorTypeCode.charAt( 0 ) );
        return LocatorXmlRpcCodec.decodeMap( locatorType, locatorData );
    }

    private static final Class charClass = Character.class;

    /**
     * Resolves both ids to entities and returns the engine's answer on whether the user can see
     * reviews through that group.
     */
    public boolean userCanAccessReviewsByGroup( int userId, int groupId ) {
        checkValidEngine();
        return engine.userCanAccessReviewsByGroup( engine.loadEngineObjectById( User.class, userId ),
                engine.loadEngineObjectById( GroupDescription.class, groupId ) );
    }
}
