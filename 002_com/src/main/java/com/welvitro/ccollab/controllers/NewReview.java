/*
 * Permanently redirects to a review summary when the reviewid page state names one, and to the
 * dashboard otherwise.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.webframework.PermanentRedirectController;

import java.net.URI;

/**
 * Controller class for the "New Review" web page
 */
@Deprecated
public class NewReview extends PermanentRedirectController
{

   @Override
   protected URI getRedirect()
   {
      int reviewId = registerPageStateInteger("reviewid", -1);

      URI redirect;

      // Only the default -1 selects the dashboard; any other value, including 0, goes to the
      // review summary.
      if (reviewId == -1)
      {
         redirect = WebUi.getDashboard();
      }
      else
      {
         redirect = WebUi.getReviewSummary(reviewId);
      }
      return redirect;
   }
}
