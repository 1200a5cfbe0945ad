/*
 * Moves a review from the planning phase to the annotating phase, either through the SOAP client
 * or as a JSON-RPC batch call. The Review overload delegates to the id-based overload, then
 * reports the new phase on the monitor. SOAP faults from servers lacking the operation become an
 * incompatible-version error, and service errors become invalid-input errors.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientIncompatibleVersionException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.jsonrpc.ReviewService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.MoveReviewToAnnotatePhaseRequest;

import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandReviewAnnotate extends AbstractExistingReviewCommand
{
    /**
     * Registers the command under the name "annotate"; the description text is built from the
     * Phase display names.
     */
    public static final ICommandDescriptor DESCRIPTOR=new SimpleCommandDescriptor( CommandReviewAnnotate.class, "annotate","Move a review from "+Phase.PLANNING.getName()+" to "+Phase.ANNOTATING.getName() );

    @Override
    protected void execute( Review review, IProgressMonitor monitor ) throws CollabClientException
    {
        execute( review.getId(), monitor );

        monitor.subTask( review.getDisplayText( false ) + " is now in the '" + Phase.ANNOTATING.getName() + "' Phase" );
    }

    protected void execute( int reviewID, IProgressMonitor monitor ) throws CollabClientException
    {
        try
        {
            getSoapClient().startAnnotatingPhase( reviewID );

        }
        catch( SOAPFaultException e )
        {
            // A fault naming the unrecognized operation means the server predates the annotating
            // phase; any other SOAP fault is rethrown unchanged.
            if( StringUtils.contains( e.getMessage(), "startAnnotatingPhase was not recognized" ) )
                throw new CollabClientIncompatibleVersionException( CollabClientServerConnectivityException.ConnectionErrorType.OLD_SERVER, "Your server does not support the " + Phase.ANNOTATING.getName() + " phase.  Install a client compatible with your server." );
            else
                throw e;
        }
        catch( ServiceException e )
        {
            // Only the service message is kept, rethrown as an invalid-input error for the user.
            throw new CollabClientInvalidInputException( e.getMessage() );
        }
    }

    @Override
    protected int executeJson( Integer reviewID, IProgressMonitor monitor ) throws CollabClientException
    {
        BatchRequest batch = createBatchRequest();
        // The proxy is bound to the batch, and the move request reaches the server through
        // sendBatch below.
        ReviewService reviewSvc = JsonRpcUtils.create( ReviewService.class, batch );
        MoveReviewToAnnotatePhaseRequest req = JsonRpcUtils.create( MoveReviewToAnnotatePhaseRequest.class );
        req.setReviewId( reviewID );
        reviewSvc.moveReviewToAnnotatePhase( req );
        sendBatch( batch );

        monitor.subTask( "Review #" + reviewID + " moved to annotate phase" );
        monitor.done();

        // Returns the same id it was given; the review is not reloaded.
        return reviewID;
    }
}
