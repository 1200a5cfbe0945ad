/*
 * Uploads named SCM versions of files, or a file's local copy, to a review, passing a previous
 * version along when one is given. Version specs arrive either as one line of command-line
 * arguments or as several lines from stdin. execute tokenizes them, parses each into path, version
 * and optional previous version, and adds them all to one changeset. The Scm for the upload comes
 * from the first newer version, or else the first local checkout, and the uploaded changelist is
 * then linked to the review; the descriptor builds its long help from a shared text plus an
 * SCM-specific block.
 */
package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.io.UserEditList;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.impl.clearcase.ClearCaseClientConfiguration;
import com.welvitro.scm.impl.clearcase.ClearCaseDecoratedName;
import com.welvitro.scm.impl.clearcase.ClearCaseSystem;
import com.welvitro.scm.impl.cmvc.CmvcSystem;
import com.welvitro.scm.impl.concurrentvs.CvsSystem;
import com.welvitro.scm.impl.mks.MksSystem;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;
import com.welvitro.scm.impl.surround.SurroundSystem;
import com.welvitro.scm.impl.synergy.SynergySystem;
import com.welvitro.scm.impl.tfs.TfsSystem;
import com.welvitro.util.Hashing;
import com.welvitro.util.UtcDateUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Upload specific SCM version(s), or the local version, to a review
 */
public class CommandAddVersions extends AbstractCreateReviewCommand
{
  /**
   * List of all the SCM systems recommended for this command syntax  
   */
  public final static List<IScmSystem> VALID_SCMS = 
    Collections.unmodifiableList(Arrays.asList(new IScmSystem[] {
      ClearCaseSystem.INSTANCE, CmvcSystem.INSTANCE, MksSystem.INSTANCE, 
      PerforceSystem.INSTANCE, SurroundSystem.INSTANCE, SynergySystem.INSTANCE
    }));
  
  /**
   * Help lines shared by every SCM; each empty string turns into a blank line when formatted.
   */
  private final static String[] GENERAL_TEXT = {
    "Uploads specific versions of a file or files to a review.  A version-spec",
    "is given by a filename followed by a version number, and optionally, a",
    "previous version number:",
    "",
    "\tfile-name version-number [previous-version-number]",
    "",
    "If no previous version number is explicity given, diffs will be generated",
    "with the predecessor version as determined from the SCM system.",
    "",
    "Adding versions for a single file can be done with command line arguments",
    "given after the review number.  To upload versions for multiple files, the",
    "file and versions may be submitted on lines read from standard input.  If",
    "the path and versions are not given on the command line, the client will",
    "expect to read them from stdin.  Each line read should be in the format shown",
    "above.  Some example command lines for reading versions from stdin:",
    "",
    "\tccollab addversions 86753",
    "\tccollab addversions last < versionlist.txt",
    "\tcat versionlist.txt | ccollab addversions new",
    "",
    "When supplying the version list in the command line client editor or an input",
    "file, the keyword 'local' can be used to denote the version corresponding to",
    "the local version of the file.  The 'local' keyword can only be used for the",
    "first version argument, not the previous version."
  };
 
  /**
   * Appended to the help only when it is requested for ClearCase.
   */
  private final static String[] CLEARCASE_TEXT = {
    "Examples of specifying versions on the command line for ClearCase:",
    "",
    "\tccollab addversions new hello.c \\main\\mydev\\6 \\main\\8",
    "\tccollab addversions last Main.java /main/dev/31",
    "",
    "To compare the local version of the ClearCase file to a previous version in",
    "an edit list or input list, use 'local' as the initial version.  If the file",
    "is checked out as '/main/CHECKEDOUT', then 'local' is equivalent to using",
    "'/main/CHECKEDOUT' as the initial version.  Otherwise 'local' would refer to",
    "the latest version of the file.  For example, if the local file hello.c is",
    "at version '/main/9' and has predecessor '/main/8' then all of the following",
    "lines would be equivalent:",
    "",
    "\thello.c /main/9",
    "\thello.c local",
    "\thello.c /main/9 /main/8",
    "\thello.c local /main/8",
    "",
    "You can also reference a LATEST version, e.g.:",
    "",
    "\tccollab addversions new hello.c \\main\\ga_1.0\\6 \\main\\LATEST",
    "",
    "To upload a version with no predecessor version, use '\\main\\0':",
    "",
    "\tccollab addversions new hello.c \\main\\ga_1.0\\6 \\main\\0"
  };

