/*
 * Treats two local directory trees as an SCM, reporting how an "after" tree differs from a
 * "before" tree, with NoneSystem as the backing system. Every mapping between the trees goes
 * through a path relative to the after root, which is then reused under the before root.
 * updateFileInfo classifies one file in place, doGetModifiedFiles walks both trees below a chosen
 * directory to collect deleted, changed and added files, and getSynchedVersion returns the
 * before-tree copy of an after-tree file.
 */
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

public class LocalConfiguration extends FileBasedConfiguration {
    public LocalConfiguration(File before, File after, boolean relative) {
        super(before, after, relative);
    }

    @Override
    public void updateFileInfo(FileSpec spec, IProgressMonitor monitor) throws ScmCommunicationException {
        File beforeDirectory = getBefore();
        File afterDirectory = getAfter();

        File afterFile = spec.file;
        // Files outside the after root keep their current state. Inside it, a file only in after
        // is ADDING, only in before is DELETING, in both with equal bytes is UNCONTROLLED and in
        // both with different bytes is CONTROLLED; a file missing from both keeps its state.
        if (PathUtils.isParentPath(afterDirectory, afterFile, true)) {
            String relative = PathUtils.getRelativePath(afterDirectory, afterFile);
            File beforeFile = new File(beforeDirectory, relative);
            if (!beforeFile.exists()) {
                if (afterFile.exists()) {
                    spec.state = IScmCommitInfo.State.ADDING;
                }
            } else {
                if (!afterFile.exists()) {
                    if (beforeFile.exists()) {
                        spec.state = IScmCommitInfo.State.DELETING;
                    }
                } else {
                    try {
                        if (FileUtils.contentEquals(beforeFile, afterFile)) {
                            spec.state = IScmCommitInfo.State.UNCONTROLLED;
                        } else {
                            spec.state = IScmCommitInfo.State.CONTROLLED;
                        }
                    } catch (IOException ioe) {
                        log.debug("Exception comparing file content: ", ioe);
                        // A comparison failure escapes as an unchecked RuntimeException, not as
                        // the declared ScmCommunicationException.
                        throw new RuntimeException("Exception comparing file content: ", ioe);
                    }
                }
            }
        }
    }

    @SuppressWarnings({"ConstantConditions"})
    @Override
    public FileSpec[] doGetModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        File beforeDirectory = getBefore();
        File afterDirectory = getAfter();

        log.info("Scanning directories for changes...");

        // A directory outside the after root returns NO_FILES before the monitor task is begun.
        if (!PathUtils.isParentPath(afterDirectory, directory, true)) {
            log.error("getModifiedFiles: directory not in configured after path\n  directory: " +
                    directory.getAbsolutePath() + "; before path: " + afterDirectory.getAbsolutePath());
            return NO_FILES;
        }

        monitor.beginTask("Getting modified files", 100);
        // The same relative path anchors both walks: with after root /w/after, before root
        // /w/before and directory /w/after/src, the walks start at /w/before/src and /w/after/src.
        String relative = PathUtils.getRelativePath(afterDirectory.getAbsolutePath(), directory.getAbsolutePath());

        File beforeStart = new File(beforeDirectory, relative);
        File afterStart = new File(afterDirectory, relative);

        // walk the 'before' directory tree

        LinkedHashSet<FileSpec> results = new LinkedHashSet<>();

        IProgressMonitor beforeMonitor = new SubProgressMonitor(monitor, 50);
        // -1 is IProgressMonitor.UNKNOWN because the number of directories is not known ahead;
        // each popped directory still reports 10 units.
        beforeMonitor.beginTask("Walking before directory for changed and deleted files", -1);

        // An explicit stack gives an iterative depth-first walk, so deep trees add no recursion.
        Stack<File> directoriesRemaining = new Stack<>();
        directoriesRemaining.push(beforeStart);

