/*
 * Builds, saves and reloads a properties manifest that describes one external diff between a
 * 'before' and an 'after' side of a review, either one file or a set of files. The two public
 * constructors gather review, SCM, changelist and version details and pass them to init, which
 * writes them under the substitution-variable keys; fromStream instead loads an existing manifest
 * and checks its header keys. The same Properties object then feeds the zip-path getters and
 * toStream. A static validator checks external diff command arguments against the variable key
 * lists declared here.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmSystem;
import com.welvitro.util.PathUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.osgi.framework.Version;

/**
 * Every instance owns one Properties object. The two public constructors record the diff type
 * before init runs, and the private constructor is reached only through them and fromStream.
 */
public class CollabDiffConfigManifest {

    public static final String DOT_FILE_EXTENSION = ".collabdiff";

    public static final String FILE_NAME = "collabdiff.mf";

    /**
     * Used as the header comment that Properties.store writes at the top of the saved file.
     * Product.current is read once, when the class is initialized.
     */
    private static final String COLLAB_DIFF_FILE_COMMENT = Product.current.getProductName() +
            " External Diff Configuration file - This file is meant to be read with the " +
            Product.current.getProductName() + " Client which can be downloaded for free from " +
            Product.current.getProductUrl();

    /**
     * Key under which init stores the format version; fromStream rejects a file that lacks it or
     * has it empty.
     */
    private static final String COLLAB_DIFF_CONFIG_FILE_VERSION = "collab.diff.config.file.version";
    /**
     * Written in its toString form by init. fromStream compares only the major part, so a file
     * stating 1.4.0 loads while one stating 2.0.0 fails.
     */
    private static final Version COLLAB_DIFF_CONFIG_FILE_VERSION_VALUE = new Version(1, 0, 1);


    /**
     * Its value must be one of the two strings below. isSingleFileDiff and isMultipleFileDiff, and
     * through them the zip-path getters, choose their behaviour by it.
     */
    private static final String EXTERNAL_DIFF_TYPE = "external.diff.type";

    private static final String EXTERNAL_DIFF_TYPE_VALUE_SINGLE_FILE = "single file";
    private static final String EXTERNAL_DIFF_TYPE_VALUE_MULTIPLE_FILES = "multiple files";

    /**
     * A named placeholder that can appear in external diff command arguments as ${key}; init uses
     * the key as a property name in the manifest.
     */
    public static class SubstitutionVariable {
        public final String key;
        public final String description;

        /**
         * The description is normalized: its first letter is upper-cased and one trailing period,
         * if present, is dropped, so 'file name.' becomes 'File name'. A description ending in ')'
         * is left as it is.
         */
        public SubstitutionVariable(String key, String description) {
            this.key = key;
            description = StringUtils.capitalize(description);
            description = StringUtils.removeEnd(description, ".");
            this.description = description;
        }

        /**
         * Gives the text a command must contain to use the variable, e.g. '${review.id}' for key
         * 'review.id'; validateExternalDiffCommandArgs searches for exactly this form.
         */
        public String getFormattedKey() {
            return "${" + key + "}";
        }

        /**
         * Equality and hashCode depend on the key alone, so two variables with equal keys but
         * different descriptions count as one inside ALL_SUBSTITUTION_VARIABLES.
         */
        public boolean equals(Object obj) {
            return obj instanceof SubstitutionVariable &&
                    ((SubstitutionVariable)obj).key.equals(key);
        }

        public int hashCode() {
            return key.hashCode();
        }
    }

    // Items common to both macro types:
    public static final SubstitutionVariable BEFORE_LOCAL_PATH = new SubstitutionVariable(
            "before.local.path",
            "The full local path of the 'before' version being compared. (For single file diff this is a file, for multiple file diff this is a directory)");

    public static final SubstitutionVariable AFTER_LOCAL_PATH = new SubstitutionVariable(
            "after.local.path",
            "The full local path of the 'after' version being compared.  (For single file diff this is a file, for multiple file diff this is a directory)");


    private static final SubstitutionVariable REVIEW_ID = new SubstitutionVariable(
            "review.id",
            "Review ID unique within a " + Product.current.getProductName() + " Server");

