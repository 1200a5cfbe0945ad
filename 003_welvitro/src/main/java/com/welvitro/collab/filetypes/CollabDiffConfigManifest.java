package com.welvitro.collab.filetypes;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.util.PathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.osgi.framework.Version;

/**
 * Manifest for extracted .collabdiff files that we use as a basis to construct
 * external diff commands (syntax is same as .properties files although file name is collabdiff.mf). This class
 * can be converted to / from a .properties file stream.  It also has convenience methods used when actually
 * running the external diff command.
 */
public class CollabDiffConfigManifest
{
    public static final String DOT_FILE_EXTENSION = ".collabdiff";
    /**
     * Uses .properties syntax despite the .mf name.
     */
    public static final String FILE_NAME = "collabdiff.mf";

    public static final String COLLAB_DIFF_CONFIG_FILE_VERSION = "collab.diff.config.file.version";
    /**
     * On reading, only the major number of this version is compared against the file's version.
     */
    public static final Version COLLAB_DIFF_CONFIG_FILE_VERSION_VALUE = new Version(1, 0, 1);
    public static final String EXTERNAL_DIFF_TYPE = "external.diff.type";
    /**
     * Compared exactly, including the space and lower case.
     */
    public static final String EXTERNAL_DIFF_TYPE_VALUE_SINGLE_FILE = "single file";
    public static final String EXTERNAL_DIFF_TYPE_VALUE_MULTIPLE_FILES = "multiple files";

    /**
     * Collab substitution variable used in .collabdiff external diff config manifest files.
     *
     * Something like 'review.id'.  The formatted key is the same as this <i>key</i> but with '${' and '}'
     * prefix/suffix.
     */
    public static class SubstitutionVariable
    {
        /** Key for this substitution variable (e.g. 'review.id') */
        public final String key;
        /** Human-readable description for this substitution variable. */
        public final String description;

        /**
         * Create substitution variable object.
         *
         * @param key substitution variable key.
         * @param description substitution variable description
         */
        public SubstitutionVariable(String key, String description)
        {
            this.key = key;
            // Let's add consistency to our descriptions.
            description = StringUtils.capitalize(description);
            description = StringUtils.removeEnd(description, ".");
            this.description = description;
        }

        /**
         * @return formatted key as used in external diff command arguments (e.g. '${review.id}')
         */
        public String getFormattedKey()
        {
            // Validation searches for this exact text, so a variation such as "${ review.id }"
            // with spaces is not recognized as this variable.
            return "${" + key + "}";
        }

        @Override
        public boolean equals(Object obj)
        {
            // Equality and hashing use only the key, and the description is ignored. Two variables
            // with the same key are treated as one in sets. A null key makes hashCode throw.
            return obj instanceof SubstitutionVariable && ((SubstitutionVariable) obj).key.equals(key);
        }

        @Override
        public int hashCode()
        {
            return key.hashCode();
        }
    }

    public static final SubstitutionVariable BEFORE_LOCAL_PATH = new SubstitutionVariable("before.local.path", "The full local path of the 'before' version being compared. (For single file diff this is a file, for multiple file diff this is a directory)");
    public static final SubstitutionVariable AFTER_LOCAL_PATH = new SubstitutionVariable("after.local.path", "The full local path of the 'after' version being compared.  (For single file diff this is a file, for multiple file diff this is a directory)");

    public static final SubstitutionVariable REVIEW_ID = new SubstitutionVariable("review.id", "Review ID (unique)");
    public static final SubstitutionVariable REVIEW_TITLE = new SubstitutionVariable("review.title", "User-specified title of the Review");

    public static final SubstitutionVariable SCM_ID = new SubstitutionVariable("scm.id", "SCM Configuration ID (unique)");
    public static final SubstitutionVariable SCM_TITLE = new SubstitutionVariable("scm.title", "One-line description of SCM configuration");

