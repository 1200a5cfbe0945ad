package com.welvitro.scm.impl.local;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.filebased.FileBasedConfiguration;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Local File based SCM client configuration
 */
public class LocalConfiguration extends FileBasedConfiguration {
  /**
   * before and after are the two directory trees being compared.
   */
  public LocalConfiguration(File before, File after, boolean relative) {
    super(before, after, relative);
  }

  // Update the given FileSpec with regard to its existence/state and modifications to it in the
  // file system
  @Override
  public void updateFileInfo(FileSpec spec, IProgressMonitor monitor) throws ScmCommunicationException {
    File directoryBefore = getBefore();
    File directoryAfter = getAfter();
    File fileAfter = spec.file;

    // A file outside the after tree leaves spec untouched.
    if ( PathUtils.isParentPath(directoryAfter, fileAfter, true)) {

      // Get corresponding file in the before tree
      String relativePath = PathUtils.getRelativePath(directoryAfter, fileAfter);
      // Same relative path, but under the before tree.
      File fileBefore = new File(directoryBefore, relativePath);
      if (!fileBefore.exists()) {
        // If it doesn't exist before, and does exist after, then it must be adding.
        if (fileAfter.exists())
          spec.state = IScmCommitInfo.State.ADDING;
      } else if (!fileAfter.exists()) {
        // If it doesn't exist after, but does before, it's deleting.
        if (fileBefore.exists())
          spec.state = IScmCommitInfo.State.DELETING;
      } else {
        // It exists in both places.  Check content to see if it changed.
        try {
          // Identical content gives UNCONTROLLED, and differing content gives CONTROLLED, the
          // state doGetModifiedFiles reports for changed files.
          if (FileUtils.contentEquals(fileBefore, fileAfter))
            spec.state = IScmCommitInfo.State.UNCONTROLLED;
          else
            spec.state = IScmCommitInfo.State.CONTROLLED;
        } catch (IOException ioe) {
          log.debug("Exception comparing file content: ", ioe);
          // Unlike doGetModifiedFiles, a failed compare here ends the call with an unchecked
          // exception.
          throw new RuntimeException("Exception comparing file content: ", ioe);
        }
      }
    }
  }