    private static final SubstitutionVariable REVIEW_TITLE = new SubstitutionVariable(
            "review.title",
            "User-specified title of the Review");

    private static final SubstitutionVariable SCM_ID = new SubstitutionVariable(
            "scm.id",
            "SCM Configuration ID unique within a " + Product.current.getProductName() + " Server");

    private static final SubstitutionVariable SCM_TITLE = new SubstitutionVariable(
            "scm.title",
            "One-line description of SCM configuration");

    private static final SubstitutionVariable SCM_SCMSYSTEM_NAME = new SubstitutionVariable(
            "scm.scmSystem.name",
            "SCM System Name (e.g. Perforce or Subversion)");

    private static final SubstitutionVariable SCM_SCMSYSTEM_TOKEN = new SubstitutionVariable(
            "scm.scmSystem.token",
            "Symbolic name of SCM system, the same as can be specified on the command-line (e.g 'ccollab --scm perforce')");

    /**
     * The five configuration values are copied from the SCM connection parameters by init, with a
     * null value stored as an empty string.
     */
    private static final SubstitutionVariable SCM_CONFIG_A = new SubstitutionVariable(
            "scm.configA",
            "A configuration setting to connect to the SCM system");

    private static final SubstitutionVariable SCM_CONFIG_B = new SubstitutionVariable(
            "scm.configB",
            "A configuration setting to connect to the SCM system");

    private static final SubstitutionVariable SCM_CONFIG_C = new SubstitutionVariable(
            "scm.configC",
            "A configuration setting to connect to the SCM system");

    private static final SubstitutionVariable SCM_CONFIG_D = new SubstitutionVariable(
            "scm.configD",
            "A configuration setting to connect to the SCM system");

    private static final SubstitutionVariable SCM_CONFIG_E = new SubstitutionVariable(
            "scm.configE",
            "A configuration setting to connect to the SCM system");

    /**
     * init may set this from the 'before' version or from a common 'before' changelist, the latter
     * being written later and so taking precedence; if neither applies it falls back to
     * 'baselocalchanges'.
     */
    private static final SubstitutionVariable BEFORE_SCM_VERSION = new SubstitutionVariable(
            "before.scmVersion",
            "SCM unique ID of 'before' version (e.g the revision number in Subversion)");

    private static final SubstitutionVariable BEFORE_FORMATTED_SCM_VERSION = new SubstitutionVariable(
            "before.formattedScmVersion",
            "Formatted SCM unique ID of 'before' version (e.g. 'r12345' in Subversion)");

    private static final SubstitutionVariable AFTER_SCM_VERSION = new SubstitutionVariable(
            "after.scmVersion",
            "SCM unique ID of 'after' version (e.g the revision number in Subversion)");

    private static final SubstitutionVariable AFTER_FORMATTED_SCM_VERSION = new SubstitutionVariable(
            "after.formattedScmVersion",
            "Formatted SCM unique ID of 'after' version (e.g. 'r12345' in Subversion)");



    // These are common to multiple files and single file macros.
    private static final SubstitutionVariable BEFORE_CHANGELIST_ID= new SubstitutionVariable(
            "before.changelist.id",
            "Unique ID of 'before' changelist");

    private static final SubstitutionVariable BEFORE_CHANGELIST_AUTHOR= new SubstitutionVariable(
            "before.changelist.author",
            "Author name of 'before' changelist");

    private static final SubstitutionVariable BEFORE_CHANGELIST_COMMENT= new SubstitutionVariable(
            "before.changelist.comment",
            "Comment of 'before' changelist");

    private static final SubstitutionVariable BEFORE_CHANGELIST_DATE= new SubstitutionVariable(
            "before.changelist.date",
            "Date of 'before' changelist");

    private static final SubstitutionVariable AFTER_CHANGELIST_ID= new SubstitutionVariable(
            "after.changelist.id",
            "Unique ID of 'after' changelist");

    private static final SubstitutionVariable AFTER_CHANGELIST_AUTHOR= new SubstitutionVariable(
            "after.changelist.author",
            "Author name of 'after' changelist");

    private static final SubstitutionVariable AFTER_CHANGELIST_COMMENT= new SubstitutionVariable(
            "after.changelist.comment",
            "Comment of 'after' changelist");