    public static final SubstitutionVariable SCM_SCMSYSTEM_NAME = new SubstitutionVariable("scm.scmSystem.name", "SCM System Name (e.g. Perforce or Subversion)");
    public static final SubstitutionVariable SCM_SCMSYSTEM_TOKEN = new SubstitutionVariable("scm.scmSystem.token", "Symbolic name of SCM system, the same as can be specified on the command-line (e.g 'ccollab --scm perforce')");

    public static final SubstitutionVariable SCM_CONFIG_A = new SubstitutionVariable("scm.configA", "A configuration setting to connect to the SCM system");
    public static final SubstitutionVariable SCM_CONFIG_B = new SubstitutionVariable("scm.configB", "A configuration setting to connect to the SCM system");
    public static final SubstitutionVariable SCM_CONFIG_C = new SubstitutionVariable("scm.configC", "A configuration setting to connect to the SCM system");
    public static final SubstitutionVariable SCM_CONFIG_D = new SubstitutionVariable("scm.configD", "A configuration setting to connect to the SCM system");
    public static final SubstitutionVariable SCM_CONFIG_E = new SubstitutionVariable("scm.configE", "A configuration setting to connect to the SCM system");

    public static final SubstitutionVariable BEFORE_SCM_VERSION = new SubstitutionVariable("before.scmVersion", "SCM unique ID of 'before' version (e.g the revision number in Subversion)");
    public static final SubstitutionVariable BEFORE_FORMATTED_SCM_VERSION = new SubstitutionVariable("before.formattedScmVersion", "Formatted SCM unique ID of 'before' version (e.g. 'r12345' in Subversion)");

    public static final SubstitutionVariable AFTER_SCM_VERSION = new SubstitutionVariable("after.scmVersion", "SCM unique ID of 'after' version (e.g the revision number in Subversion)");
    public static final SubstitutionVariable AFTER_FORMATTED_SCM_VERSION = new SubstitutionVariable("after.formattedScmVersion", "Formatted SCM unique ID of 'after' version (e.g. 'r12345' in Subversion)");

    public static final SubstitutionVariable BEFORE_CHANGELIST_ID = new SubstitutionVariable("before.changelist.id", "Unique ID of 'before' changelist");
    public static final SubstitutionVariable BEFORE_CHANGELIST_AUTHOR = new SubstitutionVariable("before.changelist.author", "Author name of 'before' changelist");
    public static final SubstitutionVariable BEFORE_CHANGELIST_COMMENT = new SubstitutionVariable("before.changelist.comment", "Comment of 'before' changelist");
    public static final SubstitutionVariable BEFORE_CHANGELIST_DATE = new SubstitutionVariable("before.changelist.date", "Date of 'before' changelist");

    public static final SubstitutionVariable AFTER_CHANGELIST_ID = new SubstitutionVariable("after.changelist.id", "Unique ID of 'after' changelist");
    public static final SubstitutionVariable AFTER_CHANGELIST_AUTHOR = new SubstitutionVariable("after.changelist.author", "Author name of 'after' changelist");
    public static final SubstitutionVariable AFTER_CHANGELIST_COMMENT = new SubstitutionVariable("after.changelist.comment", "Comment of 'after' changelist");
    public static final SubstitutionVariable AFTER_CHANGELIST_DATE = new SubstitutionVariable("after.changelist.date", "Date of 'after' changelist");

    public static final SubstitutionVariable BEFORE_VERSION_ID = new SubstitutionVariable("before.version.id", "Unique ID of 'before' version");
    public static final SubstitutionVariable BEFORE_VERSION_CHANGE_TYPE = new SubstitutionVariable("before.version.changeType", "Single character description of 'before' change type (e.g. 'A' for added, 'M' for modified, or 'D' for deleted)");
    public static final SubstitutionVariable BEFORE_VERSION_FILE_PATH = new SubstitutionVariable("before.version.filePath", "File path of 'before' version, including file name");
    public static final SubstitutionVariable BEFORE_VERSION_LOCAL_FILE_PATH = new SubstitutionVariable("before.version.localFilePath", "Local file path of 'before' version on uploader's machine, if known");
    public static final SubstitutionVariable BEFORE_VERSION_FILE_NAME = new SubstitutionVariable("before.version.fileName", "File name of 'before' version");