  private final static String[] MKS_TEXT = {
    "An example of specifying MKS revisions on the command line:",
    "",
    "\tccollab addversions review hello.c 1.95 1.88"
  };
  
  private final static String[] SYNERGY_TEXT = {
    "An example of specifying versions on the command line:",
    "",
    "\tccollab addversions review hello.c:csrc:1 3.2.5 3.2"
  };
  
  /**
   * Writes each line followed by a newline, and first adds one newline when the builder already
   * holds text, so blocks are separated by a blank line. For example, GENERAL_TEXT then
   * CLEARCASE_TEXT gives the general lines, one empty line, then the ClearCase lines.
   */
  private static void formatDescription(StringBuilder sb, String[] text)
  {
    if (sb.length() > 0)
    {
      sb.append('\n');
    }
    for (String line : text)
    {
      if (StringUtils.isNotEmpty(line))
      {
        sb.append(line);
      }
      sb.append('\n');
    }
  }
  

  /**
   * Anonymous subclass that reports VALID_SCMS as the recommended systems and builds the long help
   * per SCM instead of from a fixed string.
   */
  public static final ICommandDescriptor DESCRIPTOR =
      new SimpleCommandDescriptor(CommandAddVersions.class,
                                  "addversions",
                                  "Attaches any 2 given versions to a review") {
        @Override
        public Collection<IScmSystem> getRecommendedScms() {
          return VALID_SCMS;
        }

        @Override
        public String getLongDescription(IScmSystem scmSystem)
        {
          StringBuilder description = new StringBuilder();
          formatDescription(description, GENERAL_TEXT);
          // SCM-specific text is added only for systems in VALID_SCMS, and within that set only
          // ClearCase, MKS and Synergy have a block. Every other system gets GENERAL_TEXT alone.
          if (VALID_SCMS.contains(scmSystem))
          {
            if (ClearCaseSystem.INSTANCE.equals(scmSystem))
            {
              formatDescription(description, CLEARCASE_TEXT);
            }
            else if (CmvcSystem.INSTANCE.equals(scmSystem) ||
                     CvsSystem.INSTANCE.equals(scmSystem))
            {
              // no text
            }
            else if (MksSystem.INSTANCE.equals(scmSystem))
            {
              formatDescription(description, MKS_TEXT);
            }
            else if (PerforceSystem.INSTANCE.equals(scmSystem) ||
                     SubversionSystem.INSTANCE.equals(scmSystem) ||
                     SurroundSystem.INSTANCE.equals(scmSystem) ||
                     TfsSystem.INSTANCE.equals(scmSystem))
            {
              // no text
            }
            else if (SynergySystem.INSTANCE.equals(scmSystem))
            {
              formatDescription(description, SYNERGY_TEXT);
            }
          }
          return description.toString();
        }
      };


  /**
   * Optional, so it may stay at its default empty array, which makes execute read the specs from
   * stdin.
   */
  @Command.Argument
  @ValidateBean.Optional
  @ValidateBean.Ordering(2)
  @ValidateBean.Description(
      "Versions to be reviewed are given by <path> <version> " +
      "[<previous version>], where <path> is the filename or " +
      "server path of the file, <version> is the version to " +
      "be reviewed, and <previous version> is an optional " +
      "version that <version> should be diff'ed against.  If " +
      "<previous version> is not specified, the predecessor " +
      "version of <version> will be used. If no <version-spec> " +
      "is given on the command line, then one or more version " +
      "specs will be read from stdin, one <version-spec> per " +
      "line as described above.  Note that arguments " +
      "containing spaces must be quoted to be parsed correctly")
  public void setVersionSpec(String[] versionSpec)
  {
    this.versionSpec = versionSpec;
  }

