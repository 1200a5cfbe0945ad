/*
 * Runs the "externaldiff" command, which opens a packaged diff in a user-configured external
 * viewer. validate checks the config file, then execute unzips it into a fresh temp directory and
 * reads the collabdiff.mf manifest it contains. The manifest chooses between the single-file and
 * the multiple-files command and arguments from the global options. Placeholders in the arguments
 * are filled with the extracted before/after paths and the manifest properties. The tool is then
 * started in the temp directory and the config prompt is opened. validateExternalDiffCommandArgs
 * is static and public, and it applies the same placeholder rules to both argument strings.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.GuiLauncher;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.collab.filetypes.CollabDiffConfigManifest;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandExternalDiff extends Command {
  public static final ICommandDescriptor DESCRIPTOR =
      new SimpleCommandDescriptor(CommandExternalDiff.class,
          "externaldiff",
          "Launch an external diff viewer",
          "",
          Collections.EMPTY_SET,
          true);

  /**
   * The zipped .collabdiff file set as the command's argument; validate must accept it before
   * execute reads it.
   */
  private File externalDiffConfig;

  @Command.Argument
  @ValidateBean.Description("External Diff Configuration File (.collabdiff)")
  public void setExternalDiffConfig(File externalDiffConfig) {
    this.externalDiffConfig = externalDiffConfig;
  }

  public File getExternalDiffConfig() {
    return externalDiffConfig;
  }

  @Override
  public void validate() throws ValidateBean.ValidationException {
    super.validate();
    if (!externalDiffConfig.exists()) {
      throw new ValidateBean.ValidationException(
          "External Diff Config file '" + externalDiffConfig + "' does not exist");
    }
    if (!externalDiffConfig.isFile()) {
      throw new ValidateBean.ValidationException(
          "External Diff Config file '" + externalDiffConfig + "' must be a file");
    }
    if (!externalDiffConfig.canRead()) {
      throw new ValidateBean.ValidationException(
          "External Diff Config file '" + externalDiffConfig + "' is not readable");
    }
  }

  @Override
  protected void execute(IProgressMonitor monitor) throws CollabClientException {
    // Of the 100 ticks, 95 go to unzipping; the rest are never reported and are closed by the
    // final done().
    monitor.beginTask("Launching external diff", 100);

    // Unzip external diff session to temp directory

    monitor.subTask("Unzipping external diff file");
    // Each extracted file's copy reports through its own 100-tick sub-monitor taken from this one.
    IProgressMonitor zipMonitor = new SubProgressMonitor(monitor, 95);
    ZipFile zipFile = null;
    final File tempDir;
    try {
      zipFile = new ZipFile(externalDiffConfig);
      // Every run unzips into a newly created directory under the JVM temp dir, so runs do not
      // share files.
      tempDir = PathUtils.createTempDir("collabDiff", "", SystemUtils.getJavaIoTmpDir());
      // The canonical form resolves "..", so the containment check below compares real locations.
      String tempDirPath = tempDir.getCanonicalPath();
      for (ZipEntry entry : Collections.list(zipFile.entries())) {
        String path = entry.getName();
        path = FilenameUtils.separatorsToSystem(path);
        File file = new File(tempDir, path);
        // refuse entries that would be written outside the temp directory
        String filePath = file.getCanonicalPath();
        // With tempDirPath "/tmp/collabDiff1", an entry "../x" resolves to "/tmp/x" and is
        // refused. Appending the separator also refuses "/tmp/collabDiff1evil", which a plain
        // prefix test would accept.
        if (!filePath.equals(tempDirPath) && !filePath.startsWith(tempDirPath + File.separator)) {
          throw new IOException("Zip entry outside of target directory: " + path);
        }
        monitor.subTask("Unzipping " + path);
        if (entry.isDirectory()) {
          file.mkdirs();
        } else {
          // A zip may list a file without a separate entry for its folder, so the parent
          // directories are created first.
          file.getParentFile().mkdirs();
          FileOutputStream output = null;
          try {
            output = new FileOutputStream(file);
            IOUtilsWithProgress.copy(zipFile.getInputStream(entry), output,
                new SubProgressMonitor(zipMonitor, 100));
          } finally {
            if (output != null) {
              output.close();
            }
          }
        }
        if (!entry.isDirectory()) {
          // Extracted files are made read-only, so the viewer sees them as files it should not
          // edit.
          file.setReadOnly();
        }
      }
    } catch (IOException e) {
      throw new CollabClientException("Could not read external diff file", e);
    } finally {
      // The zip is closed on success and on failure, and an error while closing is ignored so it
      // cannot hide the real result.
      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (IOException e) {
          // nop
        }
      }
    }
    zipMonitor.done();

    // load manifest

    final CollabDiffConfigManifest manifest;
    InputStream manifestInput = null;
    try {
      // The manifest must sit at the root of the archive; when it is absent the error says the
      // manifest is missing rather than unreadable.
      manifestInput = new FileInputStream(new File(tempDir, "collabdiff.mf"));
      manifest = CollabDiffConfigManifest.fromStream(manifestInput);
    } catch (FileNotFoundException e) {
      throw new CollabClientException("External diff file missing manifest", e);
    } catch (IOException e) {
      throw new CollabClientException("Could not read external diff file manifest", e);
    } finally {
      if (manifestInput != null) {
        try {
          manifestInput.close();
        } catch (IOException e) {
          // nop
        }
      }
    }

    // find appropriate external diff command line command

    IGlobalOptions options = getGlobalOptions();
    // The single-file flag in the manifest picks which configured executable runs; the same flag
    // picks the matching argument string further down.
    File externalDiffCommandExe = manifest.isSingleFileDiff()
        ? options.getExternalDiffSingleFileCommand()
        : options.getExternalDiffMultipleFilesCommand();
    if (externalDiffCommandExe == null) {
      throw new CollabClientInvalidInputException("External diff command is not configured");
    }
    // A missing executable only produces a warning, and the launch is still attempted.
    if (!externalDiffCommandExe.exists()) {
      monitor.subTask("Warning: External Diff command does not appear to exist");
    }

    // validate external diff command args

    String validateWarning = validateExternalDiffCommandArgs(
        StringUtils.defaultString(options.getExternalDiffSingleFileCommandArgs()),
        StringUtils.defaultString(options.getExternalDiffMultipleFilesCommandArgs()));
    if (!StringUtils.isEmpty(validateWarning)) {
      monitor.subTask("Warning: " + validateWarning);
    }

    // process command-line properties and run external diff

    String externalDiffCommandArgs = manifest.isSingleFileDiff()
        ? options.getExternalDiffSingleFileCommandArgs()
        : options.getExternalDiffMultipleFilesCommandArgs();
    File beforeFile = new File(tempDir, manifest.getBeforePathInZip());
    File afterFile = new File(tempDir, manifest.getAfterPathInZip());
    // The before/after placeholders become absolute paths of the extracted files, which are
    // resolved against the temp directory.
    externalDiffCommandArgs = StringUtils.replace(externalDiffCommandArgs,
        CollabDiffConfigManifest.BEFORE_LOCAL_PATH.getFormattedKey(),
        beforeFile.getAbsolutePath());
    externalDiffCommandArgs = StringUtils.replace(externalDiffCommandArgs,
        CollabDiffConfigManifest.AFTER_LOCAL_PATH.getFormattedKey(), afterFile.getAbsolutePath());
    // Every known variable is replaced, and one the manifest lacks becomes "". For example, with
    // an args string of "${x}" and no "x" property, the result is an empty argument string.
    for (CollabDiffConfigManifest.SubstitutionVariable variable : CollabDiffConfigManifest.ALL_SUBSTITUTION_VARIABLES) {
      String value = manifest.props.getProperty(variable.key);
      value = formatForCmdLine(value);
      externalDiffCommandArgs =
          StringUtils.replace(externalDiffCommandArgs, variable.getFormattedKey(), value);
    }

    monitor.subTask("Launching external diff command:");
    monitor.subTask(externalDiffCommandExe + " " + externalDiffCommandArgs);

    try {
      // The executable is canonicalized and the argument string is split into tokens by
      // Strings.parseStringTokens. The process starts with the temp directory as its working
      // directory, and any failure is reported together with the full command line.
      CommandLine.fireAndForgetCommandLine(tempDir, PathUtils.canonicalize(externalDiffCommandExe),
          Strings.parseStringTokens(externalDiffCommandArgs));
    } catch (Exception e) {
      throw new CollabClientException("Could not launch external diff viewer with command '"
          + externalDiffCommandExe + " " + externalDiffCommandArgs + "'", e);
    }

    try {
      // The prompt is opened only after a successful launch; if it fails, the command fails even
      // though the viewer may already be running.
      GuiLauncher.ExternalDiffConfigPrompt.launch();
    } catch (IOException e) {
      throw new CollabClientException("Could not launch external diff config prompt", e);
    }
    monitor.done();
  }

  /**
   * Makes a manifest value usable inside the argument string: null becomes "" and double quotes
   * become single quotes. For example, "say "hi"" becomes "say 'hi'", so a value cannot add double
   * quotes before tokenizing.
   */
  private static String formatForCmdLine(String value) {
    value = StringUtils.defaultString(value);
    value = StringUtils.replaceChars(value, '"', '\'');
    return value;
  }

  /**
   * Both arguments must be non-null, because contains is called on them directly. Each string must
   * hold both the before and after placeholders, or a CollabClientInvalidInputException is thrown.
   * Any ${name} not valid for its mode produces a warning. Only the last warning is kept, and
   * since the single-file string is scanned second, its warning wins. The method returns null when
   * there is nothing to warn about.
   */
  public static String validateExternalDiffCommandArgs(String singleFileCommandArgs,
      String multipleFilesCommandArgs) throws CollabClientInvalidInputException {
    String beforeLocalPathFormattedKey = CollabDiffConfigManifest.BEFORE_LOCAL_PATH.getFormattedKey();
    if (!singleFileCommandArgs.contains(beforeLocalPathFormattedKey)) {
      throw new CollabClientInvalidInputException(
          "Single file external diff command arguments missing " + beforeLocalPathFormattedKey);
    }
    if (!multipleFilesCommandArgs.contains(beforeLocalPathFormattedKey)) {
      throw new CollabClientInvalidInputException(
          "Multiple files external diff command arguments missing " + beforeLocalPathFormattedKey);
    }

    String afterLocalPathFormattedKey = CollabDiffConfigManifest.AFTER_LOCAL_PATH.getFormattedKey();
    if (!singleFileCommandArgs.contains(afterLocalPathFormattedKey)) {
      throw new CollabClientInvalidInputException(
          "Single file external diff command arguments missing " + afterLocalPathFormattedKey);
    }
    if (!multipleFilesCommandArgs.contains(afterLocalPathFormattedKey)) {
      throw new CollabClientInvalidInputException(
          "Multiple files external diff command arguments missing " + afterLocalPathFormattedKey);
    }

    String warning = null;
    // For "${before} ${foo}", group(1) yields "before" and then "foo", and each is checked against
    // the multiple-files key set.
    Matcher matcher = SUBSTITUTION_VARIABLE_KEY.matcher(multipleFilesCommandArgs);
    while (matcher.find()) {
      String key = matcher.group(1);
      if (!CollabDiffConfigManifest.MULTIPLE_FILES_VARIABLE_KEYS.contains(key)) {
        warning = "Multiple files external diff command arguments contain unknown variable: '${"
            + key + "}'";
      }
    }
    matcher = SUBSTITUTION_VARIABLE_KEY.matcher(singleFileCommandArgs);
    while (matcher.find()) {
      String key = matcher.group(1);
      if (!CollabDiffConfigManifest.SINGLE_FILE_VARIABLE_KEYS.contains(key)) {
        warning = "Single file external diff command arguments contain unknown variable: '${" + key
            + "}'";
      }
    }
    return warning;
  }

  /**
   * Matches "${name}" with a non-empty name that contains no closing brace, and captures the name
   * in group 1.
   */
  private static final Pattern SUBSTITUTION_VARIABLE_KEY = Pattern.compile("\\$\\{([^\\}]+)\\}");
}