    private static final SubstitutionVariable AFTER_CHANGELIST_DATE= new SubstitutionVariable(
            "after.changelist.date",
            "Date of 'after' changelist");


    private static final SubstitutionVariable BEFORE_VERSION_ID= new SubstitutionVariable(
            "before.version.id",
            "Unique ID of 'before' version");

    private static final SubstitutionVariable BEFORE_VERSION_CHANGE_TYPE= new SubstitutionVariable(
            "before.version.changeType",
            "Single character description of 'before' change type (e.g. 'A' for added, 'M' for modified, or 'D' for deleted)");

    private static final SubstitutionVariable BEFORE_VERSION_FILE_PATH= new SubstitutionVariable(
            "before.version.filePath",
            "File path of 'before' version, including file name");

    /**
     * Stored as an empty string when the version has no local path.
     */
    private static final SubstitutionVariable BEFORE_VERSION_LOCAL_FILE_PATH= new SubstitutionVariable(
            "before.version.localFilePath",
            "Local file path of 'before' version on uploader's machine, if known");

    private static final SubstitutionVariable BEFORE_VERSION_FILE_NAME= new SubstitutionVariable(
            "before.version.fileName",
            "File name of 'before' version");


    private static final SubstitutionVariable AFTER_VERSION_ID= new SubstitutionVariable(
            "after.version.id",
            "Unique ID of 'after' version");

    private static final SubstitutionVariable AFTER_VERSION_CHANGE_TYPE= new SubstitutionVariable(
            "after.version.changeType",
            "Single character description of 'after' change type (e.g. 'A' for added, 'M' for modified, or 'D' for deleted)");

    private static final SubstitutionVariable AFTER_VERSION_FILE_PATH= new SubstitutionVariable(
            "after.version.filePath",
            "File path of 'after' version, including file name");

    private static final SubstitutionVariable AFTER_VERSION_LOCAL_FILE_PATH= new SubstitutionVariable(
            "after.version.localFilePath",
            "Local file path of 'after' version on uploader's machine, if known");

    private static final SubstitutionVariable AFTER_VERSION_FILE_NAME= new SubstitutionVariable(
            "after.version.fileName",
            "File name of 'after' version");

    /**
     * Holds all 35 variables declared in this class, so a single file command may use every key.
     * Arrays.asList gives a fixed-size list, so entries cannot be added or removed.
     */
    public static final List<SubstitutionVariable> SINGLE_FILE_VARIABLES = Arrays.asList(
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
    );


    /**
     * Keys in the same order as SINGLE_FILE_VARIABLES, filled by the static block below. The block
     * must follow the list declaration because static initializers run in textual order.
     */
    public static final List<String> SINGLE_FILE_VARIABLE_KEYS = new ArrayList<String>(SINGLE_FILE_VARIABLES.size());
    static {
        for (SubstitutionVariable variable : SINGLE_FILE_VARIABLES) {
            SINGLE_FILE_VARIABLE_KEYS.add(variable.key);
        }
    }

    /**
     * The 25 variables valid for a multiple files diff: the single file set minus the ten
     * per-version variables. The multiple files constructor passes no versions, so init never
     * writes those ten keys for it.
     */
    public final static List<SubstitutionVariable> MULTIPLE_FILES_VARIABLES = Arrays.asList(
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

            // Changelist variables
            BEFORE_CHANGELIST_ID,
            BEFORE_CHANGELIST_AUTHOR,
            BEFORE_CHANGELIST_COMMENT,
            BEFORE_CHANGELIST_DATE,
            AFTER_CHANGELIST_ID,
            AFTER_CHANGELIST_AUTHOR,
            AFTER_CHANGELIST_COMMENT,
            AFTER_CHANGELIST_DATE
    );

    /**
     * Used by validateExternalDiffCommandArgs to flag ${...} keys that a multiple files command
     * may not use.
     */
    public static final List<String> MULTIPLE_FILES_VARIABLE_KEYS = new ArrayList<String>(MULTIPLE_FILES_VARIABLES.size());
    static {
        for (SubstitutionVariable variable : MULTIPLE_FILES_VARIABLES) {
            MULTIPLE_FILES_VARIABLE_KEYS.add(variable.key);
        }
    }