  public String[] getVersionSpec() {
    return versionSpec;
  }

  /**
   * Starts as an empty array rather than null, so the length check in execute works when no
   * arguments were given.
   */
  private String[] versionSpec = ArrayUtils.EMPTY_STRING_ARRAY;

  private static final String DEFAULT_UPLOAD_COMMENT = "Local changes";

  private String uploadComment;

  @ValidateBean.Optional
  @ValidateBean.Description("Comment used to upload files (default is \"" + DEFAULT_UPLOAD_COMMENT + "\")")
  public void setUploadComment(String s)
  {
    uploadComment = s;
  }

  public String getUploadComment()
  {
    return uploadComment;
  }

  /**
   * The SCM configuration is resolved first because the parsing below depends on its type, and the
   * review is validated before any input is read.
   */
  protected void execute(Review review, IProgressMonitor monitor) throws CollabClientException
  {
    monitor.subTask("Attaching Named Versions to Review");

    monitor.beginTask("Attaching Named Versions to Review", 100);

    // The resulting client configuration decides below whether ClearCase-style name parsing is
    // used, and it supplies the user name for the upload.
    IScmClientConfiguration clientConfig =
        requireScm(null, new SubProgressMonitor(monitor, 5), VALID_SCMS);

    boolean isClearCase = clientConfig instanceof ClearCaseClientConfiguration;

    validateReviewForUploadTo(review, null, new SubProgressMonitor(monitor, 5));

    UserEditList editList = new UserEditList();

    // With no spec arguments, all specs are read from standard input, one per line.
    if (versionSpec.length == 0)
    {
      editList.readStdin();
    }
    else
    {
      // All arguments make one line, each quoted where needed so embedded spaces are kept, so the
      // command line carries exactly one version spec; several specs need stdin.
      editList.add(versionSpec);
    }

    // Each input line becomes its own token array; when there are no lines at all, the command
    // stops before any SCM work.
    List<String[]> inputLines = editList.getLinesAsTokens();

    if (inputLines.size() == 0)
      throw new CollabClientInvalidInputException("no input given");

    // Progress weights 5, 5, 10, 30, 40 and 10 add up to the 100 units begun above.
    monitor.worked(10);
    
    log.debug("doAttachByVersion: building changeset object");

    ScmChangeset changelist = new ScmChangeset();
    
    IProgressMonitor loopMonitor = new SubProgressMonitor(monitor, 30);
    
    // One progress unit per input line, blank lines included, even though those are skipped below.
    loopMonitor.beginTask("Creating changelist", inputLines.size());
    
    for (String[] tokens : inputLines)
    {
      if (tokens.length == 0)
      {
        loopMonitor.worked(1);
        continue;
      }

      String serverPath;
      String version;
      String versionPrevious;
      
      // Three or more tokens are read as path, version and previous version for every SCM,
      // ClearCase included; tokens after the third are ignored.
      if (tokens.length >= 3)
      {
        serverPath = tokens[0];
        version = tokens[1];
        versionPrevious = tokens[2];
      }
      else if (isClearCase)
      {
        // special case of parsing ClearCase commandline where version is decorated in name, 
        // process strings for server filepath and versions
        ClearCaseDecoratedName ccName = new ClearCaseDecoratedName(tokens[0]);
      
        // create a File object so that forward slashes are swapped to back slashes from what was 
        // given on the command line
        serverPath = new File(ccName.getFilename()).getPath();
        
        // The version is taken from the decoration on the first token and may be null when that
        // token has none; a null version becomes "local" below.
        version = ccName.getVersion();
        
        if (tokens.length < 2)
        {
          versionPrevious = null;
        }
        else
        {
          // The second token is parsed the same way, and its raw text is used when it carries no
          // decoration, so either a decorated name or a plain version string is accepted as the
          // previous version.
          ccName = new ClearCaseDecoratedName(tokens[1]);
          versionPrevious = ccName.getVersion() != null ? ccName.getVersion() : tokens[1];
        }
      }
      else
      {
        // Plain parsing: path followed by a single version
        serverPath = tokens[0];

        // Outside ClearCase a lone path is an error, because the version cannot be taken from the
        // name.
        if (tokens.length < 2)
          throw new CollabClientException("No versions specified for file: " + serverPath);

        version = tokens[1];
        versionPrevious = null;
      }
      
      // A blank version means the local copy; for example, a single undecorated ClearCase token
      // ends up as version "local" with a null previous version.
      if (StringUtils.isBlank(version))
        version = "local";
    
      // Builds the progress text: version /main/9 with previous /main/8 gives "Adding versions
      // /main/9 and /main/8", while "local" alone gives "Adding version local".
      StringBuilder sb = new StringBuilder();
      sb.append("Adding version");
      if (StringUtils.isNotBlank(versionPrevious))
        sb.append('s');
      sb.append(' ').append(version);
      if (StringUtils.isNotBlank(versionPrevious))
        sb.append(" and ").append(versionPrevious);
      monitor.subTask(sb.toString());
      
      // Every spec goes into the same changeset; afterwards only its newer versions and local
      // checkouts are inspected to choose the Scm.
      changelist.addVersionsByName(clientConfig, 
                                   serverPath, 
                                   version, 
                                   versionPrevious, 
                                   new SubProgressMonitor(loopMonitor, 1));
    }
    loopMonitor.done();
    
    Scm scm;
    
    // Newer versions take priority over local checkouts when choosing the Scm. If both lists are
    // empty, for instance because every input line was blank, nothing is uploaded and the command
    // fails.
    if (changelist.getNewerVersions().size() > 0)
    {
      //Just pick the first spec for now and assume all other versions map to
      //the same revision control system and therefore connection parameters
      IScmVersion spec = changelist.getNewerVersions().get(0);
      
      scm = review.getEngine().scmByVersion(spec); 
    }
    else if (changelist.getLocalCheckouts().size() > 0)
    {
      IScmLocalCheckout checkout = changelist.getLocalCheckouts().get(0);
      
      scm = review.getEngine().scmByLocalCheckout(checkout);
    }
    else
    {
      throw new CollabClientException("No files processed");
    }

    monitor.subTask("Sending local data to " + Product.current.getProductName() + " server");
  
    Changelist change;
    try
    {
      // A new GUID, the current UTC time and the SCM user name from the client configuration label
      // the upload, together with the configured upload comment.
      change = scm.uploadChangeset(new Scm.ChangesetParameters(changelist, getUploadComment())
                                   .setGuid(Hashing.getGuid())
                                   .setDate(UtcDateUtils.UTC())
                                   .setAuthor(clientConfig.getUserName()),
                                   new SubProgressMonitor(monitor, 40));
    }
    catch (IOException e)
    {
      // The IOException is rewrapped as CollabClientException, with the original kept as the
      // cause.
      throw new CollabClientException(e.getMessage(), e);
    }

    monitor.subTask("Associating changes with review " + review.getId());
    
    // Reached only after a successful upload, so no changelist is linked to the review when the
    // upload throws.
    review.addChangelist(change, getCurrentUser());

    monitor.worked(10);
    
    monitor.subTask("Changes successfully attached to " + review.getDisplayText(true));

    monitor.done();
  }

  private static final Log log = LogFactory.getLog(CommandAddVersions.class);
}