    public static final SubstitutionVariable AFTER_VERSION_ID = new SubstitutionVariable("after.version.id", "Unique ID of 'after' version");
    public static final SubstitutionVariable AFTER_VERSION_CHANGE_TYPE = new SubstitutionVariable("after.version.changeType", "Single character description of 'after' change type (e.g. 'A' for added, 'M' for modified, or 'D' for deleted)");
    public static final SubstitutionVariable AFTER_VERSION_FILE_PATH = new SubstitutionVariable("after.version.filePath", "File path of 'after' version, including file name");
    public static final SubstitutionVariable AFTER_VERSION_LOCAL_FILE_PATH = new SubstitutionVariable("after.version.localFilePath", "Local file path of 'after' version on uploader's machine, if known");
    public static final SubstitutionVariable AFTER_VERSION_FILE_NAME = new SubstitutionVariable("after.version.fileName", "File name of 'after' version");

    /**
     * The multiple-files list leaves out the per-version variables (version ID, change type, file
     * paths, file name). Using any of these in multiple-files arguments produces an
     * unknown-variable warning.
     */
    public static final List<SubstitutionVariable> SINGLE_FILE_VARIABLES = Collections.unmodifiableList(Arrays.asList(
            BEFORE_LOCAL_PATH,
            AFTER_LOCAL_PATH,
            REVIEW_ID,
            REVIEW_TITLE,
            SCM_ID,
            SCM_TITLE,
            SCM_SCMSYSTEM_NAME,
            SCM_SCMSYSTEM_TOKEN,
            SCM_CONFIG_A,
            SCM_CONFIG_B,
            SCM_CONFIG_C,
            SCM_CONFIG_D,
            SCM_CONFIG_E,
            BEFORE_SCM_VERSION,
            BEFORE_FORMATTED_SCM_VERSION,
            AFTER_SCM_VERSION,
            AFTER_FORMATTED_SCM_VERSION,
            BEFORE_CHANGELIST_ID,
            BEFORE_CHANGELIST_AUTHOR,
            BEFORE_CHANGELIST_COMMENT,
            BEFORE_CHANGELIST_DATE,
            AFTER_CHANGELIST_ID,
            AFTER_CHANGELIST_AUTHOR,
            AFTER_CHANGELIST_COMMENT,
            AFTER_CHANGELIST_DATE,
            BEFORE_VERSION_ID,
            BEFORE_VERSION_CHANGE_TYPE,
            BEFORE_VERSION_FILE_PATH,
            BEFORE_VERSION_LOCAL_FILE_PATH,
            BEFORE_VERSION_FILE_NAME,
            AFTER_VERSION_ID,
            AFTER_VERSION_CHANGE_TYPE,
            AFTER_VERSION_FILE_PATH,
            AFTER_VERSION_LOCAL_FILE_PATH,
            AFTER_VERSION_FILE_NAME
    ));

    /**
     * Keys keep declaration order. Validation uses List.contains, so lookups are linear over 35
     * entries.
     */
    public static final List<String> SINGLE_FILE_VARIABLE_KEYS = Collections.unmodifiableList(SINGLE_FILE_VARIABLES.stream().map(variable -> variable.key).collect(Collectors.toList()));

    public static final List<SubstitutionVariable> MULTIPLE_FILES_VARIABLES = Collections.unmodifiableList(Arrays.asList(
            BEFORE_LOCAL_PATH,
            AFTER_LOCAL_PATH,
            REVIEW_ID,
            REVIEW_TITLE,
            SCM_ID,
            SCM_TITLE,
            SCM_SCMSYSTEM_NAME,
            SCM_SCMSYSTEM_TOKEN,
            SCM_CONFIG_A,
            SCM_CONFIG_B,
            SCM_CONFIG_C,
            SCM_CONFIG_D,
            SCM_CONFIG_E,
            BEFORE_SCM_VERSION,
            BEFORE_FORMATTED_SCM_VERSION,
            AFTER_SCM_VERSION,
            AFTER_FORMATTED_SCM_VERSION,
            BEFORE_CHANGELIST_ID,
            BEFORE_CHANGELIST_AUTHOR,
            BEFORE_CHANGELIST_COMMENT,
            BEFORE_CHANGELIST_DATE,
            AFTER_CHANGELIST_ID,
            AFTER_CHANGELIST_AUTHOR,
            AFTER_CHANGELIST_COMMENT,
            AFTER_CHANGELIST_DATE
    ));

