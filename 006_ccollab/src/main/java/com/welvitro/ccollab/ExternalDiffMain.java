/*
 * Opens an external diff tool for a .collabdiff archive given on the command line, or, on macOS,
 * received through an install4j startup notification. main checks that the file exists and can be
 * read, then passes it to launchExternalDiffViewer. That method unzips the archive into a new temp
 * directory and reads its collabdiff.mf manifest. It then picks the single-file or multiple-file
 * command and argument template from the loaded global options, fills in the placeholders, starts
 * the command and opens a follow-up prompt. Any exception reaches main, which shows an error UI
 * and exits with status 1.
 */
package com.welvitro.ccollab;

import com.install4j.api.launcher.StartupNotification;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.GuiLauncher;
import com.welvitro.ccollab.client.commands.CollabDiffConfigManifest;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.util.PathUtils;
import com.welvitro.util.ShutdownHooks;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExternalDiffMain {

   public static final String EXE_NAME = "ccollabexternaldiff";

   /**
    * Written only by the macOS startup listener below and read by main; it stays null until a
    * notification arrives, and main treats null as a missing argument.
    */
   public static String MAC_OPEN_ARGUMENT = null;

   static {
      if(SystemUtils.IS_OS_MAC) {
         // On macOS the file to open comes from this launcher callback, not from args, so main
         // reads the stored name instead.
         StartupNotification.registerStartupListener(new StartupNotification.Listener() {
            public void startupPerformed(String name) {
               ExternalDiffMain.MAC_OPEN_ARGUMENT = name;
            }
         });
      }
   }

   private static final Log log = LogFactory.getLog(ExternalDiffMain.class);

   public static void main(String[] args) {
      int exitStatus = 0;
      try {
         String fileString;
         // On macOS the command-line args are ignored entirely.
         if(SystemUtils.IS_OS_MAC) {
            fileString = MAC_OPEN_ARGUMENT;
         } else {
            // A wrong argument count is only logged, not rejected.
            if(ArrayUtils.getLength(args) != 1) {
               log.debug("Unexpected number of arguments: " + Arrays.asList(args));
            }
            fileString = SmartBearUtils.getFirstObject(args);
         }

         // Checks run in the order exists, regular file, readable, so the message names the first
         // condition that fails.
         if(fileString == null) {
            throw new CollabClientInvalidInputException("Missing .collabdiff file argument");
         }
         File externalDiffConfig = new File(fileString);
         if(!externalDiffConfig.exists()) {
            throw new CollabClientInvalidInputException("External Diff Config file '" + externalDiffConfig + "' does not exist");
         }
         if(!externalDiffConfig.isFile()) {
            throw new CollabClientInvalidInputException("External Diff Config file '" + externalDiffConfig + "' must be a file");
         }
         if(!externalDiffConfig.canRead()) {
            throw new CollabClientInvalidInputException("External Diff Config file '" + externalDiffConfig + "' is not readable");
         }

         launchExternalDiffViewer(externalDiffConfig);
      } catch(Exception e) {
         log.debug("Error launching external diff viewer", e);
         // launch error UI
         try {
            EclipseLauncher.main("com.welvitro.collaborator.ui.standalone.ExternalDiffErrorUI", e);
         } catch(Exception ex) {
            log.error("Error launching External Diff Launcher Error UI", ex);
            System.err.println("Error launching External Diff Launcher Error UI");
            e.printStackTrace();
            ex.printStackTrace();
         }
         exitStatus = 1; // failure
      }

      // Shutdown hooks run on both paths, but System.exit is called only on failure; on success
      // the JVM ends when its remaining non-daemon threads finish.
      ShutdownHooks.runAll();
      if(exitStatus != 0) {
         System.exit(exitStatus);
      }
   }

   /**
    * Creates the directory and any missing parents when absent; throws if mkdirs reports failure,
    * the directory is still absent, or it cannot be written.
    */
   private static void assertDir(File dir) throws CollabClientException {
      if(!dir.exists()) {
         boolean success = dir.mkdirs();
         if(!success || !dir.exists()) {
            throw new CollabClientException("Could not create directory '" + dir + "'");
         }
      }
      if(!dir.canWrite()) {
         throw new CollabClientException("Directory '" + dir + "' is not writable");
      }
   }

   protected static void launchExternalDiffViewer(File externalDiffConfig) throws CollabClientException, IOException {
      log.debug("Launching external diff");

      log.debug("Unzipping external diff file");
      ZipFile zipFile = null;
      File tempDir;
      try {
         zipFile = new ZipFile(externalDiffConfig);

         // The directory sits under java.io.tmpdir and is not deleted here, so the extracted files
         // stay in place for the launched tool.
         tempDir = PathUtils.createTempDir("collabDiff", "", SystemUtils.getJavaIoTmpDir());
         if(tempDir == null) {
            throw new CollabClientException("Could not create temp directory");
         }
         assertDir(tempDir);

         // Each entry's canonical path must equal this path or start with it plus a separator, so
         // ".." segments and symlinks cannot place files outside tempDir. For example, entry
         // "../x" under /tmp/collabDiff1 resolves to /tmp/x and is rejected. The added separator
         // also stops a sibling such as /tmp/collabDiff12 from passing the prefix test.
         String tempDirPath = tempDir.getCanonicalPath();
         for(ZipEntry entry : Collections.list(zipFile.entries())) {
            String path = entry.getName();
            // Zip entry names use '/', which is converted to the platform separator before the
            // File is built.
            path = FilenameUtils.separatorsToSystem(path);
            File file = new File(tempDir, path);
            // reject entries that would be extracted outside the temp directory
            String filePath = file.getCanonicalPath();
            if(!filePath.equals(tempDirPath) && !filePath.startsWith(tempDirPath + File.separator)) {
               throw new CollabClientException("Invalid entry path '" + path + "' in external diff file");
            }
            log.debug("Unzipping " + path);
            if(entry.isDirectory()) {
               assertDir(file);
            } else {
               // The parent is created first because a file entry can appear without a matching
               // directory entry.
               assertDir(file.getParentFile());
               FileOutputStream output = null;
               try {
                  output = new FileOutputStream(file);
                  IOUtils.copy(zipFile.getInputStream(entry), output);
               } finally {
                  if(output != null) { output.close(); }
               }
               // Each extracted file is marked read-only; the return value is ignored.
               file.setReadOnly();
            }
         }
      } catch(IOException e) {
         // IOExceptions from opening the zip, resolving paths or copying are wrapped with a
         // read-failure message.
         throw new CollabClientException("Could not read external diff file", e);
      } finally {
         if(zipFile != null) {
            try {
               zipFile.close();
            } catch(IOException e) {
               // noop;
            }
         }
      }

      InputStream manifestInput = null;
      CollabDiffConfigManifest manifest;
      try {
         // The manifest must sit at the archive root under this fixed name; if it is absent, the
         // FileNotFoundException becomes the "missing manifest" error.
         manifestInput = new FileInputStream(new File(tempDir, "collabdiff.mf"));
         manifest = CollabDiffConfigManifest.fromStream(manifestInput);
      } catch(FileNotFoundException e) {
         throw new CollabClientException("External diff file missing manifest", e);
      } catch(IOException e) {
         throw new CollabClientException("Could not read external diff file manifest", e);
      } finally {
         if(manifestInput != null) {
            try {
               manifestInput.close();
            } catch(IOException e) {
               // noop
            }
         }
      }

      IGlobalOptions options = ConfigUtils.loadConfigFiles().getA();
      // The manifest's single-file flag chooses both this executable and, further down, the
      // argument template.
      File externalDiffCommandExe = manifest.isSingleFileDiff() ? options.getExternalDiffSingleFileCommand() : options.getExternalDiffMultipleFilesCommand();
      if(externalDiffCommandExe == null) {
         throw new CollabClientInvalidInputException("External diff command is not configured");
      }
      // A missing executable is only logged here; the launch is still attempted.
      if(!externalDiffCommandExe.exists()) {
         log.debug("Warning: External Diff command does not appear to exist");
      }
      // Both templates are validated whichever one is used, and any warning is only logged, never
      // fatal.
      String validateWarning = CollabDiffConfigManifest.validateExternalDiffCommandArgs(StringUtils.defaultString(options.getExternalDiffSingleFileCommandArgs()), StringUtils.defaultString(options.getExternalDiffMultipleFilesCommandArgs()));
      if(!StringUtils.isEmpty(validateWarning)) {
         log.debug("Warning: " + validateWarning);
      }
      String externalDiffCommandArgs = manifest.isSingleFileDiff() ? options.getExternalDiffSingleFileCommandArgs() : options.getExternalDiffMultipleFilesCommandArgs();


      // substitute useable args

      File beforeFile = new File(tempDir, manifest.getBeforePathInZip());
      File afterFile = new File(tempDir, manifest.getAfterPathInZip());
      // The before and after placeholders become the absolute paths of the extracted files. These
      // paths do not go through formatForCmdLine.
      externalDiffCommandArgs = StringUtils.replace(externalDiffCommandArgs, CollabDiffConfigManifest.BEFORE_LOCAL_PATH.getFormattedKey(), beforeFile.getAbsolutePath());
      externalDiffCommandArgs = StringUtils.replace(externalDiffCommandArgs, CollabDiffConfigManifest.AFTER_LOCAL_PATH.getFormattedKey(), afterFile.getAbsolutePath());

      for(CollabDiffConfigManifest.SubstitutionVariable variable : CollabDiffConfigManifest.ALL_SUBSTITUTION_VARIABLES) {
         // A variable absent from the manifest becomes an empty string, so its placeholder is
         // removed, not left in the arguments.
         String value = manifest.props.getProperty(variable.key);
         value = formatForCmdLine(value);
         externalDiffCommandArgs = StringUtils.replace(externalDiffCommandArgs, variable.getFormattedKey(), value);
      }

      log.debug("Launching external diff command:");
      log.debug(externalDiffCommandExe + " " + externalDiffCommandArgs);
      try {
         // On macOS the canonical executable and the raw argument string go to MacUtils. Elsewhere
         // the string is split into an array and run with tempDir as the working directory.
         if(SystemUtils.IS_OS_MAC) {
            MacUtils.openAppOrCmdlineMac(PathUtils.canonicalize(externalDiffCommandExe), externalDiffCommandArgs);
         } else {
            CommandLine.fireAndForgetCommandLine(tempDir, PathUtils.canonicalize(externalDiffCommandExe), MacUtils.splitArgs(externalDiffCommandArgs).toArray(new String[0]));
         }
      } catch(Exception e) {
         throw new CollabClientException("Could not launch external diff viewer with command '" + externalDiffCommandExe + " " + externalDiffCommandArgs + "'", e);
      }


      // display post-diff options prompt

      try {
         // The prompt opens only after the command has been started, so a failure here still sends
         // main to the error UI although the diff tool may already be running.
         GuiLauncher.ExternalDiffConfigPrompt.launch();
      } catch(IOException e) {
         throw new CollabClientException("Could not launch external diff config prompt", e);
      }
   }

   /**
    * Turns null into an empty string and every double quote into a single quote; for example, He
    * said "hi" becomes He said 'hi'. Other characters are unchanged.
    */
   private static String formatForCmdLine(String value) {
      value = StringUtils.defaultString(value);
      value = StringUtils.replaceChars(value, '"', '\''); // replace double quotes with single quotes
      return value;
   }

}
