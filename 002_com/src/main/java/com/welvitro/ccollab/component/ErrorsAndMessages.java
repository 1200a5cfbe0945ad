/*
 * Renders three sets of already encoded strings as HTML note bars: errors first, then warnings,
 * then messages. Each string becomes its own bar holding an h2 heading. setErrorsAndMessages has
 * to be called before emit, because emit iterates all three sets.
 */
package com.welvitro.ccollab.component;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.webframework.Component;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class ErrorsAndMessages extends Component
{
   /**
    * The strings are printed without escaping, so they must already be HTML-encoded.
    */
   private Set<String> encodedErrors;
   private Set<String> encodedWarnings;
   private Set<String> encodedMessages;

   public void setErrorsAndMessages( Set<String> encodedErrors, Set<String> encodedWarnings, Set<String> encodedMessages )
   {
      this.encodedErrors = encodedErrors;
      this.encodedWarnings = encodedWarnings;
      this.encodedMessages = encodedMessages;
   }

   @Override
   public String getFingerPrint()
   {
      // Each set's hash code is appended in a fixed order, so two components holding equal sets in
      // the same slots give the same fingerprint.
      return Integer.toString( new HashCodeBuilder()
         .append( encodedErrors )
         .append( encodedWarnings )
         .append( encodedMessages )
         .toHashCode() );
   }

   @Override
   public void emit( HtmlWriter out ) throws IOException, CollabException
   {
      for( String error : encodedErrors )
      {
         CommonHtml.printNoteBarStart( out, CommonHtml.NotebarVariant.ERROR );
         out.print( "<h2>" + error + "</h2><br>" );
         CommonHtml.printNoteBarEnd( out );
      }
      for( String warning : encodedWarnings )
      {
         CommonHtml.printNoteBarStart( out, CommonHtml.NotebarVariant.WARNING );
         out.print( "<h2>" + warning + "</h2><br>" );
         CommonHtml.printNoteBarEnd( out );
      }
      for( String message : encodedMessages )
      {
         CommonHtml.printNoteBarStart( out, CommonHtml.NotebarVariant.MESSAGE );
         out.print( "<h2>" + message + "</h2><br>" );
         CommonHtml.printNoteBarEnd( out );
      }
   }
}