    public static final List<String> MULTIPLE_FILES_VARIABLE_KEYS = Collections.unmodifiableList(MULTIPLE_FILES_VARIABLES.stream().map(variable -> variable.key).collect(Collectors.toList()));

    /**
     * Static initializers run in textual order, so this block must stay below both list
     * declarations. If it were moved above them, addAll would receive null lists.
     */
    public static final Set<SubstitutionVariable> ALL_SUBSTITUTION_VARIABLES;

    static
    {
        ALL_SUBSTITUTION_VARIABLES = new HashSet<>();
        // The multiple-files list is a subset of the single-file list, and equality is by key, so
        // the set ends up with the same 35 variables.
        ALL_SUBSTITUTION_VARIABLES.addAll(SINGLE_FILE_VARIABLES);
        ALL_SUBSTITUTION_VARIABLES.addAll(MULTIPLE_FILES_VARIABLES);
    }


    /**
     * Manifest properties.
     */
    public final Properties props;
    private final static Pattern SUBSTITUTION_VARIABLE_KEY;
    static
    {
        // .collabdiff files are supposed to contain full external command arguments, not only a single
        // substitution variable per line (e.g. "-n ${review.id}").
        SUBSTITUTION_VARIABLE_KEY = Pattern.compile("\\$\\{([^\\}]+)\\}");

    }


    /**
     * Create an empty manifest.
     */
    public CollabDiffConfigManifest()
    {
        // The empty manifest is not validated. Until the type property is set, neither diff-type
        // check returns true.
        this(new Properties());
    }

    /**
     * Create manifest with the given properties.
     * @param props manifest properties
     */
    private CollabDiffConfigManifest(Properties props)
    {
        this.props = props;
    }

    /**
     * @return manifest properties
     */
    public Properties getProperties()
    {
        // Returns the live Properties object rather than a copy. Changes made through it affect
        // this manifest and what toStream writes.
        return props;
    }

    /**
     * Parses a .collabdiff file.
     * @param is collabdiff file input stream
     * @return CollabDiffConfigManifest object.
     * @throws IOException if unable to parse .collabdiff external diff config
     * @throws  CollabClientException if any required property
     * is not available or if value is invalid
     */
    public static CollabDiffConfigManifest fromStream(InputStream is) throws IOException, CollabClientException
    {
        final Properties props = new Properties();
        // An IOException from loading propagates unwrapped. The stream is left open for the caller
        // to close.
        props.load(is);

        try
        {
            // Checked first so a missing or empty version fails on its own, before any parsing.
            Validate.notEmpty(props.getProperty(COLLAB_DIFF_CONFIG_FILE_VERSION));
            // Only the major number must match, so a file at 1.4.0 is accepted and one at 2.0.0 is
            // rejected. A malformed version string makes parseVersion throw
            // IllegalArgumentException, which the catch below converts.
            Validate.isTrue(Version.parseVersion(props.getProperty(COLLAB_DIFF_CONFIG_FILE_VERSION)).getMajor() ==
                    COLLAB_DIFF_CONFIG_FILE_VERSION_VALUE.getMajor(), "Incompatible client and .collabdiff file versions");

            String externalDiffType = props.getProperty(EXTERNAL_DIFF_TYPE);
            Validate.isTrue(EXTERNAL_DIFF_TYPE_VALUE_SINGLE_FILE.equals(externalDiffType) || EXTERNAL_DIFF_TYPE_VALUE_MULTIPLE_FILES.equals(externalDiffType), "Unrecognized 'external.diff.type'");

            return new CollabDiffConfigManifest(props);
        }
        catch (IllegalArgumentException e)
        {
            // Every Validate failure and every version parse failure ends up here as
            // CollabClientException, keeping the original as the cause.
            throw new CollabClientException("Invalid .collabdiff file: " + e.getMessage(), e);
        }
    }