    /**
     * Every multiple files variable also appears in the single file list and equality is by key,
     * so this set ends up with the same 35 members as SINGLE_FILE_VARIABLES.
     */
    public static final Set<SubstitutionVariable> ALL_SUBSTITUTION_VARIABLES = new HashSet<SubstitutionVariable>();
    static {
        ALL_SUBSTITUTION_VARIABLES.addAll(SINGLE_FILE_VARIABLES);
        ALL_SUBSTITUTION_VARIABLES.addAll(MULTIPLE_FILES_VARIABLES);
    }

    /**
     * Shared state for every instance method: the constructors fill it, and the getters and
     * toStream only read it. Being public and mutable, changes made by callers also reach the
     * output of toStream.
     */
    public final Properties props;

    /**
     * Matches '${' followed by one or more characters other than '}' and then a closing '}',
     * capturing the key; in 'x ${a.b} ${}' only 'a.b' is found.
     */
    private static final Pattern SUBSTITUTION_VARIABLE_KEY = Pattern.compile("\\$\\{([^\\}]+)\\}");

    /**
     * Only stores the given Properties; setting the diff type and the variable values is left to
     * the callers.
     */
    private CollabDiffConfigManifest(Properties props) {
        this.props = props;
    }

    /**
     * @param beforeChangelist
     *            Optional for single file commands
     * @param afterChangelist
     *            Optional for single file commands
     * @param beforeVersion
     *            Null for multiple file commands
     * @param afterVersion
     *            Null for multiple file commands
     */
    private void init(Review review, Scm scm, Changelist beforeChangelist, Changelist afterChangelist,
                      com.welvitro.ccollab.datamodel.Version beforeVersion,
                      com.welvitro.ccollab.datamodel.Version afterVersion)
    {
        // The version key is written first. Properties rejects null values, so every getter passed
        // directly to setProperty here must return non-null, while those wrapped in
        // ObjectUtils.toString or StringUtils.defaultString turn null into an empty string.
        props.setProperty(COLLAB_DIFF_CONFIG_FILE_VERSION, COLLAB_DIFF_CONFIG_FILE_VERSION_VALUE.toString());

        // The review is dereferenced unconditionally, so both constructors need a non-null review
        // that has an ID.
        props.setProperty(REVIEW_ID.key, review.getId().toString());
        props.setProperty(REVIEW_TITLE.key, review.getTitle());

        // Only the single file constructor passes versions; the multiple files one passes null for
        // both, so the ten per-version keys are absent from its manifest.
        if (beforeVersion != null) {
            props.setProperty(BEFORE_VERSION_ID.key, ObjectUtils.toString(beforeVersion.getId()));
            props.setProperty(BEFORE_VERSION_CHANGE_TYPE.key, ObjectUtils.toString(beforeVersion.getChangeType()));
            props.setProperty(BEFORE_VERSION_FILE_PATH.key, beforeVersion.getFilePath());
            props.setProperty(BEFORE_VERSION_LOCAL_FILE_PATH.key, StringUtils.defaultString(beforeVersion.getLocalFilePath()));
            // FilenameUtils.getName keeps the part after the last forward or back slash, so
            // 'src/main/A.java' gives 'A.java'.
            props.setProperty(BEFORE_VERSION_FILE_NAME.key, FilenameUtils.getName(beforeVersion.getFilePath()));

            // Per-version SCM identifiers are recorded only for a version in a non-local
            // changelist; otherwise the keys stay unset here and may be filled later by the
            // changelist block or the defaults.
            if (beforeVersion.getChangelist() != null && beforeVersion.getChangelist().isLocal() == false) {
                props.setProperty(BEFORE_SCM_VERSION.key, beforeVersion.getScmVersion());
                props.setProperty(BEFORE_FORMATTED_SCM_VERSION.key, beforeVersion.getFormattedScmVersion());
            }
        }

        if (afterVersion != null) {
            props.setProperty(AFTER_VERSION_ID.key, ObjectUtils.toString(afterVersion.getId()));
            props.setProperty(AFTER_VERSION_CHANGE_TYPE.key, ObjectUtils.toString(afterVersion.getChangeType()));
            props.setProperty(AFTER_VERSION_FILE_PATH.key, afterVersion.getFilePath());
            props.setProperty(AFTER_VERSION_LOCAL_FILE_PATH.key, StringUtils.defaultString(afterVersion.getLocalFilePath()));
            props.setProperty(AFTER_VERSION_FILE_NAME.key, FilenameUtils.getName(afterVersion.getFilePath()));

            if (afterVersion.getChangelist() != null && afterVersion.getChangelist().isLocal() == false) {
                props.setProperty(AFTER_SCM_VERSION.key, afterVersion.getScmVersion());
                props.setProperty(AFTER_FORMATTED_SCM_VERSION.key, afterVersion.getFormattedScmVersion());
            }
        }

        // With no common SCM none of the SCM or changelist keys are written, so any changelists
        // passed to init are ignored.
        if (scm != null) {
            props.setProperty(SCM_ID.key, ObjectUtils.toString(scm.getId()));
            props.setProperty(SCM_TITLE.key, scm.getTitle());

            // The name and token need a known SCM system, and the changelist blocks below also
            // require one.
            IScmSystem scmSystem = scm.getScmSystem();
            if (scmSystem != null) {
                props.setProperty(SCM_SCMSYSTEM_NAME.key, scmSystem.getName());
                props.setProperty(SCM_SCMSYSTEM_TOKEN.key, scmSystem.getToken());
            }

            IScmConnectionParameters connectionParams = scm.getConnectionParams();
            props.setProperty(SCM_CONFIG_A.key, StringUtils.defaultString(connectionParams.getConfigA()));
            props.setProperty(SCM_CONFIG_B.key, StringUtils.defaultString(connectionParams.getConfigB()));
            props.setProperty(SCM_CONFIG_C.key, StringUtils.defaultString(connectionParams.getConfigC()));
            props.setProperty(SCM_CONFIG_D.key, StringUtils.defaultString(connectionParams.getConfigD()));
            props.setProperty(SCM_CONFIG_E.key, StringUtils.defaultString(connectionParams.getConfigE()));

            // A changelist's data is written only when the SCM system supports atomic changelists
            // of its kind, local or submitted. Because this runs after the version block, a
            // qualifying changelist's identifiers replace the SCM version values already taken
            // from the 'before' version.
            if (beforeChangelist != null && scmSystem != null) {
                // Only set this if the SCM System supports Atomic changelists...
                if ((beforeChangelist.isLocal() && scmSystem.supportsLocalAtomicChangelists()) ||
                        (!beforeChangelist.isLocal() && scmSystem.supportsSubmittedAtomicChangelists()) )
                {
                    props.setProperty(BEFORE_CHANGELIST_ID.key, ObjectUtils.toString(beforeChangelist.getId()));
                    props.setProperty(BEFORE_CHANGELIST_AUTHOR.key, beforeChangelist.getAuthor());
                    props.setProperty(BEFORE_CHANGELIST_COMMENT.key, beforeChangelist.getComment());
                    props.setProperty(BEFORE_CHANGELIST_DATE.key, ObjectUtils.toString(beforeChangelist.getDate()));
                    props.setProperty(BEFORE_FORMATTED_SCM_VERSION.key, beforeChangelist.getFormattedIdentifier());
                    props.setProperty(BEFORE_SCM_VERSION.key, beforeChangelist.getScmIdentifier());
                }
            }

            if (afterChangelist != null && scmSystem != null) {
                // Only set this if the SCM System supports Atomic changelists...
                if ((afterChangelist.isLocal() && scmSystem.supportsLocalAtomicChangelists()) ||
                        (!afterChangelist.isLocal() && scmSystem.supportsSubmittedAtomicChangelists()) )
                {
                    props.setProperty(AFTER_CHANGELIST_ID.key, ObjectUtils.toString(afterChangelist.getId()));
                    props.setProperty(AFTER_CHANGELIST_AUTHOR.key, afterChangelist.getAuthor());
                    props.setProperty(AFTER_CHANGELIST_COMMENT.key, afterChangelist.getComment());
                    props.setProperty(AFTER_CHANGELIST_DATE.key, ObjectUtils.toString(afterChangelist.getDate()));
                    props.setProperty(AFTER_FORMATTED_SCM_VERSION.key, afterChangelist.getFormattedIdentifier());
                    props.setProperty(AFTER_SCM_VERSION.key, afterChangelist.getScmIdentifier());
                }
            }

        }

        // Runs last, so it only fills keys left unset above. The 'before' and 'after' defaults
        // differ, so in a multiple files diff of local changes the raw zip paths start from two
        // different values.
        if (props.containsKey(BEFORE_SCM_VERSION.key) == false) {
            // make it easier for client to concatenate the "before" and "after" paths...
            props.setProperty(BEFORE_SCM_VERSION.key, "baselocalchanges");
            props.setProperty(BEFORE_FORMATTED_SCM_VERSION.key, "Base Local Changes");
        }
        if (props.containsKey(AFTER_SCM_VERSION.key) == false) {
            // make it easier for client to concatenate the "before" and "after" paths...
            props.setProperty(AFTER_SCM_VERSION.key, "localchanges");
            props.setProperty(AFTER_FORMATTED_SCM_VERSION.key, "Local Changes");
        }
    }