        while (!directoriesRemaining.isEmpty()) {
            File currentBefore = directoriesRemaining.pop();
            // Each before directory is mapped to its after counterpart through its path relative
            // to beforeStart.
            File currentAfter = new File(afterStart, PathUtils.getRelativePath(beforeStart, currentBefore));

            beforeMonitor.subTask("Scanning " + currentBefore.getPath());

            // When the after directory is gone, each file below it is DELETING; subdirectories are
            // still pushed, so files nested at any depth are reported too, with paths built under
            // the missing after directory.
            if (!currentAfter.exists()) {
                File[] files = currentBefore.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            directoriesRemaining.push(file);
                        } else {
                            File afterFile = new File(currentAfter, file.getName());
                            FileSpec fileSpec = new FileSpec(afterFile, IScmCommitInfo.State.DELETING);
                            results.add(fileSpec);
                        }
                    }
                }
            } else {
                File[] files = currentBefore.listFiles();
                if (files != null) {
                    for (File file : files) {
                        File beforeFile = file;
                        if (beforeFile.isDirectory()) {
                            directoriesRemaining.push(file);
                        } else {
                            File afterFile = new File(currentAfter, beforeFile.getName());
                            if (!afterFile.exists()) {
                                FileSpec fileSpec = new FileSpec(afterFile, IScmCommitInfo.State.DELETING);
                                results.add(fileSpec);
                            } else {
                                try {
                                    // Files with identical bytes in both trees are not reported;
                                    // files present in both trees are handled only here, so the
                                    // after walk only has to look for additions.
                                    if (!FileUtils.contentEquals(beforeFile, afterFile)) {
                                        FileSpec fileSpec = new FileSpec(afterFile, IScmCommitInfo.State.CONTROLLED);
                                        results.add(fileSpec);
                                    }
                                } catch (IOException ioe) {
                                    // do not flag this as modified
                                    log.error("Could not compare files: " + beforeFile.getAbsolutePath() + "; " +
                                            afterFile.getAbsolutePath(), ioe);
                                }
                            }
                        }
                    }
                }
            }
            beforeMonitor.worked(10);
        }

        beforeMonitor.done();

        // walk the 'after' directory tree

        IProgressMonitor afterMonitor = new SubProgressMonitor(monitor, 50);
        afterMonitor.beginTask("Walking after directory for added files or directories", -1);

        // The stack is empty after the first walk and is reused for the after tree.
        directoriesRemaining.push(afterStart);

        while (!directoriesRemaining.isEmpty()) {
            File currentAfter = directoriesRemaining.pop();

            afterMonitor.subTask("Scanning " + currentAfter.getPath());

            File currentBefore = new File(beforeStart, PathUtils.getRelativePath(afterStart, currentAfter));
            // An after directory with no before counterpart makes every file under it ADDING, with
            // subdirectories included through the stack.
            if (!currentBefore.exists()) {
                File[] files = currentAfter.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            directoriesRemaining.push(file);
                        } else {
                            FileSpec fileSpec = new FileSpec(file, IScmCommitInfo.State.ADDING);
                            results.add(fileSpec);
                        }
                    }
                }
            } else {
                File[] files = currentAfter.listFiles();
                if (files != null) {
                    for (File file : files) {
                        File afterFile = file;
                        if (afterFile.isDirectory()) {
                            directoriesRemaining.push(file);
                        } else {
                            File beforeFile = new File(currentBefore, afterFile.getName());
                            // Only a file missing from the before tree is reported; files in both
                            // trees were settled by the before walk.
                            if (!beforeFile.exists()) {
                                FileSpec fileSpec = new FileSpec(afterFile, IScmCommitInfo.State.ADDING);
                                results.add(fileSpec);
                            }
                        }
                    }
                }
            }
            afterMonitor.worked(10);
        }

        afterMonitor.done();

        // The LinkedHashSet keeps discovery order, so the before walk's deletions and changes come
        // ahead of the after walk's additions.
        return results.toArray(new FileSpec[results.size()]);
    }

    @Override
    public File getSynchedVersion(File scmFile, IProgressMonitor monitor) {
        File beforeDirectory = getBefore();
        File afterDirectory = getAfter();

        // Maps an after-tree file to the same relative path under the before root, e.g.
        // /w/after/x/a.txt to /w/before/x/a.txt, and returns it only if it exists and is readable;
        // otherwise, or for a file outside the after root, it logs at debug and returns null.
        if (PathUtils.isParentPath(afterDirectory, scmFile, true)) {
            String relativePath = PathUtils.getRelativePath(afterDirectory, scmFile);
            File synchedFile = new File(beforeDirectory, relativePath);

            if (synchedFile.exists() && synchedFile.canRead()) {
                return synchedFile;
            } else {
                log.debug("File does not exist or is not readable: " + synchedFile.getAbsolutePath());
            }
        } else {
            log.debug("File not in search path.  Path: " + beforeDirectory.getAbsolutePath() + ";   File: "
                    + scmFile.getAbsolutePath());
        }

        return null;
    }

    private static final Log log = LogFactory.getLog(LocalConfiguration.class);

    @Override
    public IScmSystem getScmSystem() {
        // Returns the shared NoneSystem instance for every configuration of this type.
        return NoneSystem.INSTANCE;
    }
}
