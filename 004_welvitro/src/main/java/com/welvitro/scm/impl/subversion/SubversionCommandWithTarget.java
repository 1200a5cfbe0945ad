/*
 * Builds the argument list for Subversion command-line calls that act on targets, which are either
 * absolute local paths converted by SubversionSystem.toSVNPath or a single url@pegRevision string.
 * getArgs puts the subclass options from getOptions before the targets. The two static helpers
 * decide whether a value or a list of arguments is passed inline or written to a temp file by
 * putStringsInTempFile. That choice depends on MAX_TARGET_LENGTH_ON_CMDLINE and, for single
 * values, on embedded line breaks.
 */
package com.welvitro.scm.impl.subversion;

import com.google.common.collect.Lists;
import com.welvitro.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public abstract class SubversionCommandWithTarget extends SubversionCommand {
  /**
   * Fixed at construction, in the iteration order of the given files; an empty file list gives an
   * empty array.
   */
  protected final String[] target;

	/**
	 * Character limit, compared with one value's length or with the summed lengths of a list.
	 */
	protected static final int MAX_TARGET_LENGTH_ON_CMDLINE = 100;

	public SubversionCommandWithTarget(File svnExe, String username, String password, String clientCertPass, File... files) {
		this(svnExe, username, password, clientCertPass, Arrays.asList(files));
	}

	public SubversionCommandWithTarget(File svnExe, String username, String password, String clientCertPass, Iterable<File> files) {
		super(svnExe, username, password, clientCertPass);
    List<String> targetList = Lists.newArrayList();
		for (File file : files) {
      targetList.add(SubversionSystem.toSVNPath(file.getAbsolutePath()));
		}
    target = targetList.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	public SubversionCommandWithTarget(File svnExe, String username, String password, String clientCertPass, String url, String pegRevision) {
		super(svnExe, username, password, clientCertPass);
		Validate.notNull(url, "url must not be null");
		Validate.notNull(pegRevision, "pegRevision must not be null");
    target = new String[]{url + '@' + pegRevision};
	}

  @Override
	public List<String> getArgs() {
		List<String> options = getOptions();
		// Options first, then targets, so subclasses only supply switches and never reorder the
		// targets.
		List<String> args = new ArrayList<String>(options.size() + target.length);
    args.addAll(options);
		args.addAll(Arrays.asList(target));
		return args;
	}

	protected abstract List<String> getOptions();

  protected static List<String> getArgumentMaybeInTempFile(String argument, String regularSwitch, String fileSwitch) {
    String switchArg;
    String valueArg;
    // indexOfAny matches either CR or LF, so "a\nb" goes to a file despite being 3 characters
    // long, as does any single-line value of 101 or more characters; exactly 100 stays inline.
    if (StringUtils.indexOfAny(argument, "\r\n") >= 0 || argument.length() > MAX_TARGET_LENGTH_ON_CMDLINE) {
      switchArg = fileSwitch;
      // The value is split into lines before writing, so the file holds one line per original
      // line.
      valueArg = putStringsInTempFile(Arrays.asList(Strings.breakIntoLines(argument))).getAbsolutePath();
    } else {
      switchArg = regularSwitch;
      valueArg = argument;
		}

    // A blank switch means the value is passed alone as a positional argument.
    if (StringUtils.isNotBlank(switchArg)) {
      return Arrays.asList(switchArg, valueArg);
    } else {
      return Collections.singletonList(valueArg);
    }
  }

  protected static List<String> getArgumentsMaybeInTempFile(List<String> arguments, String regularSwitch, String fileSwitch) {
    int targetsLength = 0;
    for (String arg: arguments) {
      targetsLength += arg.length();
    }

    // Lengths are summed without separators, so three 40-character paths (120) go to a temp file
    // while two (80) stay inline.
    if (targetsLength > MAX_TARGET_LENGTH_ON_CMDLINE) {
      String argsFileName = putStringsInTempFile(arguments).getAbsolutePath();
      List<String> fileArgs = new ArrayList<String>(2);
      // If the file switch is blank, only the temp file path is returned.
      if (StringUtils.isNotBlank(fileSwitch)) {
        fileArgs.add(fileSwitch);
      }
      fileArgs.add(argsFileName);
      return fileArgs;
    } else {
      List<String> noFileArgs = new ArrayList<String>(arguments.size() + 1);
      if (StringUtils.isNotBlank(regularSwitch)) {
        noFileArgs.add(regularSwitch);
      }
      noFileArgs.addAll(arguments);
      return noFileArgs;
    }
  }
}