    /**
     * Both sets are iterated, so neither may be null; a version with no changelist is treated as
     * having no SCM.
     */
    public CollabDiffConfigManifest(Review review, Set<com.welvitro.ccollab.datamodel.Version> beforeVersions,
                                    Set<com.welvitro.ccollab.datamodel.Version> afterVersions) {
        this(new Properties());

        props.setProperty(EXTERNAL_DIFF_TYPE, EXTERNAL_DIFF_TYPE_VALUE_MULTIPLE_FILES);

        // The first non-null SCM met in the union is kept. After that, any version whose SCM
        // differs from it, including one with none, sets scm back to null and ends the scan, so
        // SCM data is written only when every version from that point on agrees.
        Scm scm = null;
        for (com.welvitro.ccollab.datamodel.Version version : CollectionUtils.union(beforeVersions, afterVersions)) {
            Changelist changelist = version.getChangelist();

            Scm versionScm = changelist == null ? null : changelist.getScm();
            if (scm == null) {
                scm = versionScm;
            } else if (!scm.equals(versionScm)) {
                scm = null; // We have multiple different SCM Configs!  Just leave it out for now.
                break;
            }
        }


        // Changelists are looked for only when there is a common SCM. Each side keeps the
        // changelist shared by its versions; a second, different one clears it and stops that
        // loop, e.g. 'after' versions in changelists 7, 7 and 9 leave afterChangelist null.
        Changelist beforeChangelist = null;
        Changelist afterChangelist = null;
        if (scm != null) {
            // Find common before and after changelists.
            for (com.welvitro.ccollab.datamodel.Version version : afterVersions) {
                Changelist changelist = version.getChangelist();
                if (afterChangelist == null) {
                    afterChangelist = changelist;
                }
                else if (afterChangelist.equals(changelist) == false) {
                    // we have multiple changelists, so don't set it.
                    afterChangelist = null;
                    break;
                }
            }

            for (com.welvitro.ccollab.datamodel.Version version : beforeVersions) {
                Changelist changelist = version.getChangelist();
                if (beforeChangelist == null) {
                    beforeChangelist = changelist;
                }
                else if (beforeChangelist.equals(changelist) == false) {
                    // we have multiple changelists, so don't set it.
                    beforeChangelist = null;
                    break;
                }
            }
        }

        // No versions are passed, so the manifest carries no per-version keys, matching its
        // multiple files type.
        init(review, scm, beforeChangelist, afterChangelist, null, null);
    }

