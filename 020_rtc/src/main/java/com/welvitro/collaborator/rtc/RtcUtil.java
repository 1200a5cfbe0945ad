/*
 * Builds the browser link to a review's display page from the server's external URL.
 */
package com.welvitro.collaborator.rtc;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.util.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Contains various utilities
 */
public class RtcUtil
{
   /**
    * Joins the base URL with the go endpoint and URL-encoded page and reviewid parameters; a base
    * ending in /collab/ with review id 42 gives .../collab/go?page=ReviewDisplay&reviewid=42.
    */
   public static URI computeReviewURI( ReviewInfo review, URL externalURL ) throws CollabClientException
   {
      StringBuilder b = new StringBuilder();
      String urlStr = "";
      if (externalURL != null) {
         // Only one trailing slash is removed so the appended /go is not doubled; a null URL
         // leaves the prefix empty and yields a relative /go?... URI.
         urlStr = externalURL.toString().replaceAll("/$", "");
      }
      b.append(urlStr).append("/go?");

      b.append( Strings.urlEncode("page") ).append( '=' ).append( Strings.urlEncode("ReviewDisplay") );
      b.append( "&" ).append( Strings.urlEncode("reviewid") ).append( '=' ).append( Strings.urlEncode(review.getReviewId().toString()) );

      try
      {
         return new URI( b.toString() );
      }
      catch( URISyntaxException e )
      {
         throw new CollabClientException( "Unexpectedly Malformed URI", e );
      }
   }


}
