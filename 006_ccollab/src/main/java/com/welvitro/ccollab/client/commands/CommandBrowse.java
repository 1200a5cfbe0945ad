/*
 * Opens a browser at the server's entry page, or at one review when a review option is given. The
 * legacy path resolves the review through IReviewRef and the data model. The JSON path reads the
 * option text itself: "last", "ask" or an integer id. It then looks the review up with a single
 * findReviewById request sent as a batch.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.CommandLineClient;
import com.welvitro.ccollab.client.commands.argrefs.IReviewRef;
import com.welvitro.ccollab.client.commands.argrefs.ReviewSuggestorFactory;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.jsonrpc.ReviewService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.ReviewFindByIdRequest;
import com.welvitro.jsonrpc.review.ReviewInfo;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandBrowse extends Command {

    public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
            CommandBrowse.class, "browse",
            "Launch a browser to the " + Product.current.getProductName() + " Server homepage",
            null);

    /**
     * Null when the option is not given, which selects the homepage branch on both paths.
     */
    private IReviewRef review;

    @ValidateBean.Optional
    @ValidateBean.Description(value = "Must be either an integer review-id, 'ask', or 'last'")
    public void setReview(IReviewRef review) {
        this.review = review;
    }

    public IReviewRef getReview() {
        return review;
    }

    @Override
    protected void execute(IProgressMonitor monitor) throws CollabClientException {
        final CommandLineClient client = (CommandLineClient) getClient();

        if (this.review != null) {
            // resolve must come before getReview; the upload review suggestor is passed to it as
            // the source of suggestions.
            this.review.resolve(this.getClient(), null, false, ReviewSuggestorFactory.createUploadReviewSuggestor(this));

            final Review reviewObj = this.review.getReview(getCurrentUser(), monitor);
            // The review's own engine is used to open it rather than one held by this command.
            client.openReview(reviewObj.getEngine(), reviewObj.getId());
        } else {
            client.openBrowser(getGlobalOptions().getUrl() + "/go?cmdline=1");
        }

    }

    @Override
    protected void executeJson(IProgressMonitor monitor) throws CollabClientException {
        final CommandLineClient client = (CommandLineClient) getClient();

        if (this.review != null) {
            String reviewIdStr = this.review.asString();
            // Stays -1 until one of the branches below assigns it; an "ask" answer that is not an
            // integer ends the command without a lookup.
            int reviewId = -1;
            // The keywords are matched without regard to case, so "LAST" and "Ask" work too.
            if (reviewIdStr.equalsIgnoreCase("last")) {
                reviewId = ConfigUtils.getLastReview();
            } else if (reviewIdStr.equalsIgnoreCase("ask")) {
                try {
                    // The answer is parsed as is, so " 42" with a space fails parseInt and takes
                    // the catch branch.
                    String clientReviewId = client.askUser("Review ID?", "");
                    reviewId = Integer.parseInt(clientReviewId);
                } catch (NumberFormatException nfe) {
                    System.err.println("Sorry, that does not seem to be a valid integer.");
                    return;
                }
            } else {
                // Any other text is taken as the id, so "42" gives 42; a non-integer throws
                // NumberFormatException, which is not caught here.
                reviewId = Integer.parseInt(reviewIdStr);
            }

            // The lookup is made through a service bound to this batch, and sendBatch is called
            // before reviewInfo is handed to openReview.
            final BatchRequest batch = createBatchRequest();
            final ReviewService reviewSvc = JsonRpcUtils.create(ReviewService.class, batch);
            final ReviewFindByIdRequest request = JsonRpcUtils.create(ReviewFindByIdRequest.class);
            request.setReviewId(reviewId);
            final ReviewInfo reviewInfo = reviewSvc.findReviewById(request);
            sendBatch(batch);

            client.openReview(reviewInfo);
        } else {
            client.openBrowser(getGlobalOptions().getUrl() + "/go?cmdline=1");
        }

    }

}