    /**
     * Both versions are dereferenced, so neither may be null. Their changelists may be null, and
     * then the SCM for that side is null.
     */
    public CollabDiffConfigManifest(Review review, com.welvitro.ccollab.datamodel.Version before,
                                    com.welvitro.ccollab.datamodel.Version after) {
        this(new Properties());

        props.setProperty(EXTERNAL_DIFF_TYPE, EXTERNAL_DIFF_TYPE_VALUE_SINGLE_FILE);

        Changelist beforeChangelist = before.getChangelist();
        Changelist afterChangelist = after.getChangelist();

        Scm beforeScm = beforeChangelist == null ? null : beforeChangelist.getScm();
        Scm afterScm = afterChangelist == null ? null : afterChangelist.getScm();
        // The SCM is kept only when both sides agree. Two null SCMs compare equal and simply give
        // null, and a missing SCM on one side drops SCM data for the whole manifest.
        Scm commonScm = ObjectUtils.equals(beforeScm, afterScm) ? beforeScm : null;

        init(review, commonScm, beforeChangelist, afterChangelist, before, after);
    }

    /**
     * Loads a saved manifest, such as one written by toStream, and checks only the header keys,
     * not the variable values. Each IllegalArgumentException from Validate or from an unparsable
     * version string is rethrown as CollabClientException, while read errors from load pass
     * through as IOException.
     */
    public static CollabDiffConfigManifest fromStream(InputStream stream) throws IOException, CollabClientException {
        final Properties props = new Properties();
        props.load(stream);

        try {
            // Rejects a missing or empty version before parsing, since the major-version check
            // below needs a value.
            Validate.notEmpty(props.getProperty(COLLAB_DIFF_CONFIG_FILE_VERSION));

            Validate.isTrue(Version.parseVersion(props.getProperty(COLLAB_DIFF_CONFIG_FILE_VERSION)).getMajor()
                    == COLLAB_DIFF_CONFIG_FILE_VERSION_VALUE.getMajor(),
                    "Incompatible client and .collabdiff file versions");

            // The type must equal one of the two exact strings, so 'Single File' with different
            // letter case fails.
            final String externalDiffType = props.getProperty(EXTERNAL_DIFF_TYPE);
            Validate.isTrue(EXTERNAL_DIFF_TYPE_VALUE_SINGLE_FILE.equals(externalDiffType) ||
                    EXTERNAL_DIFF_TYPE_VALUE_MULTIPLE_FILES.equals(externalDiffType),
                "Unrecognized 'external.diff.type'");

        }
        catch (IllegalArgumentException e) {
            throw new CollabClientException("Invalid .collabdiff file: " + e.getMessage(), e);
        }
        return new CollabDiffConfigManifest(props);
    }

