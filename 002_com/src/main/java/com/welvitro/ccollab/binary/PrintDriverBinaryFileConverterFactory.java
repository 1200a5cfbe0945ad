/*
 * Builds converters for versions whose file source equals PRINTED by wrapping the input file in a
 * PrintDriverBinaryFileConverter, and reports the factory as not scalable.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.FileSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrintDriverBinaryFileConverterFactory implements IBinaryFileConverterFactory
{
   private static final Log LOG = LogFactory.getLog( PrintDriverBinaryFileConverterFactory.class );

   /**
    * Never throws for a missing or unreadable file: it logs the cause and returns null, so callers
    * must check for null before using the converter.
    */
   public IBinaryFileConverter createConverter( File input )
   {
      try
      {
         return new PrintDriverBinaryFileConverter( input );
      }
      catch( FileNotFoundException e )
      {
         LOG.error( "Could not find source file " + input.getName() );
      }
      catch( IOException ioe )
      {
         LOG.error( "Could not read source file " + input.getName(), ioe );
      }

      return null;
   }

   public boolean isScalable()
   {
      return false;
   }

   public String getConverterName()
   {
      return "collabPrint";
   }

   /**
    * Matches on the version's file source alone; the path and extension play no part.
    */
   public boolean apply( Version input )
   {
      return FileSource.PRINTED.equals( input.getFileSource() );
   }
}
