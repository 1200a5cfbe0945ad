/*
 * Copies each file that has the configured extension, turns the copy into a PDF with an external
 * LibreOffice command, and hands that PDF to a delegate factory. createConverter calls toPdf, asks
 * the delegate for a converter and wraps it so that closing the wrapper also deletes the PDF. Once
 * toPdf succeeds, the PDF belongs to the wrapper. If the delegate returns null or throws a runtime
 * exception, the PDF is deleted before returning or rethrowing.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.scm.cmd.CmdException;
import com.welvitro.scm.cmd.ICmd;
import com.welvitro.scm.cmd.ICmdProcess;
import com.welvitro.scm.cmd.ICmdRunner;
import com.welvitro.scm.cmd.impl.AutoDebugCommandRunner;
import com.welvitro.scm.cmd.impl.CommandRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * This IBinaryFileConverterFactory allows binary files with a given extension
 * to be converted to a format supported by another IBinaryFileConverterFactory.
 * Files are converted to pdf using "libreoffice -headless -convert-to pdf -outdir".
 */
public class ShimBinaryFileConverterFactory implements IBinaryFileConverterFactory
{
   /**
    * Suffix including its dot, such as .docx; it serves as the temp file suffix and as the test in
    * apply.
    */
   private String dotExt;
   private ICmdRunner cmdRunner;
   private IBinaryFileConverterFactory delegate;

   public ShimBinaryFileConverterFactory(IBinaryFileConverterFactory pdfDelegate, String dotExt, File workingDir)
   {
      this.delegate = pdfDelegate;
      this.dotExt = dotExt;
      this.cmdRunner = new AutoDebugCommandRunner( new CommandRunner( workingDir ) );
   }

   private File toPdf(File input) throws IOException
   {
      // The copy gets a temp name because LibreOffice names its output after the input's base name
      // in the -outdir directory; for example, temp shim123.docx yields shim123.pdf beside it,
      // which is the pdf path computed here.
      final File temp = File.createTempFile( "shim", dotExt );
      final File pdf = new File( temp.getParentFile(), FilenameUtils.getBaseName( temp.getName() ) + ".pdf" );
      try
      {
         FileUtils.copyFile( input, temp );
         // This ICmd only supplies the command line; its stream and exit handlers do nothing, so
         // success is judged afterwards by whether the PDF file exists, not by the exit code.
         cmdRunner.run( new ICmd()
         {
            public File getWorkingDirectory()
            {
               return null;
            }

            public Class<?> getCommandClass()
            {
               return ICmd.class;
            }

            public Map<String, String> getEnvironment()
            {
               return Collections.emptyMap();
            }

            public void setProcess( ICmdProcess process )
            {
            }

            public List<String> getCommand()
            {
               return Arrays.asList("libreoffice", "-headless", "-convert-to", "pdf", "-outdir", temp.getParent(), temp.getAbsolutePath());
            }

            public void handleStdOut( InputStream stdout ) throws IOException, CmdException
            {
            }

            public void handleStdErr( InputStream stderr ) throws IOException, CmdException
            {
            }

            public void handleStdIn( OutputStream stdin ) throws IOException, CmdException
            {
            }

            public void handleExit( int exitCode ) throws CmdException
            {
            }
         });
      }
      catch( CmdException e )
      {
         throw new RuntimeException(e);
      }
      finally
      {
         // Only the copy is deleted, even when the command fails; the PDF is kept for the caller,
         // and a missing one is reported below with a listing of the temp directory.
         temp.delete();
      }
      if (!pdf.isFile())
      {
         throw new RuntimeException(pdf.toString() + " not in " + Arrays.asList(pdf.getParentFile().list()));
      }
      return pdf;
   }

   public boolean apply( Version input )
   {
      // A plain, case-sensitive suffix test on the file path.
      return input.getFilePath().endsWith( dotExt );
   }

   public IBinaryFileConverter createConverter( final File input )
   {
      final File pdf;
      try
      {
         pdf = toPdf( input );
      }
      catch( IOException e )
      {
         // An I/O failure while copying or converting yields null, as a delegate that cannot
         // handle the PDF does; a CmdException or a missing PDF surfaces as a RuntimeException
         // instead.
         return null;
      }
      final IBinaryFileConverter converter;
      try
      {
         converter = delegate.createConverter( pdf );
      }
      catch( RuntimeException e )
      {
         pdf.delete();
         throw e;
      }
      if (converter == null)
      {
         pdf.delete();
         return null;
      }

      return new IBinaryFileConverter()
      {

         // Closes the delegate before deleting the PDF it reads from.
         public void close() throws IOException
         {
            converter.close();
            pdf.delete();
         }

         public int getPageCount() throws BinaryFileConversionException
         {
            return converter.getPageCount();
         }

         public void visitAllPages( IBinaryFileVisitor visitor, ZoomScale scale ) throws BinaryFileConversionException
         {
            converter.visitAllPages( visitor, scale );
         }

         public void visitPage( IBinaryFileVisitor visitor, int page, ZoomScale scale ) throws BinaryFileConversionException, IndexOutOfBoundsException
         {
            converter.visitPage( visitor, page, scale );
         }
      };
   }

   public String getConverterName()
   {
      return "PDF via LibreOffice Shim Converter";
   }

   public boolean isScalable()
   {
      return false;
   }
}