    /**
     * Both this and isMultipleFileDiff return false when the type key is absent; a manifest from
     * fromStream or either public constructor always has one of the two values.
     */
    public boolean isSingleFileDiff() {
        return EXTERNAL_DIFF_TYPE_VALUE_SINGLE_FILE.equals(props.getProperty(EXTERNAL_DIFF_TYPE));
    }

    public boolean isMultipleFileDiff() {
        return EXTERNAL_DIFF_TYPE_VALUE_MULTIPLE_FILES.equals(props.getProperty(EXTERNAL_DIFF_TYPE));
    }

    /**
     * Compares the 'before' and 'after' paths to determine what the path to use
     * within the unzipped content should be.
     */
    public String getBeforePathInZip() {
        // The prefix decision is made the same way in getAfterPathInZip, so both sides either get
        // a prefix or both keep their raw path. For example, two single file sides with the same
        // SCM version and file path give equal raw paths, so they become 'before/...' and
        // 'after/...'.
        String beforePath = getRawBeforePathInZip();
        // Compare the "raw" before and after paths in case they differ
        if (StringUtils.equals(beforePath, getRawAfterPathInZip())) {
            // Add on the 'sub' directory because the before and after paths are the same...
            beforePath = "before/" + beforePath;
        }
        return beforePath;
    }

    /**
     * For a single file diff this joins the SCM version value to the cleaned file path with '/',
     * e.g. version '100' and path 'src/A.java'; for a multiple files diff it is the SCM version
     * value alone. init always sets the SCM version keys, so that part is present in any manifest
     * built by the constructors.
     */
    private String getRawBeforePathInZip() {
        String path;
        if (isSingleFileDiff()) {
            path = PathUtils.joinPaths(
                    props.getProperty(BEFORE_SCM_VERSION.key),
                    PathUtils.cleanPathForZip(props.getProperty(BEFORE_VERSION_FILE_PATH.key)),
                    '/');
        }
        else {
            path = props.getProperty(BEFORE_SCM_VERSION.key);
        }
        return PathUtils.cleanPathForZip(path);
    }

