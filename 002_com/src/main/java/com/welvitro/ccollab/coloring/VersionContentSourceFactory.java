/*
 * Reads a version's stored content as text and wraps it as an IContentSource for coloring, with a
 * file type chosen from the path. With a charset the bytes are decoded in it; without one,
 * MultiEncodingReader picks the decoding. Failures never throw: they return a fixed banner text
 * instead, one for missing content and one naming the charset that could not decode it.
 */
package com.welvitro.ccollab.coloring;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.filetypes.FileTypeBase;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.coloring.ContentSourceString;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.io.MultiEncodingReader;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;

public class VersionContentSourceFactory
{
   public static IContentSource createContentSource( Version version, Charset charset )
   {
      FileTypeBase fileType = FileTypeUtils.getFileTypeByFileName( version.getFilePath() );
      return new ContentSourceString( fileType, getContentAsString( version, charset ), charset );
   }

   public static String getContentAsString( Version version, Charset charset )
   {
      // A null version, a null stream or any read failure all give the same unavailable banner, so
      // the result can always be shown as text.
      if( null == version )
      {
         return CONTENT_UNAVAILABLE;
      }

      if( null != charset )
      {
         InputStream contentStream = null;
         InputStreamReader reader = null;
         try
         {
            contentStream = version.getContentStream();
            if( contentStream == null )
            {
               return CONTENT_UNAVAILABLE;
            }
            reader = new InputStreamReader( contentStream, charset );
            return IOUtils.toString( reader );
         }
         catch( CharConversionException cce )
         {
            return MessageFormat.format( INVALID_CHARSET_FORMAT, charset.name() );
         }
         catch( CharacterCodingException cce )
         {
            return MessageFormat.format( INVALID_CHARSET_FORMAT, charset.name() );
         }
         catch( IOException ioe )
         {
            return CONTENT_UNAVAILABLE;
         }
         finally
         {
            // Closed quietly so that a failure on close cannot replace the text already being
            // returned.
            IOUtils.closeQuietly( contentStream );
            IOUtils.closeQuietly( reader );
         }
      }
      else try
      {
         String result = MultiEncodingReader.convertToString( version.getContentStream(), true );
         if( result != null )
         {
            return result;
         }
         else
         {
            return CONTENT_UNAVAILABLE;
         }
      }
      catch( IOException e )
      {
         return CONTENT_UNAVAILABLE;
      }
   }

   private static final String CONTENT_UNAVAILABLE
      = "*********\nContent unavailable.\nThis content may have been archived by the " + Product.current.getProductName()
      + " administrator.\n*********";
   private static final String INVALID_CHARSET_FORMAT = "*********\n"
      + "The content could not be decoded in the {0} character set.\n" + "*********";

}