  @Override
  public FileSpec[] doGetModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
    File beforeDirectory = getBefore();
    File afterDirectory = getAfter();
    log.info("Scanning directories for changes...");
    // If directory is the configured after directory or lies within it, process
    if ( PathUtils.isParentPath(afterDirectory, directory, true)) {
      // 100 units in all, with 50 for the before walk and 50 for the after walk.
      monitor.beginTask("Getting modified files", 100);
      // Get the corresponding directoryBefore directory
      String relativePath = PathUtils.getRelativePath(afterDirectory.getAbsolutePath(), directory.getAbsolutePath());
      File beforeStart = new File(beforeDirectory, relativePath);
      File afterStart = new File(afterDirectory, relativePath);
      // Insertion order puts deletions and modifications ahead of additions. Duplicates collapse
      // as far as FileSpec equality allows.
      LinkedHashSet<FileSpec> results = new LinkedHashSet<FileSpec>();

      IProgressMonitor beforeMonitor = new SubProgressMonitor(monitor, 50);
      // -1 means the total is unknown, because the directory count isn't known in advance. Each
      // directory then reports 10 units.
      beforeMonitor.beginTask("Walking before directory for changed and deleted files", -1);

      // Walk the beforeStart directory and compare every file there to the one in afterStart
      Stack<File> directoriesRemaining = new Stack<File>();
      // Depth-first walk on an explicit stack rather than recursion.
      directoriesRemaining.push(beforeStart);
      while (!directoriesRemaining.isEmpty()) {
        File currentBefore = directoriesRemaining.pop();

        // The matching position under the after start.
        File currentAfter = new File(afterStart, PathUtils.getRelativePath(beforeStart, currentBefore));
        beforeMonitor.subTask("Scanning " + currentBefore.getPath());
        // Switch processing; when the 'after' file doesn't exist, we can skip a lot of comparisons
        if (currentAfter.exists() == false) {
          // listFiles gives null when currentBefore is not a listable directory, so such an entry
          // adds nothing.
          File[] files = currentBefore.listFiles();
          if (files != null) {
            for (File file : files) {
              if (file.isDirectory())
                directoriesRemaining.push(file);
              else {
                // The whole subtree is gone after, so every file beneath is DELETING with no
                // content compare. The spec names the after path, which does not exist.
                File afterFile = new File(currentAfter, file.getName());
                FileSpec fileSpec =
                    new FileSpec(afterFile, IScmCommitInfo.State.DELETING);
                results.add(fileSpec);
              }

            }
          }
        } else {
          File[] files = currentBefore.listFiles();
          if (files != null) {
            for (File beforeFile : files) {
              if (beforeFile.isDirectory())
                directoriesRemaining.push(beforeFile);
              else {
                File afterFile = new File(currentAfter, beforeFile.getName());
                if (!afterFile.exists()) {
                  FileSpec fileSpec =
                      new FileSpec(afterFile, IScmCommitInfo.State.DELETING);
                  results.add(fileSpec);
                } else
                  try {
                    // Only files whose content differs are reported, and unchanged files are left
                    // out.
                    if (!FileUtils.contentEquals(beforeFile, afterFile)) {
                      FileSpec fileSpec =
                          new FileSpec(afterFile,
                              IScmCommitInfo.State.CONTROLLED);
                      results.add(fileSpec);
                    }
                  } catch (IOException ioe) {
                    // A failed compare is logged and the file is left out of results, and the walk
                    // carries on.
                    log.error("Could not compare files: " + beforeFile.getAbsolutePath() + "; " + afterFile.getAbsolutePath(), ioe);
                  }

              }
            }
          }
        }
        beforeMonitor.worked(10);
      }
      beforeMonitor.done();

      IProgressMonitor afterMonitor = new SubProgressMonitor(monitor, 50);
      afterMonitor.beginTask("Walking after directory for added files or directories", -1);

      // Walk to find added directories or files.  We don't have to compare content here, since
      // we've already done that.
      directoriesRemaining.push(afterStart);
      // The first walk leaves the stack empty, so it is reused here.
      while (!directoriesRemaining.isEmpty()) {
        File currentAfter = directoriesRemaining.pop();
        afterMonitor.subTask("Scanning " + currentAfter.getPath());

        File currentBefore = new File(beforeStart, PathUtils.getRelativePath(afterStart, currentAfter));
        // The directory did not exist before, so every file found under it is ADDING.
        if (!currentBefore.exists()) {
          File[] files = currentAfter.listFiles();
          if (files != null) {
            for (File file : files) {
              if (file.isDirectory())
                directoriesRemaining.push(file);
              else {
                FileSpec fileSpec = new FileSpec(file, IScmCommitInfo.State.ADDING);
                results.add(fileSpec);
              }
            }
          }
        } else {
          // Content was compared in the first walk, so here only whether the before file exists
          // matters.
          File[] files = currentAfter.listFiles();
          if (files != null) {
            for (File afterFile : files) {
              if (afterFile.isDirectory())
                directoriesRemaining.push(afterFile);
              else {
                File beforeFile = new File(currentBefore, afterFile.getName());
                if (!beforeFile.exists()) {
                  FileSpec fileSpec = new FileSpec(afterFile,
                      IScmCommitInfo.State.ADDING);
                  results.add(fileSpec);
                }
              }
            }
          }
        }
        afterMonitor.worked(10);
      }
      afterMonitor.done();

      return results.toArray(new FileSpec[results.size()]);

    } else {
      log.error("getModifiedFiles: directory not in configured after path\n" +
          "  directory: " + directory.getAbsolutePath() + "; before path: " + afterDirectory.getAbsolutePath());
      // A directory outside the after tree yields no files at all.
      return NO_FILES;
    }
  }

  // When file is added, modified, or deleted, we need to know the previously synched version, which
  // is located in the directory provided as the before path.  This method will find that file.
  @Override
  public File getSynchedVersion(File scmFile, IProgressMonitor monitor)
  {
    File beforeDirectory = getBefore();
    File afterDirectory = getAfter();

    // Scm file should always be within the after directory.  Just one more check for
    // a little extra safety.
    if ( PathUtils.isParentPath(afterDirectory, scmFile, true)) {
      String relativePath = PathUtils.getRelativePath(afterDirectory, scmFile);
      File synchedFile = new File(beforeDirectory, relativePath);
      // An unreadable before file is treated like a missing one. Both give null, which is also the
      // result for added files.
      if ( !synchedFile.exists() || !synchedFile.canRead()) {
        log.debug("File does not exist or is not readable: " + synchedFile.getAbsolutePath());
        return null;
      }

      return synchedFile;
    }

    log.debug("File not in search path.  Path: " + beforeDirectory.getAbsolutePath() +
      ";   File: " + scmFile.getAbsolutePath());
    return null;
  }

  @Override
  public IScmSystem getScmSystem() {
    // Comparing two plain directories reports the NoneSystem singleton.
    return NoneSystem.INSTANCE;
  }

  private static final Log log = LogFactory.getLog(LocalConfiguration.class);


}