    /**
     * Compares the 'before' and 'after' paths to determine what the path to use
     * within the unzipped content should be.
     */
    public String getAfterPathInZip() {
        // Mirrors getBeforePathInZip with the arguments swapped, so the two getters agree on
        // whether the raw paths clash.
        String afterPath = getRawAfterPathInZip();
        // Compare the "raw" before and after paths in case they differ
        if (StringUtils.equals(afterPath, getRawBeforePathInZip())) {
            // Add on the 'sub' directory because the before and after paths are the same...
            afterPath = "after/" + afterPath;
        }
        return afterPath;
    }

    /**
     * Same steps as getRawBeforePathInZip, but reading the 'after' SCM version and file path keys.
     */
    private String getRawAfterPathInZip() {
        String path;
        if (isSingleFileDiff()) {
            path = PathUtils.joinPaths(
                    props.getProperty(AFTER_SCM_VERSION.key),
                    PathUtils.cleanPathForZip(props.getProperty(AFTER_VERSION_FILE_PATH.key)),
                    '/');
        }
        else {
            path = props.getProperty(AFTER_SCM_VERSION.key);
        }
        return PathUtils.cleanPathForZip(path);
    }

    /**
     * Writes every key in props under the product comment as header; fromStream can read the
     * result back while the version and type keys are still present.
     */
    public void toStream(OutputStream stream) throws IOException {
        props.store(stream, COLLAB_DIFF_FILE_COMMENT);
    }


    /**
     * Throws if the multiple files arguments lack a local path variable; otherwise
     * returns the last warning found, or null if there is none.
     */
    public static String validateExternalDiffCommandArgs(String singleFileCommandArgs, String multipleFilesCommandArgs)
            throws CollabClientInvalidInputException {

        // Both arguments are searched directly, so neither may be null. Findings overwrite this
        // variable in turn, so an unknown variable in the single file arguments outranks an
        // unknown one in the multiple files arguments, which in turn outranks a missing local path
        // in the single file arguments.
        String unknownVariableWarning = null;

        String beforeLocalPathFormattedKey = BEFORE_LOCAL_PATH.getFormattedKey();
        // A multiple files command lacking either local path is rejected outright, while the same
        // gap in a single file command only yields a warning.
        if (multipleFilesCommandArgs.contains(beforeLocalPathFormattedKey) == false) {
            throw new CollabClientInvalidInputException("Multiple files external diff command arguments missing " + beforeLocalPathFormattedKey);
        }
        String afterLocalPathFormattedKey = AFTER_LOCAL_PATH.getFormattedKey();
        if (multipleFilesCommandArgs.contains(afterLocalPathFormattedKey) == false) {
            throw new CollabClientInvalidInputException("Multiple files external diff command arguments missing " + afterLocalPathFormattedKey);
        }
        if (singleFileCommandArgs.contains(beforeLocalPathFormattedKey) == false) {
            unknownVariableWarning = "Single file external diff command arguments missing " + beforeLocalPathFormattedKey;
        }
        if (singleFileCommandArgs.contains(afterLocalPathFormattedKey) == false) {
            unknownVariableWarning = "Single file external diff command arguments missing " + afterLocalPathFormattedKey;
        }

        // Each ${...} key is checked against the multiple files list, so '${before.version.id}',
        // which is valid in a single file command, produces a warning here.
        Matcher matcher = SUBSTITUTION_VARIABLE_KEY.matcher(multipleFilesCommandArgs);
        while (matcher.find()) {
            String key = matcher.group(1);
            if (MULTIPLE_FILES_VARIABLE_KEYS.contains(key) == false) {
                unknownVariableWarning = "Multiple files external diff command arguments contain unknown variable: '${" + key + "}'";
            }
        }

        matcher = SUBSTITUTION_VARIABLE_KEY.matcher(singleFileCommandArgs);
        while (matcher.find()) {
            String key = matcher.group(1);
            if (SINGLE_FILE_VARIABLE_KEYS.contains(key) == false) {
                unknownVariableWarning = "Single file external diff command arguments contain unknown variable: '${" + key + "}'";
            }
        }
        return unknownVariableWarning;
    }
}