    /**
     * @return true if this is a single file diff, false if not
     */
    public boolean isSingleFileDiff()
    {
        // The match is exact and case-sensitive. Any other value, including a missing one, makes
        // both this and isMultipleFileDiff return false. fromStream rejects such files, but the
        // no-argument constructor does not.
        return EXTERNAL_DIFF_TYPE_VALUE_SINGLE_FILE.equals(props.getProperty(EXTERNAL_DIFF_TYPE));
    }

    /**
     * @return true if this is a multiple files diff, false if not
     */
    public boolean isMultipleFileDiff()
    {
        return EXTERNAL_DIFF_TYPE_VALUE_MULTIPLE_FILES.equals(props.getProperty(EXTERNAL_DIFF_TYPE));
    }

    /**
     * Paths for before and after files may be the same.  If they are, the 'before' path is put
     * in a before/ folder to differentiate them.
     *
     * @return relative path in zip file for 'before' file
     */
    public String getBeforePathInZip()
    {
        String beforePath = getRawBeforePathInZip();
        // Compares against the other side's raw path, not its prefixed one, so the two getters do
        // not call each other recursively. When the raw paths collide, both sides get prefixes,
        // e.g. "before/X" and "after/X".
        if (StringUtils.equals(beforePath, getRawAfterPathInZip()))
        {
            beforePath = "before/" + beforePath;
        }
        return beforePath;
    }

    /**
     * @return 'raw' relative path of 'before' file(s) in zip archive, without forced putting in before/ folder
     */
    private String getRawBeforePathInZip()
    {
        String path;
        if (isSingleFileDiff())
        {
            // collabdiff file will contain version ID and file path (we use full path).
            path = PathUtils.joinPaths(props.getProperty(BEFORE_SCM_VERSION.key), PathUtils.cleanPathForZip(props.getProperty(BEFORE_VERSION_FILE_PATH.key)), '/');
        }
        else
        {
            // collabdiff file will contain the version ID as the directory the before files are in
            path = props.getProperty(BEFORE_SCM_VERSION.key);
        }
        // The whole joined path passes through cleanPathForZip again, so the version segment is
        // cleaned as well as the file path.
        return PathUtils.cleanPathForZip(path);
    }

    /**
     * Paths for before and after files may be the same.  If they are, the 'after' path is put
     * in an after/ folder to differentiate them.
     *
     * @return relative path in zip file for 'after' file
     */
    public String getAfterPathInZip()
    {
        String afterPath = getRawAfterPathInZip();
        // Mirror of getBeforePathInZip. Both must use the same equality test, or only one side
        // would be prefixed on a collision.
        if (StringUtils.equals(afterPath, getRawBeforePathInZip()))
        {
            afterPath = "after/" + afterPath;
        }
        return afterPath;
    }

    /**
     * @see #getAfterPathInZip()
     * @return 'raw' relative path of 'after' file(s) in zip archive, without forced putting in after/ folder
     */
    private String getRawAfterPathInZip()
    {
        String path;
        if (isSingleFileDiff())
        {
            // collabdiff file will contain version ID and file path (we use full path).
            path = PathUtils.joinPaths(props.getProperty(AFTER_SCM_VERSION.key), PathUtils.cleanPathForZip(props.getProperty(AFTER_VERSION_FILE_PATH.key)), '/');
        }
        else
        {
            // collabdiff file will contain the version ID as the directory the after files are in
            path = props.getProperty(AFTER_SCM_VERSION.key);
        }
        return PathUtils.cleanPathForZip(path);
    }

    /**
     * Write collabdiff manifest in MF format to the given stream
     * @param os output stream
     * @param comments comments written at the top of the stream
     * @throws IOException if error writing to stream
     */
    public void toStream(OutputStream os, String comments) throws IOException
    {
        // Properties.store adds the comments and a timestamp line at the top and escapes keys and
        // values. The stream is not closed.
        props.store(os, comments);
    }

    /**
     * Some arguments (e.g. Changelist-ID) could have characters that are invalid for file names.  Replace runs
     * of such characters with '-' and return.
     * @param currID current id for an object that needs temporary id
     * @return fixed id
     */
    public static String fixID(String currID)
    {
        // Each run of backslash, slash, colon, quote, asterisk, question mark, angle bracket or
        // pipe becomes a single '-'. For example, "a:/b" becomes "a-b". A null id throws
        // NullPointerException.
        return currID.replaceAll("[\\\\/:\"*?<>|]+", "-");
    }

    /**
     * Verify that singleFileCommandArgs and multipleFilesCommandArgs strings both have the substitution variables
     * the client needs ${before.local.path} and ${after.local.path}, and that only known substitution variables
     * are used.
     *
     * @param singleFileCommandArgs single file external diff command
     * @param multipleFilesCommandArgs multiple files external diff command
     * @return warning if singleFileCommandArgs is missing the '${before.local.path}' and/or '${after.local.path}'
     * substitution variables, or if either contains an unknown substitution variable; null otherwise.
     * @throws Exception if multipleFilesCommandArgs does not contain the '${before.local.path}' and
     * '${after.local.path}' substitution variables.
     */
    public static String validateExternalDiffCommandArgs(String singleFileCommandArgs, String multipleFilesCommandArgs) throws Exception
    {
        String beforeLocalPathFormattedKey = BEFORE_LOCAL_PATH.getFormattedKey();
        // A missing local path is a hard error for the multiple-files command but only a warning
        // for the single-file command. Null arguments fail here or below with NullPointerException
        // from String.contains.
        if (!multipleFilesCommandArgs.contains(beforeLocalPathFormattedKey))
        {
            throw new Exception("Multiple files external diff command arguments missing " + beforeLocalPathFormattedKey);
        }

        String afterLocalPathFormattedKey = AFTER_LOCAL_PATH.getFormattedKey();
        if (!multipleFilesCommandArgs.contains(afterLocalPathFormattedKey))
        {
            throw new Exception("Multiple files external diff command arguments missing " + afterLocalPathFormattedKey);
        }

        String warning = null;
        if (!singleFileCommandArgs.contains(beforeLocalPathFormattedKey))
        {
            warning = "Single file external diff command arguments missing " + beforeLocalPathFormattedKey;
        }

        if (!singleFileCommandArgs.contains(afterLocalPathFormattedKey))
        {
            // If both paths are missing, this message replaces the 'before' one, and only the
            // 'after' variable is reported.
            warning = "Single file external diff command arguments missing " + afterLocalPathFormattedKey;
        }

        // Verify keys used
        Matcher matcher = SUBSTITUTION_VARIABLE_KEY.matcher(multipleFilesCommandArgs);
        while (matcher.find())
        {
            String key = matcher.group(1);

            if (!MULTIPLE_FILES_VARIABLE_KEYS.contains(key))
            {
                // Each unknown key replaces any earlier warning, so only the last problem found is
                // returned. Single-file checks run after these, so they take precedence over any
                // multiple-files warning.
                warning = "Multiple files external diff command arguments contain unknown variable: '" + "${" + key + "}" + "'";
            }
        }

        matcher = SUBSTITUTION_VARIABLE_KEY.matcher(singleFileCommandArgs);
        while (matcher.find())
        {
            String key = matcher.group(1);

            if (!SINGLE_FILE_VARIABLE_KEYS.contains(key))
            {
                warning = "Single file external diff command arguments contain unknown variable: '" + "${" + key + "}" + "'";
            }
        }

        return warning;
    }




}
